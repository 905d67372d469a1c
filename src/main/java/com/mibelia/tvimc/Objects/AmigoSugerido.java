package com.mibelia.tvimc.Objects;

/**
 * A suggested friend. face_id stays null for users of the app and holds the Facebook id for
 * Facebook friends; imaage is "1" when url points at an avatar.
 */
public class AmigoSugerido {

	private String name, usr_id, imaage, url, face_id;

	public AmigoSugerido() {
	}

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getUsr_id() { return usr_id; }
	public void setUsr_id(String usr_id) { this.usr_id = usr_id; }
	public String getImaage() { return imaage; }
	public void setImaage(String imaage) { this.imaage = imaage; }
	public String getUrl() { return url; }
	public void setUrl(String url) { this.url = url; }
	public String getFace_id() { return face_id; }
	public void setFace_id(String face_id) { this.face_id = face_id; }
}
