// Stand-in for the IMA SDK v3 (not served; no ad service here): the ads loader. requestAds answers
// "no fill": each ad error listener hears an ad error on the main thread after requestAds returns, as
// the interstitial stand-in answers; no ads manager is ever loaded.
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class AdsLoader {

	private final List<AdErrorEvent.AdErrorListener> errorListeners = new ArrayList<AdErrorEvent.AdErrorListener>();

	public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
		errorListeners.add(listener);
	}

	public void addAdsLoadedListener(AdsLoadedListener listener) {
	}

	public void requestAds(AdsRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				for (AdErrorEvent.AdErrorListener listener : errorListeners) {
					listener.onAdError(new AdErrorEvent());
				}
			}
		});
	}

	public interface AdsLoadedListener {

		void onAdsManagerLoaded(AdsManagerLoadedEvent event);
	}
}
