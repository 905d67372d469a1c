// Stand-in for the Facebook SDK 3 (sign-in service not rebuilt here): a sign-in session that the user
// always accepts. openForRead and requestNewPublishPermissions change the state on the main thread
// after they return, then call every StatusCallback given at open time. System property
// "fb.login" = "fail" makes the sign-in end in CLOSED_LOGIN_FAILED instead.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * A sign-in session that opens without any login screen and with whatever permissions were asked
 * for.
 */
public class Session {

	private static Session activeSession;

	private final String applicationId;
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private final List<String> permissions = new ArrayList<String>();
	private SessionState state = SessionState.CREATED;

	private Session(String applicationId) {
		this.applicationId = applicationId;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public List<String> getPermissions() {
		return new ArrayList<String>(permissions);
	}

	public String getApplicationId() {
		return applicationId;
	}

	public void openForRead(final OpenRequest request) {
		if (request.callback != null) {
			callbacks.add(request.callback);
		}
		later(new Runnable() {
			public void run() {
				if ("fail".equals(System.getProperty("fb.login"))) {
					change(SessionState.CLOSED_LOGIN_FAILED, new Exception("Log in attempt failed."));
				} else {
					permissions.addAll(request.permissions);
					change(SessionState.OPENED, null);
				}
			}
		});
	}

	public void requestNewPublishPermissions(final NewPermissionsRequest request) {
		later(new Runnable() {
			public void run() {
				// A session that is not open is ignored silently here, while the SDK throws
				// instead.
				if (state.isOpened()) {
					permissions.removeAll(request.permissions);
					permissions.addAll(request.permissions);
					change(SessionState.OPENED_TOKEN_UPDATED, null);
				}
			}
		});
	}

	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void closeAndClearTokenInformation() {
		permissions.clear();
		// Callbacks are not told of the close here, unlike the SDK, which reports the CLOSED state
		// to them.
		state = SessionState.CLOSED;
	}

	public String getAccessToken() {
		return System.getProperty("fb.token", "local-fb-token");
	}

	private void later(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	private void change(SessionState newState, Exception exception) {
		state = newState;
		for (StatusCallback c : new ArrayList<StatusCallback>(callbacks)) {
			c.call(this, newState, exception);
		}
	}

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static final class Builder {

		public Builder(Context context) {
		}

		public Session build() {
			return new Session(System.getProperty("fb.appid", "local-fb-app"));
		}
	}

	public static final class OpenRequest {

		private final List<String> permissions = new ArrayList<String>();
		private StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setPermissions(List<String> permissions) {
			this.permissions.addAll(permissions);
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	public static final class NewPermissionsRequest {

		private final List<String> permissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.permissions = new ArrayList<String>(permissions);
		}
	}
}
