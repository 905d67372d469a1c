/*
 * ActionBarActivity base for chat-linked screens. When it stops and Utils.isAppInForeground(this)
 * holds, it marks Principal.salgoApp and, if WSChatObserver.chatConected is set, disconnects the
 * shared observer before super.onStop(). It also carries a static foreground check over the
 * running processes.
 */
package com.mibelia.tvimc.Customs;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.mibelia.tvimc.Principal;
import com.mibelia.tvimc.Utilities.Utils;
import com.mibelia.tvimc.Utilities.WSChatObserver;

import java.util.List;

public class ActivityChatABS extends ActionBarActivity {

	public Object object;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	/**
	 * Walks the running processes and returns true on the first one that has IMPORTANCE_FOREGROUND
	 * and is named like this package. An empty or null list returns false.
	 */
	public static boolean isAppInForeground(Context context) {

		List<ActivityManager.RunningAppProcessInfo> runningProcesses;
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		runningProcesses = am.getRunningAppProcesses();
		if (runningProcesses != null) {
			String packageName = context.getPackageName();
			for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
				if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					if (processInfo.processName.equals(packageName)) {
						return true;
					}
				}
			}
		}

		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	public void onStop(){
		if(Utils.isAppInForeground(this)){
			Principal.salgoApp = true;

			// The disconnect is requested only while the shared chatConected flag is set.
			if (WSChatObserver.chatConected) {
				WSChatObserver.sharedInstance(this).disconnect();
			}
		}
		super.onStop();
	}

}
