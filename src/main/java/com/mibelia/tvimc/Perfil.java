/*
 * Loads and shows one user's profile from two independent background loads. getPerfil fetches the
 * name, points, badges and activity, and GetFriendsAmigo fetches the friends; each one replaces
 * its own list and adapter on the main thread and then calls mostrarTab, which redraws the chosen
 * tab and its empty message. propio decides which buttons show, whether the photo can be tapped
 * and which badge detail screen opens. The static actualizaPerfil flag lets other screens ask for
 * a reload in onResume.
 */
package com.mibelia.tvimc;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mibelia.tvimc.Adapters.ActividadRecientePerfilAmigo;
import com.mibelia.tvimc.Adapters.ArrayListFriendAdapter;
import com.mibelia.tvimc.Adapters.PerfilGridAdapter;
import com.mibelia.tvimc.Conections.GetFriendsAmigo;
import com.mibelia.tvimc.Interfaces.FriendsInterface;
import com.mibelia.tvimc.Interfaces.RefreshUI;
import com.mibelia.tvimc.Objects.Amigo;
import com.mibelia.tvimc.Objects.Badget;
import com.mibelia.tvimc.Objects.NotificacionEspecial;
import com.mibelia.tvimc.Utilities.AsyncSendImageProfile;
import com.mibelia.tvimc.Utilities.HttpClientFactory;
import com.mibelia.tvimc.Utilities.Utils;
import com.mibelia.tvimc.Utilities.UtilsLauncher;
import com.mibelia.tvimc.VVS.Analitycs.VVSAnalitycsTracker;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A user's profile: picture, name and points, then the badges, the recent activity and the friends
 * of that user. The drawer shows the user's own profile, with the ways to friends, coupons,
 * favourite recipes and rankings; a tap on its photo picks a new one and uploads it. Any other user's
 * profile (newInstance(id), shown as a full-screen dialog) offers a duel and the duel history with
 * that user.
 */
public class Perfil extends DialogFragment implements RefreshUI {

	/**
	 * Set when something shown in a profile may have changed (favourite recipes). The next resumed
	 * profile or recipe list clears it and reloads.
	 */
	public static boolean actualizaPerfil;

	/**
	 * These indexes are used at once in tabs, contenidos and mostrarTab's textosVacio, so all
	 * three arrays must keep this order.
	 */
	private static final int TAB_LOGROS = 0, TAB_ACTIVIDAD = 1, TAB_AMIGOS = 2;

	private SharedPreferences settings;
	private String myId;
	/**
	 * The user shown. It is myId when no "id" argument was given.
	 */
	private String id;
	private boolean propio;
	/**
	 * The selected tab. It is kept so that results arriving later redraw the same tab.
	 */
	private int tab = TAB_LOGROS;

	private ImageView foto, fondo;
	private TextView nombre, puntos, vacio;
	private TextView[] tabs;
	private View[] contenidos;
	private GridView grid;
	private ListView lista_actividad, lista_amigos;

	/**
	 * The three lists start empty, so the first mostrarTab shows the empty message. Each is
	 * replaced as a whole when its results arrive, together with a new adapter.
	 */
	private ArrayList<Badget> badges = new ArrayList<Badget>();
	private ArrayList<NotificacionEspecial> actividad = new ArrayList<NotificacionEspecial>();
	private ArrayList<Amigo> amigos = new ArrayList<Amigo>();
	/** The user shown, as NuevoPique takes it. */
	private Amigo usuario;
	/**
	 * The viewer's own points, my_points in the profile reply, passed to NuevoPique as "puntos".
	 * It is 0 until getPerfil succeeds.
	 */
	private int misPuntos;

