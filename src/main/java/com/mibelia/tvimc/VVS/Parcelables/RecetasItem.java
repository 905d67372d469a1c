package com.mibelia.tvimc.VVS.Parcelables;

import org.parceler.Parcel;

import java.util.List;

/**
 * A recipe. Gson fills the public fields from the JSON keys of the same names (ingredients and
 * preparation are arrays of strings; favourite is 1 when the user marked it); image is an absolute
 * URL. Parceler copies the fields through the wrapper.
 */
@Parcel
public class RecetasItem implements DefaultImageTextListItem {
    public String id;
    public String title;
    public String image;
    public int favourite;
    public List<String> ingredients;
    public List<String> preparation;

    public String getId() { return this.id; }
    public String getTitle() { return this.title; }
    public String getImage() { return this.image; }
    public int getFavourite() { return this.favourite; }
    public List<String> getIngredients() { return this.ingredients; }
    public List<String> getPreparation() { return this.preparation; }
}
