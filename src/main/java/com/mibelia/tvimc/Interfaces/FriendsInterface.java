/*
 * Callbacks that deliver either an Amigo list or an error string, each with an int.
 */
package com.mibelia.tvimc.Interfaces;

import com.mibelia.tvimc.Objects.Amigo;

import java.util.ArrayList;

public interface FriendsInterface {

	public void friendsRecieve(ArrayList<Amigo> friends, int n);
	
	public void friendsError(String error, int n);
	
}
