/*
 * Callbacks for a received Pique list, an error string, and cancelling a Pique, with or without an
 * id.
 */
package com.mibelia.tvimc.Interfaces;

import com.mibelia.tvimc.Objects.Pique;

import java.util.ArrayList;

public interface PiquesInterface {
	public void piqueRecieve(ArrayList<Pique> amigos);
	
	public void piqueError(String error);
	
	public void piqueCancel(Pique pique, String id);
	public void piqueCancelHistoric(Pique p);
}
