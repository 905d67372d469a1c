package com.mibelia.tvimc.AudioRecognition;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.mibelia.tvimc.Interfaces.RunnableInterfaceAudioReco;

import org.json.JSONObject;

/**
 * Delivers a recognition result to parent as a JSONObject through resultAudiorecognition, on the
 * UI thread.
 */
public class UploadAudioDemo<E extends RunnableInterfaceAudioReco> extends AsyncTask<Void, Void, Void> {

    private ProgressDialog pd;
    private final String selectedPath;
    private final String user;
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
    	  // If res is not a parseable JSON object, the exception is only printed and parent is not
    	  // called.
    	  try {
			parent.resultAudiorecognition(new JSONObject(res));
		} catch (Exception e) {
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

    private void doFileUpload(){
    	
    }
   
}
