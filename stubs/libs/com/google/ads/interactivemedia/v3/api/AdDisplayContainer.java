// Stand-in for the IMA SDK v3 (not served): where ads would play (the app's ad player and its view).
// With no ad service, no ad is ever handed to them.
package com.google.ads.interactivemedia.v3.api;

import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

public class AdDisplayContainer {

	public void setPlayer(VideoAdPlayer player) {
	}

	public void setAdContainer(ViewGroup container) {
	}
}
