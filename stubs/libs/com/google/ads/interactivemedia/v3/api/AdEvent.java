// Stand-in for the IMA SDK v3 (not served): an event of the loaded ads' playback. The stand-in loader
// never loads any, so none is ever sent.
package com.google.ads.interactivemedia.v3.api;

public interface AdEvent {

	AdEventType getType();

	interface AdEventListener {

		void onAdEvent(AdEvent event);
	}

	enum AdEventType {
		LOADED, CONTENT_PAUSE_REQUESTED, CONTENT_RESUME_REQUESTED, ALL_ADS_COMPLETED
	}
}
