// Stand-in for the IMA SDK v3 (not served; no ad service here): makes the ads loader, the ad display
// container and the ads request.
package com.google.ads.interactivemedia.v3.api;

import android.content.Context;

public class ImaSdkFactory {

	private static final ImaSdkFactory instance = new ImaSdkFactory();

	public static ImaSdkFactory getInstance() {
		return instance;
	}

	public AdsLoader createAdsLoader(Context context) {
		return new AdsLoader();
	}

	public AdDisplayContainer createAdDisplayContainer() {
		return new AdDisplayContainer();
	}

	public AdsRequest createAdsRequest() {
		return new AdsRequest();
	}
}
