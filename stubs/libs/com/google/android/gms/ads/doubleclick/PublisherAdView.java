// Stand-in for Google Mobile Ads DoubleClick (not served; no ad service here): a real but empty banner
// view that takes no space (GONE); loadAd fills nothing.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.AdSize;

public class PublisherAdView extends View {

	public PublisherAdView(Context context) {
		super(context);
		setVisibility(GONE);
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdSizes(AdSize... adSizes) {
	}

	public void loadAd(PublisherAdRequest request) {
	}
}
