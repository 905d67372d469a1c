// Stand-in for the IMA SDK v3 (not served): a position and duration of a video, in milliseconds.
package com.google.ads.interactivemedia.v3.api.player;

public class VideoProgressUpdate {

	public static final VideoProgressUpdate VIDEO_TIME_NOT_READY = new VideoProgressUpdate(-1, -1);

	private final long currentTimeMs, durationMs;

	public VideoProgressUpdate(long currentTimeMs, long durationMs) {
		this.currentTimeMs = currentTimeMs;
		this.durationMs = durationMs;
	}
}
