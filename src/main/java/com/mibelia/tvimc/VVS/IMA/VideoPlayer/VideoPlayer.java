package com.mibelia.tvimc.VVS.IMA.VideoPlayer;

/**
 * A video player that plays content and ads and notifies registered callbacks
 * about playback events.
 */
public interface VideoPlayer {

    /**
     * VideoPlayerWithAdPlayback forwards these events to the ad callbacks only while an ad is
     * shown. onCompleted fires for ads and content alike.
     */
    interface PlayerCallback {

        /**
         * Called when the video is being played.
         */
        void onPlay();

        /**
         * Called when the video is paused.
         */
        void onPause();

        /**
         * Called when the video is resumed.
         */
        void onResume();

        /**
         * Called when playing the video has resulted in an error.
         */
        void onError();

        /**
         * Called when the video complete playing.
         */
        void onCompleted();
    }

    /**
     * Register a PlayerCallback with the VideoPlayer view.
     *
     * @param callback PlayerCallback to notify about changes to the view.
     */
    void addPlayerCallback(PlayerCallback callback);

    /**
     * Remove a PlayerCallback from the VideoPlayer view.
     *
     * @param callback PlayerCallback to remove.
     */
    void removePlayerCallback(PlayerCallback callback);

    /**
     * Callers treat a value of zero or less as no media loaded yet.
     */
    int getDuration();

    /**
     * Uses the same milliseconds as seekTo.
     */
    int getCurrentPosition();

    /**
     * Set the video path for the video to be loaded and played.
     *
     * @param videoPath Path of video to load.
     */
    void setVideoPath(String videoPath);

    /**
     * Moves playback to the specified position.
     *
     * @param position (in milliseconds) to seek to.
     */
    void seekTo(int position);

    /**
     * Start video playback.
     */
    void play();

    /**
     * Pause video playback.
     */
    void pause();

    /**
     * Stop video playback.
     */
    void stopPlayback();

    /**
     * Enable playback controls.
     */
    void enablePlaybackControls();

    /**
     * Disable playback controls.
     */
    void disablePlaybackControls();


}
