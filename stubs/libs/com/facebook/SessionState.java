// Stand-in for the Facebook SDK 3 (sign-in service not rebuilt here): the states of a Session.
package com.facebook;

public enum SessionState {
	CREATED, CREATED_TOKEN_LOADED, OPENED, OPENED_TOKEN_UPDATED, CLOSED_LOGIN_FAILED, CLOSED;

	public boolean isOpened() {
		return this == OPENED || this == OPENED_TOKEN_UPDATED;
	}

	public boolean isClosed() {
		return this == CLOSED_LOGIN_FAILED || this == CLOSED;
	}
}
