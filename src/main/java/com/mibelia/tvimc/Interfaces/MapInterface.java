/*
 * Declares one callback that takes two strings and a maps GeoPoint.
 */
package com.mibelia.tvimc.Interfaces;

import com.google.android.maps.GeoPoint;

public interface MapInterface {
	public void setLayout(String titulo, String direccion, GeoPoint p);
}
