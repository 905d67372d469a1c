/*
 * Shows a pull-to-refresh list of challenges that the server returns for the user and the device's
 * coordinates, and opens a challenge's details when one is tapped. onResume starts a location
 * listener; the first fix, or the no-location callback with 0,0, stores coordinates in Principal
 * and starts getRetos. Its background POST fills retosDisponiblesCopia, and its onPostExecute
 * copies that into retosDisponibles and rebuilds the adapter. At the same time the fix is
 * reverse-geocoded and posted back when the province changed. Broadcasts and chat-socket pushes
 * add or remove entries in the shown list, and onCreateView hands view building to an AspectJ
 * aspect that ends in createView.
 */
package com.mibelia.tvimc;

import android.net.Uri;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mibelia.tvimc.Adapters.RetosTodosAdapter;
import com.mibelia.tvimc.Conections.GetReto;
import com.mibelia.tvimc.Customs.CustomLocationListener;
import com.mibelia.tvimc.Interfaces.LocationInterface;
import com.mibelia.tvimc.Interfaces.RetoInterface;
import com.mibelia.tvimc.Objects.RetoPremio;
import com.mibelia.tvimc.Utilities.AppRater;
import com.mibelia.tvimc.Utilities.HttpClientFactory;
import com.mibelia.tvimc.Utilities.Utils;
import com.mibelia.tvimc.Utilities.WSChatContainerFragment;
import com.mibelia.tvimc.Utilities.WSChatObserver;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.renvetia.aspects.Aspects.ViewCreation;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.json.JSONArray;
import org.json.JSONObject;

public final class RetosTodosFragment extends WSChatContainerFragment implements LocationInterface, RetoInterface {

	/**
	 * Positions reported by this list are one higher than adapter indexes, as the click handler's
	 * position - 1 assumes.
	 */
	private PullToRefreshListView lv;

	/**
	 * Backs the adapter and stays null until the first getRetos completes. It is replaced by a new
	 * copy on each completed load and changed in place by the receiver and the socket task, each
	 * followed by notifyDataSetChanged.
	 */
	private ArrayList<RetoPremio> retosDisponibles;
	/**
	 * Staging list filled on the background thread by leerDatos; getRetos.onPostExecute copies it
	 * into retosDisponibles and clears it on the UI thread.
	 */
	private ArrayList<RetoPremio> retosDisponiblesCopia = new ArrayList<RetoPremio>();

	ActionBarActivity fa;

	// ProgressDilog
	ProgressDialog pd;

	RetosTodosAdapter adapter;

	private static final String KEY_CONTENT = "TestFragment:Content";

	/**
	 * Restored in onCreate from the saved bundle under KEY_CONTENT and written back in
	 * onSaveInstanceState; keeps "???" when no state was saved.
	 */
	private String mContent = "???";

	/**
	 * Static handle to the live fragment, set in createView and registered with the WSChatObserver
	 * singleton so socket events reach new_reto; onDestroy unregisters and clears it.
	 */
	public static RetosTodosFragment instanceTodos;

	/**
	 * Outcome of the last list fetch: written on the background thread by obtenerDatosServidor and
	 * read in getRetos.onPostExecute to choose between the list, the empty message and the error
	 * message.
	 */
	private boolean datos;
	private DisplayImageOptions defaultOptions;

	SharedPreferences settings;
	private SharedPreferences.Editor editor;
	private SharedPreferences settingsTuto;
	private SharedPreferences.Editor editorTuto;

	private TextView tv;
	private LinearLayout ll;

	/**
	 * False until the first completed getRetos on this instance, so AppRater.app_launched runs
	 * once per fragment instance.
	 */
	private boolean primera;

	// GEOLOCALIZACION
	private CustomLocationListener<LocationInterface> locationListener;

	private LinearLayout ll_cargar;
	
