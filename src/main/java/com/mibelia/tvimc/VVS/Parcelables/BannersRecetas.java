package com.mibelia.tvimc.VVS.Parcelables;

import org.parceler.Parcel;

/**
 * Holds a banner's image and url as public fields, which the Parcel wrapper reads and writes
 * directly.
 */
@Parcel
public class BannersRecetas {
    public String image;

    public String url;

    public String getImage() { return this.image; }

    public String getUrl() { return this.url; }
}
