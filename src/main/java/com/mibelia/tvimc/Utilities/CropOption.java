/*
 * Holds the title, icon and intent of one crop option.
 */
package com.mibelia.tvimc.Utilities;

import android.content.Intent;
import android.graphics.drawable.Drawable;

public class CropOption {
 public CharSequence title;
 public Drawable icon;
 public Intent appIntent;
}
