/*
 * Shows, in a grid, the badges of the profile whose id arrives in the intent. onCreate sets up the
 * shared image loader and the views, then runs the getBadges task. Its background step fetches the
 * server's JSON and parses it into a staging list; its UI-thread step publishes that list to the
 * grid or shows an error panel. The datos flag carries success or failure between the two steps.
 * Tapping a badge opens one of two detail screens, depending on whether the profile belongs to the
 * signed-in user.
 */
package com.mibelia.tvimc;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mibelia.tvimc.Adapters.ArrayListBadgesAdapter;
import com.mibelia.tvimc.Customs.ActivityChatABS;
import com.mibelia.tvimc.Objects.Badget;
import com.mibelia.tvimc.Utilities.HttpClientFactory;
import com.mibelia.tvimc.Utilities.Utils;
import com.mibelia.tvimc.Utilities.UtilsSocket;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONObject;

public class Badges extends ActivityChatABS {

	private SharedPreferences settings;

	private String id;
	private TextView tv;
	/**
	 * Outcome of the last fetch: true when the response parsed, false after any network or JSON
	 * exception. It is written on the background thread and read in onPostExecute.
	 */
	private boolean datos;
	private GridView lv;
	private LinearLayout ll_cargar;
	private LinearLayout ll_no_retos;
	private ArrayListBadgesAdapter adapter;
	private DisplayImageOptions defaultOptions;

	// Badges
	private ArrayList<Badget> badgesDisponibles = new ArrayList<Badget>();
	/**
	 * Staging list that leerDatos fills on the worker thread; onPostExecute copies it into
	 * badgesDisponibles and empties it, so the worker only writes to this list.
	 */
	private ArrayList<Badget> badgesDisponiblesCopia = new ArrayList<Badget>();	

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onDestroy(){
		ImageLoader.getInstance().clearMemoryCache();
		System.gc();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		boolean status = false;

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			status = true;
			break;
		default:
			status = super.onOptionsItemSelected(item);
		}

		return status;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set main view
		this.setContentView(R.layout.badges);
		UtilsSocket.contextActual = this;
		
		// CONFIG IMAGE LOADER
		// Create global configuration and initialize ImageLoader with this configuration
		File cacheDir = StorageUtils.getOwnCacheDirectory(getApplicationContext(), "/MasterChef/.nomedia/");

		// Badges show the generica_badge drawable until their image arrives; defaultOptions is
		// kept in a field and is also set as the loader's default.
		defaultOptions = new DisplayImageOptions.Builder()
				.cacheInMemory()
				.cacheOnDisc()
				.showStubImage(R.drawable.generica_badge)
				.build();

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
				.threadPoolSize(10)
				.memoryCacheExtraOptions(480, 800) // width, height
				.memoryCache(new WeakMemoryCache())
				.discCache(new UnlimitedDiscCache(cacheDir))
				.defaultDisplayImageOptions(defaultOptions)
				.build();

		ImageLoader.getInstance().init(config);

		// DESPLEGAMOS LOS DATOS RECIBIDOS
		Bundle bundle = this.getIntent().getExtras();

		if (bundle != null)
		{			
			// id selects whose badges are fetched, and the click handler uses it to decide whether
			// the viewer is looking at their own badges; it stays null when there are no extras.
			id = bundle.getString("id");
		}

		// CONFIGURAMOS LA ACTION BAR
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setIcon(getApplication().getResources().getDrawable(R.drawable.transparencia));
		getSupportActionBar().setTitle(getResources().getString(R.string.logros_m));
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayUseLogoEnabled(true);

		// RETRIEVE DATA
		settings = this.getSharedPreferences("preferences", Context.MODE_PRIVATE);

		// FINDING VIEWS
		lv = (GridView) findViewById(R.id.lista);
		ll_no_retos = (LinearLayout) findViewById(R.id.ll_no_retos);
		tv = (TextView) findViewById(R.id.nobadges);
		ll_cargar = (LinearLayout) this.findViewById(R.id.progresCargandoRetos);

		// HORA DE OBTENER LOS DATOS
		new getBadges().execute();

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

				Badget badget = (Badget) lv.getItemAtPosition(position);
								
