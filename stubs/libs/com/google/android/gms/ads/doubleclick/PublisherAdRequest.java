// Stand-in for Google Mobile Ads DoubleClick (not served; no ad service here): a banner request; it is never sent.
package com.google.android.gms.ads.doubleclick;

public final class PublisherAdRequest {

	private PublisherAdRequest() {
	}

	public static final class Builder {

		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public PublisherAdRequest build() {
			return new PublisherAdRequest();
		}
	}
}
