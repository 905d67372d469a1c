/*
 * Declares callbacks that take a TextView and a boolean outcome flag.
 */
package com.mibelia.tvimc.Interfaces;

import android.widget.TextView;

public interface RefreshUI {

	public void refreshGridView(TextView pique);
	
	public void result(boolean ok);
}
