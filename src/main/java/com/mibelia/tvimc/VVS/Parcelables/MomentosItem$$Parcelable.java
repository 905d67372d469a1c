/*
 * Converts a MomentosItem to and from an Android Parcel. Strings are written directly, while the
 * text list and the nullable hasVideo Integer each get an int header so that null can be restored.
 * writeToParcel and the Parcel constructor share one field order, summary first, and the platform
 * calls the constructor through CREATOR.
 */
package com.mibelia.tvimc.VVS.Parcelables;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.parceler.ParcelWrapper;

public class MomentosItem$$Parcelable implements Parcelable, ParcelWrapper<MomentosItem> {
    public static final ParcelableCreator CREATOR = new ParcelableCreator();
    private MomentosItem momentosItem;

    public MomentosItem$$Parcelable(Parcel parcel) {
        momentosItem = new MomentosItem();
        momentosItem.summary = parcel.readString();
        momentosItem.id = parcel.readString();
        // A negative header means the list was null; otherwise it counts the strings that follow.
        // A header of 3 reads three strings, and 0 gives an empty ArrayList rather than null.
        ArrayList<String> text;
        int text$size = parcel.readInt();
        if (text$size < 0) {
            text = null;
        } else {
            text = new ArrayList<java.lang.String>();
            for (int i1 = 0; i1 < text$size; i1++) {
                text.add(parcel.readString());
            }
        }
        momentosItem.text = text;
        momentosItem.title = parcel.readString();
        // Marker first: below zero means null with no further read; otherwise the next int is the
        // value, so 1 then 1 restores 1.
        Integer hasVideo;
        int hasVideo$common = parcel.readInt();
        if (hasVideo$common < 0) {
            hasVideo = null;
        } else {
            hasVideo = parcel.readInt();
        }
        momentosItem.hasVideo = hasVideo;
        momentosItem.image = parcel.readString();
        momentosItem.type = parcel.readString();
        momentosItem.video = parcel.readString();
    }

	public MomentosItem$$Parcelable(MomentosItem momentosItem) {
		this.momentosItem = momentosItem;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(momentosItem.summary);
        parcel.writeString(momentosItem.id);
        if (momentosItem.text == null) {
            parcel.writeInt(-1);
        } else {
            // The size written here is exactly how many readString calls the constructor will
            // make, so the list must not change between these two steps.
            parcel.writeInt(momentosItem.text.size());
            for (java.lang.String string : momentosItem.text) { parcel.writeString(string); }
        }
        parcel.writeString(momentosItem.title);
        if (momentosItem.hasVideo == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            parcel.writeInt(momentosItem.hasVideo);
        }
        parcel.writeString(momentosItem.image);
        parcel.writeString(momentosItem.type);
        parcel.writeString(momentosItem.video);
    }

    public int describeContents() {
        return 0;
    }

    public MomentosItem getParcel() {
        return momentosItem;
    }

    private static final class ParcelableCreator implements Creator<MomentosItem$$Parcelable> {

        public MomentosItem$$Parcelable createFromParcel(final Parcel parcel) {
            return new MomentosItem$$Parcelable(parcel);
        }

        public MomentosItem$$Parcelable[] newArray(final int size) {
            return new MomentosItem$$Parcelable[size];
        }
    }
}
