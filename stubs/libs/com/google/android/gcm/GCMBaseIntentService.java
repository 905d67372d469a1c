// Stand-in for the GCM client library (not served; no push service here): the app's push service base.
// A push is an intent delivered to the subclass: action com.google.android.c2dm.intent.RECEIVE goes to
// onMessage; com.google.android.c2dm.intent.REGISTRATION goes to onRegistered (extra "registration_id")
// or onError (extra "error").
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String EXTRA_REGISTRATION_ID = "registration_id";

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService");
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected void onDeletedMessages(Context context, int total) {
	}

	protected boolean onRecoverableError(Context context, String errorId) {
		return true;
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		Context context = getApplicationContext();
		if (ACTION_RECEIVE.equals(intent.getAction())) {
			onMessage(context, intent);
		} else if (ACTION_REGISTRATION.equals(intent.getAction())) {
			if (intent.getStringExtra(EXTRA_REGISTRATION_ID) != null) {
				onRegistered(context, intent.getStringExtra(EXTRA_REGISTRATION_ID));
			} else if (intent.getStringExtra("error") != null) {
				onError(context, intent.getStringExtra("error"));
			}
		}
	}
}
