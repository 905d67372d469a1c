package com.mibelia.tvimc.Customs;

import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.mibelia.tvimc.Interfaces.MapInterface;

import java.util.ArrayList;

/**
 * Map markers of a reto, drawn with the given marker anchored at its bottom centre. A tap on a
 * marker gives its title and snippet, and the overlay's point, to parent.setLayout.
 */
public class ItemOverlay<T extends MapInterface> extends ItemizedOverlay<OverlayItem> {

	private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
	private T parent;
	private GeoPoint point;

	public ItemOverlay(Drawable defaultMarker, MapView mapView, T parent, GeoPoint point) {
		super(boundCenterBottom(defaultMarker));
		this.parent = parent;
		this.point = point;
	}

	public void addOverlay(OverlayItem overlay) {
		mOverlays.add(overlay);
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return mOverlays.get(i);
	}

	@Override
	public int size() {
		return mOverlays.size();
	}

	@Override
	protected boolean onTap(int index) {
		OverlayItem item = mOverlays.get(index);
		parent.setLayout(item.getTitle(), item.getSnippet(), point);
		return true;
	}
}
