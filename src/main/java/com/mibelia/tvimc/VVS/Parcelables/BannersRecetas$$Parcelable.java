/*
 * Wraps a BannersRecetas so it can travel through an Android Parcel: the Parcel constructor builds
 * a fresh instance by reading image then url, and writeToParcel writes those two strings in the
 * same order. The platform reaches the Parcel constructor through CREATOR, and getParcel returns
 * the wrapped or rebuilt object.
 */
package com.mibelia.tvimc.VVS.Parcelables;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.ParcelWrapper;

public class BannersRecetas$$Parcelable implements Parcelable, ParcelWrapper<BannersRecetas> {
    public static final ParcelableCreator CREATOR = new ParcelableCreator();
    private BannersRecetas bannersRecetas;

    public BannersRecetas$$Parcelable(Parcel parcel) {
        bannersRecetas = new BannersRecetas();
        bannersRecetas.image = parcel.readString();
        bannersRecetas.url = parcel.readString();
    }

	public BannersRecetas$$Parcelable(BannersRecetas bannersRecetas) {
		this.bannersRecetas = bannersRecetas;
    }

    /**
     * Must mirror the read order in the Parcel constructor; swapping these two writes would load
     * the url into image on the way back.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(bannersRecetas.image);
        parcel.writeString(bannersRecetas.url);
    }

    public int describeContents() {
        return 0;
    }

    public BannersRecetas getParcel() {
        return bannersRecetas;
    }

    private static final class ParcelableCreator implements Creator<BannersRecetas$$Parcelable> {

        public BannersRecetas$$Parcelable createFromParcel(final Parcel parcel) {
            return new BannersRecetas$$Parcelable(parcel);
        }

        public BannersRecetas$$Parcelable[] newArray(final int size) {
            return new BannersRecetas$$Parcelable[size];
        }
    }
}
