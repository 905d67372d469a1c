/*
 * Loads a friend list carrying a per-friend mine value on a background thread and returns it to a
 * FriendsInterface parent. obtenerDatosServidor requests listfriendmine.php and stores the verdict
 * of leerDatos in error. leerDatos fills friends, answering OK or NO ONE, and repeats the request
 * once when the answer cannot be read. onPostExecute sends OK to friendsRecieve and anything else
 * to friendsError, passing active back in both.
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

public class GetFriendsMine<E extends FriendsInterface> extends AsyncTask<Void, Void, Void>{

	private String error;
	private E parent;
	private ArrayList<Amigo> friends;
	private String id,friend_id;
	/**
	 * Used only to tag the callbacks; the request itself always sends active=1.
	 */
	private int active;
	private boolean retried;

	public GetFriendsMine(E parent,String id,int active,String friend_id) {

		this.parent=parent;
		this.id = id;
		this.active = active;
		this.friend_id = friend_id;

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

			// The query's id parameter takes friend_id and its friend_id parameter takes id, the
			// reverse of the constructor's parameter names.
			HttpGet get = new HttpGet(Utils.url+"v/10/listfriendmine.php?id="+friend_id+"&active=1"+ "&friend_id="+id);
			HttpResponse res = HttpClientFactory.sharedInstance((Context)parent).execute(get);	
			BufferedReader buf = new BufferedReader(new InputStreamReader(res.getEntity().getContent()));	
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

				// Persists across entries, so an entry with a missing or null status repeats the
				// previous entry's value, and a first entry without one gets 0.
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
					// mine is read with getInt, so a missing or non-numeric value throws and sends
					// the whole answer down the retry path.
					ami.setMine(json1.getInt("mine"));
					ami.setImage(Utils.urlImage+json1.getString("urlimg"));
					ami.setTipo(0);

					friends.add(ami);
					
				}

			}

			return retorno;

		} catch (Exception e) {

			e.printStackTrace();
			error = "Error desconocido al obtener los datos!";

			// Unreadable response: request the list again, once
			if (!retried) {

				retried = true;
				friends.clear();
				// Runs again synchronously after the list is emptied, so the repeat does not
				// append to partial entries; error then holds the repeat's result, which the
				// return below passes up.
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
