/*
 * Lists the recipe games. onCreateView hands view creation to the ViewCreation aspect, which runs
 * onCreateViewBody through the closure class. onViewCreated then wires the list, opens any pending
 * banner game and starts getJuegosRecetas. That task posts to the server off the UI thread and
 * fills a private copy; back on the UI thread it swaps the copy into juegos and the adapter and
 * picks the empty or error message. List taps and the banner both go through abrirJuego, which
 * turns guests away.
 */
package com.mibelia.tvimc;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mibelia.tvimc.Adapters.RetosTodosAdapter;
import com.mibelia.tvimc.Objects.RetoPremio;
import com.mibelia.tvimc.Utilities.HttpClientFactory;
import com.mibelia.tvimc.Utilities.Utils;
import com.mibelia.tvimc.Utilities.UtilsLauncher;
import com.mibelia.tvimc.Objects.NotificacionEspecial;
import com.mibelia.tvimc.VVS.Analitycs.VVSAnalitycsTracker;
import com.mibelia.tvimc.VVS.Fragments.VVProgressFragmentDialog;
import com.renvetia.aspects.Aspects.ViewCreation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The recipe games: a list of the games of the recipes category. A tap opens the game in Retodetails
 * through UtilsLauncher (reto/Get).
 */
public class JuegosRecetasFragment extends Fragment {

	/**
	 * This join point description of onCreateView is built once in the static block and passed to
	 * every JoinPoint the aspect receives.
	 */
	private static JoinPoint.StaticPart onCreateViewStaticPart = null;

