/*
 * Holds one entry parsed from JSON through the SerializedName keys, with its text as a list of
 * strings, and is parceled by MomentosItem$$Parcelable. It supplies title and image for
 * DefaultImageTextListItem, and setTitle allows the title to be replaced after parsing.
 */
package com.mibelia.tvimc.VVS.Parcelables;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.parceler.Parcel;

@Parcel
public class MomentosItem implements DefaultImageTextListItem
{
	public String id;
	@SerializedName("texto")
	public List<String> text;
	@SerializedName("titulo")
	public String title;
	@SerializedName("sumario")
	public String summary;
	@SerializedName("tipo")
	public String type;
	@SerializedName("imagen")
	public String image;
	@SerializedName("tiene_video")
	public Integer hasVideo;
	public String video;

	public String getTitle() { return this.title; }
	public String getImage() { return this.image; }
	/**
	 * Compares the unboxed count with 1, so 0, 2 or any other value gives false, and the field
	 * must be set before calling.
	 */
	public boolean hasVideo() { return hasVideo==1; }
	public void setTitle(String title) { this.title = title; }
	public String getId() { return this.id; }
	public String getSummary() { return this.summary; }
	public List<String> getText() { return this.text; }
	public String getType() { return this.type; }
	public String getVideo() { return this.video; }

}
