// Stand-in for Google Mobile Ads (not served; no ad service here): ad events, all empty by default.
package com.google.android.gms.ads;

public class AdListener {

	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}
}
