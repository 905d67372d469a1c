/*
 * Builds the rows of a list of tests (Prueba) for one challenge: each row shows the test image,
 * title, points, lives and a lock or result overlay, and taps can start a game, show the
 * description or open a ranking screen. getView inflates a fresh row, records it by position and
 * fills it from the challenge's test array. actualizaNoSecuencial then chooses the overlay from
 * the user's state for that test. For lockable tests, actualizaContadorBloqueo compares the
 * current epoch second with a lock window and starts a countdown through contador, and when that
 * countdown ends the same check runs again. The prueba and BCcountDown fields are shared scratch
 * state, so each step that reads them relies on the step just before it having set them.
 */
package com.mibelia.tvimc.Adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.espiandev.showcaseview.ShowcaseView;
import com.mibelia.tvimc.Customs.BCTimer;
import com.mibelia.tvimc.MibeliaApplication;
import com.mibelia.tvimc.Objects.Prueba;
import com.mibelia.tvimc.Objects.RetoPremio;
import com.mibelia.tvimc.R;
import com.mibelia.tvimc.Retodetails;
import com.mibelia.tvimc.SocialFotos;
import com.mibelia.tvimc.WebViewNews;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * The host Activity must be a Retodetails, because the constructor casts it and the tap handlers
 * call comenzarJuego and show toasts through it.
 */
public class RetoDetailsAdap extends ArrayAdapter<Prueba> {
	/**
	 * Same object as context, cast once so game starts and toasts go straight to the host screen.
	 */
	private final Retodetails retoDetails;

	private Activity context;
	private DisplayImageOptions defaultOptions;
	/**
	 * Challenge fetched from the application object; getView indexes its test array by row
	 * position, so that array must have at least as many entries as the adapter list.
	 */
	private final RetoPremio reto;
	/**
	 * Same list the superclass receives, so getCount and the tap handlers read the same items.
	 */
	private ArrayList<Prueba> pruebas = new ArrayList<>();
	/**
	 * Scratch slot overwritten by getView, actualizaContadorBloqueo and comprobarBloqueada;
	 * actualizaNoSecuencial reads whatever the last of these stored.
	 */
	private Prueba prueba;
	/**
	 * Rows by position, kept so getViewAtIndex can hand a row back later.
	 */
	private ArrayList<View> views;
	/**
	 * getView replaces this with a new timer for every row it fills, and contador starts whichever
	 * timer the field holds at that moment.
	 */
	private BCTimer BCcountDown;
	private LayoutInflater inflater;
	/**
	 * Last computed countdown length in seconds, before contador converts it to milliseconds.
	 */
	private long tiempo;
	private boolean noShow;
	/**
	 * Static, so each new adapter replaces these preferences for every instance.
	 */
	private static SharedPreferences settings;
	private static SharedPreferences.Editor editor;
	private final SharedPreferences settingsTuto;
	private final SharedPreferences.Editor editorTuto;

	/**
	 * Setting up the adapter also re-initialises the process-wide ImageLoader, so every image this
	 * loader shows afterwards uses the cache settings below.
	 */
	public RetoDetailsAdap(Activity context, ArrayList<Prueba> pruebas) {
		super(context, R.layout.lista_piques, pruebas);
		this.context = context;
		inflater = context.getLayoutInflater();
		views = new ArrayList<>();
		this.pruebas = pruebas;

		// UNIVERSALIMAGE
		File cacheDir = StorageUtils.getOwnCacheDirectory(context.getApplicationContext(), "/MasterChef/.nomedia/");
		// Images are cached in memory and on disk, and the placeholder drawable stays visible
		// until the real image arrives.
		defaultOptions = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc()
				.showStubImage(R.drawable.placeholder_retos_desact).build();
		// Ten download threads, in-memory bitmaps capped at 480x800, weakly held memory cache and
		// an unbounded disk cache in the directory above.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context.getApplicationContext())
				.threadPoolSize(10).memoryCacheExtraOptions(480, 800).memoryCache(new WeakMemoryCache())
				.discCache(new UnlimitedDiscCache(cacheDir)).defaultDisplayImageOptions(defaultOptions).build();
		ImageLoader.getInstance().init(config);
		// Challenge whose details this list shows, taken from the application so it is the same
		// object other screens use.
		reto = ((MibeliaApplication) context.getApplication()).getReto(context);
		// Throws ClassCastException if the adapter is built from any Activity other than
		// Retodetails.
		retoDetails = (Retodetails) context;

		settings = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
		editor = settings.edit();

		// tutorial
		settingsTuto = context.getSharedPreferences("preferences_tutorial",Context.MODE_PRIVATE);
		// Editor for the tutorial flags; getView commits through it once the first tutorial is
		// dismissed.
		editorTuto = settingsTuto.edit();
	}

