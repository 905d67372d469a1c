/*
 * Holds one Badget entry (id, url, title, progress, status, a description array, date and large
 * image) and carries it through a Parcel. writeToParcel and the Parcel constructor must keep the
 * same field order: three strings, max_status, the description array, progres, status and two more
 * strings. On reading, max_status decides how many descriptions are rebuilt.
 */
package com.mibelia.tvimc.Objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.mibelia.tvimc.Customs.Notificacion;

public class Badget extends Notificacion implements Parcelable {

	private String id, url, titulo;
	private int max_status;
	private String[] descripcion;
	private int status, progres;
	private String fecha;
	private String img_grande;

	public Badget(final String url, final String[] descripcion,
			final String titulo, final int progres, final int status,
			final int max_status, final String id, final String fecha,
			final String img_grande) {
		super();
		this.id = id;
		this.url = url;
		this.descripcion = descripcion;
		this.titulo = titulo;
		this.progres = progres;
		this.status = status;
		this.max_status = max_status;
		this.fecha = fecha;
		this.img_grande = img_grande;

	}

	/**
	 * Sets only id; every other field keeps its default of null or 0 until a setter runs.
	 */
	public Badget(final String id) {
		this.id = id;

	}

	public Badget(Parcel source) {
		id = source.readString();
		url = source.readString();
		titulo = source.readString();
		max_status = source.readInt();
		// readArray returns Object[], so each element below is converted by string concatenation,
		// which turns a null element into the text null.
		Object[] tmp1 = source.readArray(Badget.class.getClassLoader());

		// max_status sets how many descriptions are kept: 0 keeps one, and any other value keeps
		// that many. For example, max_status 3 with a written array of three gives
		// descripcion[0..2], while max_status 0 keeps only tmp1[0].
		if (max_status == 0) {
			descripcion = new String[1];
			descripcion[0] = tmp1[0] + "";
		} else {
			descripcion = new String[max_status];

			for (int i = 0; i < max_status; i++) {
				descripcion[i] = tmp1[i] + "";
			}
		}
		progres = source.readInt();
		status = source.readInt();
		fecha = source.readString();
		img_grande = source.readString();

	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getMax_status() {
		return max_status;
	}

	public void setMax_status(int max_status) {
		this.max_status = max_status;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String[] getDescripcion() {
		return descripcion;
	}

	public void setDescripcion(String[] descripcion) {
		this.descripcion = descripcion;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getTitulo() {
		return titulo;
	}

	public void setTitulo(String titulo) {
		this.titulo = titulo;
	}

	public int getProgres() {
		return progres;
	}

	public void setProgres(int progres) {
		this.progres = progres;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public String getFecha() {
		return fecha;
	}

	public void setFecha(String fecha) {
		this.fecha = fecha;
	}

	public String getImg_grande() {
		return img_grande;
	}

	public void setImg_grande(String img_grande) {
		this.img_grande = img_grande;
	}

	public static final Parcelable.Creator<Badget> CREATOR = new Parcelable.Creator<Badget>() {
		public Badget createFromParcel(Parcel in) {
			return new Badget(in);
		}

		public Badget[] newArray(int size) {
			return new Badget[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(url);
		dest.writeString(titulo);
		// max_status is written before the array because the reading constructor needs it to size
		// descripcion.
		dest.writeInt(max_status);
		dest.writeArray(descripcion);
		dest.writeInt(progres);
		dest.writeInt(status);
		dest.writeString(fecha);
		dest.writeString(img_grande);

	}

}
