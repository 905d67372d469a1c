/*
 * Lets one VideoPlayer view play both IMA ads and the content video, switching between them with
 * the mIsAdDisplayed flag. init, run from onFinishInflate, finds the player and ad UI container
 * and builds the VideoAdPlayer the IMA SDK drives and the ContentProgressProvider it polls, so
 * those getters return null until inflation has finished. A single player callback sends events to
 * the ad callbacks while an ad is shown and reports content completion to the listener otherwise.
 * pauseContentForAdPlayback and resumeContentAfterAdPlayback bracket an ad: the content position
 * is saved, the ad plays in the same player, then the content URL is reloaded from that position.
 */
package com.mibelia.tvimc.VVS.IMA.VideoPlayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.mibelia.tvimc.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclass of RelativeLayout that manages playback of video and ads.
 */
public class VideoPlayerWithAdPlayback extends RelativeLayout {

    private VideoPlayer mVideoPlayer;

    private VideoAdPlayer mVideoAdPlayer;
    private ContentProgressProvider mContentProgressProvider;
    /**
     * SDK callbacks added through the VideoAdPlayer; duplicates are kept, and remove drops one
     * occurrence.
     */
    private final List<VideoAdPlayer.VideoAdPlayerCallback> mAdCallbacks = new ArrayList<>(1);
    private ViewGroup mAdUiContainer;

    private OnContentCompleteListener mOnContentCompleteListener;

    private String mContentVideoUrl;
    /**
     * Content position in milliseconds, written by savePosition and read by restorePosition; init
     * starts it at 0.
     */
    private int mSavedContentVideoPosition;
    /**
     * Set by loadAd or playAd and cleared only by resumeContentAfterAdPlayback; it decides which
     * listeners get player events and which progress source reports time.
     */
    private boolean mIsAdDisplayed;

    public VideoPlayerWithAdPlayback(Context context) {
        super(context);
    }

