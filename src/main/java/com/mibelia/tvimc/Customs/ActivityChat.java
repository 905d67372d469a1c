/*
 * Base activity for screens tied to the chat socket. When it stops and
 * Utils.isAppInForeground(this) is true, it sets Principal.salgoApp and, if
 * WSChatObserver.chatConected is set, disconnects the shared WSChatObserver. It also offers its
 * own static foreground check over the running processes.
 */
package com.mibelia.tvimc.Customs;

import android.app.ActivityManager;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.mibelia.tvimc.Principal;
import com.mibelia.tvimc.Utilities.Utils;
import com.mibelia.tvimc.Utilities.WSChatObserver;

import java.util.List;

public class ActivityChat extends Activity {

	public Object object;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	/**
	 * Returns true only when some running process has foreground importance and a process name
	 * equal to this package's name. A null process list gives false.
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

			// The static chatConected flag guards the call, so disconnect() is only asked for
			// while the observer reports a live connection.
			if (WSChatObserver.chatConected) {
				WSChatObserver.sharedInstance(this).disconnect();
			}
		}
		super.onStop();
	}

}
