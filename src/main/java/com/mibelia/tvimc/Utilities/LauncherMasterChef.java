/*
 * Routes a selected Amigo entry to the screen that matches its type string. For the "secondscreen"
 * type it first asks the server whether a live challenge is running. lanzarActividad stores the
 * activity, preferences and fragment manager that the inner comprobarDirecto task and the
 * RetoInterface callbacks later reuse, so it must run before comprobarSecondScreen.
 * comprobarDirecto shows a progress dialog and posts to the server off the UI thread. It then
 * either starts GetReto for the returned reto_id or opens JuegoDirectoNoActivo with the server's
 * message, and GetReto reports back through retosRecieve or retosRecieveError.
 */
package com.mibelia.tvimc.Utilities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import com.mibelia.tvimc.Conections.GetReto;
import com.mibelia.tvimc.FotoGaleria;
import com.mibelia.tvimc.MibeliaApplication;
import com.mibelia.tvimc.Interfaces.RetoInterface;
import com.mibelia.tvimc.JuegoDirectoNoActivo;
import com.mibelia.tvimc.NoticiaDetalle;
import com.mibelia.tvimc.Objects.Amigo;
import com.mibelia.tvimc.Objects.RetoPremio;
import com.mibelia.tvimc.Principal;
import com.mibelia.tvimc.ProgramasDetalle;
import com.mibelia.tvimc.R;
import com.mibelia.tvimc.RecetasDetalle;
import com.mibelia.tvimc.Retodetails;
import com.mibelia.tvimc.VVS.Fragments.VVProgressFragmentDialog;
import com.mibelia.tvimc.WebViewNews;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONObject;

public class LauncherMasterChef implements RetoInterface {

	/**
	 * Static, so the activity, preferences, editor and progress dialog are shared by every
	 * instance, and a later call to lanzarActividad replaces them for any task still running.
	 */
	private static Activity myContext;
	private static SharedPreferences settings;
	private static SharedPreferences.Editor editor;
	private static VVProgressFragmentDialog pd;
	private static String why;
	/**
	 * Set on the background thread by obtenerDatosServidor and read in onPostExecute; it is true
	 * only when the server answered with a status other than ERROR and an integer reto_id.
	 */
	private boolean datos;
	private FragmentManager fragmentManager;
	private String tipo;
	private int reto_id;
	private String texto;

	public void lanzarActividad(Amigo actividad, Activity context,
			FragmentManager _fragmentManager) {
		settings = context.getSharedPreferences("preferences",
				Context.MODE_PRIVATE);
		editor = settings.edit();
		myContext = context;
		fragmentManager = _fragmentManager;

		tipo = actividad.getFecha();
		// Types are matched by substring in this order and only the first match acts, so a type
		// containing both "noticia" and "video" opens NoticiaDetalle; a type that matches none
		// does nothing, and tipo must not be null.
		if (tipo.toLowerCase().contains("noticia")
				|| tipo.toLowerCase().contains("concursante")) {
			context.startActivity(new Intent(context, NoticiaDetalle.class)
					.putExtra("id", actividad.getId()));
		} else if (tipo.toLowerCase().contains("video")) {
			context.startActivity(new Intent(context, ProgramasDetalle.class)
					.putExtra("id", actividad.getId()));
		} else if (tipo.toLowerCase().contains("receta")) {
			context.startActivity(new Intent(context, RecetasDetalle.class)
          .putExtra("id", actividad.getId()));
		}else if (tipo.toLowerCase().contains("fotogaleria")) {
			context.startActivity(new Intent(context, FotoGaleria.class)
          .putExtra("id", actividad.getId()));
		}else if (tipo.toLowerCase().contains("juego_semana")) {
			Principal.principalActivity.onNavigationItemSelected(Principal.NAVIGATION_ITEM.JUEGOS.ordinal(),-1);
		}else if (tipo.toLowerCase().contains("mas_juegos")) {
			Principal.principalActivity.onNavigationItemSelected(Principal.NAVIGATION_ITEM.JUEGOS_SEMANA.ordinal(),-1);
		} else if (tipo.toLowerCase().contains("ver_directo")) {
			// ver_directo no lanza nada
		}else if (tipo.toLowerCase().contains("secondscreen")) {
			// Unlike the other branches, this one waits for the server's answer before deciding
			// which screen to open.
			new comprobarDirecto().execute();
		}else if (tipo.toLowerCase().contains("ranking_final")) {
			context.startActivity(new Intent(context, WebViewNews.class)
          .putExtra("url", actividad.getImage2()));
		}
	}

