// Stand-in for Crashlytics (not served): crash-report keys are dropped; nothing is reported anywhere.
package com.crashlytics.android;

public class Crashlytics {

	public static void setString(String key, String value) {
	}
}
