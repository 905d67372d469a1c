// Stand-in for the IMA SDK v3 (not served): plays the loaded ads. The stand-in loader never loads any,
// so nothing here implements it.
package com.google.ads.interactivemedia.v3.api;

public interface AdsManager {

	void addAdEventListener(AdEvent.AdEventListener listener);

	void init();

	void start();

	void destroy();
}
