/*
 * Converts a ConcursanteJuradoItem to and from an Android Parcel. Plain strings are written
 * directly, while the texto list and the nullable active Integer are each preceded by an int
 * header so that null survives the trip. writeToParcel and the Parcel constructor must keep the
 * same field order and the same header scheme, and CREATOR is how the platform reaches the
 * constructor.
 */
package com.mibelia.tvimc.VVS.Parcelables;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.parceler.ParcelWrapper;

public class ConcursanteJuradoItem$$Parcelable implements Parcelable, ParcelWrapper<ConcursanteJuradoItem> {
    public static final ParcelableCreator CREATOR = new ParcelableCreator();
    private ConcursanteJuradoItem concursanteJuradoItem;

    public ConcursanteJuradoItem$$Parcelable(Parcel parcel) {
        concursanteJuradoItem = new ConcursanteJuradoItem();
        concursanteJuradoItem.summary = parcel.readString();
        concursanteJuradoItem.id = parcel.readString();
        concursanteJuradoItem.title = parcel.readString();
        // A header below zero means the list was null; otherwise it is the count of strings that
        // follow. For example, ["a", "b"] is read as 2, "a", "b", and a header of 0 yields an
        // empty ArrayList rather than null.
        ArrayList<String> texto;
        int texto$size = parcel.readInt();
        if (texto$size < 0) {
            texto = null;
        } else {
            texto = new ArrayList<java.lang.String>();
            for (int i1 = 0; i1 < texto$size; i1++) {
                texto.add(parcel.readString());
            }
        }
        concursanteJuradoItem.texto = texto;
        concursanteJuradoItem.status = parcel.readString();
        concursanteJuradoItem.age = parcel.readString();
        // The first int is only a presence marker: below zero means null and nothing more is read;
        // otherwise the next int is the value, so 1 then 7 rebuilds 7.
        Integer active;
        int active$common = parcel.readInt();
        if (active$common < 0) {
            active = null;
        } else {
            active = parcel.readInt();
        }
        concursanteJuradoItem.active = active;
        concursanteJuradoItem.image = parcel.readString();
        concursanteJuradoItem.city = parcel.readString();
    }

	public ConcursanteJuradoItem$$Parcelable(ConcursanteJuradoItem concursanteJuradoItem) {
		this.concursanteJuradoItem = concursanteJuradoItem;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(concursanteJuradoItem.summary);
        parcel.writeString(concursanteJuradoItem.id);
        parcel.writeString(concursanteJuradoItem.title);
        // -1 marks null so the reader can tell it apart from an empty list, which writes 0 and
        // returns as an empty ArrayList.
        if (concursanteJuradoItem.texto == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(concursanteJuradoItem.texto.size());
            for (java.lang.String string : concursanteJuradoItem.texto) { parcel.writeString(string); }
        }
        parcel.writeString(concursanteJuradoItem.status);
        parcel.writeString(concursanteJuradoItem.age);
        // The separate marker lets the reader tell null from any stored int, including -1, which
        // would otherwise be ambiguous.
        if (concursanteJuradoItem.active == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            parcel.writeInt(concursanteJuradoItem.active);
        }
        parcel.writeString(concursanteJuradoItem.image);
        parcel.writeString(concursanteJuradoItem.city);
    }

    public int describeContents() {
        return 0;
    }

    public ConcursanteJuradoItem getParcel() {
        return concursanteJuradoItem;
    }

    private static final class ParcelableCreator implements Creator<ConcursanteJuradoItem$$Parcelable> {

        public ConcursanteJuradoItem$$Parcelable createFromParcel(final Parcel parcel) {
            return new ConcursanteJuradoItem$$Parcelable(parcel);
        }

        public ConcursanteJuradoItem$$Parcelable[] newArray(final int size) {
            return new ConcursanteJuradoItem$$Parcelable[size];
        }
    }
}
