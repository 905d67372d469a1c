package com.mibelia.tvimc.VVS.IMA.VideoPlayer;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.VideoView;

/**
 * Drives VideoPlayerWithAdPlayback for IMAActivity: the content video and the ad tag. No ad
 * service is reachable here, so a requested ad never arrives and the content plays at once, as
 * it does after an ad error. The overlay view pauses and resumes the content.
 */
public class VideoPlayerController {

	private final VideoPlayerWithAdPlayback mVideoPlayerWithAdPlayback;
	private final ProgressBar mProgressBar;
	private String mDefaultAdTagUrl;

	public VideoPlayerController(Context context, VideoPlayerWithAdPlayback videoPlayerWithAdPlayback,
			ProgressBar progressBar, View playPauseToggle) {
		mVideoPlayerWithAdPlayback = videoPlayerWithAdPlayback;
		mProgressBar = progressBar;
		if (playPauseToggle != null) {
			playPauseToggle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					VideoPlayer player = mVideoPlayerWithAdPlayback.getmVideoPlayer();
					if (((VideoView) player).isPlaying()) {
						player.pause();
					} else {
						player.play();
					}
				}
			});
		}
	}

	/**
	 * Stores the ad tag kept as the controller's default.
	 */
	public void setmDefaultAdTagUrl(String adTagUrl) {
		mDefaultAdTagUrl = adTagUrl;
	}

	public void setContentVideo(String videoPath) {
		mVideoPlayerWithAdPlayback.setContentVideoPath(videoPath);
	}

	/**
	 * Asks for the ads of the tag. No ad service answers here, so there is no ad to show and the
	 * content starts (from the saved position) as after an ad error. The spinner shows until the
	 * player is prepared.
	 */
	public void requestAds(String adTagUrl) {
		mProgressBar.setVisibility(View.VISIBLE);
		mVideoPlayerWithAdPlayback.resumeContentAfterAdPlayback();
	}

	public void savePosition() {
		mVideoPlayerWithAdPlayback.savePosition();
	}

	public void restorePosition() {
		mVideoPlayerWithAdPlayback.restorePosition();
	}
}
