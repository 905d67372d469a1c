/*
 * Lists the coupons the stored user has earned and opens a tapped coupon's URL in
 * WebViewCartelones. onCreate sets up the action bar and the list, then starts getListaRecetas,
 * whose background step posts to the coupons endpoint and parses the reply into
 * recetasDisponiblesCopia. Its onPostExecute moves those items into recetasDisponibles behind a
 * new CuponesAdapter, or shows a no-coupons or error message. Coupons are carried in Amigo
 * objects, with the coupon URL stored in the fecha field.
 */
package com.mibelia.tvimc;

import android.net.Uri;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.mibelia.tvimc.Adapters.CuponesAdapter;
import com.mibelia.tvimc.Customs.ActivityChatABS;
import com.mibelia.tvimc.Objects.Amigo;
import com.mibelia.tvimc.Utilities.HttpClientFactory;
import com.mibelia.tvimc.Utilities.Utils;
import com.mibelia.tvimc.Utilities.UtilsSocket;
import com.mibelia.tvimc.VVS.Fragments.VVProgressFragmentDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONArray;
import org.json.JSONObject;

public class CuponesConseguidos extends ActivityChatABS {
	private TextView no_recetas;

	private CuponesAdapter adapterRecetas;
	private String id;

	private ListView lv;

	private SharedPreferences settings;

	/**
	 * Result of the background fetch: false after any exception while requesting or parsing, and
	 * read in onPostExecute.
	 */
	private boolean datos;
	private ArrayList<Amigo> recetasDisponibles = new ArrayList<Amigo>();
	/**
	 * Filled by the background task and emptied in onPostExecute after copying, so the adapter's
	 * list is a separate copy from the one the background thread writes.
	 */
	private ArrayList<Amigo> recetasDisponiblesCopia = new ArrayList<Amigo>();

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		
		setContentView(R.layout.recetas_lista_categorias);

		UtilsSocket.contextActual=CuponesConseguidos.this;
		settings = getSharedPreferences("preferences",Context.MODE_PRIVATE);


		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getResources().getString(R.string.tus_cupones));
		getSupportActionBar().setIcon(this.getResources().getDrawable(	R.drawable.transparencia));
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayUseLogoEnabled(true);

		lv = (ListView) findViewById(R.id.lista_concur);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// getFecha holds the coupon's "url" value set in leerDatos, so this opens that
				// page.
				startActivity(new Intent(CuponesConseguidos.this,
						WebViewCartelones.class).putExtra("url", recetasDisponibles
								.get(position).getFecha()));

			}
		});
		no_recetas = (TextView) findViewById(R.id.no_recetas);
		
		new getListaRecetas().execute();
	}
	private VVProgressFragmentDialog pd;
	
	private class getListaRecetas extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if(datos){
			
					// A status other than OK still gives datos true with no items, so it lands in
					// the no-coupons branch, not the error branch.
					if(recetasDisponiblesCopia.size()>0 ){
						
						// A fresh copy is made before clearing, so the adapter keeps its items
						// after recetasDisponiblesCopia is emptied.
						recetasDisponibles = new ArrayList<Amigo>(recetasDisponiblesCopia);
						recetasDisponiblesCopia.clear();
						adapterRecetas = new CuponesAdapter(CuponesConseguidos.this,recetasDisponibles);
						lv.setAdapter(adapterRecetas);
						no_recetas.setVisibility(View.GONE);
							
					}else{
						no_recetas.setText(getApplicationContext().getResources().getString(R.string.no_cupones));
						no_recetas.setVisibility(View.VISIBLE);
					}
					
				}else{
					no_recetas.setText(getApplicationContext().getResources().getString(R.string.error));
					no_recetas.setVisibility(View.VISIBLE);
				}
			// Dismissed on every path, after the list or message has been updated.
			pd.dismiss();
		}
		@Override
		protected void onPreExecute() {
			pd = new VVProgressFragmentDialog();
			pd.setText(R.string.cargando);
			pd.show(getSupportFragmentManager(), "pd");
		}
		@Override
		protected Void doInBackground(Void... params) {
			obtenerDatosServidor();
			
			return null;
		}
		private void obtenerDatosServidor() {
			try {
				
				// For userID "42" the URL is Utils.url +
				// "MultiApi/Cupones/List/masterchef_portugal/42"; with no stored ID the
				// URI-encoded "Unknown user" is used, and the posted form body is empty.
				HttpPost post = new HttpPost(Utils.url+"MultiApi/Cupones/List/masterchef_portugal/"+Uri.encode(settings.getString("userID", "Unknown user")));
				
				ArrayList<NameValuePair> parame = new ArrayList<NameValuePair>();
				UrlEncodedFormEntity ent = new UrlEncodedFormEntity(parame, "UTF-8");
				post.setEntity(ent);
				HttpResponse res = HttpClientFactory.sharedInstance(CuponesConseguidos.this).execute(
						post);

				 BufferedReader buf = new BufferedReader(
				 new InputStreamReader(res.getEntity().getContent()));
				 // Only the first line of the body is parsed, so the whole JSON reply must arrive
				 // on one line.
				 datos = leerDatos(buf.readLine());

			} catch (Exception e) {
				e.printStackTrace();
				datos = false;
				
			}

		}

		private boolean leerDatos(String sjson) {
			try {

				JSONObject json = new JSONObject(sjson);
				if(json.getString("status").equals("OK")) {
					
					JSONArray result = json.getJSONArray("result");
					for (int i = 0; i < result.length(); i++) {
						
						json = result.getJSONObject(i);
							
						// Each "result" entry needs "id", "titulo", "imagen" and "url"; a missing
						// key throws, and the whole load is reported as failed.
						Amigo amigo = new Amigo(json.getString("id"));
						amigo.setId(json.getString("id"));
						amigo.setNombre(json.getString("titulo"));
						amigo.setImage(json.getString("imagen"));
						amigo.setFecha(json.getString("url"));
						recetasDisponiblesCopia.add(amigo);
						
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
				datos = false;
				return false;
			}

			return true;

		}

	}
	

}