	/**
	 * Sub-admin area from the last geocode. mandarLoca compares it with the saved "localizacion"
	 * preference to decide whether to send it, and sendLocationServidor saves it there after an OK
	 * answer.
	 */
	private String provincia;
	//POST
	private Hashtable<String, String> hm;
	
	
	//SOCKET
	LinearLayout boton_socket_ll;
	ProgressBar progres_socket;
	TextView boton_socket;
	/**
	 * Filled by getRetoSocketLeer on the background thread and inserted at the top of the list by
	 * getRetoSocket.onPostExecute when resulta is true.
	 */
	private RetoPremio retoSocket;
	/**
	 * Set only when the socket fetch reaches the parser, so an exception before that leaves the
	 * previous value in place.
	 */
	private boolean resulta;
	

	/**
	 * Runs on the main thread, so it can change retosDisponibles and notify the adapter directly;
	 * both are set by the first completed getRetos.
	 */
	private BroadcastReceiver reciever = new BroadcastReceiver() {

		// Recibe los broadcast para quitar o anadir retos a la lista.
		@Override
		public void onReceive(Context context, Intent intent) {

			// REMOVE_DISPONIBLES carries one RetoPremio under "reto"; the first entry with the
			// same id is removed and the loop stops, so any later duplicate stays.
			if (intent.getAction().equals("REMOVE_DISPONIBLES")) {
				RetoPremio re = (RetoPremio) intent.getExtras().get("reto");
				for (int i = 0; i < retosDisponibles.size(); i++) {
					RetoPremio r = retosDisponibles.get(i);
					if (r.getId().equals(re.getId())) {
						retosDisponibles.remove(r);
						adapter.notifyDataSetChanged();
						break;
					}
				}
			} else if (intent.getAction().equals("ADD_RETO")) {
				@SuppressWarnings("unchecked")
				ArrayList<RetoPremio> re = (ArrayList<RetoPremio>) intent
						.getExtras().get("retos");
				// Each item of the "retos" list is inserted at index 0 in turn, so a batch lands
				// reversed at the top: [a, b] over [x] gives [b, a, x].
				for (int i = 0; i < re.size(); i++) {
					retosDisponibles.add(0, re.get(i));
				}
				adapter.notifyDataSetChanged();
			}
		}
	};

	public static RetosTodosFragment newInstance() {
		return new RetosTodosFragment();
	}

	// METODOS IMPLEMENTACION
	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Unregisters from the chat observer before clearing the static handle, then removes the
	 * receiver that createView registered; fa must already have been set by createView.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if (instanceTodos != null) {
			WSChatObserver.sharedInstance(getActivity()).unRegisterObservedFragment(instanceTodos);
		}
		instanceTodos = null;
		fa.unregisterReceiver(reciever);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if ((savedInstanceState != null)
				&& savedInstanceState.containsKey(KEY_CONTENT)) {
			mContent = savedInstanceState.getString(KEY_CONTENT);
		}
	}
	
	/**
	 * Switches to the UI thread before touching views, then shows the socket button with a bounce.
	 * Each call rebinds the click listener, so a tap fetches only the most recent json.
	 */
	@Override
	public void new_reto(final JSONObject json) {
			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run() {
					boton_socket_ll.setVisibility(View.VISIBLE);
					Animation logoMoveAnimation = AnimationUtils.loadAnimation(fa, R.anim.bounce);
					boton_socket_ll.startAnimation(logoMoveAnimation);

					boton_socket_ll.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// Disabling the button blocks a second tap until
							// getRetoSocket.onPostExecute enables it again.
							boton_socket_ll.setEnabled(false);
							boton_socket.setText(fa.getResources().getString(R.string.cargando));
							progres_socket.setVisibility(View.VISIBLE);
							new getRetoSocket(json).execute();
						}
					});

				}
			});
	}

/**
 * Builds a join point for this call and lets the ViewCreation aspect handle it, passing a
 * CreateViewClosure that runs createView when invoked; the aspect's return value becomes the
 * fragment's view.
 */
