/*
 * Fetches friends for a pique game, each with win and loss counts, on a background thread and
 * hands them to a FriendsInterface parent. obtenerDatosServidor requests pique/ListFriends with
 * the user id, game id and filter as path segments and stores the verdict of leerDatos in error.
 * Unlike the other friend-list loaders here, it never retries: one unreadable answer yields a
 * fixed error message. onPostExecute calls friendsRecieve for OK and friendsError otherwise,
 * passing active back.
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

public class GetFriendsMinePique<E extends FriendsInterface> extends AsyncTask<Void, Void, Void>{

	private String error;
	private E parent;
	private ArrayList<Amigo> friends;
	private String id;
	private int active;
	/**
	 * game_id and filter become the last two path segments: id 5, game 3 and filter f give
	 * ListFriends/5/3/f.
	 */
	private String game_id,filter;

	public GetFriendsMinePique(E parent,String id,int active,String game_id,String filter) {
		
		this.parent=parent;
		this.id = id;
		this.active = active;
		this.game_id = game_id;
		this.filter = filter;
		
	}
	
	@Override
	protected void onPreExecute() { 
		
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
			
			HttpGet get = new HttpGet(Utils.url+"v/14/pique/ListFriends/"+id+"/"+game_id+"/"+filter);
			HttpResponse res = HttpClientFactory.sharedInstance((Context)parent).execute(get);
			BufferedReader buf = new BufferedReader(new InputStreamReader(res.getEntity().getContent()));
			
			// Only the first line of the body is read, so a JSON answer split over several lines
			// fails to parse.
			String resp = buf.readLine();
			error = leerDatos(resp);
			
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
			
			String retorno = "OK";

			JSONObject json = new JSONObject(br);
			
			if (json.getString("status").equals("NO ONE")) {

				retorno = "NO ONE";

			} else {

				// Set only when an entry has a non-null status, so later entries without one
				// inherit it, and a first entry without one gets 0.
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
					// victorias and derrotas arrive as strings. A non-numeric value throws and
					// ends parsing with the error message, leaving the entries added so far in
					// friends.
					ami.setVictorias(Integer.parseInt(json1.getString("victorias")));
					ami.setDerrotas(Integer.parseInt(json1.getString("derrotas")));
					ami.setImage(Utils.urlImage+json1.getString("urlimg"));
					ami.setTipo(0);

					friends.add(ami);
					
				}

			}

			return retorno;

		} catch (Exception e) {

			// Any failure returns the fixed message, so onPostExecute goes to friendsError and the
			// partial list is never delivered.
			e.printStackTrace();

			try {

				return "Error desconocido al obtener los datos!";

			} catch (Exception e1) {

				e1.printStackTrace();
				return "Error desconocido al obtener los datos!";

			}

		}

	}

}
