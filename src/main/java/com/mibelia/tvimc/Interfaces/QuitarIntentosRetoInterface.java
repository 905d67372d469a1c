/*
 * Declares one callback that reports a success flag, an error string and a game string.
 */
package com.mibelia.tvimc.Interfaces;

public interface QuitarIntentosRetoInterface {
	public void resQuitarIntentos(boolean result, String error, String juego);
}
