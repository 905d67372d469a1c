/*
 * Holds four strings (id, img_amigo, mensaje and md5) and carries them through a Parcel.
 * writeToParcel and the Parcel constructor use the same four-string order.
 */
package com.mibelia.tvimc.Objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.mibelia.tvimc.Customs.Notificacion;

public class PiqueNotificacion extends Notificacion implements Parcelable {
	private String id, img_amigo, mensaje, md5;

	public PiqueNotificacion(final String id, final String img_amigo,
			final String mensaje, final String md5) {
		super();
		this.id = id;
		this.img_amigo = img_amigo;
		this.mensaje = mensaje;
		this.md5 = md5;
	}

	public PiqueNotificacion(Parcel source) {
		id = source.readString();
		img_amigo = source.readString();
		mensaje = source.readString();
		md5 = source.readString();

	}

	/**
	 * Returns img_amigo. id has no getter, so outside this class it is reachable only through the
	 * parcel.
	 */
	public String getImagen() {
		return img_amigo;
	}

	public String getMensaje() {
		return mensaje;
	}

	public static final Parcelable.Creator<PiqueNotificacion> CREATOR = new Parcelable.Creator<PiqueNotificacion>() {
		public PiqueNotificacion createFromParcel(Parcel in) {
			return new PiqueNotificacion(in);
		}

		public PiqueNotificacion[] newArray(int size) {
			return new PiqueNotificacion[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(img_amigo);
		dest.writeString(mensaje);
		dest.writeString(md5);
	}

	public String getMd5() {
		return md5;
	}

	/**
	 * setMd5 is the only setter, so the other three strings stay fixed once the object is
	 * constructed.
	 */
	public void setMd5(String md5) {
		this.md5 = md5;
	}
}
