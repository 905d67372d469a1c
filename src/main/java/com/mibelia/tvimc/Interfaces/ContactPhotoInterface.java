package com.mibelia.tvimc.Interfaces;

import android.graphics.Bitmap;

//Passes back the photo obtained for a contact.
public interface ContactPhotoInterface {
	public void contactPhoto(String contact, Bitmap bitmap);
}
