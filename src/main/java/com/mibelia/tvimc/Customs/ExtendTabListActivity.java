/*
 * Adds to the chat list activity an abstract notifyChange hook that subclasses must implement.
 */
package com.mibelia.tvimc.Customs;

public abstract class ExtendTabListActivity extends ListActivityChat {
	public abstract void notifyChange();
}
