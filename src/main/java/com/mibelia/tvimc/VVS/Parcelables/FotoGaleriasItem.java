package com.mibelia.tvimc.VVS.Parcelables;

import com.google.gson.annotations.SerializedName;

import org.parceler.Parcel;

/**
 * Holds one gallery photo; titulo has no SerializedName, so Gson reads it from the JSON key of the
 * same name, while image comes from imagen.
 */
@Parcel
public class FotoGaleriasItem
{
	public String id;
	public String titulo;
	@SerializedName("imagen")
	public String image;

	public String getId() { return this.id; }
	public String getImage() { return this.image; }
	public String getTitulo() { return this.titulo; }
}