	@SuppressWarnings("deprecation")
	public View getView(final int position, View convertView, ViewGroup parent) {

		// A new holder per call, because rows are never reused and so nothing is cached on them.
		final ViewHolder holder = new ViewHolder();

		// convertView is ignored, so every call inflates a new row and stores it in views at its
		// position.
		final View itemView = inflater.inflate(R.layout.reto_details_viewpage, null);

		// Pads with nulls up to the requested index so set() cannot go out of range; for example,
		// a first call for position 3 on an empty list adds four nulls (indices 0 to 3), then
		// stores the row at index 3.
		while (views.size() <= position) {
			views.add(null);
		}
		views.set(position, itemView);

		holder.img = (ImageView) itemView.findViewById(R.id.img_prueba);
		holder.desc = (TextView) itemView.findViewById(R.id.titulo_prueba);
		holder.puntos_prueba = (TextView) itemView.findViewById(R.id.puntos_prueba);
		holder.ll_intentos = (LinearLayout) itemView.findViewById(R.id.ll_intentos);
		holder.ll_bloqueo_prueba = (LinearLayout) itemView.findViewById(R.id.ll_prueba_bloqueada);
		holder.intentos = (TextView) itemView.findViewById(R.id.intentos);
		holder.corazon = (ImageView) itemView.findViewById(R.id.corazon);
		holder.icono = (ImageView) itemView.findViewById(R.id.icono_prueba_bloqueada);
		holder.vida_x = (TextView) itemView.findViewById(R.id.intentos_x);
		holder.contador_banderola = (TextView) itemView.findViewById(R.id.txt_tiempo_banderola);
		holder.fondo_bloqueado_2 = (ImageView) itemView.findViewById(R.id.fondo_bloqueado_2);
		holder.texto_prueba_bloqueada = (TextView) itemView.findViewById(R.id.texto_prueba_bloqueada);
		holder.ll_informacion_prueba = (LinearLayout) itemView.findViewById(R.id.ll_informacion_prueba);
		holder.texto_prueba_bloqueada_puntos = (TextView) itemView.findViewById(R.id.texto_prueba_bloqueada_puntos);
		holder.puntos_prueba_txt = (TextView) itemView.findViewById(R.id.puntos_prueba_txt);
		holder.texto_prueba_ranking = (TextView) itemView.findViewById(R.id.texto_prueba_ranking);
		holder.icono_prueba_ranking = (ImageView) itemView.findViewById(R.id.icono_prueba_ranking);
		holder.img_separador = (ImageView) itemView.findViewById(R.id.img_separador);
		holder.ll_ranking_prueba = (LinearLayout) itemView.findViewById(R.id.ll_ranking_prueba);

		// The tag lets code that only has the row view reach its child views.
		itemView.setTag(holder);
		// Loads asynchronously; the placeholder from defaultOptions shows until the download or
		// cache lookup completes.
		ImageLoader.getInstance().displayImage(pruebas.get(position).getImg_prueba(), holder.img, defaultOptions);
		holder.ll_informacion_prueba.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				// A plain dialog with only the test's description and no buttons, so it is closed
				// by a back press or an outside tap.
				builder.setMessage(pruebas.get(position).getDescripcion());
				builder.create().show();

			}
		});
