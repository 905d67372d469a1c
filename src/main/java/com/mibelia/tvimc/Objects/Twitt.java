package com.mibelia.tvimc.Objects;

/**
 * One tweet of a timeline: the author's avatar URL and name, a display time and the text.
 */
public class Twitt {

	private String urlImg, userName, time, text;

	public Twitt(String urlImg, String userName, String time, String text) {
		this.urlImg = urlImg;
		this.userName = userName;
		this.time = time;
		this.text = text;
	}

	public String getUrlImg() { return urlImg; }
	public String getUserName() { return userName; }
	public String getTime() { return time; }
	public String getText() { return text; }
}
