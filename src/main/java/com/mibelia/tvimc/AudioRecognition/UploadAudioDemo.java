/*
 * Uploads a recorded audio file for recognition on a background thread and hands the server's JSON
 * answer to the caller. doInBackground runs doFileUpload, which leaves the raw answer in res.
 * onPostExecute, on the UI thread, turns res into a JSONObject and passes it to
 * parent.resultAudiorecognition. res is the only state shared between the two phases, and a
 * failure anywhere ends as a status ERROR object rather than an exception.
 */
package com.mibelia.tvimc.AudioRecognition;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.mibelia.tvimc.Interfaces.RunnableInterfaceAudioReco;
import com.mibelia.tvimc.MibeliaApplication;
import com.mibelia.tvimc.Utilities.HttpClientFactory;
import com.mibelia.tvimc.Utilities.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Collections;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONObject;

public class UploadAudioDemo<E extends RunnableInterfaceAudioReco> extends AsyncTask<Void, Void, Void> {

    private ProgressDialog pd;
    /**
     * Path of the recording to read; user is sent as the "user" form field.
     */
    private final String selectedPath;
    private final String user;
    /**
     * Raw response text written by doFileUpload and parsed by onPostExecute.
     */
    private String res;
    private final E parent;

    public UploadAudioDemo(E parent,String selectedPath, String user) {

        this.parent=parent;
        this.selectedPath = selectedPath;
        this.user = user;

		Log.e("UploadAudioDemo()", "UploadAudioDemo()");
		
    }
    
    @Override
    protected void onPostExecute(Void result) {
    	  // If res is not a parseable JSON object, parent receives a plain ERROR answer instead.
    	  JSONObject json;
    	  try {
			json = new JSONObject(res);
		} catch (Exception e) {
			e.printStackTrace();
			json = new JSONObject(Collections.singletonMap("status", "ERROR"));
		}
    	  try {
			parent.resultAudiorecognition(json);
		} catch (Exception e) {
			// Exceptions thrown by the parent's callback are only printed, so they do not
			// propagate out of the UI-thread callback.
			e.printStackTrace();
		}
        super.onPostExecute(result);;
    }

    @Override
    protected void onPreExecute() {
    	super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... params) {
        doFileUpload();
        return null;
    }

    /**
     * Posts the recording as multipart/form-data (text part "user", file part "audio") to
     * reto/AudioRecognition and keeps the one-line JSON answer in res. When the upload fails, res
     * is a plain ERROR answer, so parent treats it as a failed recognition.
     */
    private void doFileUpload(){
        try {
            // Per-request boundary made from the current time, for example ----AudioReco followed
            // by the millisecond timestamp; it must match the one in the Content-Type set below.
            String boundary = "----AudioReco" + System.currentTimeMillis();
            // The whole body, file included, is buffered in memory before sending, so memory use
            // grows with the size of the recording.
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"user\"\r\n\r\n"
                    + user + "\r\n").getBytes("UTF-8"));
            File file = new File(selectedPath);
            // The file part is always labelled audio/wav, whatever format the file actually has.
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"audio\"; filename=\""
                    + file.getName() + "\"\r\nContent-Type: audio/wav\r\n\r\n").getBytes("UTF-8"));
            FileInputStream in = new FileInputStream(file);
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                body.write(buf, 0, n);
            }
            in.close();
            // The leading CRLF ends the file bytes, and the trailing -- marks the final boundary.
            body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));

            HttpPost post = new HttpPost(Utils.url + "masterchef_portugal/api/v/14/reto/AudioRecognition");
            ByteArrayEntity entity = new ByteArrayEntity(body.toByteArray());
            // The content type is set by hand because the body is raw bytes; its boundary must
            // equal the one written into the body.
            entity.setContentType("multipart/form-data; boundary=" + boundary);
            post.setEntity(entity);
            HttpResponse response = HttpClientFactory.sharedInstance(MibeliaApplication.getAppContext()).execute(post);
            // leerResponse reads the body as UTF-8. Any exception before this point, including a
            // missing file, leaves res as the ERROR answer below.
            res = Utils.leerResponse(response.getEntity(), response.getEntity().getContent(), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            res = "{\"status\":\"ERROR\"}";
        }
    }
   
}