@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
{
	try {
		JoinPoint tmpJP = Factory.makeJP(createViewJoinPoint, (Object)this, (Object)this, new Object[] { inflater, container, savedInstanceState });
		// 69904: flags de la closure de AspectJ
		return (View)ViewCreation.aspectOf().handleViews(new CreateViewClosure(new Object[] { this, inflater, container, savedInstanceState, tmpJP }).linkClosureAndJoinPoint(69904), this);
	} catch (Throwable th) {
		// Passes any Throwable on unwrapped, checked ones included, even though onCreateView
		// cannot declare them.
		throw sneakyThrow(th);
	}
}

	/**
	 * Does the real setup for onCreateView: inflates the layout, configures the image loader,
	 * registers with the chat observer and for broadcasts, and binds views and listeners. No data
	 * is loaded here; the first getRetos starts from the location callbacks.
	 */
	static final View createView(final RetosTodosFragment fragment, LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, JoinPoint joinpoint) {

		// The layout is inflated with a null parent, so its root layout params are not resolved
		// against container.
		View layout = inflater.inflate(R.layout.retos_todos, null);

		// fa must be set before every later step and before onResume, onDestroy or any task uses
		// it.
		fragment.fa = (ActionBarActivity) fragment.getActivity();

		File cacheDir = StorageUtils.getOwnCacheDirectory(fragment.fa,"/MasterChef/.nomedia/");
		// RGB_565 takes two bytes per pixel instead of four, which halves decoded bitmap memory;
		// the placeholder shows while an image loads.
		fragment.defaultOptions = new DisplayImageOptions.Builder()
				.cacheInMemory()
				.cacheOnDisc().bitmapConfig(Bitmap.Config.RGB_565).showStubImage(R.drawable.placeholder).build();

		// Sets up the global ImageLoader with two loader threads, a weak memory cache for images
		// up to 480x800 and an unbounded disc cache in the app's own cache directory.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(fragment.fa)
				.threadPoolSize(2)
				.memoryCacheExtraOptions(480, 800)
				.memoryCache(new WeakMemoryCache())
				.discCache(new UnlimitedDiscCache(cacheDir))
				.defaultDisplayImageOptions(fragment.defaultOptions).build();

		ImageLoader.getInstance().init(config);



		instanceTodos = fragment;
		if (instanceTodos != null) {
			WSChatObserver.sharedInstance(fragment.getActivity()).registerObservedFragment(instanceTodos);
		}

		//SharedPreferences
		fragment.settings = fragment.fa.getSharedPreferences("preferences", Context.MODE_PRIVATE);
		fragment.editor = fragment.settings.edit();
		fragment.settingsTuto = fragment.fa.getSharedPreferences("preferences_tutorial", Context.MODE_PRIVATE);
		fragment.editorTuto = fragment.settingsTuto.edit();



		//SOCKET
		fragment.boton_socket_ll = (LinearLayout) layout.findViewById(R.id.boton_socket_general);
		fragment.progres_socket = (ProgressBar) layout.findViewById(R.id.progress);
		fragment.boton_socket = (TextView) layout.findViewById(R.id.boton_socket);

		fragment.lv = (PullToRefreshListView) layout
				.findViewById(R.id.lista);

		
		
		fragment.ll_cargar = (LinearLayout) layout.findViewById(R.id.progresCargandoRetos);
		fragment.tv = (TextView)layout.findViewById(R.id.noretos);
		fragment.ll = (LinearLayout) layout.findViewById(R.id.no_retos);

		
		// The tapped challenge's id and the saved user id start a GetReto task. Its result arrives
		// in retosRecieve or retosRecieveError, and both dismiss pd.
		fragment.lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				try{
					RetoPremio reto = fragment.adapter
							.getItem(position - 1);
					String idReto = reto.getId();

					String myID = fragment.settings.getString("userID",
							"Unknown user");

					final GetReto<RetoInterface> myTask = new GetReto<RetoInterface>(fragment, fragment.fa,
							idReto, myID);
					fragment.pd = new ProgressDialog(fragment.fa);
					fragment.pd.setMessage(fragment.getResources().getString(R.string.cargando_reto));
					
					// Cancelling the dialog also cancels the task, so backing out stops the load.
					fragment.pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							myTask.cancel(true);
						}
					});
					// The dialog shows only while the fragment is attached; the task runs either
					// way.
					if(fragment.isAdded()){
						fragment.pd.show();
					}
					myTask.execute();
				}catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
		
		

		IntentFilter filter = new IntentFilter();
		filter.addAction("REMOVE_DISPONIBLES");
		filter.addAction("ADD_RETO");
		// Registered on the activity, so it keeps receiving until onDestroy unregisters it.
		fragment.fa.registerReceiver(fragment.reciever, filter);

		// A pull hides any pending socket button and refetches; getRetos.onPostExecute closes the
		// refresh indicator.
		fragment.lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

		    @Override
		    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		    	//ocultamos el socket
		    	fragment.boton_socket_ll.setVisibility(View.GONE);
		    	fragment.new getRetos().execute();
		    
		    }  

		});
		
		
		
		
		return layout;
	}

	/**
	 * Runs on the getRetos background thread. It POSTs the user id, the coordinates from Principal
	 * and the saved country code as UTF-8 form fields, then reads a gzip body. Any exception sets
	 * datos to false.
	 */
	private void obtenerDatosServidor() {
		try {
			// The user id is URI-encoded into the path and also sent as a form field; "Unknown
			// User" is used when none is saved.
			HttpPost post = new HttpPost(Utils.url+"v/14/reto/List/"+Uri.encode(settings.getString("userID","Unknown User")));
			ArrayList<NameValuePair> parame = new ArrayList<NameValuePair>();
			
			parame.add(new BasicNameValuePair("lat", ""+Principal.lat));
			parame.add(new BasicNameValuePair("lon", ""+Principal.lon));
			
			parame.add(new BasicNameValuePair("user_id", (settings).getString("userID","Unknown User")));
            parame.add(new BasicNameValuePair("iso", settings.getString("pais","")));
            UrlEncodedFormEntity ent = new UrlEncodedFormEntity(parame, HTTP.UTF_8);

			// Le pasamos al post los valores
			post.setEntity(ent);
			
			HttpResponse res = HttpClientFactory.sharedInstance(fa).execute(post);
			
			
			// The body is decompressed as gzip whatever the headers say; a plain body throws and
			// counts as a failed fetch.
			GZIPInputStream gzip = new GZIPInputStream(res.getEntity().getContent());
			BufferedReader buf = new BufferedReader(new InputStreamReader( gzip ));
			
			// Only the first line is read, so the whole JSON must arrive on one line.
			String line = buf.readLine();
			buf.close();
			datos = leerDatos(line);
		} catch (Exception e) {
			e.printStackTrace();
			datos = false;
		}
	}

	private boolean leerDatos(String sjson) {
		try {
			JSONObject json = new JSONObject(sjson);
			if (json.getString("status").equals("OK")) {
				json = new JSONObject(json.getString("result"));
				JSONArray todos = new JSONArray(json.getString("todos"));
				for (int i = 0; i < todos.length(); i++) {
					json = todos.getJSONObject(i);
					RetoPremio reto = new RetoPremio(json.getString("reto_id"));
					reto.setId(json.getString("reto_id"));
					reto.setTitulo(json.getString("title"));
					reto.setDesc(json.getString("desc"));
					reto.setSecuencial(json.getInt("secondscreen"));
					reto.setImg(json.getString("img"));
					// playFlag and newFlag are optional; when either is present, flag is read too
					// and stored as the participation value.
					if (!json.isNull("playFlag")) {
						reto.setPlayFlag(json.getInt("playFlag"));
						reto.setParticipando(json.getString("flag"));
					}
					if (!json.isNull("newFlag")) {
						reto.setNewFlag(json.getInt("newFlag"));
						reto.setParticipando(json.getString("flag"));
					}
					reto.setTime(json.getString("time"));
					reto.setSubtitulo(json.getString("subtitle"));
					// Entries go to the staging copy, not the shown list, because this runs off
					// the UI thread.
					retosDisponiblesCopia.add(reto);
				}
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			datos = false;
		}
		return false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
			outState.putString(KEY_CONTENT, mContent);
	}

	/**
	 * Reconnects the chat socket on every resume. The location listener is created and started
	 * only once per instance, and newLocation stops it after a fix.
	 */
	@Override
	public void onResume() {
		super.onResume();
		WSChatObserver.sharedInstance(fa).connect();

		if (this.locationListener == null) {
			this.locationListener = new CustomLocationListener(fa,
					(LocationInterface) this);
			this.locationListener.start();
		}

	}

	/***
	 * GEOLOCALIZACION
	 *************************************************************/

	@Override
	public void newLocation(Location loc) {
		// Stores the fix in the static Principal fields that obtenerDatosServidor reads, then
		// stops the listener and loads the list.
		Principal.lat=loc.getLatitude();
		Principal.lon=loc.getLongitude();

		locationListener.stop();
		new getRetos().execute();
		// Geocoder lookups block, so geocoding and the location upload run on their own thread.
		Thread thread = new Thread() {
			@Override
			public void run() {
				mandarLoca();
	        }
		};
		thread.start();
	}
	/**
	 * Reverse-geocodes the stored coordinates into hm: lat and lon, plus locality, sub-admin area,
	 * admin area and country code when present. A changed, non-empty country code is saved for
	 * later list requests; for example, saved "ES" with a geocoded "FR" stores "FR", sent as iso
	 * next time. An IOException skips the rest.
	 */
	public void mandarLoca() {
		Geocoder geocoder = new Geocoder(fa);
		List<Address> addressList;
		try {
			addressList = geocoder
					.getFromLocation(
							Principal.lat,
							Principal.lon, 5);
			hm = new Hashtable<String, String>();
			hm.put("lat", ""+Principal.lat);
			hm.put("lon", ""+Principal.lon);
			if (addressList != null && addressList.size() > 0) {
				if (addressList.get(0).getLocality() != null) {
					hm.put("poblacion", addressList.get(0)
							.getLocality());
				}
				if (addressList.get(0).getSubAdminArea() != null) {
					hm.put("provincia", addressList.get(0)
							.getSubAdminArea());
					provincia=addressList.get(0)
							.getSubAdminArea();
				}
				if (addressList.get(0).getAdminArea() != null) {
					hm.put("cautonoma", addressList.get(0)
							.getAdminArea());
				}
				if (addressList.get(0).getCountryName() != null) {
					hm.put("pais", addressList.get(0)
							.getCountryCode());
					
					if((!addressList.get(0).getCountryCode().equals("")) && !(settings.getString("pais","").equals(
							addressList
									.get(0)
									.getCountryCode()))){
						editor.putString("pais", addressList.get(0).getCountryCode());
						editor.commit();
					}
				}
				
			}
			// If no province was ever found, provincia is null and equals no saved string, so the
			// location is still sent.
			if(!settings.getString("localizacion", "").equals(provincia)){
				new sendLocation().execute();
			}
			
		} catch (IOException e) {

		}
	}
	/**
	 * Thin background wrapper so sendLocationServidor runs off the calling thread.
	 */
	private class sendLocation extends AsyncTask<Void,Void,Void> {

		@Override
		protected Void doInBackground(Void... params) {
			sendLocationServidor();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

		}

		@Override
		protected void onPreExecute() {
		}
	}
	/**
	 * POSTs hm as one JSON form field named location, or an empty body when hm is null. Only a
	 * first line exactly "OK" saves provincia as localizacion, so after a failed send the next
	 * geocode tries again.
	 */
	private void sendLocationServidor() {
		try {
			HttpPost post = new HttpPost(Utils.url+"v/14/user/options/Location/"+Uri.encode(settings.getString("userID","Unknown User")));
			ArrayList<NameValuePair> parame = new ArrayList<NameValuePair>();
			
			if(hm!=null){
				parame.add(new BasicNameValuePair("location", ""+new JSONObject(hm)));
			}
            UrlEncodedFormEntity ent = new UrlEncodedFormEntity(parame, HTTP.UTF_8);
            
			// Le pasamos al post los valores
			post.setEntity(ent);

			HttpResponse res = HttpClientFactory.sharedInstance(fa).execute(post);

			BufferedReader buf = new BufferedReader(
					new InputStreamReader(res.getEntity().getContent()), 8192);
			String line = buf.readLine();
			if(line.equals("OK")){
				editor.putString("localizacion", provincia);
				editor.commit();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void newAddress(String address) {
	}

	/**
	 * Without a fix the list is requested with coordinates 0,0, and no geocoding or location
	 * upload happens.
	 */
	@Override
	public void newLocationwithoutLocation() {
		Principal.lat=0;
		Principal.lon=0;
		new getRetos().execute();
	}

	/**
	 * Fetches on a background thread and updates views in onPostExecute. Instances are started by
	 * the first fix, by the no-location fallback and by every pull-to-refresh.
	 */
	class getRetos extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			obtenerDatosServidor();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if(isAdded()){
				ll_cargar.setVisibility(View.GONE);
				// A fresh list is built each time, so the adapter created below never shares
				// storage with the staging copy that is cleared next.
				retosDisponibles = new ArrayList<RetoPremio>(retosDisponiblesCopia);
	
				retosDisponiblesCopia.clear();
	
					// Three outcomes: a failed fetch shows the error text, an empty success shows
					// the no-new-challenges text, and any other result shows the list.
					// onPreExecute hid the no_retos panel beforehand.
					if (datos) {
						if (retosDisponibles.size() == 0) {

								ll.setVisibility(View.VISIBLE);
								tv.setText(getResources().getString(R.string.retos_nuevos));

						} else {
							lv.setVisibility(View.VISIBLE);
							
						}
					} else {
						ll.setVisibility(View.VISIBLE);
						tv.setText(getResources().getString(R.string.producido_error));
					}
					
					
				lv.requestLayout();
				// A new adapter is made for each load; the receiver and socket task read the
				// adapter field, so they always reach the current one.
				adapter = new RetosTodosAdapter(fa, retosDisponibles);
				
				lv.setAdapter(adapter);
				
				if(primera==false){
					AppRater.app_launched(fa);
					primera=true;
				}
				
				lv.onRefreshComplete();
			}
		}

		@Override
		protected void onPreExecute() {
			if (isAdded()){
				ll.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * GETs the pushed challenge by id and reads the first line as plain text, without gzip; the
	 * parser's verdict goes to resulta.
	 */
	private void getRetoSocketSer(String idReto) {
		try {
			HttpGet get = new HttpGet(Utils.url+"v/14/reto/NewRetoSocket/"+idReto);

			HttpResponse res = HttpClientFactory.sharedInstance(fa).execute(get);

			// BUFFER PARA LEER EL STRING QUE DEVUELVE
			BufferedReader buf = new BufferedReader(
					new InputStreamReader(res.getEntity().getContent()));
			String line = buf.readLine();

			resulta = getRetoSocketLeer(line);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Works like leerDatos for a single reto_data object, but also requires brand and brand_id and
	 * skips secondscreen. Returns true only for status OK with every required key present.
	 */
	private boolean getRetoSocketLeer(String res) {
		boolean retorno = false;
		JSONObject json;
		try {
			json = new JSONObject(res);
			if (json.getString("status").equals("OK")) {
				json = json.getJSONObject("reto_data");
				retoSocket = new RetoPremio(json.getString("reto_id"));
				retoSocket.setId(json.getString("reto_id"));
				retoSocket.setTitulo(json.getString("title"));
				retoSocket.setBrand(json.getString("brand"));
				retoSocket.setDesc(json.getString("desc"));
				retoSocket.setBrand_id(json.getInt("brand_id"));
				retoSocket.setImg(json.getString("img"));
				if (!json.isNull("playFlag")) {
					retoSocket.setPlayFlag(json.getInt("playFlag"));
					retoSocket.setParticipando(json.getString("flag"));
				}
				if (!json.isNull("newFlag")) {
					retoSocket.setNewFlag(json.getInt("newFlag"));
					retoSocket.setParticipando(json.getString("flag"));
				}
				retoSocket.setTime(json.getString("time"));
				retoSocket.setSubtitulo(json.getString("subtitle"));

				retorno = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retorno;
	}
	
	/**
	 * GetReto callback: dismisses the dialog that the item click showed. A non-null challenge is
	 * handed to the application object before Retodetails opens with a slide transition; a null
	 * one only closes the dialog.
	 */
	@Override
	public void retosRecieve(RetoPremio reto) {
		pd.dismiss();
		if (reto != null) {
            Intent i = new Intent(fa,Retodetails.class);
            ((MibeliaApplication)getActivity().getApplication()).setReto(reto,fa);
            
			startActivity(i);
			fa.overridePendingTransition(R.anim.push_right_in,
					R.anim.scale_abajo);
		}
		
	}

	/**
	 * Error callback: closes the same dialog and shows the generic error toast.
	 */
	@Override
	public void retosRecieveError() {
		pd.dismiss();
		Toast.makeText(fa, getResources().getString(R.string.producido_error), Toast.LENGTH_LONG).show();
		
	}
	/**
	 * Loads the challenge pushed through the socket: onPreExecute takes item_id on the UI thread,
	 * doInBackground fetches it, and onPostExecute resets the button and inserts the result at the
	 * top with a slide-in animation.
	 */
	class getRetoSocket extends AsyncTask<Void, Void, Void> {
		
		private JSONObject jsonSocket = null;
		private String idReto;

		getRetoSocket(JSONObject json) {
			try {
				jsonSocket = json;

			} catch (Exception e) {

			}
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The button returns to its idle state in both outcomes, so the next new_reto starts
			// clean.
			boton_socket_ll.setVisibility(View.GONE);
			
			boton_socket_ll.setEnabled(true);
			boton_socket.setText(fa.getResources().getString(R.string.nuevo_reto));
			progres_socket.setVisibility(View.GONE);
			
			
			//VISUALIZACION DEL PREMIO
			if(resulta){
				retosDisponibles.add(0, retoSocket);
				fa.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// The post lets the list finish pending layout before the adapter's row
						// view for index 0 is fetched and animated.
						lv.post(new Runnable() {
							
							@Override
							public void run() {
								adapter.notifyDataSetChanged();
								View v = adapter.getViewAtIndex(0);
								Animation anim = AnimationUtils.loadAnimation(fa, R.anim.push_right_in_celda);
								// The 1000 ms duration overrides whatever the animation resource
								// sets.
								anim.setDuration(1000);
								v.startAnimation(anim);
							}
						});
					}
				});
				
			}else{
				// Shown when the fetch or parse failed; the list is left unchanged.
				Toast.makeText(fa, "Se ha producido un error al visualizar el nuevo premio, recarga la lista para verlo", Toast.LENGTH_LONG).show();
			}
		}
		@Override
		protected void onPreExecute() {
			// A missing item_id leaves idReto null, and the GET path then ends in "null".
			try {
				idReto = jsonSocket.getString("item_id");

			} catch (Exception e) {

			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			getRetoSocketSer(idReto);
			return null;
		}

	}

	/**
	 * The cast to a type parameter erases to Throwable, so a checked exception passes through
	 * unchecked; the RuntimeException return type only lets callers write throw.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
	/**
	 * Static description of onCreateView used to build each call's join point; set once during
	 * class initialisation.
	 */
	private	static JoinPoint.StaticPart createViewJoinPoint;
	
	/**
	 * Describes onCreateView by name, declaring class, parameter types and names, and View return
	 * type.
	 */
	private static void initJoinPoints() {
		Factory factory = new Factory("RetosTodosFragment.java", RetosTodosFragment.class);
		createViewJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onCreateView", "com.mibelia.tvimc.RetosTodosFragment", "android.view.LayoutInflater:android.view.ViewGroup:android.os.Bundle", "inflater:container:savedInstanceState", "", "android.view.View"), 155);
	}
	static {
        // Runs when the class loads, so createViewJoinPoint is ready before any onCreateView call.
        initJoinPoints();
    }
		
	
}