				// Compares the stored userID with the shown profile's id. A match opens
				// BadgesDetails; anything else, including having no stored user ("Unknown user"),
				// opens BadgesDetailsAmigo. The badge travels as an intent extra.
				if (settings.getString("userID", "Unknown user").equals(Badges.this.id))
				{
					startActivity(new Intent(Badges.this, BadgesDetails.class).putExtra("badget", badget));
				}
				else
					startActivity(new Intent(Badges.this, BadgesDetailsAmigo.class).putExtra("badget", badget));
			}
		});
	}

	private class getBadges extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected void onPreExecute() 
		{
		}
		
		@Override
		protected Void doInBackground(Void... params) {

			obtenerDatosServidor();
			
			return null;
		}

		@Override
		protected void onPostExecute(final Void unused) {
			
			// Runs on the UI thread after obtenerDatosServidor. Copying and then clearing leaves
			// the staging list empty, so a later fetch would not append duplicates.
			synchronized (badgesDisponibles) {

				badgesDisponibles = new ArrayList<Badget>(badgesDisponiblesCopia);
				badgesDisponiblesCopia.clear();
				
				// A failed fetch and a successful one with no badges both show the error panel;
				// the grid adapter is replaced and the spinner hidden in every case.
				if (datos)
				{
					if (badgesDisponibles.size() == 0)
					{
						ll_no_retos.setVisibility(View.VISIBLE);
						tv.setText(getResources().getString(R.string.producido_error));						
					}
					else
					{
						ll_no_retos.setVisibility(View.GONE);
					}
				}
				else
				{
					ll_no_retos.setVisibility(View.VISIBLE);
					tv.setText(getResources().getString(R.string.producido_error));
				}

				adapter = new ArrayListBadgesAdapter(Badges.this, badgesDisponibles);
				lv.setAdapter(adapter);

				ll_cargar.setVisibility(View.GONE);				
			}

			super.onPostExecute(unused);
		}		
	}

	private void obtenerDatosServidor() {

		try{

			HttpGet get;

			// The path ends with the profile id and the device language code, such as "pt", so the
			// server can return localized names and descriptions.
			get = new HttpGet(Utils.url + "masterchef_portugal/api/v/14/badge/List/" + this.id + "/" + Locale.getDefault().getLanguage());
			HttpResponse res = HttpClientFactory.sharedInstance(getApplicationContext()).execute(get);
			
			// Only the first line of the body is read, so the JSON must arrive on a single line.
			BufferedReader buf = new BufferedReader(new InputStreamReader(res.getEntity().getContent()));

			try {
				// The reader is closed even when parsing throws. Any exception from connecting,
				// reading or closing lands in the catch below and marks the fetch as failed.
				this.datos = leerDatos(buf.readLine());
			} finally {
				buf.close();
			}

		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			datos = false;
		}
	}

	private boolean leerDatos(String sjson) {

		try{

			JSONObject json;
			
			json = new JSONObject(sjson);

			// A status other than "OK" adds no badges yet still returns true, and onPostExecute
			// then shows the empty-result error panel.
			if (json.getString("status").equals("OK")){

				JSONArray array = new JSONArray(json.getString("result"));

				for (int i = 0 ; i<array.length() ;i++)
				{

					json = array.getJSONObject(i);

					String img_gran = json.getString("img_big");
					String name = json.getString("name");
					String img = json.getString("img");
					int progres = json.getInt("progress");
					int state = json.getInt("state");
					int max_state = json.getInt("max_state");
					String id = json.getString("badge_id");
					String[] desc; 

					// desc gets one slot per state, with a minimum of one: max_state 3 gives 3
					// slots, max_state 0 gives 1. A longer desc array throws, is caught below, and
					// fails the whole parse, though badges added before it stay in the staging
					// list.
					if (max_state == 0)
					{
						desc = new String[max_state + 1];
					}
					else
						desc = new String[max_state];

					JSONArray descJson = json.getJSONArray("desc");

					for (int j = 0 ; j < descJson.length() ; j++)
					{
						desc[j]= descJson.getString(j);
					}

					badgesDisponiblesCopia.add(new Badget(img, desc, name, progres, state, max_state, id, "", img_gran));
				}
			}

		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			datos = false;
			return false;
		}

		return true;
	}
}
