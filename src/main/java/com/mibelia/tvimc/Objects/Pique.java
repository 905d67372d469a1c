/*
 * Holds one Pique between two Amigo (amigo and users) over a JuegoPique, with each side's status,
 * mark and message, plus points, date and the counters intentos and nuevoRecibido, and carries it
 * through a Parcel. writeToParcel and the Parcel constructor share a fixed field order, with the
 * two Amigo and the JuegoPique nested as Parcelables. equals and hashCode use md5 only, so
 * hash-based collections treat Pique with the same md5 as one entry.
 */
package com.mibelia.tvimc.Objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.mibelia.tvimc.Customs.Notificacion;

public class Pique extends Notificacion implements Parcelable {

	private Amigo amigo;
	private Amigo users;
	private JuegoPique juego;
	private String fecha;
	private int friend_status, user_status;
	private String points;
	private String friends_msj;
	private String user_msj;
	private String game_status;
	private String friend_mark, user_mark;
	private String historic_id;

	/**
	 * Set by every constructor; it is the first value written to the parcel.
	 */
	private String id;

	/**
	 * image, user, descripcion, game_id, friend_id and user_id are not part of the parcel, so a
	 * Pique rebuilt by the Parcel constructor has them null until their setters run.
	 */
	private String image;

	/**
	 * md5 is the only key for equals and hashCode; changing it with setMd5 while the Pique sits in
	 * a HashSet or HashMap leaves the entry filed under its old hash.
	 */
	private String user, md5;

	private String descripcion, game_id, friend_id, user_id;
	/**
	 * intentos and nuevoRecibido are plain ints carried through the parcel as its last two values.
	 */
	private int intentos, nuevoRecibido;

	public Pique(final String pique_id, final Amigo amigo, final Amigo users,
			final JuegoPique juego, String fecha, int friend_status,
			int user_status, String points, String friends_msj,
			String user_msj, String game_status, String friend_mark,
			String user_mark, String historic_id, String md5, int intentos,
			int nuevoRecibido) {
		super();
		this.id = pique_id;
		this.amigo = amigo;
		this.users = users;
		this.juego = juego;
		this.fecha = fecha;
		this.friend_status = friend_status;
		this.user_status = user_status;
		this.points = points;
		this.friends_msj = friends_msj;
		this.user_msj = user_msj;
		this.game_status = game_status;
		this.friend_mark = friend_mark;
		this.user_mark = user_mark;
		this.historic_id = historic_id;
		this.md5 = md5;
		this.intentos = intentos;
		this.nuevoRecibido = nuevoRecibido;
	}

	/**
	 * Only id is set. md5 stays null until setMd5, and until then the Pique equals only itself.
	 */
	public Pique(final String pique_id) {
		super();
		this.id = pique_id;
	}

