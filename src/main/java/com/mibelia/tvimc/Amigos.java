/*
 * Shows the friend list of the user whose id arrives in the intent extra "id", with a search box
 * as the list header that filters names into a second list. When that id equals the stored
 * "userID", PeticionesAmistad first loads pending friend requests into pendingFriends and only
 * then starts GetFriends, so friendsRecieve can place the requests ahead of the friends. Each
 * request row has accept and reject buttons. Their listeners store the chosen Amigo, endpoint and
 * names in fields, and SendAcceptFriend posts the answer in the background and then rearranges
 * friends and pendingFriends on the UI thread. Photos load through the shared ImageLoader
 * configured in onCreate.
 */
package com.mibelia.tvimc;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.espiandev.showcaseview.ShowcaseView;
import com.mibelia.tvimc.Adapters.ArrayListFriendAdapter;
import com.mibelia.tvimc.Conections.GetFriends;
import com.mibelia.tvimc.Customs.ListActivityChatABS;
import com.mibelia.tvimc.Interfaces.FriendsInterface;
import com.mibelia.tvimc.Objects.Amigo;
import com.mibelia.tvimc.Objects.AmigoList;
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
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <b>Actividad de todos los amigos</b>
 */
public class Amigos extends ListActivityChatABS implements FriendsInterface,
		ShowcaseView.OnShowcaseEventListener {

	/**
	 * Id of the user whose friends are shown, read from the "id" extra; compared with the stored
	 * "userID" to decide whether pending requests are fetched.
	 */
	private String id;
	/**
	 * adapter backs the full list and wires the accept and reject listeners; adapterAmigoBusqueda
	 * backs the search results and gets null listeners.
	 */
	private ArrayListFriendAdapter adapter, pendingAdapter, adapterAmigoBusqueda;
	/**
	 * friends holds pending requests first, then regular friends; friendsBusqueda is refilled on
	 * every search keystroke with the matching entries of friends.
	 */
	private AmigoList friends, friendsBusqueda;
	/**
	 * Requests loaded by leerDatosEnvio, each with tipo 1; shrinks as requests are answered.
	 */
	private ArrayList<Amigo> pendingFriends;
	private TextView tv;
	private View header;
	/**
	 * amigoClick is the row whose accept or reject button was last pressed, read back in
	 * SendAcceptFriend.onPostExecute.
	 */
	private Amigo amigo, amigoClick;
	private View.OnClickListener clickAcept, clickRechazar;
	/**
	 * Request codes matched against requestCode in onActivityResult.
	 */
	static final int AÑADIR_AMIGO = 0, SOCIALMAP = 1, BUSCAR = 2;
	private ProgressDialog pd;

	// Peticion de envio
	private String url;
	/**
	 * Outcome of the last accept or reject post: set on the background thread by
	 * enviarDatosServidor and read in onPostExecute, which runs after it.
	 */
	private boolean datos;
	/**
	 * Sent as friend_id in the post; nameFriend is used only in the result toasts.
	 */
	private String idFriend;
	
	private String nameFriend;

	// Preferencies
	private SharedPreferences settings;
	/**
	 * Used only to persist the tuto_amigos flag.
	 */
	private SharedPreferences.Editor editor;

	private MenuItemCompat item;

	private ListView list;
	private EditText buscador_amigo;
	private LinearLayout ll, ll_cargar;

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		// Drops cached bitmaps from memory when the screen is destroyed; the disk cache is left as
		// is.
		ImageLoader.getInstance().clearMemoryCache();
		System.gc();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_amigo, menu);
		// Mostramos tuto
		if (!settings.getBoolean("tuto_amigos", false)) {
			// The flag is saved before the tutorial is shown, so the overlay appears only on the
			// first menu creation even if the user leaves before dismissing it.
			editor.putBoolean("tuto_amigos", true);
			editor.commit();

			ShowcaseView.ConfigOptions co = new ShowcaseView.ConfigOptions();
			co.hideOnClickOutside = true;
			ShowcaseView sv = ShowcaseView.insertShowcaseViewWithType(
					3, R.id.menu_amigo_boton, this,
					getResources().getString(R.string.tuto_amigos_tit),
					getResources().getString(R.string.tuto_amigos), co);
			sv.setOnShowcaseEventListener(this);

		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.amigos);

		UtilsSocket.contextActual = this;

		// Creamos la cache para esta imagen
		File cacheDir = StorageUtils.getOwnCacheDirectory(
				getApplicationContext(), "/MasterChef/.nomedia/");
		// Imangen por defecto
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
				.cacheInMemory().cacheOnDisc().showStubImage(R.drawable.tapface)
				.build();
		// Creamos la configuración
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext())
				.threadPoolSize(10)
				.memoryCacheExtraOptions(480, 800)
				.memoryCache(new WeakMemoryCache())
				.discCache(new UnlimitedDiscCache(cacheDir))
				.defaultDisplayImageOptions(defaultOptions).build();
		// Up to 10 loading threads, in-memory copies decoded no larger than 480x800, a weakly
		// referenced memory cache, an unbounded disk cache under the app's own cache folder, and a
		// placeholder image while each photo loads.
		ImageLoader.getInstance().init(config);

		// Obtenemos el extra
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			id = bundle.getString("id");
		}

		// Prgress dialog
		pd = new ProgressDialog(this);
		pd.setMessage(getResources().getString(R.string.cargando));

		clickAcept = new View.OnClickListener() {
			public void onClick(View v) {
				pd.show();
				pd.setContentView(R.layout.custom_progressdialog);
				TextView tv = (TextView) pd.findViewById(R.id.txt_progres);
				tv.setText(getResources().getString(R.string.cargando));

				// The button's tag must be an Integer position into the adapter currently set on
				// the list. The picked Amigo, endpoint and names are kept in fields because
				// SendAcceptFriend reads them after the post.
				amigoClick = (Amigo) getListAdapter().getItem(
						(Integer) v.getTag());
				url = "v/14/friend/accept";
				idFriend = amigoClick.getId();
				nameFriend = amigoClick.getNombre();
				new SendAcceptFriend().execute();
			}
		};

		// Same as clickAcept except for the reject endpoint; SendAcceptFriend tells the two apart
		// by whether url contains "reject".
		clickRechazar = new View.OnClickListener() {
			public void onClick(View v) {
				pd.show();
				pd.setContentView(R.layout.custom_progressdialog);
				TextView tv = (TextView) pd.findViewById(R.id.txt_progres);
				tv.setText(getResources().getString(R.string.cargando));

				amigoClick = (Amigo) getListAdapter().getItem(
						(Integer) v.getTag());
				url = "v/14/friend/reject";
				idFriend = amigoClick.getId();
				nameFriend = amigoClick.getNombre();
				new SendAcceptFriend().execute();
			}
		};
		// Cabecera
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setIcon(
				this.getApplication().getResources()
						.getDrawable(R.drawable.transparencia));
		getSupportActionBar().setTitle(getResources().getString(R.string.amigos_m));
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayUseLogoEnabled(true);
		// Obtenemos la configuración
		settings = getSharedPreferences("preferences", Context.MODE_PRIVATE);
		editor = settings.edit();
		// Obtenemos el componentes
		tv = (TextView) findViewById(R.id.nofriends);
		ll = (LinearLayout) findViewById(R.id.no_amigos);
		ll_cargar = (LinearLayout) findViewById(R.id.progresCargandoRetos);
		list = getListView();

		header = LayoutInflater.from(getApplicationContext()).inflate(
				R.layout.buscador, null);

		// The search box scrolls with the list as its first row.
		list.addHeaderView(header);

		buscador_amigo = (EditText) header.findViewById(R.id.buscador_amigo);

		// Ignoramos la tecla enter en el buscador
		buscador_amigo.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Returning true consumes Enter so it never reaches the search field.
				if (KeyEvent.KEYCODE_ENTER == keyCode)
					return true;
				return false;
			}
		});

		buscador_amigo.addTextChangedListener(new TextWatcher() {
			// True until a search yields no match; this lets the "not found" toast show once per
			// run of empty searches instead of on every keystroke.
			private boolean fallo = true;

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				// Matching is a case-insensitive substring test on the name; for example "an"
				// matches "Ana" and "Juan", and an empty query matches everyone.
				friendsBusqueda.clear();

				if (friends != null) {
					for (int i = 0; i < friends.size(); i++) {
						if (friends.get(i).getNombre().toLowerCase()
								.contains(s.toString().toLowerCase())) {
							friendsBusqueda.add(friends.get(i));
						}
					}
				} else {
					if (!isFinishing()) {
						Toast.makeText(
								Amigos.this,
								getResources().getString(
										R.string.no_encontrado_amigos),
								Toast.LENGTH_LONG).show();
					}
				}

				// Both branches switch to the search adapter and give focus back to the box; they
				// differ only in the toast and in resetting fallo. Example: typing "x" with no
				// match shows the toast and clears fallo, "xy" stays silent, and erasing back to
				// "" matches all and sets fallo again.
				if (friendsBusqueda == null || friendsBusqueda.size() == 0) {

					if (fallo) {
						fallo = false;
						Toast.makeText(
								Amigos.this,
								getResources().getString(
										R.string.no_encontrado_amigos),
								Toast.LENGTH_LONG).show();
					}
					setListAdapter(adapterAmigoBusqueda);
					buscador_amigo.requestFocus();
				} else {
					fallo = true;
					setListAdapter(adapterAmigoBusqueda);
					buscador_amigo.requestFocus();
				}
			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});

		// Amigos del usuario
		friends = new AmigoList();
		friendsBusqueda = new AmigoList();
		pendingFriends = new ArrayList<Amigo>();
		// Creamos adpaters
		adapter = new ArrayListFriendAdapter(this, friends, clickAcept,
				clickRechazar);
		adapterAmigoBusqueda = new ArrayListFriendAdapter(this, friendsBusqueda,
				null, null);
		getListView().setAdapter(adapter);
		getListView().setAdapter(pendingAdapter);
		// Obtenemos los amigos
		if (id.equals(settings.getString("userID", "no user"))) {
			new PeticionesAmistad().execute();
		} else {
			new GetFriends<Amigos>(this, id).execute();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK is handled; for AÑADIR_AMIGO the stored amigo moves from pending to
		// friends and the empty-list notice is hidden.
		switch (resultCode) {
		case RESULT_OK: {
			switch (requestCode) {
			case AÑADIR_AMIGO:
				pendingFriends.remove(amigo);
				friends.add(amigo);
				// asignamos el listado de amigos al listado
				ll.setVisibility(View.GONE);
				pendingAdapter.notifyDataSetChanged();
				adapter.notifyDataSetChanged();
				break;
			case SOCIALMAP:

				break;
			default:
				break;

			}
		}
		}
	}

	/**
	 * Handles only code 1. It builds friends as the pending requests followed by the received
	 * friends, so requests appear on top. The search list gets just the received friends, and both
	 * adapters are rebuilt over the current lists.
	 */
	public void friendsRecieve(ArrayList<Amigo> datos, int code) {
		switch (code) {
		case 1: {
			// Inicializamos los arryas
			friends.addAll(pendingFriends);
			friends.addAll(datos);
			friendsBusqueda.removeAll(friends);
			friendsBusqueda.addAll(datos);
			adapter = new ArrayListFriendAdapter(this, friends, clickAcept,
					clickRechazar);
			adapterAmigoBusqueda = new ArrayListFriendAdapter(this,
					friendsBusqueda, null, null);
			// asignamos el listado de amigos al listado
			setListAdapter(adapter);
			// Visibilidad del ll
			if (friends.size() == 0) {
				ll.setVisibility(View.VISIBLE);
			} else {
				ll.setVisibility(View.GONE);
			}

			// ocultamos progreso
			ll_cargar.setVisibility(View.GONE);
			break;
		}
		}
	}

	/**
	 * Handles only where 1. The friend load failed or returned nothing, yet pending requests are
	 * still listed. The message appears only when the list is empty: "NO ONE" maps to the
	 * localized no-friends text, and any other result is displayed as given.
	 */
	public void friendsError(String result, int where) {
		switch (where) {
		case 1: {
			// Ocultamos el progreso
			ll_cargar.setVisibility(View.GONE);
			friends.addAll(pendingFriends);
			adapter = new ArrayListFriendAdapter(this, friends, clickAcept,
					clickRechazar);
			setListAdapter(adapter);
			if (friends.size() == 0) {
				ll.setVisibility(View.VISIBLE);
				if (result.equals("NO ONE")) {
					tv.setText(R.string._no_tienes_amigos_aun_);
				} else {
					tv.setText(result);
				}
			} else {
				ll.setVisibility(View.GONE);
			}
			break;
		}
		}
	}

	/**
	 * <b>Carga las peticiones de amistad pendientes en un array</b>
	 * 
	 * <p/>
	 * Este método obtiene el json y lo procesa comprobando que estado tiene,
	 * después hace for para añadir todos los amigos
	 * 
	 * @param br
	 *            Lector con el json que obtenemos desde el servidor
	 */
	public void leerDatosEnvio(BufferedReader br) {
		// Runs on PeticionesAmistad's background thread. Only the first line of the body is
		// parsed, and "result" holds the array as a string. Any parse error is swallowed, keeping
		// the entries already added.
		try {
			JSONObject json = new JSONObject(br.readLine());
			if (json.getString("status").equals("OK")) {
				JSONArray array = new JSONArray(json.getString("result"));
				for (int i = 0; i < array.length(); i++) {
					// Each entry becomes an Amigo with tipo 1, which marks a pending request;
					// accepting changes it to 0. Its image URL is Utils.urlImage followed by the
					// entry's image value.
					json = array.getJSONObject(i);
					// Creamos un nuevo amigo
					Amigo amig = new Amigo(json.getString("user_id"));
					// Asignamos a imagen
					amig.setImage(Utils.urlImage + json.getString("image"));
					// Asignamos el nombre al amigo
					amig.setNombre(json.getString("username"));
					// Asignamos los puntos
					amig.setPuntos(json.getInt("points"));
					// Asignamos el tipo
					amig.setTipo(1);
					// Añadimos amigo al array
					pendingFriends.add(amig);
				}
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Removes the first entry in friends with the same id as the answered request and refreshes
	 * the full-list adapter; nothing changes if no entry matches.
	 */
	private void borrarPeticion(Amigo vaMut) {
		for (int i = 0; i < friends.size(); i++) {
			if (friends.get(i).getId().equals(vaMut.getId())) {
				friends.remove(i);
				adapter.notifyDataSetChanged();
				break;
			}
		}
	}

	/**
	 * <b>Envia los datos al servidor</b>
	 * 
	 * <p/>
	 * 
	 * Este método envía al servidor la respuesta (aceptar o rechazar) a la
	 * petición de amistad del amigo seleccionado.
	 */
	private void enviarDatosServidor() {
		// Reset first so that any failure below, including an exception, leaves datos false and
		// onPostExecute reports an error.
		datos = false;
		// Creamos un objecto para enviar los datos
		try {
			// Form-encoded UTF-8 post carrying the stored user id and friend_id; url selects
			// accept or reject.
			HttpPost post = new HttpPost(Utils.url + url);
			// Creamos lista para añadir los datos
			ArrayList<NameValuePair> parame = new ArrayList<NameValuePair>();
			// Creamos
			parame.add(new BasicNameValuePair("user_id", getSharedPreferences(
					"preferences", Context.MODE_PRIVATE).getString("userID",
					"Unknow user")));
			parame.add(new BasicNameValuePair("friend_id", idFriend));
			// Obtenemos y creamos ent con los datos
			UrlEncodedFormEntity ent = new UrlEncodedFormEntity(parame,
					"UTF-8");
			post.setEntity(ent);
			// Ejecutamos la petición
			HttpResponse res = HttpClientFactory.sharedInstance(
					getApplicationContext()).execute(post);
			BufferedReader buf = new BufferedReader(new InputStreamReader(res
					.getEntity().getContent()));
			// Cargamos datos
			try {
				// Only the first response line is checked.
				datos = leerDatos(buf.readLine());
			} finally {
				buf.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * <b>Comprueba la respuesta del servidor</b>
	 * 
	 * <p/>
	 * 
	 * Este método obtiene el json y comprueba que su estado sea correcto.
	 * 
	 * @param line
	 *            Json del servidor
	 */
	private boolean leerDatos(String line) {
		// True only when the JSON "status" is "OK"; malformed or null input yields false.
		try {
			JSONObject json = new JSONObject(line);
			if (json.getString("status").equals("OK")) {
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Runs the accept or reject post off the UI thread, then updates the lists and shows a toast
	 * on it.
	 */
	private class SendAcceptFriend extends AsyncTask<Void, Void, Void> {

		protected Void doInBackground(Void... params) {
			// Enviamos los datos al servidor
			enviarDatosServidor();
			return null;
		}

		protected void onPostExecute(Void result) {
			pd.dismiss();
			if (!datos) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.error),
						Toast.LENGTH_LONG).show();
			} else {
				borrarPeticion(amigoClick);
				// Reject path removes only the request; borrarPeticion has already refreshed the
				// adapter.
				if (url.contains("reject")) {
					pendingFriends.remove(amigoClick);
					Toast.makeText(
							getApplicationContext(), getResources().getString(R.string.has_rechazado) + " " + nameFriend + "!!!",
							Toast.LENGTH_SHORT).show();
				} else {
					// Accept path: the request becomes a regular friend (tipo 0). The remaining
					// requests are taken out, friends is sorted by name ignoring case, and the
					// requests are put back at the front. Example: with friends [Carl, Dan, bea,
					// Zoe] and pending Carl and Dan, accepting Carl makes borrarPeticion leave
					// [Dan, bea, Zoe]. Removing pending gives [bea, Zoe], adding and sorting gives
					// [bea, Carl, Zoe], and the final insert gives [Dan, bea, Carl, Zoe].
					amigoClick.setTipo(0);
					pendingFriends.remove(amigoClick);
					friends.removeAll(pendingFriends);
					friends.add(amigoClick);
					// Ordenamos el arary
					Collections.sort(friends, new Comparator<Amigo>() {

						public int compare(Amigo emp1, Amigo emp2) {
							return emp1.getNombre().compareToIgnoreCase(
									emp2.getNombre());
						}
					});
					friends.addAll(0, pendingFriends);
					// Notificamos cabio
					adapter.notifyDataSetChanged();
					// amigo mostramos toast
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.ya_eres_amigo) + " "
							+ nameFriend + "!!!", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Loads pending requests in the background, then starts GetFriends from onPostExecute on the
	 * UI thread, so pendingFriends is filled before friendsRecieve merges it. GetFriends starts
	 * even if the request fails.
	 */
	private class PeticionesAmistad extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Enviamos los datos al servidor
			enviarDatosServidor();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			new GetFriends<Amigos>(Amigos.this, Amigos.this.id).execute();
		}

		/**
		 * Separate from the outer method of the same name: a GET to the Check endpoint for the
		 * stored user id, parsed by leerDatosEnvio; errors are only logged.
		 */
		private void enviarDatosServidor() {
			// Creamos un objecto para enviar los datos
			try {
				HttpGet get = new HttpGet(Utils.url + "v/14/friend/Check/"
						+ settings.getString("userID", "no user"));
				// Ejecutamos la petición
				HttpResponse res = HttpClientFactory.sharedInstance(
						getApplicationContext()).execute(get);
				BufferedReader buf = new BufferedReader(
						new InputStreamReader(res.getEntity().getContent()));
				// Cargamos datos
				try {
					leerDatosEnvio(buf);
				} finally {
					buf.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// Home closes the screen, the menu button opens InvitarAmigos, and anything else goes to
		// the superclass.
		if (id == android.R.id.home) {
			finish();

		} else if (id == R.id.menu_amigo_boton) {
			startActivity(new Intent(Amigos.this, InvitarAmigos.class));
		} else {
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * Empty callbacks required by the listener set on the tutorial overlay in onCreateOptionsMenu.
	 */
	@Override
	public void onShowcaseViewHide(ShowcaseView showcaseView) {

	}

	@Override
	public void onShowcaseViewShow(ShowcaseView showcaseView) {

	}
}
