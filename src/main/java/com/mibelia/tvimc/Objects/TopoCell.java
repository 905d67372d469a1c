package com.mibelia.tvimc.Objects;

import android.view.View;

/**
 * A grid cell for the touch games: like SoupCell, it copies the view's left, top, right and bottom
 * (relative to its parent) at construction time. The copy is not refreshed if the view moves.
 */
public class TopoCell {

	private int[] location;

	public TopoCell(View layout) {
		location = new int[4];
		location[0] = layout.getLeft();
		location[1] = layout.getTop();
		location[2] = layout.getRight();
		location[3] = layout.getBottom();
	}

	/**
	 * Returns the internal array itself: {left, top, right, bottom}.
	 */
	public int[] getLocation() {
		return location;
	}
}
