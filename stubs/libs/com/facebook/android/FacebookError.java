// Stand-in for the Facebook SDK 3 legacy API (sign-in service not rebuilt here): an error of a dialog.
package com.facebook.android;

public class FacebookError extends RuntimeException {

	public FacebookError(String message) {
		super(message);
	}
}
