/*
 * Keeps a list of Amigo that can be passed through a Parcel. writeToParcel writes a count and then
 * four fields for each friend. The Parcel constructor clears the list and rebuilds it by calling
 * Amigo's Parcel constructor once for each counted entry.
 */
package com.mibelia.tvimc.Objects;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class AmigoList extends ArrayList<Amigo> implements Parcelable {

	private static final long serialVersionUID = 8200843057729462609L;

	public static final Parcelable.Creator<AmigoList> CREATOR = new Parcelable.Creator<AmigoList>() {
		public AmigoList createFromParcel(Parcel in) {
			return new AmigoList(in);
		}

		public AmigoList[] newArray(int size) {
			return new AmigoList[size];
		}
	};

	public AmigoList() {
	}

	public AmigoList(Parcel source) {
		readFromParcel(source);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	private void readFromParcel(Parcel in) {
		clear();

		final int size = in.readInt();
		for (int i = 0; i < size; i++) {
			final Amigo a = new Amigo(in);
			this.add(a);
		}
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The count goes first because readFromParcel reads it to decide how many Amigo to build
		// from the rest of the parcel.
		final int size = this.size();
		dest.writeInt(size);

		for (int i = 0; i < size; i++) {
			final Amigo a = this.get(i);
			dest.writeString(a.getId());
			dest.writeString(a.getNombre());
			dest.writeInt(a.getPuntos());
			dest.writeString(a.getImage());
		}
	}
}
