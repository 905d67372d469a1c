/*
 * VideoView that keeps its own stopped, paused or playing state and reports changes to the
 * registered PlayerCallbacks. play reports onResume only when it comes from a pause, and onPlay
 * otherwise; completion and errors set the state back to stopped. Each notification loops over a
 * copy of the callback list, so a callback may add or remove callbacks while it is being notified.
 * Every constructor runs init, which sets the state to stopped, attaches a MediaController and
 * installs the completion and error listeners.
 */
package com.mibelia.tvimc.VVS.IMA.VideoPlayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.MediaController;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.List;

/**
 * VideoView that plays ads and content for VideoPlayerWithAdPlayback and tells its PlayerCallbacks
 * about play, pause, resume, error and completion.
 */
public class IMAVideoPlayer extends VideoView implements VideoPlayer {

	private enum PlaybackState {
		STOPPED, PAUSED, PLAYING
	}

	private final List<PlayerCallback> mVideoPlayerCallbacks = new ArrayList<PlayerCallback>(1);
	private PlaybackState mPlaybackState;
	private MediaController mMediaController;

	public IMAVideoPlayer(Context context) {
		super(context);
		init();
	}

	public IMAVideoPlayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public IMAVideoPlayer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		mPlaybackState = PlaybackState.STOPPED;
		mMediaController = new MediaController(getContext());
		mMediaController.setAnchorView(this);
		enablePlaybackControls();

		// Completion and errors end the playback and are passed on to the callbacks.
		super.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mPlaybackState = PlaybackState.STOPPED;
				for (PlayerCallback callback : new ArrayList<PlayerCallback>(mVideoPlayerCallbacks)) {
					callback.onCompleted();
				}
			}
		});
		super.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				mPlaybackState = PlaybackState.STOPPED;
				for (PlayerCallback callback : new ArrayList<PlayerCallback>(mVideoPlayerCallbacks)) {
					callback.onError();
				}
				// Handled here: no system error dialog.
				return true;
			}
		});
	}

	@Override
	public void addPlayerCallback(PlayerCallback callback) {
		mVideoPlayerCallbacks.add(callback);
	}

	@Override
	public void removePlayerCallback(PlayerCallback callback) {
		mVideoPlayerCallbacks.remove(callback);
	}

	@Override
	public void play() {
		// A second play while playing does nothing, so callbacks hear onPlay or onResume once per
		// start.
		if (mPlaybackState == PlaybackState.PLAYING) {
			return;
		}
		// Read before the state changes. For example, play, pause, play gives onPlay, then
		// onPause, then onResume.
		boolean reanudar = mPlaybackState == PlaybackState.PAUSED;
		start();
		mPlaybackState = PlaybackState.PLAYING;
		for (PlayerCallback callback : new ArrayList<PlayerCallback>(mVideoPlayerCallbacks)) {
			if (reanudar) {
				callback.onResume();
			} else {
				callback.onPlay();
			}
		}
	}

	@Override
	public void pause() {
		// There is no state check here, so onPause is reported even when nothing was playing.
		super.pause();
		mPlaybackState = PlaybackState.PAUSED;
		for (PlayerCallback callback : new ArrayList<PlayerCallback>(mVideoPlayerCallbacks)) {
			callback.onPause();
		}
	}

	@Override
	public void stopPlayback() {
		// After completion or an error the state is already STOPPED, so super.stopPlayback is
		// skipped. No callback is told about a stop.
		if (mPlaybackState == PlaybackState.STOPPED) {
			return;
		}
		super.stopPlayback();
		mPlaybackState = PlaybackState.STOPPED;
	}

	@Override
	public void enablePlaybackControls() {
		setMediaController(mMediaController);
	}

	@Override
	public void disablePlaybackControls() {
		setMediaController(null);
	}
}
