/*
 * Declares callbacks that pass an ImageView to update and an int score.
 */
package com.mibelia.tvimc.Interfaces;

import android.widget.ImageView;

public interface TopoInterface {

	public void updateImagen(ImageView image);
	public void puntuacionTopo(int puntos);
}
