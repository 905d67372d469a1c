/*
 * Fetches a friend list filtered by an active value, optionally tied to a reto, on a background
 * thread and hands it to a FriendsInterface parent. obtenerDatosServidor builds the listfriend.php
 * query, reads the first response line and stores the verdict of leerDatos in error. leerDatos
 * fills friends and answers OK or NO ONE; when the answer cannot be read, it empties the list and
 * requests once more. onPostExecute calls friendsRecieve only for OK and friendsError otherwise,
 * passing active back unchanged in both.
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

public class GetFriendsAmigo<E extends FriendsInterface> extends AsyncTask<Void, Void, Void>{

	/**
	 * reto_id stays null when the three-argument constructor is used, which leaves it out of the
	 * query.
	 */
	private String error,reto_id;
	private E parent;
	private ArrayList<Amigo> friends;
	private String id,url;
	private int active;
	/**
	 * Allows a single repeat request from leerDatos.
	 */
	private boolean reintentado;

	public GetFriendsAmigo(E parent,String id,int active) {

		this.parent=parent;
		this.id = id;
		this.active = active;

	}
	
	public GetFriendsAmigo(E parent,String id,int active,String reto_id) {

		this.parent=parent;
		this.id = id;
		this.active = active;
		this.reto_id = reto_id;

	}

	@Override
	protected void onPreExecute() {
		
		// Fresh list for each execution, built on the UI thread before doInBackground.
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

			parent.friendsRecieve(friends,active);

		} else {

			parent.friendsError(error,active);

		}

	}

	public void obtenerDatosServidor(){

		try {

			if (reto_id!=null) {
				
				// reto_id is added only when it is set: id 5, active 1 and reto_id 9 give
				// listfriend.php?id=5&active=1&reto_id=9.
				url = Utils.url+"v/10/listfriend.php?id="+id+"&active="+active+ "&reto_id="+reto_id;
				
			} else {
				
				url = Utils.url+"v/10/listfriend.php?id="+id+"&active="+active;
				
			}

			HttpGet get = new HttpGet(url);
			HttpResponse res = HttpClientFactory.sharedInstance((Context)parent).execute(get);	
			BufferedReader buf = new BufferedReader(new InputStreamReader(res.getEntity().getContent()));	
			// Only the first response line is parsed, so the JSON must be on one line.
			error = leerDatos(buf.readLine());

		} catch (IOException e) {

			e.printStackTrace();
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

				// Shared across iterations: an entry without a status inherits the previous
				// entry's value, and a first entry without one gets 0.
				int status = 0;
				
				JSONArray array = new JSONArray(json.getString("resultado"));

				for (int i = 0; i < array.length(); i++) {

					JSONObject json1 = new JSONObject(array.getString(i));

					if (!json1.isNull("status")) {

						status = json1.getInt("status");

					}

					Amigo ami = new Amigo(json1.getString("id"));
					ami.setNombre(json1.getString("username"));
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
			// Cleared on every failure, before the retry check, so entries parsed before the error
			// are dropped both ahead of the repeat request and after a failed repeat.
			friends.clear();

			if (!reintentado) {

				reintentado = true;
				// Unreadable response: request the list again
				obtenerDatosServidor();

			}

			try {

				// error now holds whatever the repeat request produced, since obtenerDatosServidor
				// reassigns it; with the flag already set, a second failure just returns the
				// message.
				return error;

			} catch (Exception e1) {

				e1.printStackTrace();
				return "Error desconocido al obtener los datos!";

			}

		}

	}

}
