// Stand-in for the Facebook SDK 3 legacy API (sign-in service not rebuilt here): web dialogs. No
// dialog is shown; the user is taken to accept it, so onComplete is called on the main thread after
// dialog() returns, with a "request" id (app requests) and a "to" of the friends in "fb.friends".
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.Session;

public class Facebook {

	private static int requests;
	/** The last dialog asked for (action and parameters), for checks. */
	public static String lastAction;
	public static Bundle lastParameters;

	public Facebook(String appId) {
	}

	public void setSession(Session session) {
	}

	public void dialog(Context context, String action, Bundle parameters, final DialogListener listener) {
		lastAction = action;
		lastParameters = parameters;
		final Bundle values = new Bundle();
		values.putString("request", String.valueOf(++requests));
		values.putString("to", System.getProperty("fb.friends", "").replaceAll(":[^,]*", ""));
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onComplete(values);
			}
		});
	}

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}
}
