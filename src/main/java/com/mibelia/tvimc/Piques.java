/*
 * Shows the user's list of piques, the active ones first and then the history, and keeps it in
 * step with the server and with app-wide broadcasts. The getRetos task runs obtenerDatosServidor
 * off the UI thread, and leerDatos fills the staging list piquesDisponiblesCopia plus user and
 * puntos. onPostExecute then swaps the staging lists into the live lists, rebuilds piquesTotales
 * as active followed by historic, and sets a fresh PiqueAdapter. The receiver, the delete dialog
 * and the PiquesInterface callbacks change those same static lists, rebuild piquesTotales the same
 * way and refresh the adapter.
 */
package com.mibelia.tvimc;

import android.net.Uri;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.espiandev.showcaseview.ShowcaseView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mibelia.tvimc.Adapters.PiqueAdapter;
import com.mibelia.tvimc.Conections.CancelarPique;
import com.mibelia.tvimc.Interfaces.PiquesInterface;
import com.mibelia.tvimc.Objects.Amigo;
import com.mibelia.tvimc.Objects.JuegoPique;
import com.mibelia.tvimc.Objects.Pique;
import com.mibelia.tvimc.Utilities.HttpClientFactory;
import com.mibelia.tvimc.Utilities.Utils;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONObject;

public class Piques extends ListFragment implements PiquesInterface{

	/**
	 * Static fields are shared by every instance of this fragment and by any class in the package;
	 * onCreateView resets piquesActivity and the list fields.
	 */
	public static Piques piquesActivity;
	public static PiqueAdapter adapter;
	public static Pique piqueGeneral;
	/**
	 * Always rebuilt as the active piques followed by the historic piques; the adapter shows this
	 * list.
	 */
	public static ArrayList<Pique> piquesTotales;
	public static ArrayList<Pique> piquesDisponiblesHistoricoa;
	/**
	 * The Copia lists are staging buffers: the background parse writes into them, and
	 * onPostExecute copies them into the live lists and then clears them.
	 */
	public static ArrayList<Pique> piquesDisponiblesHistoricoaCopia;
	public static ArrayList<Pique> piquesDisponibles;
	public static ArrayList<Pique> piquesDisponiblesCopia;

	private PullToRefreshListView lv;
	private RelativeLayout root;
	private LinearLayout ll_cargar;
	/**
	 * Set to false on creation, and again after a load whose parse did not succeed.
	 */
	public boolean contador;
	private AlertDialog.Builder builder;

	public static ListView listPique;
	public static View.OnClickListener click;

	private ActionBarActivity fa;
	private SharedPreferences settings;

	private String md5Broadcast;
	private Pique piqueBroadcast;

	/**
	 * datos records whether the last parse succeeded; mostrarTuto records that a
	 * MOSTRAR_TUTO_PERFIL broadcast has arrived, so the tutorial can wait until data is loaded.
	 */
	private boolean datos,mostrarTuto;
	private Pique reto;
	private Amigo user;
	private SharedPreferences.Editor editor;
	/**
	 * puntos holds the user's points from the last server load, lowered locally by ADD_PIQUE;
	 * puntosCanc holds the balance reported by a cancellation.
	 */
	private int puntos,puntosCanc;
	private TextView puntosDisponibles;
	private LinearLayout nuevoPique;
	LinearLayout noPiques;

	private String notiId;

	@Override
	public void onStart() {
		super.onStart();
	}

