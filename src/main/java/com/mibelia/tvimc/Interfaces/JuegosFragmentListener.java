/*
 * Declares a single no-argument callback for implementers to provide.
 */
package com.mibelia.tvimc.Interfaces;

public interface JuegosFragmentListener {
	public void onSwitchToNextFragment();
}
