package com.mibelia.tvimc.Utilities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Asks the user to rate the app once it has been launched LAUNCHES_UNTIL_PROMPT times over at
 * least DAYS_UNTIL_PROMPT days. Counts are kept in the "apprater" preferences; "Never" stops it.
 */
public class AppRater {

	private final static int DAYS_UNTIL_PROMPT = 3;
	private final static int LAUNCHES_UNTIL_PROMPT = 7;

	/** ctx must be an Activity, because the prompt is a dialog. */
	public static void app_launched(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences("apprater", Context.MODE_PRIVATE);
		if (prefs.getBoolean("dontshowagain", false)) return;

		SharedPreferences.Editor editor = prefs.edit();
		long launchCount = prefs.getLong("launch_count", 0) + 1;
		editor.putLong("launch_count", launchCount);
		long firstLaunch = prefs.getLong("date_firstlaunch", 0);
		if (firstLaunch == 0) {
			firstLaunch = System.currentTimeMillis();
			editor.putLong("date_firstlaunch", firstLaunch);
		}
		if (launchCount >= LAUNCHES_UNTIL_PROMPT
				&& System.currentTimeMillis() >= firstLaunch + DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000) {
			showRateDialog(ctx, editor);
		}
		editor.commit();
	}

	private static void showRateDialog(final Context ctx, final SharedPreferences.Editor editor) {
		new AlertDialog.Builder(ctx)
				.setMessage("¿Te gusta la app? Valórala en la tienda")
				.setPositiveButton("Valorar", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						editor.putBoolean("dontshowagain", true).commit();
						try {
							ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ctx.getPackageName())));
						} catch (Exception e) {
							// No store app on this device.
						}
					}
				})
				.setNeutralButton("Más tarde", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						editor.putLong("launch_count", 0).commit();
					}
				})
				.setNegativeButton("No, gracias", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						editor.putBoolean("dontshowagain", true).commit();
					}
				})
				.show();
	}
}
