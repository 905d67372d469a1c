package com.mibelia.tvimc.VVS.IMA.VideoPlayer;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;

/**
 * Drives VideoPlayerWithAdPlayback for IMAActivity: the content video and the ad tag, whose ads
 * the IMA SDK loads and plays in VideoPlayerWithAdPlayback's ad player. The content plays after
 * the ads, or on an ad error. The overlay view pauses and resumes the content.
 */
public class VideoPlayerController {

	private final VideoPlayerWithAdPlayback mVideoPlayerWithAdPlayback;
	private final ProgressBar mProgressBar;
	private final ImaSdkFactory mSdkFactory;
	private final AdsLoader mAdsLoader;
	private String mDefaultAdTagUrl;

	public VideoPlayerController(Context context, VideoPlayerWithAdPlayback videoPlayerWithAdPlayback,
			ProgressBar progressBar, View playPauseToggle) {
		mVideoPlayerWithAdPlayback = videoPlayerWithAdPlayback;
		mProgressBar = progressBar;
		mSdkFactory = ImaSdkFactory.getInstance();
		mAdsLoader = mSdkFactory.createAdsLoader(context);
		mAdsLoader.addAdErrorListener(new AdErrorEvent.AdErrorListener() {
			@Override
			public void onAdError(AdErrorEvent adErrorEvent) {
				mVideoPlayerWithAdPlayback.resumeContentAfterAdPlayback();
			}
		});
		mAdsLoader.addAdsLoadedListener(new AdsLoader.AdsLoadedListener() {
			@Override
			public void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent) {
				final AdsManager adsManager = adsManagerLoadedEvent.getAdsManager();
				adsManager.addAdEventListener(new AdEvent.AdEventListener() {
					@Override
					public void onAdEvent(AdEvent adEvent) {
						switch (adEvent.getType()) {
						case LOADED:
							adsManager.start();
							break;
						case CONTENT_PAUSE_REQUESTED:
							mVideoPlayerWithAdPlayback.pauseContentForAdPlayback();
							break;
						case CONTENT_RESUME_REQUESTED:
							mVideoPlayerWithAdPlayback.resumeContentAfterAdPlayback();
							break;
						case ALL_ADS_COMPLETED:
							adsManager.destroy();
							break;
						}
					}
				});
				adsManager.init();
			}
		});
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
	 * Asks the ads loader for the ads of the tag, to play in VideoPlayerWithAdPlayback's ad player
	 * and ad container. The content starts on the loader's answer. The spinner shows until the
	 * player is prepared.
	 */
	public void requestAds(String adTagUrl) {
		mProgressBar.setVisibility(View.VISIBLE);
		AdDisplayContainer adDisplayContainer = mSdkFactory.createAdDisplayContainer();
		adDisplayContainer.setPlayer(mVideoPlayerWithAdPlayback.getVideoAdPlayer());
		adDisplayContainer.setAdContainer(mVideoPlayerWithAdPlayback.getAdUiContainer());
		AdsRequest request = mSdkFactory.createAdsRequest();
		request.setAdTagUrl(adTagUrl);
		request.setAdDisplayContainer(adDisplayContainer);
		request.setContentProgressProvider(mVideoPlayerWithAdPlayback.getContentProgressProvider());
		mAdsLoader.requestAds(request);
	}

	public void savePosition() {
		mVideoPlayerWithAdPlayback.savePosition();
	}

	public void restorePosition() {
		mVideoPlayerWithAdPlayback.restorePosition();
	}
}
