package com.mibelia.tvimc.Objects;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A friend or user. The same record also carries home cells, TV captures, coupons and social
 * photos, where the fields change meaning (fecha holds a type or url, image2 a description...).
 * Only id, nombre, puntos and image travel in a Parcel, in that order, as AmigoList writes them.
 */
public class Amigo implements Parcelable {

	public enum Genero { Hombre, Mujer }

	private String id = "", nombre = "", image = "", image2 = "", fecha = "", video = "";
	private int puntos, status, tipo, level, victorias, derrotas, mine;
	private Genero genero = Genero.Hombre;

	public Amigo(String id) {
		this.id = id;
	}

	/**
	 * Full record: status (0/2 drawn dimmed, 1 can be challenged), tipo (0 friend, 1 pending
	 * request), level (selection tick), fecha, victorias, derrotas and mine.
	 */
	public Amigo(String id, String nombre, int puntos, int status, Genero genero, int tipo,
			String image, int level, String fecha, int victorias, int derrotas, int mine) {
		this.id = id;
		this.nombre = nombre;
		this.puntos = puntos;
		this.status = status;
		this.genero = genero;
		this.tipo = tipo;
		this.image = image;
		this.level = level;
		this.fecha = fecha;
		this.victorias = victorias;
		this.derrotas = derrotas;
		this.mine = mine;
	}

	/**
	 * Reads id, nombre, puntos and image, the order writeToParcel and AmigoList write them.
	 */
	public Amigo(Parcel source) {
		id = source.readString();
		nombre = source.readString();
		puntos = source.readInt();
		image = source.readString();
	}

	public static final Parcelable.Creator<Amigo> CREATOR = new Parcelable.Creator<Amigo>() {
		public Amigo createFromParcel(Parcel in) {
			return new Amigo(in);
		}

		public Amigo[] newArray(int size) {
			return new Amigo[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(nombre);
		dest.writeInt(puntos);
		dest.writeString(image);
	}

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getNombre() { return nombre; }
	public void setNombre(String nombre) { this.nombre = nombre; }
	public int getPuntos() { return puntos; }
	public void setPuntos(int puntos) { this.puntos = puntos; }
	public String getImage() { return image; }
	public void setImage(String image) { this.image = image; }
	public String getImage2() { return image2; }
	public void setImage2(String image2) { this.image2 = image2; }
	public String getFecha() { return fecha; }
	public void setFecha(String fecha) { this.fecha = fecha; }
	public String getVideo() { return video; }
	public void setVideo(String video) { this.video = video; }
	public int getStatus() { return status; }
	public void setStatus(int status) { this.status = status; }
	public int getTipo() { return tipo; }
	public void setTipo(int tipo) { this.tipo = tipo; }
	public int getLevel() { return level; }
	public void setLevel(int level) { this.level = level; }
	public int getVictorias() { return victorias; }
	public void setVictorias(int victorias) { this.victorias = victorias; }
	public int getDerrotas() { return derrotas; }
	public void setDerrotas(int derrotas) { this.derrotas = derrotas; }
	public void setMine(int mine) { this.mine = mine; }
}
