// Stand-in for the IMA SDK v3 (not served): reports the content video's progress.
package com.google.ads.interactivemedia.v3.api.player;

public interface ContentProgressProvider {

	VideoProgressUpdate getContentProgress();
}
