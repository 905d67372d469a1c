/*
 * Uploads a bitmap as the user's profile photo and refreshes the shown images when the server
 * accepts it. doInBackground compresses the bitmap to JPEG, sends it under the name user_id.jpg
 * and passes the JSON reply to leerDatos. On status "OK", leerDatos stores the image URL in
 * preferences and sets bien. onPostExecute acts only when a parent was given: it reports bien
 * through result() and, on success, sets the bitmap into the given view, a blurred copy into the
 * background view and Principal.img_menu.
 */
package com.mibelia.tvimc.Utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.mibelia.tvimc.Interfaces.RefreshUI;
import com.mibelia.tvimc.Principal;
import com.mibelia.tvimc.VVS.PARESTClient;
import com.mibelia.tvimc.VVS.VVNetwork.TypedImage;

import java.io.ByteArrayOutputStream;

import retrofit.mime.TypedString;

public class AsyncSendImageProfile<E extends RefreshUI> extends AsyncTask<Void, Integer, Void> {
    private Context context;
    private E parent;
    private String url;
    private Bitmap bitmap;
    private ImageView imageView;
    /**
     * False by default, so an upload that throws is reported as false.
     */
    private boolean bien;
    private final ImageView imgGrande;

    public AsyncSendImageProfile(E parent, Context context, String id, Bitmap bitmap, ImageView imageView, ImageView imgBackground) {
        // parent stays null when none is given, and onPostExecute then skips every UI update.
        if (parent != null) this.parent = parent;
        this.context = context;
        this.bitmap = bitmap;
        this.imageView = imageView;
        this.imgGrande = imgBackground;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            byte[] bitmapdata = stream.toByteArray();

            SharedPreferences prefs = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
            String user_id = prefs.getString("userID", "noUser");

            leerDatos(PARESTClient.getService().syncUploadProfilePhoto(new TypedString(user_id), new TypedImage(bitmapdata, user_id + ".jpg")));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (parent != null) {
            if (bien) {
            	parent.result(true);
                // The background and menu images are updated only when imageView is non-null,
                // since those steps sit inside this check.
                if (imageView != null) {
                    imageView.setImageBitmap(bitmap);
                    
                    // Blurred with Utils.blurBitmap at a radius argument of 10.
                    if (imgGrande!=null) imgGrande.setImageBitmap(Utils.blurBitmap(bitmap, 10));
                    
                    if (Principal.img_menu != null) Principal.img_menu.setImageBitmap(bitmap);
                }
            }else {
            	parent.result(false);
            }
        }
    }

    /**
     * Reads "status" and then "urlimg". A null reply or a missing field throws, which is caught
     * and leaves bien false, so onPostExecute reports a failure. The stored URL is prefixed with
     * Utils.urlImage, and the write is committed on the background thread.
     */
    public String leerDatos(JsonObject json) {
        try {
            if (json.get("status").getAsString().equals("OK")) {
                url = json.get("urlimg").getAsString();

                SharedPreferences prefs = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("image", true);
                editor.putString("urlimg", Utils.urlImage + url);
                editor.commit();
                bien = true;
            } else {
                bien = false;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return "OK";
    }
}
