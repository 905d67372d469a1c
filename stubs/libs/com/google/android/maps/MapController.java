// Stand-in for the Google Maps v1 add-on (not served): moves and zooms a MapView.
package com.google.android.maps;

public class MapController {

	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public int setZoom(int zoomLevel) {
		mapView.setCenterAndZoom(mapView.getMapCenter(), zoomLevel);
		return mapView.getZoomLevel();
	}

	public void animateTo(GeoPoint point) {
		mapView.setCenterAndZoom(point, mapView.getZoomLevel());
	}

	/** Picks the closest zoom at which both spans (microdegrees, either sign) fit in the view. */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		int w = mapView.getWidth() > 0 ? mapView.getWidth() : MapView.TILE;
		int h = mapView.getHeight() > 0 ? mapView.getHeight() : MapView.TILE;
		double lat = mapView.getMapCenter().getLatitudeE6() / 1e6;
		double latSpan = Math.abs(latSpanE6) / 1e6, lonSpan = Math.abs(lonSpanE6) / 1e6;
		double ySpan = Math.abs(MapView.mercatorY(lat + latSpan / 2) - MapView.mercatorY(lat - latSpan / 2));
		int zoom = MapView.MAX_ZOOM;
		while (zoom > MapView.MIN_ZOOM) {
			double world = MapView.TILE * Math.pow(2, zoom);
			if (lonSpan / 360.0 * world <= w && ySpan * world <= h) {
				break;
			}
			zoom--;
		}
		setZoom(zoom);
	}
}
