// Stand-in for the GCM client library (not served; no push service here). Never throws. register()
// hands a registration id (system property "gcm.regid", default "local-gcm-regid") to the app's
// <package>.GCMIntentService as a REGISTRATION intent, as the push service would.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;

public final class GCMRegistrar {

	private GCMRegistrar() {
	}

	public static void checkDevice(Context context) {
	}

	public static void checkManifest(Context context) {
	}

	public static void register(Context context, String... senderIds) {
		Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION)
				.setClassName(context, context.getPackageName() + ".GCMIntentService")
				.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, System.getProperty("gcm.regid", "local-gcm-regid"));
		context.startService(intent);
	}
}
