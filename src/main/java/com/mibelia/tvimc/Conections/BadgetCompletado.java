/*
 * Reports to the server, on a background thread, that the stored user completed the badge with
 * number numBadget. The GET response is ignored and nothing is called back, so callers get no
 * signal of success or failure.
 */
package com.mibelia.tvimc.Conections;

import android.net.Uri;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.mibelia.tvimc.Utilities.HttpClientFactory;
import com.mibelia.tvimc.Utilities.Utils;

import java.io.IOException;

import org.apache.http.client.methods.HttpGet;

public class BadgetCompletado extends AsyncTask<Void, Void, Void>{
	
	private SharedPreferences settings;
	private int numBadget;
	private Context acti;

	public BadgetCompletado(Context acti, int numBadget){
		
		settings = acti.getSharedPreferences("preferences", Context.MODE_PRIVATE);
		this.numBadget = numBadget;
		this.acti = acti;
		
	}

	@Override
	protected void onPostExecute(Void result) { }

	@Override
	protected void onPreExecute() { }

	@Override
	protected Void doInBackground(Void... params) {
		rechazarDatosServidor();
		return null;
	}
	
	private void rechazarDatosServidor(){

		try {

			// userID comes from the "preferences" store, with "Unknown User" used when it is
			// absent, and is URL-encoded; numBadget is an int appended as it is.
			HttpGet get = new HttpGet(Utils.url+"masterchef_portugal/api/v/14/badges/callback.php?user_id="+Uri.encode(settings.getString("userID", "Unknown User"))+ "&badge_id="+numBadget);
			HttpClientFactory.sharedInstance(acti).execute(get);

		} catch (IOException e) {

			e.printStackTrace();

		} catch (Exception e) {

			e.printStackTrace();

		}

	}

}
