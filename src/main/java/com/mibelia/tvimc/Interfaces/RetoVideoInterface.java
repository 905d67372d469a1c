/*
 * Declares one callback that passes a success flag and a username string.
 */
package com.mibelia.tvimc.Interfaces;

public interface RetoVideoInterface {
	public void parseToURL(boolean ok, String username);
}
