package com.mibelia.tvimc;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.mibelia.tvimc.Objects.NotificacionEspecial;
import com.mibelia.tvimc.Utilities.UtilsLauncher;
import com.mibelia.tvimc.Utilities.WSChatContainerFragment;
import com.mibelia.tvimc.Utilities.WSChatObserver;
import com.mibelia.tvimc.VVS.Analitycs.VVSAnalitycsTracker;
import com.renvetia.aspects.Aspects.ViewCreation;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.json.JSONObject;

/**
 * The games section. Added from the drawer it hosts JuegosTitlesFragment, whose pager holds a
 * JuegosFragment page (newInstance()) and the duels (Piques). That page hosts the challenge lists
 * (RetosTitlesFragment) and receives the games pushed by socket or GCM (new_reto), which it offers
 * in a "new game" bar above the lists.
 */
public class JuegosFragment extends WSChatContainerFragment {

	private static JoinPoint.StaticPart onCreateViewStaticPart = null;

	static {
		Factory factory = new Factory("JuegosFragment.java", JuegosFragment.class);
		onCreateViewStaticPart = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "onCreateView", "com.mibelia.tvimc.JuegosFragment",
				"android.view.LayoutInflater:android.view.ViewGroup:android.os.Bundle",
				"inflater:container:savedInstanceState", "", "android.view.View"), 0);
	}

	/**
	 * The page that receives new games. JuegosTitlesFragment registers it with the chat observer
	 * while its pager shows page 0.
	 */
	public static JuegosFragment instanceJuegos;

	/**
	 * Game to open as soon as the section shows. Static because Principal replaces the arguments
	 * after newInstance. 0 and -1 mean none.
	 */
	private static int juegoIdBanner = 0;

	private SharedPreferences settings;
	private ActionBarActivity fa;
	private TextView boton_nuevo;
	private String idJuegoNuevo;

	/**
	 * The page of JuegosTitlesAdapter.
	 */
	public static JuegosFragment newInstance() {
		JuegosFragment fragment = new JuegosFragment();
		Bundle bundle = new Bundle();
		bundle.putBoolean("pagina", true);
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * The drawer section, opening game subItem straight away.
	 */
	public static JuegosFragment newInstance(int subItem) {
		juegoIdBanner = subItem;
		return new JuegosFragment();
	}

	private boolean esPagina() {
		return getArguments() != null && getArguments().getBoolean("pagina", false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The page sits inside the section, which already carries the ad.
		if (esPagina()) {
			return onCreateViewBody(this, inflater, container, savedInstanceState, null);
		}
		try {
			JoinPoint point = Factory.makeJP(onCreateViewStaticPart, this, this,
					new Object[]{inflater, container, savedInstanceState});
			Object[] state = {this, inflater, container, savedInstanceState, point};
			return (View) ViewCreation.aspectOf().handleViews(new JuegosFragmentOnCreateViewClosure(state).linkClosureAndJoinPoint(69904), this);
		} catch (Throwable thrown) {
			throw JuegosFragment.<RuntimeException>rethrow(thrown);
		}
	}

	/**
	 * Returns a detached ViewGroup, as AdMob needs to wrap it.
	 */
	static final View onCreateViewBody(final JuegosFragment fragment, LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState, JoinPoint point) {
		View layout = inflater.inflate(R.layout.juegos_fragment, container, false);
		fragment.fa = (ActionBarActivity) fragment.getActivity();
		fragment.settings = fragment.fa.getSharedPreferences("preferences", Context.MODE_PRIVATE);
		fragment.boton_nuevo = (TextView) layout.findViewById(R.id.boton_nuevo_juego);
		fragment.boton_nuevo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setVisibility(View.GONE);
				fragment.abrirJuego(fragment.idJuegoNuevo, true);
			}
		});
		if (fragment.esPagina()) {
			instanceJuegos = fragment;
			WSChatObserver.sharedInstance(fragment.fa).registerObservedFragment(fragment);
		}
		return layout;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// After a restore the child fragment manager brings the lists back by itself.
		if (savedInstanceState == null) {
			getChildFragmentManager().beginTransaction()
					.add(R.id.contenedor_juegos, esPagina() ? RetosTitlesFragment.newInstance(-1) : new JuegosTitlesFragment())
					.commit();
		}
		if (!esPagina() && juegoIdBanner != 0 && juegoIdBanner != -1) {
			abrirJuego(juegoIdBanner + "", true);
			juegoIdBanner = 0;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		if (!esPagina()) {
			VVSAnalitycsTracker.trackEvent(getActivity(), VVSAnalitycsTracker.EVENT.MORE_GAMES);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (instanceJuegos == this) {
			WSChatObserver.sharedInstance(getActivity()).unRegisterObservedFragment(this);
			instanceJuegos = null;
		}
		if (!esPagina()) {
			juegoIdBanner = 0;
		}
	}

	/**
	 * A game pushed by socket or GCM (aps.tipo != 0). Called off the UI thread.
	 */
	@Override
	public void new_reto(final JSONObject json) {
		if (fa == null) {
			return;
		}
		fa.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String alerta = null;
				try {
					idJuegoNuevo = json.getString("item_id");
					alerta = json.getJSONObject("aps").optString("alert", null);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (idJuegoNuevo != null && isAdded()) {
					boton_nuevo.setText(alerta != null ? alerta : getResources().getString(R.string.nuevo_reto));
					boton_nuevo.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * Opens the game (juego/Get) or the challenge (reto/Get) in Retodetails through UtilsLauncher, as a
	 * notification does. Guests are sent to LoginInterno.
	 */
	private void abrirJuego(String id, boolean juego) {
		if (settings.getBoolean("soyInvitado", false)) {
			Toast.makeText(fa, getResources().getString(R.string.debes_registrarte), Toast.LENGTH_SHORT).show();
			new Handler().postDelayed(new Runnable() {
				public void run() {
					if (!isAdded()) return;
					startActivity(new Intent(fa, LoginInterno.class));
					fa.overridePendingTransition(R.anim.entra_sube, R.anim.scale_abajo);
				}
			}, 500);
			return;
		}
		NotificacionEspecial item = new NotificacionEspecial();
		item.setTipo(juego ? 4 : 0);
		item.setId(id);
		new UtilsLauncher().lanzarActividad(item, fa, settings.getString("userID", "Unknown user"), null);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
