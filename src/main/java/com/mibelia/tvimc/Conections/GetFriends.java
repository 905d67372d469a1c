/*
 * Fetches a user's friend list on a background thread and delivers it to a FriendsInterface
 * parent. doInBackground calls obtenerDatosServidor, which sets error from leerDatos. leerDatos
 * fills friends and returns OK or NO ONE, or repeats the request once when the answer cannot be
 * read. onPostExecute sends friends to friendsRecieve only when error is OK; anything else, NO ONE
 * included, goes to friendsError, both with a fixed 1 as the second argument.
 */
package com.mibelia.tvimc.Conections;

import android.content.Context;
import android.os.AsyncTask;

import com.mibelia.tvimc.Interfaces.FriendsInterface;
import com.mibelia.tvimc.Objects.Amigo;
import com.mibelia.tvimc.Utilities.HttpClientFactory;
import com.mibelia.tvimc.Utilities.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONObject;

public class GetFriends<E extends FriendsInterface> extends AsyncTask<Void, Void, Void>{

	private String error;
	private E parent;
	private ArrayList<Amigo> friends;
	/**
	 * url keeps the last requested address.
	 */
	private String id,url;
	/**
	 * Limits the retry in leerDatos to one extra request.
	 */
	private boolean reintentado;

	public GetFriends(E parent,String id) {

		this.parent=parent;
		this.id = id;

	}

	@Override
	protected void onPreExecute() {
		
		// Created on the UI thread before the request, so each execution starts with an empty
		// list.
		friends = new ArrayList<Amigo>();
	
	}

	@Override
	protected Void doInBackground(Void... params) {

		obtenerDatosServidor();
		return null;

	}

	@Override
	protected void onPostExecute(Void result) {

		if (error.equals("OK")) {

			parent.friendsRecieve(friends,1);

		} else {

			parent.friendsError(error,1);

		}

	}

	public void obtenerDatosServidor(){

		try {

			url = Utils.url+"v/14/friend/List/"+id;

			HttpGet get = new HttpGet(url);
			HttpResponse res = HttpClientFactory.sharedInstance((Context)parent).execute(get);	
			BufferedReader buf = new BufferedReader(new InputStreamReader(res.getEntity().getContent()));	
			error = leerDatos(buf.readLine());

		} catch (IOException e) {

			e.printStackTrace();
			// Every path through this method gives error a value, so onPostExecute can call equals
			// on it.
			this.error = "No se puede conectar con el servidor!";
			
		} catch (Exception e) {
			
			e.printStackTrace();
			this.error = "Error desconocido!";

		}

	}

	public String leerDatos(String br) {

		try {

			JSONObject json = new JSONObject(br);
			String retorno = "OK";
			if (json.getString("status").equals("NO ONE")) {

				retorno = "NO ONE";

			} else {

				// Declared outside the loop, so an entry with a null or missing status keeps the
				// previous entry's value: statuses 2, null, 1 become 2, 2, 1, and a first entry
				// without a status gets 0.
				int status = 0;
				
				JSONArray array = new JSONArray(json.getString("resultado"));

				for (int i = 0; i < array.length(); i++) {

					JSONObject json1 = new JSONObject(array.getString(i));

					if (!json1.isNull("status")) {

						status = json1.getInt("status");

					}

					Amigo ami = new Amigo(json1.getString("id"));
					ami.setNombre(json1.getString("username"));
					// points arrives as a string; non-numeric text throws and takes the retry path
					// below.
					ami.setPuntos(Integer.parseInt(json1.getString("points")));
					ami.setStatus(status);
					ami.setImage(Utils.urlImage+json1.getString("urlimg"));
					ami.setTipo(0);

					friends.add(ami);
					
				}

			}

			return retorno;

		} catch (Exception e) {

			e.printStackTrace();
			error = "Error desconocido al obtener los datos!";

			// Unreadable response: request the list again
			if (!reintentado) {
				reintentado = true;
				friends.clear();
				// The retry runs synchronously on the same background thread and reassigns error,
				// so the return below gives the retry's outcome: OK if it parsed, otherwise its
				// own message.
				obtenerDatosServidor();
			}

			try {

				return error;

			} catch (Exception e1) {

				e1.printStackTrace();
				return "Error desconocido al obtener los datos!";

			}

		}

	}

}
