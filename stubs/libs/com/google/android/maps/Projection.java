// Stand-in for the Google Maps v1 add-on (not served): converts between GeoPoints and screen pixels of a MapView.
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {

	Point toPixels(GeoPoint in, Point out);

	GeoPoint fromPixels(int x, int y);
}
