package com.mibelia.tvimc.Objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.mibelia.tvimc.Customs.Notificacion;

/**
 * A social photo to share: reto_id is the media id used in the share links, url the photo and
 * desc the text. The int and the last three strings are kept as given (callers pass 0 and nulls).
 */
public class SocialFotoReto extends Notificacion implements Parcelable {

	private String reto_id, url, desc, extra1, extra2, extra3;
	private int tipo;

	public SocialFotoReto(String reto_id, String url, String desc, int tipo, String extra1,
			String extra2, String extra3) {
		this.reto_id = reto_id;
		this.url = url;
		this.desc = desc;
		this.tipo = tipo;
		this.extra1 = extra1;
		this.extra2 = extra2;
		this.extra3 = extra3;
	}

	/**
	 * Reads the fields in the order writeToParcel writes them.
	 */
	public SocialFotoReto(Parcel source) {
		reto_id = source.readString();
		url = source.readString();
		desc = source.readString();
		tipo = source.readInt();
		extra1 = source.readString();
		extra2 = source.readString();
		extra3 = source.readString();
	}

	public static final Parcelable.Creator<SocialFotoReto> CREATOR = new Parcelable.Creator<SocialFotoReto>() {
		public SocialFotoReto createFromParcel(Parcel in) {
			return new SocialFotoReto(in);
		}

		public SocialFotoReto[] newArray(int size) {
			return new SocialFotoReto[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(reto_id);
		dest.writeString(url);
		dest.writeString(desc);
		dest.writeInt(tipo);
		dest.writeString(extra1);
		dest.writeString(extra2);
		dest.writeString(extra3);
	}

	public String getReto_id() { return reto_id; }
}
