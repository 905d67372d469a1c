// Stand-in for the Facebook SDK 3 (sign-in service not rebuilt here): why a Graph request failed.
package com.facebook;

public class FacebookRequestError {

	private final String errorMessage;

	FacebookRequestError(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
