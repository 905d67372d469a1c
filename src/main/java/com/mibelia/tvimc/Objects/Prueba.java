/*
 * Holds one Prueba's settings and user state (ids, type, price, lock fields, ranking data,
 * attempts and raw JSON data) and carries it through a Parcel. Values are filled in through
 * setters after the no-argument constructor, or all at once by the Parcel constructor, which must
 * read fields in the exact order writeToParcel writes them. Enums travel as ints, booleans as 1 or
 * 0, and data stays a raw string that getData parses on every call.
 */
package com.mibelia.tvimc.Objects;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Prueba implements Parcelable {

	public enum tipoPrueba {
		NORMAL, COMODIN, GASTAR, NORMALCONINTENTOS;

		/**
		 * Maps 0, 1 and 2 to NORMAL, COMODIN and GASTAR; any other int, negative ones included,
		 * gives NORMALCONINTENTOS. Because writeToParcel sends tipo.ordinal(), which is 0 to 3,
		 * every type survives the round trip: GASTAR writes 2 and reads back as GASTAR.
		 */
		static public tipoPrueba getTipoPrueba(int val) {
			return val == 0 ? NORMAL : val == 1 ? COMODIN : val == 2 ? GASTAR
					: NORMALCONINTENTOS;
		}
	}

	public enum estadoPrueba {
		INDEFENIDO, SUPERADO, NO_SUPERADO, SUPERADO_ABIERTO
	}

	private String reto_id;
	private String titulo;
	private int prueba_id, prueba_estado_usuario;
	private String img_prueba;
	private String tiporeto;
	private tipoPrueba tipo;
	private String puntuacion;
	/**
	 * writeToParcel does not write estado, so a Prueba rebuilt from a parcel has estado null.
	 */
	private estadoPrueba estado;
	private int puntos, intentos;
	private String lang;
	/**
	 * Raw JSON text; getData builds a new JSONObject from it on every call, so changes to a
	 * returned object are not stored back here.
	 */
	private String data;
	private boolean comodinGastado, gastarGastado;
	private String descripcion;
	/**
	 * These ints pass through the parcel unchanged, and this class applies no rule to their
	 * values.
	 */
	private int precio_gastar, canLock, desdeLocked, hastaLocked;
	private int locked;
	private String msg_locked;
	private int cerrado;
	private int tipoRanking;
	private String rankingUrl;
	private int canValidate;

	public Prueba() {
	}

	public int getPrueba_estado_usuario() {
		return prueba_estado_usuario;
	}

	public void setPrueba_estado_usuario(int prueba_estado_usuario) {
		this.prueba_estado_usuario = prueba_estado_usuario;
	}

	public int getPuntos() {
		return puntos;
	}

	public void setPuntos(int puntos) {
		this.puntos = puntos;
	}

	public boolean isComodinGastado() {
		return comodinGastado;
	}

	public void setComodinGastado(boolean comodinGastado) {
		this.comodinGastado = comodinGastado;
	}

	public boolean isGastarGastado() {
		return gastarGastado;
	}

	public void setGastarGastado(boolean gastarGastado) {
		this.gastarGastado = gastarGastado;
	}

	public String getPuntuacion() {
		return puntuacion;
	}

	public void setPuntuacion(String puntuacion) {
		this.puntuacion = puntuacion;
	}

	public String getLang() {
		return lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	public Prueba.tipoPrueba getTipo() {
		return tipo;
	}

	public void setTipo(Prueba.tipoPrueba tipo) {
		this.tipo = tipo;
	}

	public estadoPrueba getEstado() {
		return estado;
	}

	public void setEstado(estadoPrueba estado) {
		this.estado = estado;
	}

	public String getReto_id() {
		return reto_id;
	}

	public void setReto_id(String reto_id) {
		this.reto_id = reto_id;
	}

	public int getPrueba_id() {
		return prueba_id;
	}

	public void setPrueba_id(int prueba_id) {
		this.prueba_id = prueba_id;
	}

	public String getImg_prueba() {
		return img_prueba;
	}

	public void setImg_prueba(String img_prueba) {
		this.img_prueba = img_prueba;
	}

	public String getTiporeto() {
		return tiporeto;
	}

	public void setTiporeto(String tiporeto) {
		this.tiporeto = tiporeto;
	}

	/**
	 * A parse failure is swallowed and null is returned, so callers must check for null. For
	 * example, data "{}" gives an empty object, while text that is not a JSON object gives null.
	 */
	public JSONObject getData() {
		JSONObject object = null;
		try {
			object = new JSONObject(data);
		} catch (JSONException e) {
			// datos no válidos: se devuelve null
		}
		return object;
	}

	public void setData(String data) {
		this.data = data;
	}

	public int getIntentos() {
		return intentos;
	}

	public void setIntentos(int intentos) {
		this.intentos = intentos;
	}

	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<Prueba> CREATOR = new Parcelable.Creator<Prueba>() {
		public Prueba createFromParcel(Parcel in) {
			return new Prueba(in);
		}

		public Prueba[] newArray(int size) {
			return new Prueba[size];
		}
	};

	/**
	 * Reads fields in the same order writeToParcel writes them; any change to one side must be
	 * mirrored on the other, or every later value shifts.
	 */
	public Prueba(Parcel source) {
		reto_id = source.readString();
		prueba_id = source.readInt();
		img_prueba = source.readString();
		tiporeto = source.readString();
		// The int is turned back into the enum through getTipoPrueba, which reverses the ordinal
		// that was written.
		tipo = tipoPrueba.getTipoPrueba(source.readInt());
		lang = source.readString();
		puntuacion = source.readString();
		data = source.readString();
		intentos = source.readInt();
		// Only 1 reads as true and any other int is false, matching the 1 or 0 that is written.
		comodinGastado = source.readInt() == 1 ? true : false;
		gastarGastado = source.readInt() == 1 ? true : false;
		precio_gastar = source.readInt();
		descripcion = source.readString();
		canLock = source.readInt();
		desdeLocked = source.readInt();
		hastaLocked = source.readInt();
		msg_locked = source.readString();
		locked = source.readInt();
		prueba_estado_usuario = source.readInt();
		puntos = source.readInt();
		cerrado = source.readInt();
		tipoRanking = source.readInt();
		rankingUrl = source.readString();
		canValidate = source.readInt();
		titulo = source.readString();

	}

	public int getPrecio_gastar() {
		return precio_gastar;
	}

	public void setPrecio_gastar(int precio_gastar) {
		this.precio_gastar = precio_gastar;
	}

	public String getDescripcion() {
		return descripcion;
	}

	public void setDescripcion(final String descripcion) {
		this.descripcion = descripcion;
	}

	public int getCanLock() {
		return canLock;
	}

	public void setCanLock(final int canLock) {
		this.canLock = canLock;
	}

	public int getDesdeLocked() {
		return desdeLocked;
	}

	public void setDesdeLocked(final int desdeLocked) {
		this.desdeLocked = desdeLocked;
	}

	public int getHastaLocked() {
		return hastaLocked;
	}

	public void setHastaLocked(final int hastaLocked) {
		this.hastaLocked = hastaLocked;
	}

	public String getMsg_locked() {
		return msg_locked;
	}

	public void setMsg_locked(final String msg_locked) {
		this.msg_locked = msg_locked;
	}

	public int getLocked() {
		return locked;
	}

	public void setLocked(final int locked) {
		this.locked = locked;
	}

	public int getCerrado() {
		return cerrado;
	}

	public void setCerrado(final int cerrado) {
		this.cerrado = cerrado;
	}

	public int getTipoRanking() {
		return tipoRanking;
	}

	public void setTipoRanking(final int tipoRanking) {
		this.tipoRanking = tipoRanking;
	}

	public String getRankingUrl() {
		return rankingUrl;
	}

	public void setRankingUrl(final String rankingUrl) {
		this.rankingUrl = rankingUrl;
	}

	public int getCanValidate() {
		return canValidate;
	}

	public void setCanValidate(final int canValidate) {
		this.canValidate = canValidate;
	}

	public String getTitulo() {
		return titulo;
	}

	public void setTitulo(final String titulo) {
		this.titulo = titulo;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeString(reto_id);
		dest.writeInt(prueba_id);
		dest.writeString(img_prueba);
		dest.writeString(tiporeto);
		// tipo must be non-null before writing, because ordinal() is called on it directly.
		dest.writeInt(tipo.ordinal());
		dest.writeString(lang);
		dest.writeString(puntuacion);
		// data must be non-null here, because toString() is called on it directly.
		dest.writeString(data.toString());
		dest.writeInt(intentos);
		dest.writeInt(comodinGastado == true ? 1 : 0);
		dest.writeInt(gastarGastado == true ? 1 : 0);
		dest.writeInt(precio_gastar);
		dest.writeString(descripcion);
		dest.writeInt(canLock);
		dest.writeInt(desdeLocked);
		dest.writeInt(hastaLocked);
		dest.writeString(msg_locked);
		dest.writeInt(locked);
		dest.writeInt(prueba_estado_usuario);
		dest.writeInt(puntos);
		dest.writeInt(cerrado);
		dest.writeInt(tipoRanking);
		dest.writeString(rankingUrl);
		dest.writeInt(canValidate);
		// titulo is written last, so the Parcel constructor reads it last.
		dest.writeString(titulo);

	}

}
