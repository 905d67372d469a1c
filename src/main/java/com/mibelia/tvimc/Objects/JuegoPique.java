/*
 * Holds one duel game and lets it travel between Android components as a Parcelable. writeToParcel
 * writes the seven strings and then the int, and the Parcel constructor, reached through CREATOR,
 * reads them back in exactly that order.
 */
package com.mibelia.tvimc.Objects;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A pique (duel) game. tipo is the suffix of the game's screen class, data its JSON parameters
 * (a web URL for ranking games), status "1" when it can be chosen, selected the tick 0/1.
 */
public class JuegoPique implements Parcelable {

	private String id, nombre, descripcion, data, imagen, tipo, status;
	private int selected;

	/**
	 * Only id is set here. The other strings stay null and selected stays 0; writeToParcel writes
	 * those nulls, and readString gives them back as null.
	 */
	public JuegoPique(String id) {
		this.id = id;
	}

	public JuegoPique(String id, String nombre, String descripcion, String data, String imagen,
			String tipo, String status, int selected) {
		this.id = id;
		this.nombre = nombre;
		this.descripcion = descripcion;
		this.data = data;
		this.imagen = imagen;
		this.tipo = tipo;
		this.status = status;
		this.selected = selected;
	}

	/**
	 * Reads the fields in the order writeToParcel writes them.
	 */
	public JuegoPique(Parcel source) {
		id = source.readString();
		nombre = source.readString();
		descripcion = source.readString();
		data = source.readString();
		imagen = source.readString();
		tipo = source.readString();
		status = source.readString();
		selected = source.readInt();
	}

	/**
	 * Android looks up this public static field by its name, CREATOR, to rebuild a JuegoPique from
	 * a Parcel, for example one passed as an Intent extra. newArray gives the typed array for
	 * parcelled lists.
	 */
	public static final Parcelable.Creator<JuegoPique> CREATOR = new Parcelable.Creator<JuegoPique>() {
		public JuegoPique createFromParcel(Parcel in) {
			return new JuegoPique(in);
		}

		public JuegoPique[] newArray(int size) {
			return new JuegoPique[size];
		}
	};

	/**
	 * No field holds a file descriptor, so no content flags are reported.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * This order is the parcel format. Adding, removing or moving a field means changing the
	 * Parcel constructor the same way; otherwise every later field reads the wrong value.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(nombre);
		dest.writeString(descripcion);
		dest.writeString(data);
		dest.writeString(imagen);
		dest.writeString(tipo);
		dest.writeString(status);
		dest.writeInt(selected);
	}

	public String getId() { return id; }
	public String getNombre() { return nombre; }
	public void setNombre(String nombre) { this.nombre = nombre; }
	public String getDescripcion() { return descripcion; }
	public String getData() { return data; }
	public void setData(String data) { this.data = data; }
	public String getImagen() { return imagen; }
	public void setImagen(String imagen) { this.imagen = imagen; }
	public String getTipo() { return tipo; }
	public void setTipo(String tipo) { this.tipo = tipo; }
	public String getStatus() { return status; }
	public int getSelected() { return selected; }
	public void setSelected(int selected) { this.selected = selected; }
}
