package com.mibelia.tvimc.Objects;

/**
 * A comment on a social photo. image is "1" when the author has an avatar at urlimg; id_cupon is
 * the comment id the server uses to delete it.
 */
public class Comentario {

	private String username, image, urlimg, comment, time, user_id, id_cupon;

	public Comentario(String username, String image, String urlimg, String comment, String time,
			String user_id, String id_cupon) {
		this.username = username;
		this.image = image;
		this.urlimg = urlimg;
		this.comment = comment;
		this.time = time;
		this.user_id = user_id;
		this.id_cupon = id_cupon;
	}

	public String getUsername() { return username; }
	public String getImage() { return image; }
	public String getUrlimg() { return urlimg; }
	public String getComment() { return comment; }
	public String getTime() { return time; }
	public String getUser_id() { return user_id; }
	public String getId_cupon() { return id_cupon; }
}
