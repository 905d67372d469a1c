package com.mibelia.tvimc.Customs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.mibelia.tvimc.R;

/**
 * Message dialogs of the games and screens. The dialogs are returned unshown; show() does nothing
 * once the owning activity is finishing.
 */
public class CustomDialog {

	private Activity activity;

	public CustomDialog(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Message with one accept button that just closes the dialog.
	 */
	public AlertDialog textDialog(String text) {
		AlertDialog dialog = crearDialogo(text);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE,
				activity.getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		return dialog;
	}

	/**
	 * Message whose accept button (or back) closes the dialog and finishes the activity.
	 */
	public AlertDialog textDialogWithExit(String text) {
		AlertDialog dialog = crearDialogo(text);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE,
				activity.getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						activity.finish();
					}
				});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				activity.finish();
			}
		});
		return dialog;
	}

	private AlertDialog crearDialogo(String text) {
		AlertDialog dialog = new AlertDialog(activity) {
			@Override
			public void show() {
				if (!activity.isFinishing()) {
					super.show();
				}
			}
		};
		dialog.setMessage(text);
		return dialog;
	}
}