	static {
		Factory factory = new Factory("JuegosRecetasFragment.java", JuegosRecetasFragment.class);
		onCreateViewStaticPart = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "onCreateView", "com.mibelia.tvimc.JuegosRecetasFragment",
				"android.view.LayoutInflater:android.view.ViewGroup:android.os.Bundle",
				"inflater:container:savedInstanceState", "", "android.view.View"), 0);
	}

	/**
	 * Game to open as soon as the section shows. Static because Principal replaces the arguments
	 * after newInstance. 0 and -1 mean none.
	 */
	private static int juegoIdBanner = 0;

	private SharedPreferences settings;
	private ActionBarActivity fa;
	private ListView lista;
	private TextView no_juegos;
	/**
	 * This list is replaced as a whole by the task's copy, and tap positions index into it.
	 */
	private ArrayList<RetoPremio> juegos = new ArrayList<RetoPremio>();
	/**
	 * The background task writes this and onPostExecute reads it; it is false on any exception or
	 * a status other than OK.
	 */
	private boolean datos;

	public static JuegosRecetasFragment newInstance(int subItem) {
		// The id goes into the static field before the fragment exists, so it survives the
		// arguments being replaced; onViewCreated reads and clears it.
		juegoIdBanner = subItem;
		return new JuegosRecetasFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try {
			JoinPoint point = Factory.makeJP(onCreateViewStaticPart, this, this,
					new Object[]{inflater, container, savedInstanceState});
			// The element order must match the indices the closure reads.
			Object[] state = {this, inflater, container, savedInstanceState, point};
			return (View) ViewCreation.aspectOf().handleViews(new JuegosRecetasFragmentOnCreateViewClosure(state).linkClosureAndJoinPoint(69904), this);
		} catch (Throwable thrown) {
			// The unchecked cast lets any Throwable from the aspect, checked ones included,
			// propagate unwrapped.
			throw JuegosRecetasFragment.<RuntimeException>rethrow(thrown);
		}
	}

	/**
	 * Returns a detached ViewGroup, as AdMob needs to wrap it.
	 */
	static final View onCreateViewBody(final JuegosRecetasFragment fragment, LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState, JoinPoint point) {
		return inflater.inflate(R.layout.juegos_recetas, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// These fields are set here, not in onCreateViewBody, so abrirJuego and the task depend on
		// this having run.
		fa = (ActionBarActivity) getActivity();
		settings = fa.getSharedPreferences("preferences", Context.MODE_PRIVATE);
		no_juegos = (TextView) view.findViewById(R.id.no_juegos_recetas);
		lista = (ListView) view.findViewById(R.id.lista_juegos_recetas);
		lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				abrirJuego(juegos.get(position).getId());
			}
		});
		// 0 and -1 both mean no banner game. Clearing the id keeps a recreated view from opening
		// the game again.
		if (juegoIdBanner != 0 && juegoIdBanner != -1) {
			abrirJuego(juegoIdBanner + "");
			juegoIdBanner = 0;
		}
		// This runs on each view creation, so a view rebuilt from the back stack reloads the list.
		new getJuegosRecetas().execute();
	}

	@Override
	public void onStart() {
		super.onStart();
		VVSAnalitycsTracker.trackEvent(getActivity(), VVSAnalitycsTracker.EVENT.RECIPES_GAMES);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// This drops a banner id that was never consumed, so a later instance does not open it.
		juegoIdBanner = 0;
	}

	/**
	 * Guests are sent to LoginInterno; others get the game loaded and opened.
	 */
	private void abrirJuego(String id) {
		// A guest gets a toast and, after 500 ms, the login screen; isAdded covers the fragment
		// leaving during that delay.
		if (settings.getBoolean("soyInvitado", false)) {
			Toast.makeText(fa, getResources().getString(R.string.debes_registrarte), Toast.LENGTH_SHORT).show();
			new Handler().postDelayed(new Runnable() {
				public void run() {
					if(!isAdded()) return;
					startActivity(new Intent(fa, LoginInterno.class));
					fa.overridePendingTransition(R.anim.entra_sube, R.anim.scale_abajo);
				}
			}, 500);
			return;
		}
		NotificacionEspecial item = new NotificacionEspecial();
		// tipo 0 sends the id through the same UtilsLauncher path a reto notification takes.
		item.setTipo(0);
		item.setId(id);
		new UtilsLauncher().lanzarActividad(item, fa, settings.getString("userID", "Unknown user"), null);
	}

	/**
	 * POST reto/List/{uid}/recetas (gzip body, one line):
	 * {"status":"OK","result":{"todos":[{reto_id,title,desc,img,time,secondscreen}]}}.
	 */
	private class getJuegosRecetas extends AsyncTask<Void, Void, Void> {

		/**
		 * Items are gathered here and handed to juegos only on the UI thread, so the displayed
		 * list is never changed from the background.
		 */
		private ArrayList<RetoPremio> copia = new ArrayList<RetoPremio>();
		private VVProgressFragmentDialog progressFragmentDialog;

		@Override
		protected void onPreExecute() {
			progressFragmentDialog = new VVProgressFragmentDialog();
			progressFragmentDialog.setText(R.string.cargando);
			// The dialog is shown through the activity's fragment manager, so onPostExecute can
			// dismiss it even after this fragment has left.
			progressFragmentDialog.show(fa.getSupportFragmentManager(), "pJuegosRecetas");
		}

		@Override
		protected Void doInBackground(Void... params) {
			InputStream in = null;
			BufferedReader buf = null;
			try {
				String userID = settings.getString("userID", "Unknown user");
				// The user id is URL-encoded into the path and is also sent as the user_id form
				// field.
				HttpPost post = new HttpPost(Utils.url + "masterchef_portugal/api/v/14/reto/List/" + Uri.encode(userID) + "/recetas");
				ArrayList<NameValuePair> parame = new ArrayList<NameValuePair>();
				parame.add(new BasicNameValuePair("lat", "" + Principal.lat));
				parame.add(new BasicNameValuePair("lon", "" + Principal.lon));
				parame.add(new BasicNameValuePair("user_id", userID));
				parame.add(new BasicNameValuePair("iso", settings.getString("pais", "")));
				post.setEntity(new UrlEncodedFormEntity(parame, "UTF-8"));
				HttpResponse res = HttpClientFactory.sharedInstance(fa).execute(post);
				in = res.getEntity().getContent();
				// The body is read as gzip, and only its first line is parsed as JSON.
				buf = new BufferedReader(new InputStreamReader(new GZIPInputStream(in)));
				JSONObject json = new JSONObject(buf.readLine());
				// Any status other than OK leaves copia empty, and the error text is shown.
				datos = json.getString("status").equals("OK");
				if (datos) {
					JSONArray todos = json.getJSONObject("result").getJSONArray("todos");
					for (int i = 0; i < todos.length(); i++) {
						JSONObject item = todos.getJSONObject(i);
						RetoPremio reto = new RetoPremio(item.getString("reto_id"));
						reto.setId(item.getString("reto_id"));
						reto.setTitulo(item.getString("title"));
						reto.setDesc(item.getString("desc"));
						reto.setImg(item.getString("img"));
						// time and secondscreen default to "" and 0. A missing required field
						// throws, which ends the loop and sets datos false; items read before it
						// stay in copia.
						reto.setTime(item.optString("time", ""));
						reto.setSecuencial(item.optInt("secondscreen", 0));
						copia.add(reto);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				datos = false;
			} finally {
				try {
					// Closing the reader closes the streams beneath it, so in is closed directly
					// only when the reader was never built.
					if (buf != null) {
						buf.close();
					} else if (in != null) {
						in.close();
					}
				} catch (IOException ignored) {
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The dialog is dismissed before the isAdded check so it never stays up; allowing
			// state loss covers a task that finishes after the activity saved its state.
			progressFragmentDialog.dismissAllowingStateLoss();
			if (!isAdded()) {
				return;
			}
			// The list and the adapter are replaced together, so tap positions match what is
			// shown.
			juegos = copia;
			lista.setAdapter(new RetosTodosAdapter(fa, juegos));
			// On error the list still shows any items parsed before the failure, with the error
			// text visible.
			if (!datos) {
				no_juegos.setText(getResources().getString(R.string.producido_error));
				no_juegos.setVisibility(View.VISIBLE);
			} else if (juegos.isEmpty()) {
				no_juegos.setText(getResources().getString(R.string.juegos_recetas_vacio));
				no_juegos.setVisibility(View.VISIBLE);
			} else {
				no_juegos.setVisibility(View.GONE);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
