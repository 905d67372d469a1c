/*
 * Converts a FotoGaleriasItem to and from an Android Parcel as three strings in the order id,
 * titulo, image. The Parcel constructor reads them back in that order into a new instance, and the
 * platform calls it through CREATOR. getParcel returns the wrapped or rebuilt item.
 */
package com.mibelia.tvimc.VVS.Parcelables;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.ParcelWrapper;

public class FotoGaleriasItem$$Parcelable implements Parcelable, ParcelWrapper<FotoGaleriasItem> {
    public static final ParcelableCreator CREATOR = new ParcelableCreator();
    private FotoGaleriasItem fotoGaleriasItem;

    public FotoGaleriasItem$$Parcelable(Parcel parcel) {
        fotoGaleriasItem = new FotoGaleriasItem();
        fotoGaleriasItem.id = parcel.readString();
        fotoGaleriasItem.titulo = parcel.readString();
        fotoGaleriasItem.image = parcel.readString();
    }

	public FotoGaleriasItem$$Parcelable(FotoGaleriasItem fotoGaleriasItem) {
		this.fotoGaleriasItem = fotoGaleriasItem;
    }

    /**
     * Must mirror the read order in the Parcel constructor, since the parcel carries no field
     * names, only positions.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(fotoGaleriasItem.id);
        parcel.writeString(fotoGaleriasItem.titulo);
        parcel.writeString(fotoGaleriasItem.image);
    }

    public int describeContents() {
        return 0;
    }

    public FotoGaleriasItem getParcel() {
        return fotoGaleriasItem;
    }

    private static final class ParcelableCreator implements Creator<FotoGaleriasItem$$Parcelable> {

        public FotoGaleriasItem$$Parcelable createFromParcel(final Parcel parcel) {
            return new FotoGaleriasItem$$Parcelable(parcel);
        }

        public FotoGaleriasItem$$Parcelable[] newArray(final int size) {
            return new FotoGaleriasItem$$Parcelable[size];
        }
    }
}
