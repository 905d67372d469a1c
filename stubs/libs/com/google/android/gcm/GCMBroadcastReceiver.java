// Stand-in for the GCM client library (not served; no push service here): the manifest's push
// receiver; hands every RECEIVE/REGISTRATION broadcast to <package>.GCMIntentService.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		context.startService(new Intent(intent).setClassName(context, context.getPackageName() + ".GCMIntentService"));
	}
}
