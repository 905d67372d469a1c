/*
 * Asks the server for a user's notification counters and the current Android app version in the
 * background, then reports them to the caller on the UI thread. The constructor reads the
 * installed versionCode and builds an update dialog in advance. obtenerDatosServidor posts device
 * data to the notifications/Check endpoint, and leerDatos parses the first line of the reply into
 * fields and saves the server version under VERSION in the "preferences" store. onPostExecute
 * shows the dialog when the installed version is lower than the server's and calls
 * notificationsRecieve, or calls notificationsError with the reason when datos is false. The
 * parent must also be a Context.
 */
package com.mibelia.tvimc.Conections;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import com.mibelia.tvimc.Interfaces.NotificationsInterface;
import com.mibelia.tvimc.R;
import com.mibelia.tvimc.Utilities.HttpClientFactory;
import com.mibelia.tvimc.Utilities.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * parent is cast to Context in the constructor and in the request, so E must also be a Context or
 * a ClassCastException is thrown.
 */
public class GetNotifications<E extends NotificationsInterface> extends AsyncTask<Void, Void, Void> {

	/**
	 * PARAMS
	 */
	private E parent;

	/**
	 * Starts false and is set only from leerDatos.
	 */
	private boolean datos;	

	private String error="";
	
	private String id="";
	
	/**
	 * Android version code from the server's vandroid key, compared with versionApp.
	 */
	private int version;
	private int news;
	private String fecha_inicio;
	private int baneado;
	private int dias;
	private int puntos;
	private int chat;
	private int programa_terminado;
	/**
	 * Text passed to notificationsError: the server's why on a non-OK reply, or a fixed message
	 * when an IO or other exception escapes the request.
	 */
	private String why;
	/**
	 * Installed versionCode; it stays 0 if the package lookup fails, so any positive server
	 * version then brings up the update dialog.
	 */
	private int versionApp;
	private SharedPreferences settings;
	private SharedPreferences.Editor editor;

	private AlertDialog.Builder builder;
	
	/**
	 * Builds the dialog in advance and reads the version code; the Activity is kept by the
	 * download listener to start the store intent.
	 */
	public GetNotifications(E e, String uId, Activity acti){
		this.parent=e;			
		id=uId;
		settings = acti.getSharedPreferences("preferences", Context.MODE_PRIVATE);
		editor = settings.edit();
		builder = new AlertDialog.Builder(acti);
		builder
		.setMessage(((Context) parent).getResources().getString(R.string.nueva_version))
		.setTitle(((Context) parent).getResources().getString(R.string.atencion))
		.setCancelable(false)
		.setPositiveButton(((Context) parent).getResources().getString(R.string.descargar), new DialogInterface.OnClickListener() {
			// Opens this package's store page through an ACTION_VIEW intent.
			public void onClick(DialogInterface dialog, int id) {
				Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://market.android.com/details?id="+acti.getPackageName()+"&feature=search_result#?t=W251bGwsMSwyLDEsImNvbS5iZXJ2aW1vLkhvb3B0YXAiXQ.."));
			    acti.startActivity(goToMarket);
			}
		}).setNegativeButton(((Context) parent).getResources().getString(R.string.continuar), new DialogInterface.OnClickListener() {
			// setCancelable(false) above blocks the back button, so the dialog closes only through
			// one of its two buttons.
			public void onClick(DialogInterface dialog, int id) {
	
				dialog.cancel();
			}
		});
		
		PackageInfo pinfo;
		try {
			// Flag 0 asks for no extra package data; only versionCode is read.
			pinfo = acti.getPackageManager().getPackageInfo(acti.getPackageName(), 0);
			versionApp=pinfo.versionCode;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
	}

	@Override
	protected void onPreExecute() {

	}

	@Override
	protected Void doInBackground(Void... params) {
		obtenerDatosServidor();
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		if(datos){
			// For example, installed 12 and server 14 shows the dialog, but 14 and 14 does not;
			// the callback below runs in both cases.
			if(versionApp<version){
				AlertDialog alert = builder.create();
				alert.show();
			}
			parent.notificationsRecieve(news,chat,puntos,dias,fecha_inicio,baneado,programa_terminado);
		}
		else
			parent.notificationsError(why);
	}

	public void obtenerDatosServidor() {
		try {
			// Spaces in the device model become underscores, so "Pixel 7" is sent as "Pixel_7".
			String model=Build.MODEL;
			model = model.replace(" ", "_");
			HttpPost post = new HttpPost(Utils.url + "masterchef_portugal/api/v/14/notifications/Check/" + Uri.encode(id));
			ArrayList<NameValuePair> parame = new ArrayList<NameValuePair>();
			parame.add(new BasicNameValuePair("user_id", id));
			parame.add(new BasicNameValuePair("av", ""+versionApp));
			parame.add(new BasicNameValuePair("plat", "android"));
			parame.add(new BasicNameValuePair("model", model));
			// Lowercase language code of the default locale, such as "pt".
			parame.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage()));
			
			UrlEncodedFormEntity ent = new UrlEncodedFormEntity(parame, "UTF-8");
			post.setEntity(ent);
			HttpResponse res = HttpClientFactory.sharedInstance((Context) parent).execute(post);
			// Only the first line of the body is parsed, using the platform's default charset. A
			// reply spread over several lines or an empty body makes parsing fail, and datos stays
			// false.
			BufferedReader buf = new BufferedReader(new InputStreamReader(res.getEntity().getContent()));
			datos = leerDatos(buf.readLine());

		} catch (IOException e) {
			// Covers connection and read failures; datos keeps its initial false.
			why="No se puede conectar con el servidor!";
		} catch (Exception e) {
			why="Error desconocido!";
		}
	}
	
	/**
	 * Returns true only for status "OK" when every required key is present. A parse exception
	 * returns false and leaves why unchanged.
	 */
	public boolean leerDatos(String br) {
		try {
			JSONObject json = new JSONObject(br);
			error = json.getString("status");
			if (error.equals("OK")) {
				JSONObject array = new JSONObject(json.getString("result"));
				version = array.getInt("vandroid");
				// Saved before the remaining keys are read, so VERSION is kept even if a later key
				// is missing and the method returns false; commit writes synchronously on this
				// worker thread.
				editor.putString("VERSION", version+"");
				editor.commit();
				news=array.getInt("globo");
				// fecha_inicio takes the value stored under fecha_fin.
				fecha_inicio=array.getString("fecha_fin");
				baneado=array.getInt("baneado");
				programa_terminado=array.getInt("estado_programa");
				puntos=array.getInt("puntos");
				dias=array.getInt("dias");
				return true;
			} else {
				// If why is missing, getString throws and the method returns false with why
				// unchanged.
				why= json.getString("why");
				return false;
			}

		} catch (RuntimeException e) {
		} catch (Exception e) {

		} 
		return false;
	}
}