	/**
	 * The profile of user id, to be shown as a dialog.
	 */
	public static Perfil newInstance(String id) {
		// Without this argument, onViewCreated falls back to myId and shows the viewer's own
		// profile.
		Perfil perfil = new Perfil();
		Bundle bundle = new Bundle();
		bundle.putString("id", id);
		perfil.setArguments(bundle);
		return perfil;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The full-screen, titleless theme is applied only when the fragment is shown as a dialog;
		// when it is embedded in a layout its style is left alone.
		if (getShowsDialog()) {
			setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_NoActionBar);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.perfil, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		settings = getActivity().getSharedPreferences("preferences", Context.MODE_PRIVATE);
		// With no stored userID, myId is the literal "Unknown user", and that value then goes into
		// the profile request URL.
		myId = settings.getString("userID", "Unknown user");
		id = getArguments() != null && getArguments().getString("id") != null ? getArguments().getString("id") : myId;
		// propio is true both for the drawer's own profile and for newInstance(myId).
		propio = id.equals(myId);

		foto = (ImageView) view.findViewById(R.id.perfil_foto);
		fondo = (ImageView) view.findViewById(R.id.perfil_fondo);
		nombre = (TextView) view.findViewById(R.id.perfil_nombre);
		puntos = (TextView) view.findViewById(R.id.perfil_puntos);
		vacio = (TextView) view.findViewById(R.id.perfil_vacio);
		grid = (GridView) view.findViewById(R.id.perfil_grid);
		lista_actividad = (ListView) view.findViewById(R.id.perfil_actividad);
		lista_amigos = (ListView) view.findViewById(R.id.perfil_lista_amigos);
		contenidos = new View[]{grid, lista_actividad, lista_amigos};
		tabs = new TextView[]{(TextView) view.findViewById(R.id.perfil_tab_logros),
				(TextView) view.findViewById(R.id.perfil_tab_actividad),
				(TextView) view.findViewById(R.id.perfil_tab_amigos)};
		for (int i = 0; i < tabs.length; i++) {
			// The loop index is copied into a final local because the anonymous listener can only
			// capture final variables.
			final int pos = i;
			tabs[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mostrarTab(pos);
				}
			});
		}

		// The screens only a profile leads to
		int[] botonesPropios = {R.id.perfil_amigos, R.id.perfil_cupones, R.id.perfil_favoritas, R.id.perfil_ranking};
		int[] botonesAmigo = {R.id.perfil_retar, R.id.perfil_historico};
		// Every button gets the same listener, which tells them apart by view id. The ones hidden
		// with GONE cannot be tapped.
		for (int boton : botonesPropios) {
			view.findViewById(boton).setVisibility(propio ? View.VISIBLE : View.GONE);
			view.findViewById(boton).setOnClickListener(clickBoton);
		}
		for (int boton : botonesAmigo) {
			view.findViewById(boton).setVisibility(propio ? View.GONE : View.VISIBLE);
			view.findViewById(boton).setOnClickListener(clickBoton);
		}

		if (propio) {
			foto.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Request code 1 is what onActivityResult checks for. Any image MIME type can
					// be picked.
					startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 1);
				}
			});
		}
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
				// The tapped Badget goes to a different detail screen depending on whether the
				// profile is the viewer's own.
				Class<?> detalle = propio ? BadgesDetails.class : BadgesDetailsAmigo.class;
				startActivity(new Intent(getActivity(), detalle).putExtra("badget", badges.get(position)));
			}
		});
		lista_actividad.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
				// An activity tap is handed to UtilsLauncher along with both the viewer id and the
				// id of the profile shown.
				new UtilsLauncher().lanzarActividad(actividad.get(position), getActivity(), myId, id);
			}
		});
		lista_amigos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
				// A friend tap opens that friend's profile as another dialog on top of this one.
				Perfil.newInstance(amigos.get(position).getId()).show(getFragmentManager(), "perfil");
			}
		});

		// The lists are still empty here, so this shows the tab with its empty message until the
		// data arrives.
		mostrarTab(tab);
		// The flag is cleared before loading so that the onResume right after creation does not
		// start a second getPerfil.
		actualizaPerfil = false;
		new getPerfil().execute();
		// Loads the friends of the user shown, not the viewer's; the result comes back to
		// AmigosPerfil.friendsRecieve.
		new GetFriendsAmigo<AmigosPerfil>(new AmigosPerfil(), id, 1).execute();
	}

	@Override
	public void onStart() {
		super.onStart();
		VVSAnalitycsTracker.trackEvent(getActivity(), VVSAnalitycsTracker.EVENT.PROFILE);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (actualizaPerfil) {
			actualizaPerfil = false;
			new getPerfil().execute();
		}
	}

	/** The picked image, scaled to 300x300 as Registro does, goes up as the new profile photo. */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// data is null when the picker is cancelled, and the result code then is not RESULT_OK.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null) {
			try {
				// The image is scaled to exactly 300 by 300, so a picture that is not square
				// changes its aspect ratio.
				Bitmap bitmap = Bitmap.createScaledBitmap(MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), data.getData()), 300, 300, true);
				new AsyncSendImageProfile<Perfil>(this, getActivity(), myId, bitmap, foto, fondo).execute();
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void refreshGridView(TextView pique) {
	}

	@Override
	public void result(boolean ok) {
		// The upload can finish after the fragment is detached, when getActivity would be null, so
		// the toast is shown only while it is added.
		if (!ok && isAdded()) {
			Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
		}
	}

	private View.OnClickListener clickBoton = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int boton = v.getId();
			Intent intent = null;
			if (boton == R.id.perfil_amigos) {
				// The friends screen always gets the viewer's id, while the duel history below
				// gets the id of the profile shown.
				intent = new Intent(getActivity(), Amigos.class).putExtra("id", myId);
			} else if (boton == R.id.perfil_cupones) {
				intent = new Intent(getActivity(), CuponesConseguidos.class);
			} else if (boton == R.id.perfil_favoritas) {
				intent = new Intent(getActivity(), RecetasFavoritas.class);
			} else if (boton == R.id.perfil_ranking) {
				intent = new Intent(getActivity(), RankingJuegos.class);
			} else if (boton == R.id.perfil_historico) {
				intent = new Intent(getActivity(), PiquesHistoricos.class).putExtra("id", id);
			} else if (boton == R.id.perfil_retar && usuario != null) {
				intent = new Intent(getActivity(), NuevoPique.class).putExtra("puntos", Integer.valueOf(misPuntos))
						.putExtra("user", usuario).putExtra("perfilAmigo", true);
			}
			if (intent != null) {
				startActivity(intent);
			}
		}
	};

	private void mostrarTab(int nuevo) {
		tab = nuevo;
		for (int i = 0; i < tabs.length; i++) {
			tabs[i].setBackgroundColor(i == tab ? 0xFF1565C0 : 0xFFE0E0E0);
			tabs[i].setTextColor(i == tab ? 0xFFFFFFFF : 0xFF212121);
			contenidos[i].setVisibility(i == tab ? View.VISIBLE : View.GONE);
		}
		int[] textosVacio = {R.string.perfil_sin_logros, R.string.perfil_sin_actividad, R.string.perfil_sin_amigos};
		// Picks the list that belongs to the tab from the current fields. That is why each loader
		// calls mostrarTab again after it replaces a list.
		boolean sinDatos = (tab == TAB_LOGROS ? badges : tab == TAB_ACTIVIDAD ? actividad : amigos).isEmpty();
		vacio.setText(getResources().getString(textosVacio[tab]));
		vacio.setVisibility(sinDatos ? View.VISIBLE : View.GONE);
	}

	/**
	 * GetFriendsAmigo uses its listener as the Context of its HTTP client, so the listener is a
	 * Context.
	 */
	private class AmigosPerfil extends ContextWrapper implements FriendsInterface {

		AmigosPerfil() {
			// Uses the application context, which outlives the fragment, for the HTTP client.
			super(getActivity().getApplicationContext());
		}

		@Override
		public void friendsRecieve(ArrayList<Amigo> friends, int n) {
			// The result may arrive after the fragment is gone, when its views and activity are no
			// longer usable.
			if (isAdded()) {
				// Replacing the field also makes the item click listener read the new list.
				amigos = friends;
				lista_amigos.setAdapter(new ArrayListFriendAdapter(getActivity(), amigos, null, null));
				mostrarTab(tab);
			}
		}

		@Override
		public void friendsError(String error, int n) {
		}
	}

	/**
	 * GET user/Profile/{id}/{uid}: {"status":"OK","result":{username, urlimg, points, my_points,
	 * badges:[Badge], actividad:[{item_id, tipo, desc, img, fecha}]}}.
	 */
	private class getPerfil extends AsyncTask<Void, Void, Void> {

		/**
		 * Set only after the whole reply has been parsed. Any exception leaves it false, and
		 * onPostExecute then changes nothing.
		 */
		private boolean datos;
		private String nombreUsuario, urlimg;
		private int puntosUsuario;
		/**
		 * The lists are filled off the main thread and swapped in by onPostExecute, so the
		 * adapters never see a list that is only partly filled.
		 */
		private ArrayList<Badget> badgesCopia = new ArrayList<Badget>();
		private ArrayList<NotificacionEspecial> actividadCopia = new ArrayList<NotificacionEspecial>();

		@Override
		protected Void doInBackground(Void... params) {
			BufferedReader buf = null;
			try {
				// Only myId is URI-encoded; id goes into the path as it is.
				HttpGet get = new HttpGet(Utils.url + "masterchef_portugal/api/v/14/user/Profile/" + id + "/" + Uri.encode(myId));
				HttpResponse res = HttpClientFactory.sharedInstance(getActivity().getApplicationContext()).execute(get);
				buf = new BufferedReader(new InputStreamReader(res.getEntity().getContent()));
				// Only the first line of the body is parsed, so the JSON reply must arrive on a
				// single line.
				JSONObject json = new JSONObject(buf.readLine());
				if (json.getString("status").equals("OK")) {
					JSONObject result = json.getJSONObject("result");
					nombreUsuario = result.getString("username");
					urlimg = result.getString("urlimg");
					puntosUsuario = result.getInt("points");
					misPuntos = result.getInt("my_points");
					JSONArray array = result.getJSONArray("badges");
					for (int i = 0; i < array.length(); i++) {
						JSONObject b = array.getJSONObject(i);
						int max_state = b.getInt("max_state");
						// As in Badges: one description slot per level, at least one.
						String[] desc = new String[max_state == 0 ? 1 : max_state];
						JSONArray descJson = b.getJSONArray("desc");
						for (int j = 0; j < descJson.length() && j < desc.length; j++) {
							desc[j] = descJson.getString(j);
						}
						badgesCopia.add(new Badget(b.getString("img"), desc, b.getString("name"), b.getInt("progress"),
								b.getInt("state"), max_state, b.getString("badge_id"), "", b.getString("img_big")));
					}
					array = result.getJSONArray("actividad");
					for (int i = 0; i < array.length(); i++) {
						JSONObject a = array.getJSONObject(i);
						NotificacionEspecial noti = new NotificacionEspecial();
						// item_id becomes the link target that UtilsLauncher reads when the entry
						// is tapped.
						noti.setId(a.getString("item_id"));
						noti.setTipo(a.getInt("tipo"));
						noti.setDesc(a.getString("desc"));
						noti.setImg(a.getString("img"));
						noti.setFecha(a.getString("fecha"));
						actividadCopia.add(noti);
					}
					datos = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (buf != null) {
					try {
						buf.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// A failed load, or a detached fragment, leaves the views and lists as they were.
			if (!isAdded() || !datos) {
				return;
			}
			nombre.setText(nombreUsuario);
			puntos.setText(getResources().getString(R.string.perfil_puntos, puntosUsuario));
			// urlimg is relative to Utils.urlImage. The placeholder shows until the image loads or
			// if it fails.
			Picasso.with(getActivity()).load(Utils.urlImage + urlimg).placeholder(R.drawable.tapface).into(foto);
			// Building usuario here is what enables the retar button.
			usuario = new Amigo(id);
			usuario.setNombre(nombreUsuario);
			usuario.setPuntos(puntosUsuario);
			usuario.setImage(urlimg);
			badges = badgesCopia;
			actividad = actividadCopia;
			grid.setAdapter(new PerfilGridAdapter(getActivity(), badges));
			lista_actividad.setAdapter(new ActividadRecientePerfilAmigo(getActivity(), actividad));
			// Redraws the current tab so its empty message matches the new lists.
			mostrarTab(tab);
		}
	}
}
