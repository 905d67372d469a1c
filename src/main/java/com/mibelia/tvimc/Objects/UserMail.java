/*
 * Holds one contact's name, phone, mail, picture and a toggleable flag; only the picture and the
 * flag can change after creation.
 */
package com.mibelia.tvimc.Objects;

import android.app.Notification;
import android.graphics.Bitmap;

public class UserMail extends Notification {

    private String name;
    private String phone;
    private String mail;
    private Bitmap bitmap;
    private boolean check;

    /**
     * The evento argument becomes the flag read by getEstado and changed by setEstado; bitmap may
     * be replaced later through setImage.
     */
    public UserMail(String name, String phone, String mail, boolean evento, Bitmap bitmap) {
        this.name = name;
        this.phone = phone;
        this.mail = mail;
        this.bitmap = bitmap;
        this.check = evento;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getMail() {
        return mail;
    }

    public Bitmap getImage() {
        return bitmap;
    }

    /**
     * Returns the value that came in as evento, or the last value passed to setEstado.
     */
    public boolean getEstado() {
        return check;
    }

    public void setEstado(boolean check) {
        this.check = check;
    }

    public void setImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

}
