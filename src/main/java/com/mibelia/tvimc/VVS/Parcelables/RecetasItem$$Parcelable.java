package com.mibelia.tvimc.VVS.Parcelables;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.ParcelWrapper;

/**
 * Wraps RecetasItem in a fixed order: id, title, image, favourite, ingredients, preparation. The
 * two lists go as string lists (a null list comes back as null).
 */
public class RecetasItem$$Parcelable implements Parcelable, ParcelWrapper<RecetasItem> {
    public static final ParcelableCreator CREATOR = new ParcelableCreator();
    private RecetasItem recetasItem;

    /**
     * Must read the fields in exactly the order writeToParcel writes them.
     */
    public RecetasItem$$Parcelable(Parcel parcel) {
        recetasItem = new RecetasItem();
        recetasItem.id = parcel.readString();
        recetasItem.title = parcel.readString();
        recetasItem.image = parcel.readString();
        recetasItem.favourite = parcel.readInt();
        recetasItem.ingredients = parcel.createStringArrayList();
        recetasItem.preparation = parcel.createStringArrayList();
    }

	public RecetasItem$$Parcelable(RecetasItem recetasItem) {
		this.recetasItem = recetasItem;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(recetasItem.id);
        parcel.writeString(recetasItem.title);
        parcel.writeString(recetasItem.image);
        parcel.writeInt(recetasItem.favourite);
        parcel.writeStringList(recetasItem.ingredients);
        parcel.writeStringList(recetasItem.preparation);
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Returns the same instance that was passed to or built by the constructor.
     */
    public RecetasItem getParcel() {
        return recetasItem;
    }

    private static final class ParcelableCreator implements Creator<RecetasItem$$Parcelable> {

        public RecetasItem$$Parcelable createFromParcel(final Parcel parcel) {
            return new RecetasItem$$Parcelable(parcel);
        }

        public RecetasItem$$Parcelable[] newArray(final int size) {
            return new RecetasItem$$Parcelable[size];
        }
    }
}
