/*
 * Rejects a pique on the server and reports the result to the parent. doInBackground posts the
 * pique's game, friend and user ids and parses the first response line. onPostExecute then either
 * passes the pique and the returned points to parent.piqueCancel or shows an error toast. parent
 * must also be a Context, since it is cast to one for both the HTTP client and the toast.
 */
package com.mibelia.tvimc.Conections;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.mibelia.tvimc.Interfaces.PiquesInterface;
import com.mibelia.tvimc.Objects.Pique;
import com.mibelia.tvimc.R;
import com.mibelia.tvimc.Utilities.HttpClientFactory;
import com.mibelia.tvimc.Utilities.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class CancelarPique<E extends PiquesInterface> extends AsyncTask<Void, Void, Void>{

	private E parent;
	private Pique pique;
	/**
	 * Stays false unless the answer had status OK and a result, so any network or parse failure
	 * leads to the toast.
	 */
	private boolean datos;
	/**
	 * Value of the response's result field, passed to piqueCancel as a string.
	 */
	private String puntos;

	public CancelarPique(E parent,Pique reto) {
		this.parent=parent;
		pique = reto;
	}

	@Override
	protected void onPostExecute(Void result) {

		if (datos) {

			parent.piqueCancel(pique,puntos);

		} else {

			Toast.makeText((Context)parent, ((Context)parent).getResources().getString(R.string.producido_error), Toast.LENGTH_LONG).show();

		}

	}

	@Override
	protected void onPreExecute() { }

	@Override
	protected Void doInBackground(Void... params) {
		rechazarDatosServidor();
		return null;
	}

	private void rechazarDatosServidor() {

		try {

			// The user id is appended to the path and also sent as the user_id form field.
			HttpPost post = new HttpPost(Utils.url+"v/14/pique/Reject/"+pique.getUsers().getId());

			ArrayList<NameValuePair> parame = new ArrayList<NameValuePair>();
			parame.add(new BasicNameValuePair("game_id", pique.getJuego().getId()));
			parame.add(new BasicNameValuePair("friend_id", pique.getAmigo().getId()));
			parame.add(new BasicNameValuePair("user_id", pique.getUsers().getId()));

			UrlEncodedFormEntity ent= new UrlEncodedFormEntity(parame,"UTF-8");
			post.setEntity(ent);

			HttpResponse res=HttpClientFactory.sharedInstance((Context)parent).execute(post);
			BufferedReader buf = new BufferedReader(new InputStreamReader(res.getEntity().getContent()));
			// Only the first line is read, so the JSON answer must fit on one line.
			datos = leerDatosRechazar(buf.readLine());

		} catch (IOException e) {

			e.printStackTrace();

		} catch (Exception e) {

			e.printStackTrace();

		}

	}

	private boolean leerDatosRechazar(String br){

		try {

			// A missing status or result key raises JSONException and returns false. Any other
			// exception reaches the caller's generic catch and also leaves datos false.
			JSONObject json = new JSONObject(br);

			if (json.getString("status").equals("OK")) {

				puntos = json.getString("result");

			} else {
				
				return false;
				
			}

		} catch (JSONException e) {

			e.printStackTrace();
			return false;
			
		}

		return true;

	}

}
