/*
 * Declares callbacks for a Bitmap on success and a message string on error.
 */
package com.mibelia.tvimc.Interfaces;

import android.graphics.Bitmap;

public interface SendImageInterface {
	public void didSuccess(Bitmap mBitmap);
	public void didError(String mSuccess);
}
