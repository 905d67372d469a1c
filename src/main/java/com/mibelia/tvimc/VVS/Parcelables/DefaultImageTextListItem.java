package com.mibelia.tvimc.VVS.Parcelables;

/**
 * An item shown with an image and a title.
 **/
public interface DefaultImageTextListItem {
    /**
     * Implemented by CapitulosItem, ConcursanteJuradoItem and MomentosItem, but not by
     * FotoGaleriasItem.
     */
    String getTitle();

    String getImage();
}
