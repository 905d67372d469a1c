// Stand-in for the Google Maps v1 add-on (not served): a map view that draws a plain placeholder
// (one solid colour, greener in satellite mode) with its overlays on top, in Web Mercator pixels.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ZoomControls;

import java.util.ArrayList;
import java.util.List;

/**
 * This stub is a plain View, unlike the add-on's MapView, which is a ViewGroup that can hold child
 * views and pans when dragged; here dragging does not move the map, and only the controller's
 * calls change the centre and the zoom.
 */
public class MapView extends View {

	static final int TILE = 256, MIN_ZOOM = 1, MAX_ZOOM = 21;

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private GeoPoint center = new GeoPoint(0, 0);
	private int zoom = MIN_ZOOM;
	private boolean satellite;
	private ZoomControls zoomControls;

	public MapView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setClickable(true);
	}

	/**
	 * The API key is ignored, unlike the add-on, which needs a valid key to load map tiles.
	 */
	public MapView(Context context, String apiKey) {
		this(context, null, 0);
	}

	public void setSatellite(boolean on) {
		satellite = on;
		postInvalidate();
	}

	/**
	 * The flag is ignored and no zoom controls appear on the map, unlike the add-on, which shows
	 * its own zoom buttons when this is set to true.
	 */
	public void setBuiltInZoomControls(boolean on) {
	}

	public View getZoomControls() {
		if (zoomControls == null) {
			zoomControls = new ZoomControls(getContext());
		}
		return zoomControls;
	}

	/**
	 * Does nothing, unlike the add-on, which shows the built-in zoom controls.
	 */
	public void displayZoomControls(boolean takeFocus) {
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public MapController getController() {
		return controller;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getZoomLevel() {
		return zoom;
	}

	void setCenterAndZoom(GeoPoint point, int zoomLevel) {
		center = point;
		zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoomLevel));
		postInvalidate();
	}

	/** Vertical Web Mercator position of a latitude, 0 (north edge) to 1 (south edge). */
	static double mercatorY(double lat) {
		double s = Math.sin(Math.toRadians(Math.max(-85.05, Math.min(85.05, lat))));
		return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
	}

	public Projection getProjection() {
		final double world = TILE * Math.pow(2, zoom);
		final double cx = (center.getLongitudeE6() / 1e6 + 180) / 360 * world;
		final double cy = mercatorY(center.getLatitudeE6() / 1e6) * world;
		final int w = getWidth(), h = getHeight();
		return new Projection() {
			public Point toPixels(GeoPoint in, Point out) {
				if (out == null) {
					out = new Point();
				}
				out.x = (int) Math.round((in.getLongitudeE6() / 1e6 + 180) / 360 * world - cx + w / 2.0);
				out.y = (int) Math.round(mercatorY(in.getLatitudeE6() / 1e6) * world - cy + h / 2.0);
				return out;
			}

			public GeoPoint fromPixels(int x, int y) {
				double lon = (x - w / 2.0 + cx) / world * 360 - 180;
				double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * (y - h / 2.0 + cy) / world))));
				return new GeoPoint((int) Math.round(lat * 1e6), (int) Math.round(lon * 1e6));
			}
		};
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(satellite ? 0xFF6E8B5E : 0xFFE8E2D0);
		for (Overlay o : new ArrayList<Overlay>(overlays)) {
			o.draw(canvas, this, true);
			o.draw(canvas, this, false);
		}
	}

	/** A tap goes to the overlays, topmost first, until one takes it. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			GeoPoint p = getProjection().fromPixels((int) event.getX(), (int) event.getY());
			for (int i = overlays.size() - 1; i >= 0; i--) {
				if (overlays.get(i).onTap(p, this)) {
					return true;
				}
			}
		}
		return super.onTouchEvent(event);
	}
}
