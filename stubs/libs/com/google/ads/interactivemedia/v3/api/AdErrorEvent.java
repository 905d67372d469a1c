// Stand-in for the IMA SDK v3 (not served): the ad error an ads request ends in ("no fill" here).
package com.google.ads.interactivemedia.v3.api;

public class AdErrorEvent {

	public interface AdErrorListener {

		void onAdError(AdErrorEvent event);
	}
}
