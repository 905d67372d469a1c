/*
 * Groups a title, an icon and an Intent as one record with public fields.
 */
package com.mibelia.tvimc.ImageUtils;

import android.content.Intent;
import android.graphics.drawable.Drawable;

public class CropOption {
	public CharSequence title;
	public Drawable icon;
	public Intent appIntent;
}
