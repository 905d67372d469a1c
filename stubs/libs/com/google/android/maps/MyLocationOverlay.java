// Stand-in for the Google Maps v1 add-on (not served): the user's position, taken from Android's
// LocationManager (every enabled provider, so a test can set a location), drawn as a dot. The
// runnables given to runOnFirstFix run on the main thread once a fix is known.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class MyLocationOverlay extends Overlay implements LocationListener {

	private final Context context;
	private final MapView mapView;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<Runnable> onFirstFix = new ArrayList<Runnable>();
	private Location lastFix;

	public MyLocationOverlay(Context context, MapView mapView) {
		this.context = context;
		this.mapView = mapView;
	}

	/**
	 * Always returns false and never turns on a compass, unlike the add-on, which enables the
	 * compass and returns true where the device has one.
	 */
	public boolean enableCompass() {
		return false;
	}

	/**
	 * Does nothing, because this stub never turns on a compass.
	 */
	public void disableCompass() {
	}

	public void disableMyLocation() {
		((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
	}

	public boolean enableMyLocation() {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		boolean any = false;
		try {
			for (String provider : lm.getProviders(true)) {
				lm.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
				any = true;
				Location known = lm.getLastKnownLocation(provider);
				if (known != null && lastFix == null) {
					onLocationChanged(known);
				}
			}
		} catch (SecurityException e) {
			return false;
		}
		return any;
	}

	public boolean runOnFirstFix(Runnable runnable) {
		if (lastFix != null) {
			handler.post(runnable);
			return true;
		}
		onFirstFix.add(runnable);
		return false;
	}

	public GeoPoint getMyLocation() {
		return lastFix == null ? null
				: new GeoPoint((int) (lastFix.getLatitude() * 1e6), (int) (lastFix.getLongitude() * 1e6));
	}

	public Location getLastFix() {
		return lastFix;
	}

	@Override
	public void onLocationChanged(Location location) {
		lastFix = location;
		for (Runnable r : onFirstFix) {
			handler.post(r);
		}
		onFirstFix.clear();
		mapView.postInvalidate();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow || lastFix == null) {
			return;
		}
		Point p = mapView.getProjection().toPixels(getMyLocation(), null);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(0xFF1E64DC);
		canvas.drawCircle(p.x, p.y, 10 * mapView.getResources().getDisplayMetrics().density, paint);
	}
}