	public static Piques newInstance() {
		return new Piques();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The header carries the points label, the new-pique button and the empty-state view, and
		// it scrolls with the list.
		RelativeLayout header = (RelativeLayout) getLayoutInflater(savedInstanceState).inflate(R.layout.piques_header,(ViewGroup) null, false);
		puntosDisponibles = (TextView) header.findViewById(R.id.puntosDisponibles);
		nuevoPique = (LinearLayout) header.findViewById(R.id.nuevoPique);
		noPiques = (LinearLayout) header.findViewById(R.id.no_piques);

		nuevoPique.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A new pique needs at least 10 points. For example, puntos 12 opens NuevoPique
				// with the points and user, while 9 only shows a toast.
				if(puntos >= 10){
					startActivity(new Intent(fa,NuevoPique.class).putExtra("puntos", puntos).putExtra("user", user).putExtra("perfilAmigo", false));
				}	
				else{
					Toast.makeText(fa, getResources().getString(R.string.puntos_para_el_pique), Toast.LENGTH_LONG).show();
				}		
			}
		});
		getListView().addHeaderView(header);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		fa = (ActionBarActivity) super.getActivity();
		root = (RelativeLayout) inflater.inflate(R.layout.piques, container, false);
		settings = fa.getSharedPreferences("preferences", Context.MODE_PRIVATE);
		editor = settings.edit();
		piquesActivity = this;

		// Image loader setup: up to 10 loader threads, a weak-reference memory cache and an
		// unbounded disk cache in the app's own cache directory, with a placeholder shown while
		// loading.
		File cacheDir = StorageUtils.getOwnCacheDirectory(
				this.fa.getApplicationContext(), "/MasterChef/.nomedia/");

		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
		.cacheInMemory().cacheOnDisc().showStubImage(R.drawable.placeholder).build();

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				this.fa.getApplicationContext())
		.threadPoolSize(10)
		.memoryCacheExtraOptions(480, 800)
		.memoryCache(
				new com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache())
				.discCache(new UnlimitedDiscCache(cacheDir))
				.defaultDisplayImageOptions(defaultOptions).build();

		ImageLoader.getInstance().init(config); 

		lv = (PullToRefreshListView) root.findViewById(R.id.lista);
		ll_cargar = (LinearLayout) root.findViewById(R.id.progresCargandoRetos);
		contador = false;

		// Confirmation dialog for deleting piqueGeneral, which onListItemClick sets before the
		// user can act on it.
		builder = new AlertDialog.Builder(fa);

		builder.setTitle(getResources().getString(R.string.eliminar_pique))
		.setCancelable(false)
		.setPositiveButton(getResources().getString(R.string.si),new DialogInterface.OnClickListener() {
			@Override
			public void onClick(android.content.DialogInterface dialog, int id) {			
				// Only a pique with user_status below 2 is removed. The list is updated locally
				// before CancelarPique reaches the server, and the piqueCancel or
				// piqueCancelHistoric callbacks report back later.
				if (piqueGeneral.getUser_status() < 2) {
					if (piquesDisponibles.contains(piqueGeneral)) {
						piquesDisponibles.remove(piqueGeneral);
					}	
					if (piquesDisponibles.size() == 0) {
						noPiques.setVisibility(View.VISIBLE);
					}
					else{
						noPiques.setVisibility(View.GONE);
					}
					piquesTotales.clear();
					piquesTotales.addAll(piquesDisponibles);
					piquesTotales.addAll(piquesDisponiblesHistoricoa);
					update();
					new CancelarPique<>(Piques.this, piqueGeneral).execute();
				}			
			}
		})
		.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				alert.dismiss();
			}
		});

		// Registered on the application context, which outlives this fragment, so onDestroy must
		// unregister it or broadcasts would keep reaching a dead fragment.
		IntentFilter filter = new IntentFilter();
		filter.addAction("ADD_PIQUE");
		filter.addAction("ACTUALIZA_LISTA");
		filter.addAction("MOSTRAR_TUTO_PERFIL");
		fa.getApplicationContext().registerReceiver(reciever, filter);
		lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				actualizaPiques();
			}

		});


		// Only piquesTotales and the two staging lists are created here. The live lists
		// piquesDisponibles and piquesDisponiblesHistoricoa are first assigned in onPostExecute,
		// so code that reads them must run after the first load finishes.
		piquesTotales = new ArrayList<Pique>();

		piquesDisponiblesHistoricoaCopia = new ArrayList<Pique>();
		piquesDisponiblesCopia = new ArrayList<Pique>();
		new getRetos().execute();
		return root;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Posts the change notice to the UI thread, so any thread may call this. It only refreshes the
	 * current adapter and does not rebuild piquesTotales.
	 */
	public void update() {
		fa.runOnUiThread(new Runnable() {
			public void run() {
				adapter.notifyDataSetChanged();
			}
		});
	}

	AlertDialog alert;
	@Override
	public void onDestroy() {
		super.onDestroy();
		fa.getApplicationContext().unregisterReceiver(reciever);
	}
	/**
	 * Static flag set elsewhere. When true, onResume shows the balance from Versus.puntosCancel
	 * and refreshes the list once, then clears the flag.
	 */
	public static boolean actualizaVer;
	@Override
	public void onResume() {
		if(actualizaVer){
			puntosDisponibles.setText(Versus.puntosCancel + " " + getResources().getString(R.string.pts));
			update();
			actualizaVer = false;
		}
		super.onResume();
	}
	/**
	 * Finds the active pique whose md5 matches md5Broadcast, moves piqueBroadcast to the front of
	 * the history and rebuilds the adapter. piquesTotales is cleared first and refilled only when
	 * a match is found, so it stays empty if nothing matches.
	 */
	private void updateData(){
		piquesTotales.clear();
		for (int i = 0; i < piquesDisponibles.size(); i++) {
			if (piquesDisponibles.get(i).getMd5().equals(md5Broadcast)) {
				piquesDisponibles.remove(i);
				piquesDisponiblesHistoricoa.add(0, piqueBroadcast);
				piquesTotales.addAll(piquesDisponibles);
				piquesTotales.addAll(piquesDisponiblesHistoricoa);
				adapter = new PiqueAdapter(fa, piquesTotales);
				setListAdapter(adapter);
				break;
			}
		}

	}

	/**
	 * Handles three actions. ADD_PIQUE adds a pique to the front of the active list,
	 * ACTUALIZA_LISTA drops a pique from the active list, and MOSTRAR_TUTO_PERFIL asks for the
	 * one-time tutorial.
	 */
	private BroadcastReceiver reciever = new BroadcastReceiver() {
		private Pique pique;

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("ADD_PIQUE")) {
				pique = (Pique) intent.getExtras().get("pique");
				// The pique's points come as a string and are taken from the local balance. For
				// example, puntos 30 and points "5" give 25.
				puntos = puntos - Integer.parseInt(pique.getPoints());
				puntosDisponibles.setText(puntos + " PTS");
				// The contains check relies on Pique's equals, so a pique that is already present
				// is not added twice.
				if (!piquesDisponibles.contains(pique)) {
					piquesDisponibles.add(0, pique);
				}

				if (piquesDisponibles.size() == 0) {
					noPiques.setVisibility(View.VISIBLE);
				}
				else{
					noPiques.setVisibility(View.GONE);

				}

				piquesTotales.clear();
				piquesTotales.addAll(piquesDisponibles);
				piquesTotales.addAll(piquesDisponiblesHistoricoa);
				adapter = new PiqueAdapter(fa, piquesTotales);
				setListAdapter(adapter);
			}	
			else if (intent.getAction().equals("ACTUALIZA_LISTA") && intent.hasExtra("MD5")) {
				md5Broadcast = (String) intent.getExtras().get("MD5");
				piqueBroadcast = (Pique) intent.getExtras().get("pique");
				if (piquesDisponibles.contains(piqueBroadcast)) {
					piquesDisponibles.remove(piqueBroadcast);
				}
				piquesTotales.clear();
				piquesTotales.addAll(piquesDisponibles);
				piquesTotales.addAll(piquesDisponiblesHistoricoa);
				adapter = new PiqueAdapter(fa, piquesTotales);
				setListAdapter(adapter);
			}
			else if(intent.getAction().equals("MOSTRAR_TUTO_PERFIL")){
				mostrarTuto = true;
				// The tutorial shows only once data has loaded; otherwise onPostExecute shows it
				// later because mostrarTuto stays true. The tuto_piques preference is committed
				// before showing, so it appears at most once per install.
				if (datos) {
					if (!settings.getBoolean("tuto_piques", false)) {							
						editor.putBoolean("tuto_piques", true);
						editor.commit();
						// The 500 ms delay lets the header be laid out before the showcase targets
						// nuevoPique. The hosting activity must implement OnShowcaseEventListener
						// or the cast throws.
						new Handler().postDelayed(new Runnable() {							
							@Override
							public void run() {
								ShowcaseView.ConfigOptions co = new ShowcaseView.ConfigOptions();
								co.hideOnClickOutside= true;
								ShowcaseView 
								sv = ShowcaseView.insertShowcaseView(nuevoPique, getActivity(), getResources().getString(R.string.tuto_piques_tit), getResources().getString(R.string.tuto_piques), co,true);
								sv.setOnShowcaseEventListener((ShowcaseView.OnShowcaseEventListener) getActivity());
							}
						},500);

					}

				}
			}


		}
	};



	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		try {
			// The offset of 2 treats the first two list rows as headers, so position 2 maps to
			// item 0. A tap on a header gives a negative index; any exception is caught and the
			// tap does nothing.
			reto = (Pique) getListAdapter().getItem(position-2);
			FragmentManager fm = fa.getSupportFragmentManager();
			fm.beginTransaction().addToBackStack(null);
			// An id of "-1" marks a row that does not open Versus; any other pique becomes
			// piqueGeneral before Versus starts.
			if (!reto.getId().equals("-1")) {
				piqueGeneral = reto;
				piqueGeneral.getMd5();
				Intent i = new Intent(fa, Versus.class);
				startActivityForResult(i, 0);
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Also called by pull-to-refresh. Each call starts a new task, and overlapping calls share the
	 * same staging lists.
	 */
	public void actualizaPiques(){
		new getRetos().execute();
	}

	private class getRetos extends AsyncTask<Void, Void, Void>{

		@Override
		protected void onPreExecute() {	}

		@Override
		protected Void doInBackground(Void... params) {
			obtenerDatosServidor();			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Results are applied only while the fragment is visible. Otherwise the staging lists
			// are cleared and the data is dropped, though the refresh spinner is still stopped.
			if (isVisible()) {
				ll_cargar.setVisibility(View.GONE);
				// New ArrayList copies are taken before clearing, because the staging lists are
				// reused by the next load.
				piquesDisponibles = new ArrayList<Pique>(piquesDisponiblesCopia);
				piquesDisponiblesCopia.clear();
				if (piquesDisponibles.size() == 0) {
					noPiques.setVisibility(View.VISIBLE);
				}
				else{
					noPiques.setVisibility(View.GONE);
				}
				piquesDisponiblesHistoricoa = new ArrayList<Pique>(piquesDisponiblesHistoricoaCopia);
				piquesDisponiblesHistoricoaCopia.clear();
				piquesTotales.clear();
				piquesTotales.addAll(piquesDisponibles);
				piquesTotales.addAll(piquesDisponiblesHistoricoa);

				adapter = new PiqueAdapter(fa, piquesTotales);
				setListAdapter(adapter);
				// Shows the balance parsed by leerDatos, or the earlier value if the request
				// failed before parsing.
				puntosDisponibles.setText((puntos) + " " + getResources().getString(R.string.pts));
				if (!datos) {
					contador = false;
				}
				if (mostrarTuto) {
					if (!settings.getBoolean("tuto_piques", false)) {							
						editor.putBoolean("tuto_piques", true);
						editor.commit();
						new Handler().postDelayed(new Runnable() {							
							@Override
							public void run() {
								ShowcaseView.ConfigOptions co = new ShowcaseView.ConfigOptions();
								co.hideOnClickOutside= true;
								ShowcaseView 
								sv = ShowcaseView.insertShowcaseView(nuevoPique, getActivity(), getResources().getString(R.string.tuto_piques_tit), getResources().getString(R.string.tuto_piques), co,true);
								sv.setOnShowcaseEventListener((ShowcaseView.OnShowcaseEventListener) getActivity());
							}
						},500);

					}
				}
				lv.onRefreshComplete();
				// Tells other screens the pique data has been reloaded.
				fa.sendBroadcast(new Intent().setAction("ACTUALIZA_VERSUS"));
			}
			else {
				piquesDisponiblesCopia.clear();
				piquesDisponiblesHistoricoaCopia.clear();
				lv.onRefreshComplete();
			}

		}

	}

	private void obtenerDatosServidor(){ 

		BufferedReader buf = null;
		try {
			HttpResponse response;
			// The user ID appears both URL-encoded in the path and as a form field. Latitude and
			// longitude come from Principal's static fields, and the country ISO code from
			// preferences.
			HttpPost post= new HttpPost(Utils.url + "v/14/pique/List/" + Uri.encode(settings.getString("userID", "Unknown user")));


			final ArrayList<NameValuePair> parame = new ArrayList<NameValuePair>();
			parame.add(new BasicNameValuePair("user_id", settings.getString("userID", "Unknown user")));
			parame.add(new BasicNameValuePair("lat", Principal.lat + ""));
			parame.add(new BasicNameValuePair("lon", Principal.lon + ""));
			parame.add(new BasicNameValuePair("iso", settings.getString("pais", "")));


			final UrlEncodedFormEntity ent = new UrlEncodedFormEntity(parame, HTTP.UTF_8);

			post.setEntity(ent);

			response = HttpClientFactory.sharedInstance(fa.getApplicationContext()).execute(post);
			buf = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

			// Only the first line of the response is read, so the whole JSON payload must arrive
			// on a single line.
			final String backDataString = buf.readLine();
			// If the request throws, datos keeps its previous value, because only this line
			// changes it.
			datos = leerDatos(backDataString);

		} catch(SSLHandshakeException e){
			e.printStackTrace();
		}
		catch (final Exception e) {
			e.printStackTrace();
			e.printStackTrace();
		}
		finally {
			// Closed in finally, so the stream is released whether parsing succeeds or fails.
			if (buf != null) {
				try {
					buf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Expects {"status":"OK","result":"..."} where result is itself JSON holding user_data and an
	 * optional piques array. Returns false on any other status or on any parse error. Piques added
	 * before an error stay in the staging list.
	 */
	private boolean leerDatos(final String sjson) {		
		try {
			String user_id = "";
			final JSONObject json = new JSONObject(sjson);
			JSONObject jsonP = new JSONObject();
			if(!json.getString("status").equals("OK")){
				return false;
			}
			if(json.getString("status").equals("OK")){

				JSONObject json1 = new JSONObject(json.getString("result"));
				
				JSONObject userData = new JSONObject(json1.getString("user_data"));

				user = new Amigo(userData.getString("user_id"));
				// Counts and points arrive as strings, so Integer.parseInt throws on a non-numeric
				// value and the whole parse returns false.
				user.setPuntos(Integer.parseInt(userData.getString("user_points")));
				user.setVictorias(Integer.parseInt(userData.getString("victorias_user")));
				user.setDerrotas(Integer.parseInt(userData.getString("derrotas_user")));
				user.setNombre(userData.getString("user_name"));
				user.setImage(userData.getString("user_img"));

				puntos = Integer.parseInt(userData.getString("user_points"));

				if(!json1.isNull("piques")){
					JSONArray piquesJSON = new JSONArray(json1.getString("piques"));


					for (int i = 0; i < piquesJSON.length(); i++) {
						jsonP = piquesJSON.getJSONObject(i);
						// Each pique is created with an empty user id. The same user object is
						// attached to every pique.
						Pique pique = new Pique(user_id);
						pique.setFecha(jsonP.getString("fecha"));
						pique.setFriend_status(jsonP.getInt("friend_status"));
						pique.setUser_status(jsonP.getInt("user_status"));
						pique.setPoints(jsonP.getString("points"));
						// Optional keys are read only when present and non-null; the other keys
						// are required and throw if missing.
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
						JuegoPique juego = new JuegoPique(jsonP.getString("game_id"));
						juego.setImagen(jsonP.getString("game_img"));
						juego.setNombre(jsonP.getString("game_name"));
						juego.setTipo(jsonP.getString("game_type"));

						pique.setJuego(juego);

						pique.setUsers(user);

						Amigo friend = new Amigo(jsonP.getString("friend_id"));
						friend.setPuntos(Integer.parseInt(jsonP.getString("friend_points")));
						friend.setVictorias(Integer.parseInt(jsonP.getString("victorias_friend")));
						friend.setDerrotas(Integer.parseInt(jsonP.getString("derrotas_friend")));
						friend.setNombre(jsonP.getString("friend_name"));
						friend.setImage(jsonP.getString("friend_img"));

						pique.setAmigo(friend);

						// Parsed piques go only into the active staging list, in server order.
						piquesDisponiblesCopia.add(pique);
					}

				}	

			}	


		} catch (final Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;

	}
	/**
	 * Sends notiId to the clear-notification endpoint. datos becomes true only if the first
	 * response line is exactly "OK".
	 */
	private void eliminarnotiServidor() {
		try {
			HttpResponse response;
			final HttpPost post = new HttpPost(Utils.url + "v/10/clearNotification.php?");
			final ArrayList<NameValuePair> parame = new ArrayList<NameValuePair>();
			parame.add(new BasicNameValuePair("noti_id", notiId));

			final UrlEncodedFormEntity ent = new UrlEncodedFormEntity(parame,HTTP.UTF_8);
			post.setEntity(ent);
			response = HttpClientFactory.sharedInstance(fa.getApplicationContext()).execute(post);
			final BufferedReader buf = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

			final String backDataString = buf.readLine();
			// A null first line makes leerDatosNoti throw; the general handler catches it and
			// datos is left unchanged.
			datos = leerDatosNoti(backDataString);

		} catch (final IOException e) {
			e.printStackTrace();
		}
		catch (final Exception e) {
			e.printStackTrace();
		}
	}

	private boolean leerDatosNoti(final String br) {
		return br.equals("OK");
	}
	@Override
	public void piqueRecieve(ArrayList<Pique> piquesCancel) {}

	@Override
	public void piqueError(String error) {}

	/**
	 * The cancellation callback reports the new balance as a string; a non-numeric value makes
	 * parseInt throw.
	 */
	@Override
	public void piqueCancel(Pique piqueCancel, String puntosCan) {
		puntosCanc = Integer.parseInt(puntosCan);

		puntosDisponibles.setText(puntosCanc + " " + getResources().getString(R.string.pts));
	}
	@Override
	public void piqueCancelHistoric(Pique pique) {
		adapter.remove(pique);
		update();
		
	}
	/**
	 * Runs eliminarnotiServidor off the UI thread; it has no pre or post steps.
	 */
	private class eliminarNoti extends AsyncTask<Void, Void, Void>{

		@Override
		protected void onPreExecute() {}

		@Override
		protected Void doInBackground(Void... params) {
			eliminarnotiServidor();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {}

	}
}
