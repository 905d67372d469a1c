/*
 * Holds one entry parsed from JSON, where the SerializedName keys map Spanish keys onto these
 * fields, and crosses component boundaries through its Parcel wrapper. It supplies the title and
 * image that DefaultImageTextListItem asks for.
 */
package com.mibelia.tvimc.VVS.Parcelables;

import com.google.gson.annotations.SerializedName;

import org.parceler.Parcel;

@Parcel
public class CapitulosItem implements DefaultImageTextListItem
{
    public String id;
    @SerializedName("texto")
    public String text;
    @SerializedName("titulo")
    public String title;
    @SerializedName("sumario")
    public String summary;
    @SerializedName("imagen")
    public String image;
    @SerializedName("tipo")
    public String type;
    public String video;

    public String getTitle() { return this.title; }
    public String getImage() { return this.image; }
    /**
     * True only for a non-null, non-empty video string; a string of spaces still counts as having
     * a video.
     */
    public boolean hasVideo() { return video != null && !video.equals(""); }
    public String getId() { return this.id; }
    public String getSummary() { return this.summary; }
    public String getText() { return this.text; }
    public String getVideo() { return this.video; }
    public String getType() { return this.type; }

}
