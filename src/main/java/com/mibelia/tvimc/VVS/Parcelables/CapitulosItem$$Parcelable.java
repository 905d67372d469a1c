/*
 * Converts a CapitulosItem to and from an Android Parcel as seven strings in the order summary,
 * id, text, title, image, type, video. writeToParcel and the Parcel constructor walk that same
 * order, and the platform calls the constructor through CREATOR. getParcel hands back either the
 * wrapped item or the one rebuilt from the parcel.
 */
package com.mibelia.tvimc.VVS.Parcelables;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.ParcelWrapper;

public class CapitulosItem$$Parcelable implements Parcelable, ParcelWrapper<CapitulosItem> {
    public static final ParcelableCreator CREATOR = new ParcelableCreator();
    private CapitulosItem capitulosItem;

    /**
     * Reads purely by position, so each readString must line up with the write at the same place
     * in writeToParcel; a null string written there comes back as null.
     */
    public CapitulosItem$$Parcelable(Parcel parcel) {
        capitulosItem = new CapitulosItem();
        capitulosItem.summary = parcel.readString();
        capitulosItem.id = parcel.readString();
        capitulosItem.text = parcel.readString();
        capitulosItem.title = parcel.readString();
        capitulosItem.image = parcel.readString();
        capitulosItem.type = parcel.readString();
        capitulosItem.video = parcel.readString();
    }

	public CapitulosItem$$Parcelable(CapitulosItem capitulosItem) {
		this.capitulosItem = capitulosItem;
    }

    /**
     * Summary goes first although the fields are declared in another order; only agreement with
     * the constructor's read order matters.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(capitulosItem.summary);
        parcel.writeString(capitulosItem.id);
        parcel.writeString(capitulosItem.text);
        parcel.writeString(capitulosItem.title);
        parcel.writeString(capitulosItem.image);
        parcel.writeString(capitulosItem.type);
        parcel.writeString(capitulosItem.video);
    }

    public int describeContents() {
        return 0;
    }

    public CapitulosItem getParcel() {
        return capitulosItem;
    }

    private static final class ParcelableCreator implements Creator<CapitulosItem$$Parcelable> {

        public CapitulosItem$$Parcelable createFromParcel(final Parcel parcel) {
            return new CapitulosItem$$Parcelable(parcel);
        }

        public CapitulosItem$$Parcelable[] newArray(final int size) {
            return new CapitulosItem$$Parcelable[size];
        }
    }
}
