// Stand-in for the Google Maps v1 add-on (not served): an overlay of marked items, each drawn with the
// default marker at its point; a tap on a marker goes to onTap(index).
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	private final Drawable defaultMarker;
	private final List<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	/** Anchors the drawable's bottom centre on the point. */
	protected static Drawable boundCenterBottom(Drawable d) {
		int w = Math.max(d.getIntrinsicWidth(), 0), h = Math.max(d.getIntrinsicHeight(), 0);
		d.setBounds(-w / 2, -h, w - w / 2, 0);
		return d;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	protected final void populate() {
		items.clear();
		for (int i = 0; i < size(); i++) {
			items.add(createItem(i));
		}
	}

	public final Item getItem(int position) {
		return items.get(position);
	}

	protected boolean onTap(int index) {
		return false;
	}

	private Rect markerRect(Item item, MapView mapView) {
		Point p = mapView.getProjection().toPixels(item.getPoint(), null);
		Rect r = new Rect(defaultMarker.getBounds());
		r.offset(p.x, p.y);
		return r;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow) {
			return;
		}
		Rect bounds = new Rect(defaultMarker.getBounds());
		for (Item item : items) {
			defaultMarker.setBounds(markerRect(item, mapView));
			defaultMarker.draw(canvas);
			defaultMarker.setBounds(bounds);
		}
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		Point tap = mapView.getProjection().toPixels(p, null);
		for (int i = items.size() - 1; i >= 0; i--) {
			if (markerRect(items.get(i), mapView).contains(tap.x, tap.y)) {
				return onTap(i);
			}
		}
		return false;
	}
}
