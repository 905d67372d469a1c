// Stand-in for the IMA SDK v3 (not served): an ads request. With no ad service, what it is given is
// never fetched or played.
package com.google.ads.interactivemedia.v3.api;

import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;

public class AdsRequest {

	public void setAdTagUrl(String adTagUrl) {
	}

	public void setAdDisplayContainer(AdDisplayContainer container) {
	}

	public void setContentProgressProvider(ContentProgressProvider provider) {
	}
}
