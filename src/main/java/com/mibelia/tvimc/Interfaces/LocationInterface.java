/*
 * Declares callbacks for an address string, a Location object, and an event that carries no
 * location.
 */
package com.mibelia.tvimc.Interfaces;

import android.location.Location;

//Communicates location events
public interface LocationInterface {
	public void newAddress(String address);
	
	public void newLocation(Location location);
	
	public void newLocationwithoutLocation();
}
