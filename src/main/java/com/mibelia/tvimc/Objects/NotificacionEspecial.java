/*
 * Carries one notification or feed entry as a Parcelable so it can pass between screens.
 * writeToParcel writes the three ints first and then the five strings, and the Parcel constructor,
 * reached through CREATOR, reads them back in the same order.
 */
package com.mibelia.tvimc.Objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.mibelia.tvimc.Customs.Notificacion;

/**
 * A notification or activity-feed item. id is the link target (reto, pique, badge, "reto/prueba",
 * a URL; "0" for none), tipo says what it opens, status 0 unread and 1 read. Every field is
 * parcelled.
 */
public class NotificacionEspecial extends Notificacion implements Parcelable {

	private int notification_id, status, tipo;
	private String id, desc, img, item_id, fecha;

	/**
	 * Every field stays 0 or null until a setter fills it. A profile feed entry, for example, gets
	 * id, tipo, desc, img and fecha, and leaves notification_id, status and item_id at 0 or null.
	 */
	public NotificacionEspecial() {
	}

	/**
	 * Reads the fields in the order writeToParcel writes them.
	 */
	public NotificacionEspecial(Parcel source) {
		notification_id = source.readInt();
		status = source.readInt();
		tipo = source.readInt();
		id = source.readString();
		desc = source.readString();
		img = source.readString();
		item_id = source.readString();
		fecha = source.readString();
	}

	/**
	 * Android finds this public static field by its name to rebuild instances from a Parcel.
	 * newArray gives the typed array used for parcelled lists.
	 */
	public static final Parcelable.Creator<NotificacionEspecial> CREATOR = new Parcelable.Creator<NotificacionEspecial>() {
		public NotificacionEspecial createFromParcel(Parcel in) {
			return new NotificacionEspecial(in);
		}

		public NotificacionEspecial[] newArray(int size) {
			return new NotificacionEspecial[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The ints go before the strings, and the constructor must mirror this exactly. Reading an
		// int where a string was written throws off every read that follows.
		dest.writeInt(notification_id);
		dest.writeInt(status);
		dest.writeInt(tipo);
		dest.writeString(id);
		dest.writeString(desc);
		dest.writeString(img);
		dest.writeString(item_id);
		dest.writeString(fecha);
	}

	public int getNotification_id() { return notification_id; }
	public void setNotification_id(int notification_id) { this.notification_id = notification_id; }
	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public int getStatus() { return status; }
	public void setStatus(int status) { this.status = status; }
	public String getDesc() { return desc; }
	public void setDesc(String desc) { this.desc = desc; }
	public String getImg() { return img; }
	public void setImg(String img) { this.img = img; }
	public int getTipo() { return tipo; }
	public void setTipo(int tipo) { this.tipo = tipo; }
	public String getItem_id() { return item_id; }
	public void setItem_id(String item_id) { this.item_id = item_id; }
	public String getFecha() { return fecha; }
	public void setFecha(String fecha) { this.fecha = fecha; }
}
