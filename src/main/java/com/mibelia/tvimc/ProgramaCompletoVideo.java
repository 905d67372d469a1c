/*
 * Plays a video whose address comes in the url extra of the launching intent. A progress dialog
 * covers loading: the prepared callback sets dismissedAuto and closes it, while a dismissal
 * without that flag set ends the activity. Playback pauses and resumes with the activity's
 * lifecycle, and the current position is saved so a recreated screen seeks back to it.
 */
package com.mibelia.tvimc;

import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.mibelia.tvimc.Customs.ActivityChatABS;
import com.mibelia.tvimc.VVS.Fragments.VVProgressFragmentDialog;

public class ProgramaCompletoVideo extends ActivityChatABS {
	private VideoView video;
	private String url;
	private VVProgressFragmentDialog progressDialog;
	private boolean dismissedAuto = false;

	@Override
	protected void onDestroy() {
		// The null check covers onCreate returning early for a missing url, before the view was
		// looked up.
		if (video != null) {
			video.stopPlayback();
		}

		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		video.pause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		video.resume();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(R.layout.programas_video);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// A bundle without url shows an error and closes the screen before any player setup.
			if (bundle.getString("url") != null) {
				url = bundle.getString("url");
			} else {
				Toast.makeText(this, getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
				finish();
				return;
			}
		}
		video = (VideoView) findViewById(R.id.video);
		progressDialog = new VVProgressFragmentDialog();
		progressDialog.setText(R.string.cargando_video_progress);
		progressDialog.show(getSupportFragmentManager(), "progressDialog");
		progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				// Closing the dialog by hand before the video is ready leaves the screen
				if (!dismissedAuto) {
					finish();
				}
			}
		});
		video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mediaPlayer) {
				// The flag is set before dismiss, so the dismiss listener treats this as a normal
				// close and keeps the activity open.
				dismissedAuto = true;
				progressDialog.dismiss();
			}
		});
		video.setVideoURI(Uri.parse(url));
		video.setMediaController(new MediaController(this));
		video.requestFocus();
		if (savedInstance != null) {
			// Restores the position saved in onSaveInstanceState, or 0 if none was saved, before
			// playback starts.
			video.seekTo(savedInstance.getInt("pos", 0));
		}
		video.start();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (video != null) {
			// Position, in milliseconds, is stored whenever the player exists.
			outState.putInt("pos", video.getCurrentPosition());
		}
	}

}