// ranking
		holder.ll_ranking_prueba.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ranking type 3 opens the photo gallery screen with the challenge's id,
				// description, image and title plus the test id as a string; every other type,
				// including 0 whose button is hidden below, opens its ranking URL in a web view.
				if (pruebas.get(position).getTipoRanking() == 3) {
					context.startActivity(new Intent(context, SocialFotos.class)
							.putExtra("reto_id", reto.getId())
							.putExtra("desc", reto.getDesc())
							.putExtra("img", reto.getImg())
							.putExtra("nombre", reto.getTitulo())
							.putExtra("prueba_id", "" + pruebas.get(position).getPrueba_id()));
				} else {
					context.startActivity(new Intent(context, WebViewNews.class)
							.putExtra("url", pruebas.get(position).getRankingUrl()));
				}
			}
		});

		holder.img.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// User state 0 means the test can still be played; states 1 and 4 get their own
				// messages, and every other value is reported as blocked.
				if (pruebas.get(position).getPrueba_estado_usuario() == 0) {
					// The challenge itself must allow play before any per-test lock is checked.
					if (reto.getCanplay() == 1) {
						// Tests that cannot lock start at once; lockable ones go through the
						// time-window check first.
						if (pruebas.get(position).getCanLock() == 0) {
							retoDetails.comenzarJuego(position);
						} else {
							// comprobarBloqueada reads the clock when tapped, so a row whose
							// countdown has not redrawn yet still gets the current answer.
							if (!comprobarBloqueada(position)) { // si no está bloqueada!
								retoDetails.comenzarJuego(position);
							} else {
								// A server-supplied lock message wins over the generic blocked
								// text.
								if (pruebas.get(position).getMsg_locked() != null) {
									Toast.makeText(retoDetails, pruebas.get(position).getMsg_locked(), Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(retoDetails, retoDetails.getResources().getString(R.string.juego_bloqueado), Toast.LENGTH_SHORT).show();
								}
							}
						}
					} else {
						Toast.makeText(retoDetails, retoDetails.getResources().getString(R.string.juego_no_disponible), Toast.LENGTH_SHORT).show();
					}
				} else if (pruebas.get(position).getPrueba_estado_usuario() == 1) {
					Toast.makeText(retoDetails, retoDetails.getResources().getString(R.string.juego_jugado), Toast.LENGTH_SHORT).show();
				} else if (pruebas.get(position).getPrueba_estado_usuario() == 4) {
					Toast.makeText(retoDetails, retoDetails.getResources().getString(R.string.juego_no_superado), Toast.LENGTH_SHORT).show();
				}else { // bloqueada o caducada u otras opciones...
					Toast.makeText(retoDetails, retoDetails.getResources().getString(R.string.juego_bloqueado), Toast.LENGTH_SHORT).show();
				}
			}
		});

		if (retoDetails != null) {
			// The display data comes from the challenge's own array, while taps read the adapter
			// list at the same position; the stored field is what actualizaNoSecuencial reads a
			// few lines later.
			prueba = reto.getPruebas()[position];
			if (prueba != null) {
				// A fresh timer per row; actualizaContadorBloqueo, called from
				// actualizaNoSecuencial below, starts it before any other row replaces the field.
				BCcountDown = new BCTimer();

				// Ranking type 0 hides the ranking button and its separator; 1 shows it as a
				// ranking, 2 as results, and any other value as a gallery.
				if(prueba.getTipoRanking()==0) {
					holder.ll_ranking_prueba.setVisibility(View.GONE);
					holder.img_separador.setVisibility(View.GONE);
				}else if(prueba.getTipoRanking()==1) {
					holder.ll_ranking_prueba.setVisibility(View.VISIBLE);
					holder.img_separador.setVisibility(View.VISIBLE);
					holder.texto_prueba_ranking.setText(context.getResources().getString(R.string.ranking));
					holder.icono_prueba_ranking.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_ranking));
				}else if(prueba.getTipoRanking()==2) {
					holder.ll_ranking_prueba.setVisibility(View.VISIBLE);
					holder.img_separador.setVisibility(View.VISIBLE);
					holder.texto_prueba_ranking.setText(context.getResources().getString(R.string.resultados));
					holder.icono_prueba_ranking.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_votaciones));
				}else {
					holder.ll_ranking_prueba.setVisibility(View.VISIBLE);
					holder.img_separador.setVisibility(View.VISIBLE);
					holder.texto_prueba_ranking.setText(context.getResources().getString(R.string.galeria));
					holder.icono_prueba_ranking.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_galeria));
				}



				// An empty title falls back to the description so the row never shows a blank
				// heading.
				if (prueba.getTitulo().equals("")) {
					holder.desc.setText(prueba.getDescripcion());
				} else {
					holder.desc.setText(prueba.getTitulo());
				}
				// Zero or negative points hide both the value and its label.
				if (prueba.getPuntos() > 0) {
					holder.puntos_prueba_txt.setVisibility(View.VISIBLE);
					holder.puntos_prueba.setVisibility(View.VISIBLE);
					holder.puntos_prueba.setText("" + prueba.getPuntos());
				} else {
					holder.puntos_prueba_txt.setVisibility(View.GONE);
					holder.puntos_prueba.setVisibility(View.GONE);
				}
				// Must run after prueba is set above, since it reads that field rather than the
				// position.
				actualizaNoSecuencial(position, holder);

				// tutorial
				if (position == 0 && reto.getSecuencial() == 0 && !settingsTuto.getBoolean("tuto_detail_normal1", false)) {
					// Runs only for the first row of a non-sequential challenge and only until the
					// flag is stored; taps on the image and the info button are off while the
					// showcase is up.
					holder.img.setEnabled(false);
					holder.ll_informacion_prueba.setEnabled(false);
					ShowcaseView.ConfigOptions co=new ShowcaseView.ConfigOptions();
					// The showcase must be dismissed explicitly, so a stray tap cannot skip it.
					co.hideOnClickOutside=false;
					final ShowcaseView sv = ShowcaseView.insertShowcaseView(holder.ll_informacion_prueba, context, context.getResources().getString(R.string.tuto_detail_normal1_info_tit), context.getResources().getString(R.string.tuto_detail_normal1_info), co,false);
					sv.setOnShowcaseEventListener(new ShowcaseView.OnShowcaseEventListener() {
						@Override
						public void onShowcaseViewHide(ShowcaseView showcaseView) {

							(new Handler()).postDelayed(new Runnable() {
								@Override
								public void run() {
									context.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											// The flag is written only after dismissal, so if the
											// screen closes while the showcase is open, the
											// tutorial appears again next time.
											editorTuto.putBoolean("tuto_detail_normal1", true);
											editorTuto.commit();
											holder.img.setEnabled(true);
											holder.ll_informacion_prueba.setEnabled(true);
										}
									});

								}
							}, 100);
						}

						@Override
						public void onShowcaseViewShow(ShowcaseView showcaseView) {

						}
					});

				}

			}
		}

		return itemView;
	}

	private void actualizaNoSecuencial(int position, ViewHolder holder) {

		// State 0 shows the playable row, 1 passed, 2 expired, 4 not passed, 5 waiting, and any
		// other value not available; every branch sets the overlay's visibility so a row's look
		// depends only on the current state.
		if (prueba.getPrueba_estado_usuario() == 0) {
			holder.ll_bloqueo_prueba.setVisibility(View.GONE);
			holder.fondo_bloqueado_2.setVisibility(View.GONE);
			holder.texto_prueba_bloqueada_puntos.setVisibility(View.GONE);
			holder.icono.setVisibility(View.GONE);
			holder.ll_intentos.setVisibility(View.VISIBLE);

			// NORMAL tests have no lives, so the heart, the "x" and the count are hidden.
			if (prueba.getTipo() == Prueba.tipoPrueba.NORMAL) {
				holder.intentos.setVisibility(View.GONE);
				holder.vida_x.setVisibility(View.GONE);
				holder.corazon.setVisibility(View.GONE);
			} else {
				holder.intentos.setVisibility(View.VISIBLE);
				holder.vida_x.setVisibility(View.VISIBLE);
				holder.corazon.setVisibility(View.VISIBLE);
				holder.corazon.setImageDrawable(context.getResources().getDrawable(
						R.drawable.vida));
				holder.intentos.setText("" + prueba.getIntentos());
				// A negative count hides the lives group entirely, even though the heart image is
				// still switched to the empty one.
				if (prueba.getIntentos() < 0) {
					holder.intentos.setVisibility(View.GONE);
					holder.vida_x.setVisibility(View.GONE);
					holder.corazon.setVisibility(View.GONE);
					holder.corazon.setImageResource(R.drawable.vida_no);
				} else {
					holder.corazon.setImageResource(R.drawable.vida);
				}
			}

			// Only lockable tests show the lock banner; actualizaContadorBloqueo decides whether
			// the row is currently locked.
			if (prueba.getCanLock() == 1) {
				actualizaContadorBloqueo(holder, position);
			} else {
				holder.contador_banderola.setVisibility(View.GONE);
			}

		} else if (prueba.getPrueba_estado_usuario() == 1) {
			holder.ll_bloqueo_prueba.setVisibility(View.VISIBLE);
			holder.texto_prueba_bloqueada_puntos.setVisibility(View.VISIBLE);
			// Passed tests show the earned points on the overlay, as "+N pts", only when N is
			// above zero.
			if (prueba.getPuntos() > 0) {
				holder.texto_prueba_bloqueada_puntos.setVisibility(View.VISIBLE);
				holder.texto_prueba_bloqueada_puntos.setText("+" + prueba.getPuntos() + " pts");
			} else {
				holder.texto_prueba_bloqueada_puntos.setVisibility(View.GONE);
			}
			holder.contador_banderola.setVisibility(View.GONE);
			holder.fondo_bloqueado_2.setVisibility(View.GONE);
			holder.intentos.setVisibility(View.GONE);
			holder.vida_x.setVisibility(View.GONE);
			holder.corazon.setVisibility(View.GONE);
			holder.texto_prueba_bloqueada.setText(context.getResources().getString(R.string.prueba_superada));
			holder.icono.setVisibility(View.VISIBLE);
			holder.icono.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_superada));
		} else if (prueba.getPrueba_estado_usuario() == 2) {
			holder.ll_bloqueo_prueba.setVisibility(View.VISIBLE);
			holder.fondo_bloqueado_2.setVisibility(View.GONE);
			holder.texto_prueba_bloqueada_puntos.setVisibility(View.GONE);
			holder.contador_banderola.setVisibility(View.GONE);
			holder.ll_intentos.setVisibility(View.VISIBLE);
			holder.texto_prueba_bloqueada.setText(context.getResources().getString(R.string.prueba_caducada));
			holder.intentos.setVisibility(View.GONE);
			holder.vida_x.setVisibility(View.GONE);
			holder.corazon.setVisibility(View.GONE);

			holder.icono.setVisibility(View.VISIBLE);
			holder.icono.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_bloqueada));
		} else if (prueba.getPrueba_estado_usuario() == 4) {
			holder.ll_bloqueo_prueba.setVisibility(View.VISIBLE);
			holder.fondo_bloqueado_2.setVisibility(View.GONE);
			holder.texto_prueba_bloqueada_puntos.setVisibility(View.GONE);
			holder.contador_banderola.setVisibility(View.GONE);
			holder.ll_intentos.setVisibility(View.VISIBLE);
			holder.texto_prueba_bloqueada.setText(context.getResources().getString(R.string.prueba_no_superada));
			holder.intentos.setVisibility(View.GONE);
			holder.vida_x.setVisibility(View.GONE);
			holder.corazon.setVisibility(View.GONE);

			holder.icono.setVisibility(View.VISIBLE);
			holder.icono.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_no_superada));
		} else if (prueba.getPrueba_estado_usuario() == 5) {
			holder.ll_bloqueo_prueba.setVisibility(View.VISIBLE);
			holder.fondo_bloqueado_2.setVisibility(View.GONE);
			holder.texto_prueba_bloqueada_puntos.setVisibility(View.GONE);
			holder.contador_banderola.setVisibility(View.GONE);
			holder.ll_intentos.setVisibility(View.VISIBLE);
			holder.texto_prueba_bloqueada.setText(context.getResources().getString(R.string.prueba_esperando));
			holder.intentos.setVisibility(View.GONE);
			holder.vida_x.setVisibility(View.GONE);
			holder.corazon.setVisibility(View.GONE);

			holder.icono.setVisibility(View.VISIBLE);
			holder.icono.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_esperando));
		} else {
			holder.ll_bloqueo_prueba.setVisibility(View.VISIBLE);
			holder.fondo_bloqueado_2.setVisibility(View.GONE);
			holder.texto_prueba_bloqueada_puntos.setVisibility(View.GONE);
			holder.ll_intentos.setVisibility(View.VISIBLE);
			holder.contador_banderola.setVisibility(View.GONE);
			holder.texto_prueba_bloqueada.setText(context.getResources().getString(R.string.prueba_no_dispon));
			holder.intentos.setVisibility(View.GONE);
			holder.vida_x.setVisibility(View.GONE);
			holder.corazon.setVisibility(View.GONE);

			holder.icono.setVisibility(View.VISIBLE);
			holder.icono.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_bloqueada));
		}
	}

	private void actualizaContadorBloqueo(final ViewHolder holder, final int position) {

		holder.contador_banderola.setVisibility(View.VISIBLE);

		// Reloads the field from the adapter list, because this method also runs from endChrono,
		// when the field may hold another row's test.
		prueba = pruebas.get(position);
		long desde = prueba.getDesdeLocked();
		long hasta = prueba.getHastaLocked();
		Calendar c = Calendar.getInstance();
		// Lock times are compared in whole epoch seconds, so the millisecond clock is divided by
		// 1000.
		long myTime = c.getTimeInMillis() / 1000;

		// When desde < hasta, the interval [desde, hasta) is the locked period; before it the test
		// is open and counts down to the lock, and after it the test is open with no banner.
		// Example: desde 1000, hasta 2000, now 1500 gives locked with 500 s left, so contador gets
		// 500000 ms.
		if (desde < hasta) {
			if (myTime < desde) {
				holder.ll_bloqueo_prueba.setVisibility(View.GONE);
				holder.fondo_bloqueado_2.setVisibility(View.GONE);
				holder.contador_banderola.setVisibility(View.VISIBLE);
				holder.contador_banderola.setBackgroundColor(context.getResources().getColor(R.color.showcase_background));
				tiempo = (desde - myTime);// quiero una cuenta que pase de 60 a 0, no el contrario
				// false marks the countdown as time left until the lock starts.
				contador(tiempo * 1000, position, holder, false);
			} else if (myTime >= desde && myTime < hasta) {
				holder.ll_bloqueo_prueba.setVisibility(View.VISIBLE);
				holder.fondo_bloqueado_2.setVisibility(View.VISIBLE);
				holder.icono.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_bloqueada));
				holder.icono.setVisibility(View.VISIBLE);
				holder.contador_banderola.setVisibility(View.VISIBLE);
				holder.contador_banderola.setBackgroundColor(context.getResources().getColor(R.color.azul_claro));
				tiempo = (hasta - myTime);// quiero una cuenta que pase de 60 a 0, no el contrario
				// true marks the countdown as time left until the lock ends.
				contador(tiempo * 1000, position, holder, true);
			} else {
				holder.ll_bloqueo_prueba.setVisibility(View.GONE);
				holder.fondo_bloqueado_2.setVisibility(View.GONE);
				holder.texto_prueba_bloqueada_puntos.setVisibility(View.GONE);
				holder.icono.setVisibility(View.GONE);
				holder.ll_intentos.setVisibility(View.VISIBLE);
				if (prueba.getTipo() == Prueba.tipoPrueba.NORMAL) {
					holder.intentos.setVisibility(View.GONE);
					holder.vida_x.setVisibility(View.GONE);
					holder.corazon.setVisibility(View.GONE);
				} else {
					holder.intentos.setVisibility(View.VISIBLE);
					holder.vida_x.setVisibility(View.VISIBLE);
					holder.corazon.setVisibility(View.VISIBLE);
					holder.corazon.setImageDrawable(context.getResources().getDrawable(
							R.drawable.vida));
					holder.intentos.setText("" + prueba.getIntentos());
					if (prueba.getIntentos() < 0) {
						holder.corazon.setImageResource(R.drawable.vida_no);
					} else {
						holder.corazon.setImageResource(R.drawable.vida);
					}
				}
				// The window is over, so the banner is hidden and the row looks like a plain
				// playable test.
				holder.contador_banderola.setVisibility(View.GONE);

			}
		} else {
			//swap
			long aux = hasta;
			// After swapping, [desde, hasta) is the open period instead: before it the test is
			// locked, inside it open, after it expired. Equal values give an empty window, so the
			// test is locked before that instant and expired from then on. Example: stored 2000
			// and 1000, now 500 gives locked with 500 s left until 1000.
			hasta = desde;
			desde = aux;
			if (myTime < desde) {
				holder.ll_bloqueo_prueba.setVisibility(View.VISIBLE);
				holder.fondo_bloqueado_2.setVisibility(View.VISIBLE);
				holder.icono.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_bloqueada));
				holder.icono.setVisibility(View.VISIBLE);
				holder.contador_banderola.setVisibility(View.VISIBLE);
				holder.contador_banderola.setBackgroundColor(context.getResources().getColor(R.color.azul_claro));
				tiempo = (desde - myTime);// quiero una cuenta que pase de 60 a 0, no el contrario
				contador(tiempo * 1000, position, holder, true);
			} else if (myTime >= desde && myTime < hasta) {
				holder.ll_bloqueo_prueba.setVisibility(View.GONE);
				holder.fondo_bloqueado_2.setVisibility(View.GONE);
				holder.contador_banderola.setVisibility(View.VISIBLE);
				holder.contador_banderola.setBackgroundColor(context.getResources().getColor(R.color.showcase_background));
				tiempo = (hasta - myTime);// quiero una cuenta que pase de 60 a 0, no el contrario

				contador(tiempo * 1000, position, holder, false);
			} else {

				// Once the open period has passed, the test is shown as expired and no countdown
				// starts.
				holder.ll_bloqueo_prueba.setVisibility(View.VISIBLE);
				holder.fondo_bloqueado_2.setVisibility(View.GONE);
				holder.texto_prueba_bloqueada.setText(context.getResources().getString(R.string.prueba_caducada));
				holder.icono.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_bloqueada));
				holder.icono.setVisibility(View.VISIBLE);
				holder.contador_banderola.setVisibility(View.GONE);
				holder.contador_banderola.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Uses the same window rules as actualizaContadorBloqueo, so a tap agrees with what the banner
	 * shows at that second; with desde equal to hasta the result is always true.
	 */
	private boolean comprobarBloqueada(int position) {
		boolean bloqueada = true;
		// Also overwrites the shared prueba field.
		prueba = pruebas.get(position);
		long desde = prueba.getDesdeLocked();
		long hasta = prueba.getHastaLocked();
		Calendar c = Calendar.getInstance();
		long myTime = c.getTimeInMillis() / 1000;

		if (desde < hasta) {
			if (myTime < desde) {
				bloqueada = false;
			} else if (myTime >= desde && myTime < hasta) {
				bloqueada = true;
			} else {
				bloqueada = false;
			}
		} else {
			long aux = hasta;
			hasta = desde;
			desde = aux;

			if (myTime < desde) {
				bloqueada = true;
			} else if (myTime >= desde && myTime < hasta) {
				bloqueada = false;
			} else {
				bloqueada = true;
			}
		}
		return bloqueada;

	}

	/**
	 * tiempo is in milliseconds; bloqueado picks the locked or unlocked wording of the banner.
	 */
	private void contador(long tiempo, final int position, final ViewHolder holder, final boolean bloqueado) {

		BCcountDown.startChrono(tiempo, new BCTimer.BCChronoInterface() {

			@Override
			public void tickChrono(int leftSeconds) {
				// Anything over three days (259200 s) shows a fixed message instead of a clock.
				if (leftSeconds > (3 * 24 * 3600)) { // solo dias
					if (bloqueado) {
						holder.contador_banderola.setText(context.getResources().getString(R.string.prueba_bloqueada_3_dias));
					} else {
						holder.contador_banderola.setText(context.getResources().getString(R.string.prueba_desbloqueada_3_dias));
					}
				} else { // horas, minutos y segundos
					SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");

					// Hours are not wrapped at 24, so up to 72 can appear; for example 3725 s
					// gives 1 h, 2 min, 5 s and shows "01:02:05".
					int hours = leftSeconds / 3600;
					int minutes = (leftSeconds % 3600) / 60;
					int seconds = leftSeconds % 60;

					String timeString = twoDigitString(hours) + ":" + twoDigitString(minutes) + ":" + twoDigitString(seconds);

					if (bloqueado) {
						holder.contador_banderola.setText(context.getResources().getString(R.string.prueba_bloqueada_durante) + " " + timeString);
					} else {
						holder.contador_banderola.setText(context.getResources().getString(R.string.prueba_desbloqueada_durante) + " " + timeString);
					}

				}

			}

			@Override
			public void endChrono() {
				// When the countdown reaches zero, the window check runs again, so the row moves
				// to its next phase and, if there is one, starts the next countdown.
				actualizaContadorBloqueo(holder, position);
			}
		});

	}

	private String twoDigitString(int number) {

		// Pads single digits with a leading zero: 0 becomes "00", 7 becomes "07" and 15 stays
		// "15".
		if (number == 0) {
			return "00";
		}

		if (number / 10 == 0) {
			return "0" + number;
		}

		return String.valueOf(number);
	}

	/**
	 * views keeps the latest row inflated for each position, so index i is the row for position
	 * i.
	 */
	public View getViewAtIndex(int index) {
		// Throws IndexOutOfBoundsException if no row at or past this index has been built yet, and
		// returns null for a padded slot whose row was never built.
		return views.get(index);
	}

	/**
	 * References to one row's child views, found once in getView, stored as that row's tag, and
	 * captured by its tap and countdown callbacks.
	 */
	static class ViewHolder {
		public TextView desc, puntos_prueba, puntos_prueba_txt;
		public ImageView img;
		public LinearLayout ll_intentos, ll_bloqueo_prueba, ll_informacion_prueba, ll_ranking_prueba;
		public TextView intentos;
		public ImageView corazon;
		public ImageView icono;
		public TextView vida_x;
		public TextView contador_banderola;
		public ImageView fondo_bloqueado_2;
		public TextView texto_prueba_bloqueada, texto_prueba_bloqueada_puntos, texto_prueba_ranking;
		public ImageView icono_prueba_ranking, img_separador;
	}

}