    public VideoPlayerWithAdPlayback(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoPlayerWithAdPlayback(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // init needs the child views, which exist only once inflation has finished.
        init();
    }

    public VideoPlayer getmVideoPlayer(){
        return  mVideoPlayer;
    }

    private void init() {
        mIsAdDisplayed = false;
        mSavedContentVideoPosition = 0;
        // Looked up from the root view, not from this layout, so the player and ad container can
        // sit anywhere in the inflated hierarchy.
        mVideoPlayer = (VideoPlayer) getRootView().findViewById(R.id.videoPlayer);
        mAdUiContainer = (ViewGroup) getRootView().findViewById(R.id.adUiContainer);

        mVideoAdPlayer = new VideoAdPlayer() {
            @Override
            public void playAd() {
                mIsAdDisplayed = true;
                // Controls stay off while an ad plays and are turned back on only in
                // resumeContentAfterAdPlayback.
                mVideoPlayer.disablePlaybackControls();
                mVideoPlayer.play();
            }

            @Override
            public void loadAd(String url) {
                mIsAdDisplayed = true;
                // The ad is loaded into the same player as the content, replacing its source;
                // mContentVideoUrl keeps the content URL so it can be reloaded later.
                mVideoPlayer.setVideoPath(url);
            }

            @Override
            public void stopAd() {
                // mIsAdDisplayed stays true here; it is cleared only when the content resumes.
                mVideoPlayer.stopPlayback();
            }

            @Override
            public void pauseAd() {
                mVideoPlayer.pause();
            }

            @Override
            public void resumeAd() {
                // Resuming reuses playAd, so controls are disabled again and the flag is set.
                playAd();
            }

            @Override
            public void addCallback(VideoAdPlayer.VideoAdPlayerCallback videoAdPlayerCallback) {
                mAdCallbacks.add(videoAdPlayerCallback);
            }

            @Override
            public void removeCallback(VideoAdPlayer.VideoAdPlayerCallback videoAdPlayerCallback) {
                mAdCallbacks.remove(videoAdPlayerCallback);
            }

            @Override
            public VideoProgressUpdate getAdProgress() {
                // Example: 12000 ms into a 30000 ms ad this returns VideoProgressUpdate(12000,
                // 30000); while the content plays, or before the duration is known, it reports not
                // ready.
                if (!mIsAdDisplayed || mVideoPlayer.getDuration() <= 0) {
                    return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
                }
                return new VideoProgressUpdate(mVideoPlayer.getCurrentPosition(), mVideoPlayer.getDuration());
            }
        };
        mContentProgressProvider = new ContentProgressProvider() {
            @Override
            public VideoProgressUpdate getContentProgress() {
                // Mirror of getAdProgress: content time is reported only while no ad is shown and
                // the duration is positive, so ad time is never passed off as content time.
                if (mIsAdDisplayed || mVideoPlayer.getDuration() <= 0) {
                    return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
                }
                return new VideoProgressUpdate(mVideoPlayer.getCurrentPosition(), mVideoPlayer.getDuration());
            }
        };
        mVideoPlayer.addPlayerCallback(new VideoPlayer.PlayerCallback() {
            @Override
            public void onPlay() {
                if (mIsAdDisplayed) {
                    for (VideoAdPlayer.VideoAdPlayerCallback callback : mAdCallbacks) {
                        callback.onPlay();
                    }
                }
            }

            @Override
            public void onPause() {
                if (mIsAdDisplayed) {
                    for (VideoAdPlayer.VideoAdPlayerCallback callback : mAdCallbacks) {
                        callback.onPause();
                    }
                }
            }

            @Override
            public void onResume() {
                if (mIsAdDisplayed) {
                    for (VideoAdPlayer.VideoAdPlayerCallback callback : mAdCallbacks) {
                        callback.onResume();
                    }
                }
            }

            @Override
            public void onError() {
                if (mIsAdDisplayed) {
                    for (VideoAdPlayer.VideoAdPlayerCallback callback : mAdCallbacks) {
                        callback.onError();
                    }
                }
            }

            @Override
            public void onCompleted() {
                if (mIsAdDisplayed) {
                    for (VideoAdPlayer.VideoAdPlayerCallback callback : mAdCallbacks) {
                        // The SDK's ad callback reports completion as onEnded.
                        callback.onEnded();
                    }
                } else if (mOnContentCompleteListener != null) {
                    mOnContentCompleteListener.onContentComplete();
                }
            }
        });
    }

    @Override
    public boolean isInEditMode() {
        return true;
    }

    public void setOnContentCompleteListener(OnContentCompleteListener listener) {
        this.mOnContentCompleteListener = listener;
    }

    public void setContentVideoPath(String contentVideoUrl) {
        mContentVideoUrl = contentVideoUrl;
    }

    public void savePosition() {
        // Example: paused at 45000 ms, this stores 45000, and restorePosition later seeks there.
        mSavedContentVideoPosition = mVideoPlayer.getCurrentPosition();
    }

    public void restorePosition() {
        mVideoPlayer.seekTo(mSavedContentVideoPosition);
    }

    public void pauseContentForAdPlayback() {
        // The position is saved before stopping, so the content can restart from it after the ad.
        savePosition();
        mVideoPlayer.stopPlayback();
    }

    public void resumeContentAfterAdPlayback() {
        // With a null or empty content URL nothing happens and mIsAdDisplayed stays true, so
        // player events keep going to the ad callbacks.
        if (mContentVideoUrl != null && !mContentVideoUrl.isEmpty()) {
            mIsAdDisplayed = false;
            // The path is set before the seek, so the seek applies to the reloaded content, and
            // play comes last so playback starts at the saved position.
            mVideoPlayer.setVideoPath(mContentVideoUrl);
            mVideoPlayer.enablePlaybackControls();
            restorePosition();
            mVideoPlayer.play();
        }
    }

    public ViewGroup getAdUiContainer() {
        return mAdUiContainer;
    }

    public VideoAdPlayer getVideoAdPlayer() {
        return mVideoAdPlayer;
    }

    public ContentProgressProvider getContentProgressProvider() {
        return mContentProgressProvider;
    }

    public interface OnContentCompleteListener {
        void onContentComplete();
    }
}
