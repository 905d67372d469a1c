/*
 * Holds one person entry parsed from JSON by the SerializedName keys, with text as a list of
 * strings, and is parceled by ConcursanteJuradoItem$$Parcelable. It supplies the title and image
 * required by DefaultImageTextListItem.
 */
package com.mibelia.tvimc.VVS.Parcelables;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.parceler.Parcel;

@Parcel
public class ConcursanteJuradoItem implements DefaultImageTextListItem
{
	public String id;
	@SerializedName("nombre")
	public String summary;
	@SerializedName("titulo")
	public String title;
	@SerializedName("texto")
	public List<String> texto;
	@SerializedName("estado")
	public String status;
	@SerializedName("edad")
	public String age;
	/**
	 * Filled from the JSON key eliminado and kept as an Integer so a missing key stays null; the
	 * Parcel wrapper preserves that null.
	 */
	@SerializedName("eliminado")
	public Integer active;
	@SerializedName("imagen")
	public String image;
	@SerializedName("ciudad")
	public String city;

	public String getTitle() { return this.title; }
	public String getImage() { return this.image; }
	public String getId() { return this.id; }
	public String getSummary() { return this.summary; }
	public List<String> getTexto() { return this.texto; }
	public String getAge() { return this.age; }
	public String getCity() { return this.city; }
	public Integer getActive() { return this.active; }
	public String getStatus() { return this.status; }
}
