/*
 * Shows a history list of piques for the id passed in the launching intent's extras. A background
 * task calls a history endpoint with that id and the stored userID, parses the JSON reply into
 * Pique objects with their game, the user and the friend, and hands them to the UI thread, where a
 * new adapter replaces the list. Pulling the list down runs the same task again. Parsed items pass
 * through a staging list, piquesDisponiblesCopia, whose lock keeps overlapping loads from mixing
 * results. Tapping a row opens VersusHistorico with that pique.
 */
package com.mibelia.tvimc;

import android.content.Context;
import android.net.Uri;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mibelia.tvimc.Adapters.PiqueAdapterHistoricos;
import com.mibelia.tvimc.Customs.ListActivityChatABS;
import com.mibelia.tvimc.Objects.Amigo;
import com.mibelia.tvimc.Objects.JuegoPique;
import com.mibelia.tvimc.Objects.Pique;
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

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONObject;

public class PiquesHistoricos extends ListActivityChatABS {
	private PiqueAdapterHistoricos adapter;
	/**
	 * Shown list; each finished load replaces it with a new one.
	 */
	private ArrayList<Pique> piquesDisponibles = new ArrayList<Pique>();
	private SharedPreferences settings;
	private PullToRefreshListView lv;
	/**
	 * Staging list filled by leerDatos and copied then emptied by the task while holding its lock.
	 */
	private ArrayList<Pique> piquesDisponiblesCopia = new ArrayList<Pique>();
	private LinearLayout ll_cargar;
	private LinearLayout noPiques;
	/**
	 * Taken from the launching intent; with no extras it stays null and the request URL then
	 * contains the text null.
	 */
	private String id;

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		// Drops decoded images held in memory when the screen is destroyed; the disc cache stays.
		ImageLoader.getInstance().clearMemoryCache();
		System.gc();
		super.onDestroy();
	}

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
		setContentView(R.layout.piques_historicos);
		UtilsSocket.contextActual = this;
		// Images are cached on disc in this directory under the app's own cache location.
		File cacheDir = StorageUtils.getOwnCacheDirectory(getApplicationContext(), "/MasterChef/.nomedia/");
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc().showStubImage(R.drawable.placeholder)
				.build();
		// Ten loader threads, images in the memory cache kept within 480 by 800, a weak-reference
		// memory cache the system can reclaim, and a disc cache with no size limit; the default
		// options make every display use both caches and show a placeholder while loading.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext()).threadPoolSize(10)
				.memoryCacheExtraOptions(480, 800).memoryCache(new WeakMemoryCache()).discCache(new UnlimitedDiscCache(cacheDir))
				.defaultDisplayImageOptions(defaultOptions).build();
		ImageLoader.getInstance().init(config);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			id = bundle.getString("id");
		}
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setIcon(getApplication().getResources().getDrawable(R.drawable.transparencia));
		getSupportActionBar().setTitle(getResources().getString(R.string.piques_hist_ricos));
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayUseLogoEnabled(true);
		settings = getSharedPreferences("preferences", Context.MODE_PRIVATE);
		lv = (PullToRefreshListView) findViewById(R.id.lista);
		ll_cargar = (LinearLayout) findViewById(R.id.progresCargandoRetos);
		noPiques = (LinearLayout) findViewById(R.id.no_piques);
		// First load starts here; the loading view is hidden when it finishes.
		new getPiquesHistoricos().execute();

		lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Each pull starts a new task; if an earlier one is still running, the lock in
				// doInBackground makes this one wait.
				new getPiquesHistoricos().execute();
			}
		});
	}

	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id) {
		super.onListItemClick(listView, view, position, id);
		// The pull-to-refresh list counts its header row as position 0, so adapter items start at
		// 1: tapping the first pique gives position 1 and item 0.
		Pique pique = (Pique) getListAdapter().getItem(position - 1);
		Intent i = new Intent(this, VersusHistorico.class).putExtra("pique", pique);
		startActivityForResult(i, 0);
	}

	private void obtenerDatosServidor() {

		HttpGet get;
		HttpResponse r;
		try {
			// id goes into the path as given while the userID is percent-encoded; a missing userID
			// falls back to Unknown user.
			get = new HttpGet(Utils.url + "v/14/pique/History/" + id + "/" + Uri.encode(settings.getString("userID", "Unknown user")));
			r = HttpClientFactory.sharedInstance(getApplicationContext()).execute(get);
			BufferedReader buf = new BufferedReader(new InputStreamReader(r.getEntity().getContent()));
			try {
				// Only the first line of the body is parsed, so the JSON reply must arrive on one
				// line; the reader is closed even if reading throws.
				leerDatos(buf.readLine());
			} finally {
				buf.close();
			}

		} catch (SSLHandshakeException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			e.printStackTrace();
		}
	}

	/**
	 * Parsed piques go into piquesDisponiblesCopia, not the shown list; the task moves them out
	 * and onPostExecute shows them on the UI thread. Any missing required field or bad number stops the loop, keeping the
	 * piques added before it. Always returns true.
	 */
	private boolean leerDatos(String sjson) {
		try {
			JSONObject json;
			JSONArray jsArray;
			JSONObject jsonP;
			JSONObject jo;
			JSONObject userData;
			String user_id = "";
			Amigo a;
			JuegoPique juego;
			Pique pique;
			Amigo user;

			json = new JSONObject(sjson);
			jo = new JSONObject();
			// Any status other than OK leaves the staging list unchanged, which the screen shows
			// as no piques.
			if (json.getString("status").equals("OK")) {
				// result and user_data are read with getString and parsed again, so each may
				// arrive as a nested object or as JSON text.
				jo = new JSONObject(json.getString("result"));
				userData = new JSONObject(jo.getString("user_data"));
				// One Amigo for the user is built once and the same object is set on every pique
				// below. Its counters arrive as strings: "12" parses to 12, while "12.5" or an
				// empty string throws before any pique is added.
				user = new Amigo(userData.getString("user_id"));
				user.setPuntos(Integer.parseInt(userData.getString("user_points")));
				user.setVictorias(Integer.parseInt(userData.getString("victorias_user")));
				user.setDerrotas(Integer.parseInt(userData.getString("derrotas_user")));
				user.setNombre(userData.getString("user_name"));
				user.setImage(userData.getString("user_img"));

				// A missing or null piques field gives an empty history without an error.
				if (!jo.isNull("piques")) {
					jsArray = new JSONArray(jo.getString("piques"));
					for (int i = 0; i < jsArray.length(); i++) {
						jsonP = jsArray.getJSONObject(i);
						pique = new Pique(user_id);
						pique.setFecha(jsonP.getString("fecha"));
						pique.setFriend_status(jsonP.getInt("friend_status"));
						pique.setUser_status(jsonP.getInt("user_status"));
						pique.setPoints(jsonP.getString("points"));
						// Optional fields are guarded by isNull, true for absent keys and JSON
						// null, so their setters are skipped; every other field is required and a
						// missing one throws.
						if (!jsonP.isNull("intentos")) {
							pique.setIntentos(jsonP.getInt("intentos"));
						}
						pique.setFriends_msj(jsonP.getString("friend_msj"));
						pique.setUser_msj(jsonP.getString("user_msj"));
						pique.setMd5(jsonP.getString("md5"));
						if (!jsonP.isNull("user_result")) {
							pique.setGame_status(jsonP.getString("user_result"));
						}
						if (!jsonP.isNull("friend_mark")) {
							pique.setFriend_mark(jsonP.getString("friend_mark"));
						}
						if (!jsonP.isNull("user_mark")) {
							pique.setUser_mark(jsonP.getString("user_mark"));
						}
						if (!jsonP.isNull("historic_id")) {
							pique.setHistoric_id(jsonP.getString("historic_id"));
						}
						jsonP.getString("game_id");

						juego = new JuegoPique(jsonP.getString("game_id"));
						juego.setImagen(jsonP.getString("game_img"));
						juego.setNombre(jsonP.getString("game_name"));
						juego.setTipo(jsonP.getString("game_type"));
						pique.setJuego(juego);
						pique.setUsers(user);
						a = new Amigo(jsonP.getString("friend_id"));
						a.setPuntos(Integer.parseInt(jsonP.getString("friend_points")));
						a.setVictorias(Integer.parseInt(jsonP.getString("victorias_friend")));
						a.setDerrotas(Integer.parseInt(jsonP.getString("derrotas_friend")));
						a.setNombre(jsonP.getString("friend_name"));
						a.setImage(jsonP.getString("friend_img"));
						pique.setAmigo(a);
						// Added only after every required field was read, so a half-built pique
						// never reaches the list.
						piquesDisponiblesCopia.add(pique);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	private class getPiquesHistoricos extends AsyncTask<Void, Void, Void> {
		/**
		 * Snapshot for this run, set on the worker thread and read in onPostExecute on the UI
		 * thread.
		 */
		private ArrayList<Pique> cargados;

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// When the screen is finishing, the views are left alone and the loaded items are
			// dropped.
			if (!isFinishing()) {
				ll_cargar.setVisibility(LinearLayout.GONE);
				// The staging list was cleared in doInBackground so the next refresh starts empty.
				// Each load gets a fresh list.
				piquesDisponibles = cargados;

				// An empty load, for example after a network failure, shows the no-piques view; a
				// later non-empty load hides it again.
				if (piquesDisponibles.size() == 0) {
					noPiques.setVisibility(LinearLayout.VISIBLE);
				} else {
					noPiques.setVisibility(LinearLayout.GONE);
				}

				// A new adapter over the new list replaces the old one, and onRefreshComplete then
				// stops the pull-to-refresh indicator.
				adapter = new PiqueAdapterHistoricos(PiquesHistoricos.this, piquesDisponibles);
				setListAdapter(adapter);
				lv.onRefreshComplete();
			}
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Holding the lock across fetch, copy and clear keeps two overlapping loads from
			// adding to the staging list at once or clearing each other's items.
			synchronized (piquesDisponiblesCopia) {
				obtenerDatosServidor();
				cargados = new ArrayList<Pique>(piquesDisponiblesCopia);
				piquesDisponiblesCopia.clear();
			}
			return null;
		}
	}

}
