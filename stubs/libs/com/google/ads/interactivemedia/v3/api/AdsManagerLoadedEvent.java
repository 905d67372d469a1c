// Stand-in for the IMA SDK v3 (not served): ads loaded for a request. The stand-in loader never loads
// any, so nothing here implements it.
package com.google.ads.interactivemedia.v3.api;

public interface AdsManagerLoadedEvent {

	AdsManager getAdsManager();
}
