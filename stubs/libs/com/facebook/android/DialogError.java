// Stand-in for the Facebook SDK 3 legacy API (sign-in service not rebuilt here): a dialog that failed to load.
package com.facebook.android;

public class DialogError extends Throwable {

	public DialogError(String message) {
		super(message);
	}
}
