/*
 * Declares callbacks for a Bitmap result and for an error message string.
 */
package com.mibelia.tvimc.Interfaces;

import android.graphics.Bitmap;

public interface AsyncImageInterface {

	public void getBitmapSuccess(Bitmap bitmap);
	public void getBitmapError(String error);
	
}