	/**
	 * Launch the app intent with SEND
	 */
	private void initShareIntent() {
		try {
			PackageManager manager = myContext.getPackageManager();
			Intent i = manager
					.getLaunchIntentForPackage(myContext.getPackageName());
			i.setAction(Intent.ACTION_SEND);
			i.addCategory(Intent.CATEGORY_LAUNCHER);
			myContext.startActivity(i);
		} catch (Exception e) {
		}
	}
	
	public void comprobarSecondScreen() {
	  new comprobarDirecto().execute();
	}

	private class comprobarDirecto extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			obtenerDatosServidor();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Relies on onPreExecute having shown pd, and closes it before either the second
			// dialog or the fallback screen appears.
			pd.dismiss();
			if (datos) {
				pd = new VVProgressFragmentDialog();
				pd.setText(R.string.cargando_reto);
				pd.show(fragmentManager, "pd");
				// Ahora si lanzar el reto juego
				GetReto<RetoInterface> myTask = new GetReto<RetoInterface>(LauncherMasterChef.this,
						myContext, "" + reto_id, settings.getString("userID",
								"noUser"));
				// GetReto receives this instance as its RetoInterface callback, so the second
				// dialog stays up until retosRecieve or retosRecieveError dismisses it; the user
				// id falls back to noUser when none is stored.
				myTask.execute();
			} else {
			  // Reached on an ERROR status and also on any network or parse failure; in the
			  // failure case texto keeps whatever value it had before, possibly null.
			  myContext.startActivity(new Intent(myContext, JuegoDirectoNoActivo.class).putExtra("texto",texto));
			}
		}

		@Override
		protected void onPreExecute() {
			pd = new VVProgressFragmentDialog();
			pd.setText(R.string.cargando);
			pd.show(fragmentManager, "pd");
		}

		private void obtenerDatosServidor() {
			// Creamos el objeto httppost que nos permitirá hacer peticiones http
			// al servidor
			HttpPost post;
			HttpResponse response = null;

			try {
				post = new HttpPost(Utils.url
						+ "masterchef_portugal/api/v/14/reto/ComprobarDirecto");
				// The request body is an empty form, so only the endpoint path selects the check.
				ArrayList<NameValuePair> parame = new ArrayList<NameValuePair>();

				UrlEncodedFormEntity ent = new UrlEncodedFormEntity(parame,
						"UTF-8");
				post.setEntity(ent);
				response = HttpClientFactory.sharedInstance(myContext).execute(
						post);
				BufferedReader buf = new BufferedReader(new InputStreamReader(
						response.getEntity().getContent()));
				// Only the first line of the response is parsed, so the JSON must arrive on a
				// single line.
				datos = leerDatos(buf.readLine());

			} catch (Exception e) {
				e.printStackTrace();
				datos = false;
			} finally {
				// Consuming the entity releases the connection back to the shared client even when
				// reading or parsing failed.
				if (response != null && response.getEntity() != null) {
					try {
						response.getEntity().consumeContent();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		private boolean leerDatos(String sjson) {
			try {
				JSONObject json = new JSONObject(sjson);
				// Example: {"status":"ERROR","texto":"..."} stores texto and returns false,
				// {"status":"OK","reto_id":7} stores 7 and returns true, and a missing status or
				// reto_id lands in the catch and returns false.
				if (json.getString("status").equals("ERROR")) {
					texto = json.getString("texto");
					return false;
				} else {
					reto_id = json.getInt("reto_id");
				}
			} catch (Exception e) {
				e.printStackTrace();
				datos = false;
				return false;
			}
			return true;
		}
	}

	@Override
	public void retosRecieve(RetoPremio reto) {
		// The dialog is dismissed only while the activity is not finishing; a null reto closes the
		// dialog and opens nothing.
		if (pd != null && !myContext.isFinishing())
			pd.dismiss();
		editor = myContext.getSharedPreferences("preferences",
				Context.MODE_PRIVATE).edit();
		if (reto != null) {

			Intent i = new Intent(myContext, Retodetails.class);

			((MibeliaApplication) myContext.getApplication()).setReto(reto,
					myContext);
			// The challenge is placed in MibeliaApplication, not in the intent, before Retodetails
			// starts.
			myContext.startActivity(i);
			myContext.overridePendingTransition(R.anim.push_right_in, R.anim.scale_abajo);
		}
	}

	@Override
	public void retosRecieveError() {
		if (pd != null && !myContext.isFinishing())
			pd.dismiss();
		Toast.makeText(myContext,
				myContext.getResources().getString(R.string.producido_error),
				Toast.LENGTH_LONG).show();
	}

}
