/*
 * Declares a callback that carries six ints and a header string, plus an error callback.
 */
package com.mibelia.tvimc.Interfaces;

public interface NotificationsInterface {
	public void notificationsRecieve(int type, int totalNoti, int newNoti, int totalNew, String headerTxt, int twittID, int i);
	
	public void notificationsError(String error);
}
