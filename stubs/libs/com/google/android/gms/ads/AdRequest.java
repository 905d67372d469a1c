// Stand-in for Google Mobile Ads (not served; no ad service here): an ad request; it is never sent.
package com.google.android.gms.ads;

public final class AdRequest {

	public static final int ERROR_CODE_NO_FILL = 3;

	private AdRequest() {
	}

	public static final class Builder {

		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
