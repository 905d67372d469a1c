/*
 * Uploads a bitmap as a challenge photo in the background and reports the result to a
 * SendImageInterface parent. onPreExecute shows a progress dialog that cannot be cancelled.
 * doInBackground compresses the bitmap to JPEG and sends it under a name built from the ids and
 * the stored user id. onPostExecute dismisses the dialog and calls didSuccess only when the reply
 * equals "OK"; otherwise it calls didError with the reply or a fixed error text.
 */
package com.mibelia.tvimc.Utilities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.TextView;

import com.mibelia.tvimc.Interfaces.SendImageInterface;
import com.mibelia.tvimc.R;
import com.mibelia.tvimc.VVS.PARESTClient;
import com.mibelia.tvimc.VVS.VVNetwork.TypedImage;

import java.io.ByteArrayOutputStream;

import retrofit.mime.TypedString;

public class AsyncSendImage<E extends SendImageInterface> extends
        AsyncTask<Void, Integer, Void> {
    private ProgressDialog pd;
    private Context context;
    private E parent;
    private String id;
    private Bitmap bitmap;
    private String prueba_id;
    private String url;
    private String serverResponseMessage;
    /**
     * Starts as "" so onPostExecute can compare it even when the upload threw.
     */
    private String respues = "";

    public AsyncSendImage(E parent, Context context, String id, Bitmap bitmap, String url, String prueba_id) {
        this.parent = parent;
        this.context = context;
        this.id = id;
        this.bitmap = bitmap;
        this.url = url;
        this.prueba_id = prueba_id;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        pd.setProgress(progress[0]);
    }

    @Override
    protected void onPreExecute() {
        pd = new ProgressDialog(context);
        pd.setMessage(context.getResources().getString(R.string.subiendo_imagen));
        pd.setCancelable(false);
        pd.show();
        pd.setContentView(R.layout.custom_progressdialog);
        TextView tv1 = (TextView) pd.findViewById(R.id.txt_progres);
        tv1.setText(context.getResources().getString(R.string.subiendo_imagen));
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Quality 100, with the whole encoded image held in memory as one byte array.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            byte[] bitmapdata = stream.toByteArray();

            SharedPreferences prefs = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
            String user_id = prefs.getString("userID", "noUser");

            // The name is id-user-prueba_id.jpg, with "noUser" as the user when no userID is
            // stored.
            respues = PARESTClient.getService().syncUploadRetoPhoto(new TypedString(user_id), new TypedImage(bitmapdata, id + "-" + user_id + "-" + prueba_id + ".jpg"));
            serverResponseMessage = respues;
        } catch (Exception e) {
            e.printStackTrace();
            // On failure respues stays "", so didError receives this text.
            serverResponseMessage = "Error al subir la imagen!";
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        pd.dismiss();
        if (respues.equals("OK")) {
            parent.didSuccess(bitmap);
        } else {
            parent.didError(serverResponseMessage);
        }
    }
}