	/**
	 * Reads in exactly the order writeToParcel writes. readParcelable uses the Amigo and
	 * JuegoPique class loaders to rebuild the nested objects, and it returns null for any of them
	 * that was written as null.
	 */
	public Pique(Parcel source) {
		this.id = source.readString();
		amigo = source.readParcelable(Amigo.class.getClassLoader());
		users = source.readParcelable(Amigo.class.getClassLoader());
		juego = source.readParcelable(JuegoPique.class.getClassLoader());
		fecha = source.readString();
		friend_status = source.readInt();
		user_status = source.readInt();
		points = source.readString();
		friends_msj = source.readString();
		user_msj = source.readString();
		game_status = source.readString();
		friend_mark = source.readString();
		user_mark = source.readString();
		historic_id = source.readString();
		md5 = source.readString();
		intentos = source.readInt();
		nuevoRecibido = source.readInt();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getImage() {
		return image;
	}

	public void setImage(final String image) {
		this.image = image;
	}

	public String getDescripcion() {
		return descripcion;
	}

	public void setDescripcion(final String descripcion) {
		this.descripcion = descripcion;
	}

	public String getHistoric_id() {
		return historic_id;
	}

	public void setHistoric_id(String historic_id) {
		this.historic_id = historic_id;
	}

	public String getGame_status() {
		return game_status;
	}

	public void setGame_status(final String game_status) {
		this.game_status = game_status;
	}

	public String getFriend_mark() {
		return friend_mark;
	}

	public void setFriend_mark(final String friend_mark) {
		this.friend_mark = friend_mark;
	}

	public String getUser_mark() {
		return user_mark;
	}

	public void setUser_mark(final String user_mark) {
		this.user_mark = user_mark;
	}

	public int getUser_status() {
		return user_status;
	}

	public void setUser_status(int user_status) {
		this.user_status = user_status;
	}

	public int getFriend_status() {
		return friend_status;
	}

	public void setFriend_status(int friend_status) {
		this.friend_status = friend_status;
	}

	public Amigo getUsers() {
		return users;
	}

	public void setUsers(Amigo users) {
		this.users = users;
	}

	public JuegoPique getJuego() {
		return juego;
	}

	public void setJuego(JuegoPique juego) {
		this.juego = juego;
	}

	public String getUser() {
		return user;
	}

	public void setUser(final String user) {
		this.user = user;
	}

	public String getFecha() {
		return fecha;
	}

	public void setFecha(final String fecha) {
		this.fecha = fecha;
	}

	public String getGame_id() {
		return game_id;
	}

	public void setGame_id(final String game_id) {
		this.game_id = game_id;
	}

	public String getFriend_id() {
		return friend_id;
	}

	public void setFriend_id(final String friend_id) {
		this.friend_id = friend_id;
	}

	public String getUser_id() {
		return user_id;
	}

	public void setUser_id(final String user_id) {
		this.user_id = user_id;
	}

	public String getPoints() {
		return points;
	}

	public void setPoints(final String points) {
		this.points = points;
	}

	public String getFriends_msj() {
		return friends_msj;
	}

	public void setFriends_msj(final String friends_msj) {
		this.friends_msj = friends_msj;
	}

	public String getUser_msj() {
		return user_msj;
	}

	public void setUser_msj(final String user_msj) {
		this.user_msj = user_msj;
	}

	/**
	 * Returns the same CREATOR the framework uses to rebuild a Pique from a parcel.
	 */
	public static Parcelable.Creator<Pique> getCreator() {
		return CREATOR;
	}

	public void setAmigo(Amigo amigo) {
		this.amigo = amigo;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public Amigo getAmigo() {
		return amigo;
	}

	/**
	 * Returns juego, the same object that getJuego returns.
	 */
	public JuegoPique getImagen() {
		return juego;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<Pique> CREATOR = new Parcelable.Creator<Pique>() {
		public Pique createFromParcel(Parcel in) {
			return new Pique(in);
		}

		public Pique[] newArray(int size) {
			return new Pique[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeString(id);
		// PARCELABLE_WRITE_RETURN_VALUE is passed as the flags to each nested object's
		// writeToParcel.
		dest.writeParcelable(amigo, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
		dest.writeParcelable(users, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
		dest.writeParcelable(juego, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
		dest.writeString(fecha);
		dest.writeInt(friend_status);
		dest.writeInt(user_status);
		dest.writeString(points);
		dest.writeString(friends_msj);
		dest.writeString(user_msj);
		dest.writeString(game_status);
		dest.writeString(friend_mark);
		dest.writeString(user_mark);
		dest.writeString(historic_id);
		// md5 travels with the parcel, so a rebuilt copy with a non-null md5 stays equal to the
		// Pique it came from.
		dest.writeString(md5);
		dest.writeInt(intentos);
		dest.writeInt(nuevoRecibido);

	}

	public int getNuevoRecibido() {
		return nuevoRecibido;
	}

	public void setNuevoRecibido(int nuevoRecibido) {
		this.nuevoRecibido = nuevoRecibido;
	}

	public int getIntentos() {
		return intentos;
	}

	public void setIntentos(int intentos) {
		this.intentos = intentos;
	}

	/**
	 * Identity is md5 alone, so two Pique with equal md5 are equal whatever else differs. A Pique
	 * whose md5 is null is equal only to itself.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		// instanceof also rejects null, and a null md5 on this side returns false before
		// md5.equals is reached. If the other side's md5 is null, String.equals gives false.
		if (!(obj instanceof Pique) || md5 == null) return false;
		return md5.equals(((Pique) obj).md5);
	}

	@Override
	public int hashCode() {
		// Using the identity hash for a null md5 keeps hashCode in step with equals, which treats
		// such a Pique as distinct from every other object.
		return md5 == null ? System.identityHashCode(this) : md5.hashCode();
	}

}
