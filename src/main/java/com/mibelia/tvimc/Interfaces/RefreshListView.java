/*
 * Declares callbacks that each receive one item, an Amigo or an AmigoSugerido, to refresh a list.
 */
package com.mibelia.tvimc.Interfaces;

import com.mibelia.tvimc.Objects.Amigo;
import com.mibelia.tvimc.Objects.AmigoSugerido;

public interface RefreshListView {
	public void refreshListView(Amigo friend);
	
	public void refreshListViewSugerido(AmigoSugerido amigo);
}
