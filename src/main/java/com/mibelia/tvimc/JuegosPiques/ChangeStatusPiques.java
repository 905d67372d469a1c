/*
 * Sends a pique's outcome to the server in the background and reports the reply to a
 * ChangeStatusInterfacePiques parent. onPreExecute shows a progress dialog the user can't cancel.
 * doInBackground POSTs the user, friend, game and params fields as a UTF-8 form, then parses the
 * first line of the reply as JSON. onPostExecute dismisses the dialog and calls changeStatusPique
 * on the UI thread. The worker writes the result fields and onPostExecute reads them, so they
 * carry state between threads; an AsyncTask instance runs only once, so each send needs a new
 * object.
 */
package com.mibelia.tvimc.JuegosPiques;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.mibelia.tvimc.Interfaces.ChangeStatusInterfacePiques;
import com.mibelia.tvimc.R;
import com.mibelia.tvimc.Utilities.HttpClientFactory;
import com.mibelia.tvimc.Utilities.Utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

public class ChangeStatusPiques<E extends ChangeStatusInterfacePiques> extends AsyncTask<Void, Void, Void> {
	private ProgressDialog pd;
	private E parent;
	private Context context;
	/**
	 * Success flag passed to the parent; it is set to the return value of leerDatos, or to false
	 * when the request throws.
	 */
	private boolean datos;
	private String error;
	private String params;
	/**
	 * The server's "result" integer; stays 0 when the reply has no result.
	 */
	private int resultado = 0;
	private String game_id;
	/**
	 * Both marks default to empty strings, so the parent gets "" rather than null when the server
	 * omits them.
	 */
	private String friend_mark = "";
	private String user_mark = "";
	private String friend_id;
	/**
	 * 0 means a connection or parsing failure the user may retry; 1 means the server answered with
	 * a non-OK status.
	 */
	private int typeError = 0;
	
	public ChangeStatusPiques(E parent, Context context, String game_id, String friend_id, String params) {
		this.parent = parent;
		this.context = context;
		this.game_id = game_id;
		this.friend_id = friend_id;
		this.params = params;
	}
	

	@Override
	protected void onPreExecute() {
		// Created here on the UI thread, so pd is always set by the time onPostExecute dismisses
		// it.
		pd = new ProgressDialog(context);
		pd.setCancelable(false);
		pd.setMessage(context.getResources().getString(R.string.confirmando_pique));
		pd.show();
	};

	@Override
	protected Void doInBackground(Void... params) {
		enviarDatosServidor();
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		pd.dismiss();
		parent.changeStatusPique(datos, typeError, error, resultado, friend_mark, user_mark);
	}
	
	private void enviarDatosServidor(){
		try {
			// The path ends with the stored userID, which is also sent as user_id; without a
			// stored id, the fallback text goes into both.
			HttpPost post = new HttpPost(Utils.url + "v/"+14+"/pique/Play/"
					+ context.getSharedPreferences("preferences",
							Context.MODE_PRIVATE).getString("userID", "unknown user"));
			
			List<NameValuePair> parame = new ArrayList<NameValuePair>();
			parame.add(new BasicNameValuePair("user_id", context.getSharedPreferences("preferences",
					Context.MODE_PRIVATE).getString("userID", "unknown user")));
			parame.add(new BasicNameValuePair("friend_id", friend_id));
			parame.add(new BasicNameValuePair("game_id", game_id));
			parame.add(new BasicNameValuePair("params", params));

			// Connect and read timeouts are both 20000 ms (20 s); hitting either lands in a catch
			// branch below.
			HttpParams httpParameters = new BasicHttpParams();
			int timeoutConnection = 20000;
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					timeoutConnection);
			int timeoutSocket = 20000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

			UrlEncodedFormEntity ent = new UrlEncodedFormEntity(parame, HTTP.UTF_8);
			post.setEntity(ent);

			
			HttpResponse res = HttpClientFactory.sharedInstance(context, httpParameters).execute(post);

			BufferedReader buf = new BufferedReader(new InputStreamReader(
					res.getEntity().getContent()));

			// Only the first line is read, so the reply must be single-line JSON; an empty body
			// makes the JSON parsing in leerDatos throw, giving false.
			datos = leerDatos(buf.readLine());
			// Fully consumes the entity so the shared client's connection can be reused.
			res.getEntity().consumeContent();
			
		} catch (ConnectTimeoutException e) {
			// All three catch branches give the same generic connection message with typeError 0,
			// which the parent treats as retryable.
			e.printStackTrace();
			datos = false;
			typeError = 0;
			error = "Se ha producido un error, revisa tu conexión a internet";
		} catch (SocketTimeoutException e) {
			datos = false;
			typeError = 0;
			error = "Se ha producido un error, revisa tu conexión a internet";
		} catch (Exception e) {
			e.printStackTrace();
			datos = false;
			typeError = 0;
			error = "Se ha producido un error, revisa tu conexión a internet";
		}
	}
	
	/**
	 * Obtiene los datos de resultado del servidor.
	 */
	private boolean leerDatos(String cadena) {
		// With status "OK", it returns true and copies "result" (getInt also accepts a numeric
		// string such as "2") and both marks where present. Any other status builds the error from
		// the error resource, ": ", the server's "why" text and a second resource, joined with no
		// space, and sets typeError 1. A parse failure or a missing status gives typeError 0.
		try {
			JSONObject jsonObject = new JSONObject(cadena);
			String sStatus = jsonObject.getString("status");
			if (sStatus.equals("OK")) {
				if(!jsonObject.isNull("result"))
					resultado = jsonObject.getInt("result");
				else {
					datos = false;
					typeError = 0;
				}
					
				if(!jsonObject.isNull("friend_mark"))
					friend_mark = jsonObject.getString("friend_mark");
				else {
					datos = false;
					typeError = 0;
				}
					
				if(!jsonObject.isNull("user_mark"))
					user_mark = jsonObject.getString("user_mark");
				else {
					datos = false;
					typeError = 0;
				}
					
				return true;
			} else {
				error = context.getResources().getString(R.string.error) + ": "
						+ jsonObject.getString("why") + context.getResources().getString(R.string.puntuacion_no_validad);
				typeError = 1;
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			typeError = 0;
			error = "Error desconocido al obtener los datos!";
			return false;
		}
	}
}
