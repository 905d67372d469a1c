/*
 * Shows one prueba of the shared reto as a pager page: its image, its description and, depending
 * on saved progress, a status banner, a lives counter and a countdown to the next lock boundary.
 * newInstance fills static state (activity, reto, preferences, image loader) that every instance
 * then reads. onCreateView hands a closure to the ViewCreation aspect, and that closure calls
 * createView, which binds the views and calls actualizaFragment. actualizaFragment picks the
 * banner from estado and the lock window and starts a BCTimer whose end calls actualizaFragment
 * again. onPause stops that timer, and two chained first-run showcases are guarded by preference
 * flags.
 */
package com.mibelia.tvimc;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.espiandev.showcaseview.ShowcaseView;
import com.mibelia.tvimc.Customs.BCTimer;
import com.mibelia.tvimc.Objects.Prueba;
import com.mibelia.tvimc.Objects.RetoPremio;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.renvetia.aspects.Aspects.ViewCreation;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public final class RetoDetailsFragment extends Fragment {

	/**
	 * Built once by the static initializer and reused to make a fresh join point on every
	 * onCreateView call.
	 */
	private static JoinPoint.StaticPart onCreateViewPart;

	/**
	 * The static fields are shared by all instances, and each newInstance call overwrites cont,
	 * reto, settings, editor and defaultOptions.
	 */
	static ActionBarActivity cont;
	ImageView corazon;
	private TextView desc, intentos, vida_x, contador_banderola;
	static RetoPremio reto;
	private Prueba prueba;
	private LinearLayout ll_intentos;
	private ImageView img, icono;
	/**
	 * Read from the "estadoReto" preference: 0 or less blocks every page; otherwise the page at
	 * estado - 1 is active, lower pages count as won and higher ones as blocked.
	 */
	private int estado;
	private static DisplayImageOptions defaultOptions;
	private String url_img;
	static Retodetails retoDetails;
	static SharedPreferences settings;
	static SharedPreferences.Editor editor;

	private BCTimer BCcountDown;
	/**
	 * Seconds until the next lock boundary, set by actualizaFragment just before it starts the
	 * countdown in milliseconds.
	 */
	private long tiempo;

	static {
		initJoinPoints();
	}

	// Static join point describing the execution of onCreateView
	private static void initJoinPoints() {
		Factory factory = new Factory("RetoDetailsFragment.java", RetoDetailsFragment.class);
		onCreateViewPart = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "onCreateView", "com.mibelia.tvimc.RetoDetailsFragment",
						"android.view.LayoutInflater:android.view.ViewGroup:android.os.Bundle",
						"inflater:container:savedInstanceState", "", "android.view.View"), 108);
	}

	/**
	 * The fragment's arguments are not set here, yet createView reads "position" from them, so the
	 * caller must attach a Bundle with that key before the view is created. Each call reconfigures
	 * the ImageLoader singleton with a 10-thread pool and an unlimited disc cache in the app's own
	 * cache directory.
	 */
	public static RetoDetailsFragment newInstance(ActionBarActivity context) {
		RetoDetailsFragment retoDetailsFragment = new RetoDetailsFragment();
		cont = context;
		File cacheDir = StorageUtils.getOwnCacheDirectory(context, "/MasterChef/.nomedia/");
		defaultOptions = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc().showStubImage(R.drawable.generica_juegos).build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).threadPoolSize(10)
				.memoryCacheExtraOptions(480, 800)
				.memoryCache(new WeakMemoryCache()).discCache(new UnlimitedDiscCache(cacheDir)).defaultDisplayImageOptions(defaultOptions).build();
		ImageLoader.getInstance().init(config);
		// Every page built after this call reads its pruebas from this same reto instance.
		reto = ((MibeliaApplication) context.getApplication()).getReto(context);
		settings = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
		editor = settings.edit();
		return retoDetailsFragment;
	}

	static final View createView(final RetoDetailsFragment fragment, LayoutInflater inflater, ViewGroup container,
	                             Bundle savedInstanceState, JoinPoint joinPoint) {
		// position indexes reto.getPruebas(), so it must lie within that array's bounds.
		final int position = fragment.getArguments().getInt("position");
		View v = inflater.inflate(R.layout.reto_details_viewpage,
				container, false);
		fragment.img = (ImageView) v.findViewById(R.id.img_prueba);
		fragment.desc = (TextView) v.findViewById(R.id.titulo_prueba);
		fragment.icono = (ImageView) v.findViewById(R.id.icono);
		fragment.ll_intentos = (LinearLayout) v.findViewById(R.id.ll_intentos);
		fragment.intentos = (TextView) v.findViewById(R.id.intentos);
		fragment.corazon = (ImageView) v.findViewById(R.id.corazon);
		fragment.vida_x = (TextView) v.findViewById(R.id.intentos_x);
		fragment.contador_banderola = (TextView) v.findViewById(R.id.txt_tiempo_banderola);
		fragment.BCcountDown = new BCTimer();

		fragment.img.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only a canplay value of exactly 1 starts the game, always at index 0 whichever
				// page was tapped; any other value shows the unavailable toast.
				if (reto.getCanplay() == 1) {
					retoDetails.comenzarJuego(0);
				} else {
					Toast.makeText(fragment.getActivity(), fragment.getResources().getString(R.string.juego_no_disponible), Toast.LENGTH_LONG).show();
				}

			}
		});

		// While retoDetails is null none of this block runs, and the view keeps only the click
		// listener and layout defaults.
		if (retoDetails != null) {
			// A missing key reads as 0, which actualizaFragment treats as every page blocked.
			fragment.estado = retoDetails.getSharedPreferences("preferences", Context.MODE_PRIVATE).getInt("estadoReto", 0);
			fragment.prueba = reto.getPruebas()[position];
			fragment.desc.setText(fragment.prueba.getDescripcion());

			fragment.url_img = fragment.prueba.getImg_prueba();
			ImageLoader.getInstance().displayImage(fragment.url_img, fragment.img, defaultOptions);

			if (fragment.prueba != null) {
				fragment.actualizaFragment(position);

				// The flag is committed before the showcase is inserted, so this tutorial appears
				// at most once.
				if (!settings.getBoolean("tuto_details", false)) {
					editor.putBoolean("tuto_details", true);
					editor.commit();
					ShowcaseView.ConfigOptions co = new ShowcaseView.ConfigOptions();
					co.hideOnClickOutside = true;
					ShowcaseView sv = ShowcaseView.insertShowcaseView(fragment.desc, fragment.getActivity(), cont.getResources().getString(R.string.tuto_details_tit),
							cont.getResources().getString(R.string.tuto_details), co, true);
					sv.setOnShowcaseEventListener(new ShowcaseView.OnShowcaseEventListener() {

						@Override
						public void onShowcaseViewShow(ShowcaseView showcaseView) {
						}

						@Override
						public void onShowcaseViewHide(ShowcaseView showcaseView) {
							try {
								// The heart is made visible so the second showcase has a target,
								// then hidden when that showcase closes; if the second tutorial
								// was already seen, the heart stays visible.
								fragment.corazon.setVisibility(View.VISIBLE);
								if (!settings.getBoolean("tuto_details_2", false)) {
									editor.putBoolean("tuto_details_2", true);
									editor.commit();
									ShowcaseView.ConfigOptions co2 = new ShowcaseView.ConfigOptions();
									ShowcaseView sv2 = ShowcaseView.insertShowcaseView(fragment.corazon, fragment.getActivity(),
											cont.getResources().getString(R.string.tuto_details_2_tit),
											cont.getResources().getString(R.string.tuto_details_2), co2, true);
									sv2.setOnShowcaseEventListener(new ShowcaseView.OnShowcaseEventListener() {

										@Override
										public void onShowcaseViewShow(ShowcaseView showcaseView) {
										}

										@Override
										public void onShowcaseViewHide(ShowcaseView showcaseView) {
											fragment.corazon.setVisibility(View.GONE);
										}
									});
								}
							} catch (Exception e) {

							}

						}
					});
				}
			}
		}
		return v;
	}

	/**
	 * @see Fragment#onCreateView(LayoutInflater, ViewGroup, Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		try {
			// View creation is routed through the ViewCreation aspect
			JoinPoint joinPoint = Factory.makeJP(onCreateViewPart, this, this,
					new Object[]{inflater, container, savedInstanceState});
			ViewCreation creation = ViewCreation.aspectOf();
			// RetoDetailsOnCreateViewClosure reads this array by index 0 to 4, so the order must
			// not change; whether createView runs depends on handleViews.
			Object[] state = {this, inflater, container, savedInstanceState, joinPoint};
			return (View) creation.handleViews(new RetoDetailsOnCreateViewClosure(state).linkClosureAndJoinPoint(69904),
					this);
		} catch (Throwable thrown) {
			// rethrow never returns, and the throw lets flow analysis treat this as the method's
			// exit.
			throw rethrow(thrown);
		}
	}

	/**
	 * Example with estado 3: page 2 gets lives and the lock countdown, pages 0 and 1 show
	 * banderola_win1, and pages 3 and up show banderola_block.
	 */
	private void actualizaFragment(int position) {

		if (estado > 0) {
			if (estado - 1 == position) {
				icono.setVisibility(View.GONE);
				ll_intentos.setVisibility(View.VISIBLE);
				// NORMAL pruebas hide the lives row; other types show getIntentos() and switch to
				// the vida_no heart when it is negative.
				if (prueba.getTipo() == Prueba.tipoPrueba.NORMAL) {
					intentos.setVisibility(View.GONE);
					vida_x.setVisibility(View.GONE);
					corazon.setVisibility(View.GONE);
				} else {
					intentos.setVisibility(View.VISIBLE);
					vida_x.setVisibility(View.VISIBLE);
					corazon.setVisibility(View.VISIBLE);
					corazon.setImageDrawable(getResources().getDrawable(R.drawable.vida));

					intentos.setText(prueba.getIntentos() + "");
					if (prueba.getIntentos() < 0) {
						corazon.setImageResource(R.drawable.vida_no);

					} else {
						corazon.setImageResource(R.drawable.vida);
					}
				}
				// Lock times are compared with myTime in whole seconds. Example: with desde 1000,
				// hasta 5000 and now 800, the banner is green, tiempo is 200 and contador gets
				// 200000 ms; at 3000 it is red with tiempo 2000; from 5000 on, both views are
				// hidden.
				if (prueba.getCanLock() == 1) {
					long desde = prueba.getDesdeLocked();
					long hasta = prueba.getHastaLocked();
					Calendar c = Calendar.getInstance();
					long myTime = c.getTimeInMillis() / 1000;
					if (desde < hasta) {
						if (myTime < desde) {
							icono.setImageDrawable(getResources().getDrawable(R.drawable.retodetail_banderola_verde));
							icono.setVisibility(View.VISIBLE);
							contador_banderola.setVisibility(View.VISIBLE);
							tiempo = desde - myTime;
							contador(tiempo * 1000, position);

						} else if (myTime >= desde && myTime < hasta) {
							icono.setImageDrawable(getResources().getDrawable(R.drawable.retodetail_banderola_rojo));
							icono.setVisibility(View.VISIBLE);
							contador_banderola.setVisibility(View.VISIBLE);
							tiempo = hasta - myTime;
							contador(tiempo * 1000, position);

						} else {
							icono.setVisibility(View.GONE);
							contador_banderola.setVisibility(View.GONE);
						}
					} else {
						// Swaps desde and hasta without a temporary. Example: desde 200 and hasta
						// 100 give desde 300, then hasta 200, then desde 100. In this branch the
						// colours are reversed: red before the window and green inside it.
						desde = desde + hasta;
						hasta = desde - hasta;
						desde = desde - hasta;
						if (myTime < desde) {
							icono.setImageDrawable(getResources().getDrawable(R.drawable.retodetail_banderola_rojo));
							icono.setVisibility(View.VISIBLE);
							contador_banderola.setVisibility(View.VISIBLE);
							tiempo = desde - myTime;
							contador(tiempo * 1000, position);
						} else if (myTime >= desde && myTime < hasta) {
							icono.setImageDrawable(getResources().getDrawable(R.drawable.retodetail_banderola_verde));
							icono.setVisibility(View.VISIBLE);
							contador_banderola.setVisibility(View.VISIBLE);
							tiempo = hasta - myTime;
							contador(tiempo * 1000, position);
						} else {
							icono.setVisibility(View.GONE);
							contador_banderola.setVisibility(View.GONE);
						}
					}
				}
			} else if (estado - 1 > position) {
				intentos.setVisibility(View.GONE);
				vida_x.setVisibility(View.GONE);
				corazon.setVisibility(View.GONE);
				icono.setVisibility(View.VISIBLE);
				icono.setImageDrawable(getResources().getDrawable(R.drawable.banderola_win1));
			} else {
				// Later pages always get the blocked banner, and get the lives row only when
				// getIntentos() is positive.
				if (prueba.getIntentos() > 0) {
					intentos.setVisibility(View.VISIBLE);
					vida_x.setVisibility(View.VISIBLE);
					corazon.setVisibility(View.VISIBLE);
					corazon.setImageDrawable(getResources().getDrawable(R.drawable.vida));
					intentos.setText(prueba.getIntentos() + "");
				} else {
					intentos.setVisibility(View.GONE);
					vida_x.setVisibility(View.GONE);
					corazon.setVisibility(View.GONE);
				}
				icono.setVisibility(View.VISIBLE);
				icono.setImageDrawable(getResources().getDrawable(R.drawable.banderola_block));
			}
		} else {
			ll_intentos.setVisibility(View.VISIBLE);
			intentos.setVisibility(View.GONE);
			vida_x.setVisibility(View.GONE);
			corazon.setVisibility(View.GONE);
			icono.setVisibility(View.VISIBLE);
			icono.setImageDrawable(getResources().getDrawable(R.drawable.banderola_block));
		}

	}


		@Override
		public void onPause() {
			super.onPause();
			// Stops the countdown started by contador so that ticks stop updating views while the
			// fragment is paused.
			BCcountDown.stopChrono();
		}

		/**
		 * tiempo is in milliseconds, and each tick reports whole seconds left.
		 */
		private void contador(long tiempo, final int position) {
			BCcountDown.startChrono(tiempo, new BCTimer.BCChronoInterface() {

				@Override
				public void tickChrono(int leftSeconds) {
					// Day of month of a UTC date is 1 during the first 86400 seconds, so a value
					// above 3 means at least three full days remain. Example: 259200 s is day 4
					// and shows "+3d"; 100000 s is day 2 and shows 03:46:40, with the whole day
					// dropped.
					SimpleDateFormat formatterD = new SimpleDateFormat("d");
					formatterD.setTimeZone(TimeZone.getTimeZone("UTC"));
					// Multiplying by 1000L widens to long first, so large second counts do not
					// overflow int.
					String dateStringD = formatterD.format(new Date(leftSeconds * 1000L));
					if (Integer.parseInt(dateStringD) > 3) {
						contador_banderola.setText("+3d");
					} else {
						SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
						TimeZone tz = TimeZone.getDefault();
						// A zero raw offset keeps the zone from shifting the printed hours.
						tz.setRawOffset(0);
						formatter.setTimeZone(tz);

						String dateString = formatter.format(new Date(leftSeconds * 1000L));
						contador_banderola.setText("" + dateString);
					}
				}

				@Override
				public void endChrono() {
					// Recomputing lets the banner move to its next phase, such as green to red
					// once desde passes, and starts a new countdown.
					actualizaFragment(position);
				}
			});
		}

	// Rethrows any throwable without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to the erased type parameter is unchecked, so the same throwable propagates
		// unwrapped, checked or not.
		throw (T) thrown;
	}

	}
