package com.mibelia.tvimc.Objects;

/**
 * A chat contact (SQLite table users). image is relative to Utils.urlImage; lastTimeComent is epoch
 * ms (0 for none); badges is the unread counter ("0" hides it); status != 0 means online.
 */
public class User {

	private int user_id, status;
	private String name, image, chanel_id, lasText, badges = "0";
	private double lastTimeComent;

	public User(int user_id) {
		this.user_id = user_id;
	}

	public int getUser_id() { return user_id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getImage() { return image; }
	public void setImage(String image) { this.image = image; }
	public String getChanel_id() { return chanel_id; }
	public void setChanel_id(String chanel_id) { this.chanel_id = chanel_id; }
	public String getLasText() { return lasText; }
	public void setLasText(String lasText) { this.lasText = lasText; }
	public double getLastTimeComent() { return lastTimeComent; }
	public void setLastTimeComent(double lastTimeComent) { this.lastTimeComent = lastTimeComent; }
	public String getBadges() { return badges; }
	public void setBadges(String badges) { this.badges = badges; }
	public int getStatus() { return status; }
	public void setStatus(int status) { this.status = status; }
}
