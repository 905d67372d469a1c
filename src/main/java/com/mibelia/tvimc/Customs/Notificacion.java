/*
 * Abstract Parcelable base with no members; concrete subclasses must supply describeContents and
 * writeToParcel.
 */
package com.mibelia.tvimc.Customs;

import android.os.Parcelable;

public abstract class Notificacion implements Parcelable{

}
