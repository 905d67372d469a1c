/*
 * Runs one photo quiz question as an activity. It reads the question, its image, an optional
 * background and an optional time limit from the inherited prueba's data, shows them with fade
 * animations, and lets the player pick one of up to four answer buttons. onCreate parses the data
 * and calls loadQuiz, whose image-load callbacks start animPreg; that leads to the buttons
 * appearing and, when tiempo is non-zero, to countDown. A button tap or the end of the countdown
 * both reach enviarQuiz, which sets the prueba state and calls endReto, whose reply finishes the
 * activity, shows a message or calls reset. onPause and onResume stop the timers and restart them
 * from the time left, kept in tiempoSeg and segundosPause.
 */
package com.mibelia.tvimc.Retos;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mibelia.tvimc.Customs.BCTimer;
import com.mibelia.tvimc.Objects.Prueba;
import com.mibelia.tvimc.R;
import com.mibelia.tvimc.RetoGenerico;
import com.mibelia.tvimc.Utilities.Utils;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.todddavies.components.progressbar.ProgressWheel;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Retofotoquiz extends RetoGenerico {
	/**
	 * respuesta_correcta is a 1-based answer number compared with the button numbers 1 to 4;
	 * tiempo is the limit in seconds, with 0 meaning no limit; segundosPause holds the
	 * milliseconds left when the activity paused.
	 */
	private int prueba_id, tiempo, respuesta_correcta, num_respuestas,
			num_preguntas, segundosPause;
	/**
	 * json is the prueba data read in onCreate; paramsJSON is the payload last built by
	 * endRetoValues.
	 */
	private JSONObject json, paramsJSON;
	private LinearLayout ll_btn, ll_pw;
	private TextView pregunta, boton1, boton2, boton3, boton4;
	private ImageView img, rootView;
	private RelativeLayout rl_img;
	private ProgressWheel pw;
	/**
	 * One-element array holding the chosen button number as text, or -1 when the countdown ran
	 * out.
	 */
	private String[] respuestas;
	/**
	 * pause is true between onPause and onResume and blocks timeout submission; verified records
	 * whether the last answer matched respuesta_correcta.
	 */
	private boolean pause, verified;
	/**
	 * BCcountDown decides the timeout while BCcountDownBonito only draws the wheel; both are
	 * started and stopped together, and a non-null BCcountDown marks a countdown that onResume
	 * must restart.
	 */
	private BCTimer BCcountDown;
	private CountDownTimer BCcountDownBonito;
	/**
	 * Milliseconds left, as last reported by the chrono tick multiplied by 1000.
	 */
	private int tiempoSeg;
	private ProgressDialog pd;
	/**
	 * Parsed preguntas list; only element 0 is ever read.
	 */
	private JSONArray array;
	private DisplayImageOptions defaultOptions;
	/**
	 * Background image URL, or empty when the data has none.
	 */
	private String fondo;
	/**
	 * Selects the scoring path: "cuestionario", "validacion", anything containing "abiert", or any
	 * other value.
	 */
	private String type;

	/**
	 * Builds the result payload from state left by enviarQuiz: type prefixed with "fotoquiz-", the
	 * prueba id, and a data object with verified. For cuestionario and validacion, the chosen
	 * button is stored 0-based, e.g. button 3 is saved as 2 and a timeout's -1 as -2. If any put
	 * throws, it returns null.
	 */
	@Override
	public JSONObject endRetoValues() {
		try {
			JSONObject dataJSON = new JSONObject();
			paramsJSON = new JSONObject();
			paramsJSON.put("type", "fotoquiz-" + type);
			paramsJSON.put("id_prueba", prueba_id);
			dataJSON.put("verified", verified);
			if (type.equals("cuestionario") || type.equals("validacion")) {
				JSONArray array = new JSONArray();
				array.put(Integer.parseInt(respuestas[0]) - 1);
				dataJSON.put("respuestas", array);
			}
			paramsJSON.put("data", dataJSON);
		} catch (JSONException e) {
			paramsJSON = null;
			e.printStackTrace();
		}
		return paramsJSON;
	}

	/**
	 * Fades in the question. When the fade ends without a time limit, the buttons are shown and
	 * filled after a 2 s delay and no countdown starts. With a limit, the wheel fills over 2 s
	 * before animBoton runs: at 1500 ms remaining, progress is (2000-1500)/2000 = 0.25, so 90
	 * degrees.
	 */
	private void animPreg() {
		Animation anim_pregunta = AnimationUtils.loadAnimation(this,
				R.anim.fade_quiz);
		anim_pregunta.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				pregunta.setVisibility(View.VISIBLE);
				if (tiempo == 0) {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							ll_btn.setVisibility(View.VISIBLE);
							crearBotonoes();
							final int i = tiempo * 1000;
							if (tiempo != 0) {
								BCcountDown = new BCTimer();
								countDown();
							}
						}
					}, 2000);
				} else
					new CountDownTimer(2000, 1) {
						@Override
						public void onTick(long millisUntilFinished) {
							float progress = (float) (2000 - millisUntilFinished)
									/ 2000;
							pw.setProgress((int) (360 * progress));
						}

						@Override
						public void onFinish() {
							animBoton();
						}
					}.start();
			}
		});
		// Made visible before starting so the fade is drawn on a shown view.
		pregunta.setVisibility(View.VISIBLE);
		pregunta.startAnimation(anim_pregunta);
	}

	/**
	 * Fades in the button row, then fills the buttons and starts the countdown; only animPreg's
	 * timed branch calls it, so tiempo is non-zero here.
	 */
	private void animBoton() {
		Animation anim_btnes = AnimationUtils.loadAnimation(this,
				R.anim.fade_quiz_corto);
		anim_btnes.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				ll_btn.setVisibility(View.VISIBLE);
				crearBotonoes();
				final int i = tiempo * 1000;
				if (tiempo != 0) {
					BCcountDown = new BCTimer();
					countDown();
				}
			}
		});
		ll_btn.startAnimation(anim_btnes);

	}

	/**
	 * Fills the buttons from the first question's respuestas array. Exactly 2 or 3 entries show
	 * that many buttons and hide the rest; any other count shows all four and reads entries 0 to
	 * 3, so extra entries never appear. Any exception, such as fewer than two entries, is
	 * swallowed and leaves the buttons set before it as they are.
	 */
	private void crearBotonoes() {
		try {
			JSONArray arrayRes = array.getJSONObject(0)
					.getJSONArray("respuestas");
			num_respuestas = arrayRes.length();
			if (num_respuestas == 2) {
				boton1.setVisibility(View.VISIBLE);
				boton2.setVisibility(View.VISIBLE);
				boton1.setText("" + arrayRes.get(0));
				boton2.setText("" + arrayRes.get(1));
				boton3.setVisibility(View.GONE);
				boton4.setVisibility(View.GONE);
			} else if (num_respuestas == 3) {
				boton1.setVisibility(View.VISIBLE);
				boton2.setVisibility(View.VISIBLE);
				boton3.setVisibility(View.VISIBLE);
				boton4.setVisibility(View.GONE);
				boton1.setText("" + arrayRes.get(0));
				boton2.setText("" + arrayRes.get(1));
				boton3.setText("" + arrayRes.get(2));
			} else {
				boton1.setVisibility(View.VISIBLE);
				boton2.setVisibility(View.VISIBLE);
				boton3.setVisibility(View.VISIBLE);
				boton4.setVisibility(View.VISIBLE);
				boton1.setText("" + arrayRes.get(0));
				boton2.setText("" + arrayRes.get(1));
				boton3.setText("" + arrayRes.get(2));
				boton4.setText("" + arrayRes.get(3));
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Switches all four buttons together; the timeout handlers check boton1's state to tell
	 * whether a tap has already started an answer.
	 */
	private void enable(boolean enable) {
		if (enable) {
			boton1.setEnabled(true);
			boton2.setEnabled(true);
			boton3.setEnabled(true);
			boton4.setEnabled(true);
		} else {
			boton1.setEnabled(false);
			boton2.setEnabled(false);
			boton3.setEnabled(false);
			boton4.setEnabled(false);
		}
	}

	/**
	 * Releases this screen's bitmaps and the shared memory cache, and closes a loading dialog
	 * still shown, before the activity goes away.
	 */
	@Override
	protected void onDestroy() {
		array = null;
		img.setImageBitmap(null);
		rootView.setImageBitmap(null);
		Utils.nullViewDrawablesRecursive(findViewById(R.id.RootView));
		ImageLoader.getInstance().clearMemoryCache();
		if (pd != null && pd.isShowing())
			pd.dismiss();
		System.gc();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reto_foto_quiz);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Disk cache directory for images, created under the app's own cache storage.
		File cacheDir = StorageUtils.getOwnCacheDirectory(
				getApplicationContext(), "/Travel/.nomedia/");
		// Images are cached in memory and on disk, fade in over 2 s, and show a transparent stub
		// while loading.
		defaultOptions = new DisplayImageOptions.Builder()
				.cacheInMemory().cacheOnDisc()
				.displayer(new FadeInBitmapDisplayer(2000))
				.showStubImage(R.drawable.transparencia).build();
		// Reinitialises the shared ImageLoader singleton on each creation, with ten loader threads
		// and memory-cached bitmaps limited to 480 by 800.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext())
				.threadPoolSize(10)
				.memoryCacheExtraOptions(480, 800)
				.memoryCache(new WeakMemoryCache())
				.discCache(new UnlimitedDiscCache(cacheDir))
				.defaultDisplayImageOptions(defaultOptions).build();
		ImageLoader.getInstance().init(config);
		pw = (ProgressWheel) findViewById(R.id.pw_spinner);
		ll_pw = (LinearLayout) findViewById(R.id.ll_pw);
		pregunta = (TextView) findViewById(R.id.pregunta);
		// Question, buttons and image stay hidden until the loads and animations reveal them.
		pregunta.setVisibility(View.INVISIBLE);
		ll_btn = (LinearLayout) findViewById(R.id.ll_btn);
		ll_btn.setVisibility(View.INVISIBLE);
		img = (ImageView) findViewById(R.id.img);
		rl_img = (RelativeLayout) findViewById(R.id.rl_img);
		rl_img.setVisibility(View.INVISIBLE);
		rootView = (ImageView) findViewById(R.id.img_RootView);
		boton1 = (TextView) findViewById(R.id.btn1);
		// Disables all four buttons at once so a second tap cannot submit again. After 300 ms it
		// colours the tapped button: cuestionario always shows ok, validacion the pressed look,
		// and other types ok or error by comparing 1 with respuesta_correcta. It then passes 1 to
		// enviarQuiz.
		boton1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				enable(false);
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (type.equals("cuestionario"))
									boton1.setBackgroundResource(R.drawable.boton_quiz_ok);
								else if (type.equals("validacion"))
									boton1.setBackgroundResource(R.drawable.boton_quiz_press);
								else if (respuesta_correcta == 1)
									boton1.setBackgroundResource(R.drawable.boton_quiz_ok);
								else
									boton1.setBackgroundResource(R.drawable.boton_quiz_error);
								enviarQuiz(false, 1);
							}
						});
					}
				}, 300);
			}
		});
		boton2 = (TextView) findViewById(R.id.btn2);
		// Same flow as boton1, reporting answer 2.
		boton2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				enable(false);
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (type.equals("cuestionario"))
									boton2.setBackgroundResource(R.drawable.boton_quiz_ok);
								else if (type.equals("validacion"))
									boton2.setBackgroundResource(R.drawable.boton_quiz_press);
								else if (respuesta_correcta == 2)
									boton2.setBackgroundResource(R.drawable.boton_quiz_ok);
								else
									boton2.setBackgroundResource(R.drawable.boton_quiz_error);
								enviarQuiz(false, 2);
							}
						});
					}
				}, 300);
			}
		});
		boton3 = (TextView) findViewById(R.id.btn3);
		// Same flow as boton1, reporting answer 3.
		boton3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				enable(false);
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (type.equals("cuestionario"))
									boton3.setBackgroundResource(R.drawable.boton_quiz_ok);
								else if (type.equals("validacion"))
									boton3.setBackgroundResource(R.drawable.boton_quiz_press);
								else if (respuesta_correcta == 3)
									boton3.setBackgroundResource(R.drawable.boton_quiz_ok);
								else
									boton3.setBackgroundResource(R.drawable.boton_quiz_error);
								enviarQuiz(false, 3);
							}
						});
					}
				}, 300);
			}
		});
		boton4 = (TextView) findViewById(R.id.btn4);
		// Same flow as boton1, reporting answer 4.
		boton4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				enable(false);
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (type.equals("cuestionario"))
									boton4.setBackgroundResource(R.drawable.boton_quiz_ok);
								else if (type.equals("validacion"))
									boton4.setBackgroundResource(R.drawable.boton_quiz_press);
								else if (respuesta_correcta == 4)
									boton4.setBackgroundResource(R.drawable.boton_quiz_ok);
								else
									boton4.setBackgroundResource(R.drawable.boton_quiz_error);
								enviarQuiz(false, 4);
							}
						});
					}
				}, 300);
			}
		});
		// prueba comes from RetoGenerico.
		prueba_id = prueba.getPrueba_id();
		json = prueba.getData();
		// If parsing fails, the fields after the failing step keep their defaults and loadQuiz
		// still runs.
		try {
			type = json.getString("type");
			if (!json.isNull("fondo"))
				fondo = json.getString("fondo");
			else
				fondo = "";
			// preguntas is read as text and then parsed into the array.
			array = new JSONArray(json.getString("preguntas"));
			// Allocated only once the fields above have parsed; enviarQuiz writes the answer into
			// slot 0.
			respuestas = new String[1];
		} catch (Exception e) {
		}
		// Called on the UI thread, so the dialog in loadQuiz exists before any image callback
		// dismisses it.
		loadQuiz();
	}

	/**
	 * Shows a loading dialog, sets the time limit and question text, and starts the asynchronous
	 * image loads whose callbacks close the dialog and start animPreg.
	 */
	public void loadQuiz() {
		// Called from onCreate on the UI thread, runOnUiThread runs this block immediately.
		runOnUiThread(new Runnable() {
			public void run() {
				pd = new ProgressDialog(Retofotoquiz.this);
				pd.setMessage(getResources().getString(R.string.cargando));
				pd.show();
				pd.setContentView(R.layout.custom_progressdialog);
				TextView tv1 = (TextView) pd.findViewById(R.id.txt_progres);
				tv1.setText(getResources().getString(R.string.cargando));
			}
		});
		try {
			final JSONObject json1 = array.getJSONObject(0);
			// The limit comes from the prueba data, not from the question; when it is absent,
			// tiempo is 0 and the wheel is hidden.
			if (!json.isNull("tiempo")){
				tiempo = json.getInt("tiempo");
				ll_pw.setVisibility(View.VISIBLE);
			}else{
				tiempo = 0;
				ll_pw.setVisibility(View.GONE);
			}
			if (tiempo != 0)
				ll_pw.setVisibility(View.VISIBLE);
			else
				ll_pw.setVisibility(View.GONE);
			// When there is a background, the question image is only requested after it loads or
			// fails, so the dialog closes and the animation starts only once both have ended.
			if (!fondo.equals(""))
				ImageLoader.getInstance().loadImage(fondo,
						new SimpleImageLoadingListener() {
							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {
								// The loaded background is shown through displayImage, so the
								// default options, including the fade, apply.
								ImageLoader.getInstance().displayImage(fondo,
										rootView, defaultOptions);
								try {
									ImageLoader
											.getInstance()
											.loadImage(
													Utils.urlImage
															+ json1.getString("img"),
													new SimpleImageLoadingListener() {
														@Override
														public void onLoadingComplete(
																String imageUri,
																View view,
																Bitmap loadedImage) {
															// Initialize
															// ImageView and
															// display it
															rl_img.setVisibility(View.VISIBLE);
															img.setImageBitmap(loadedImage);
															pd.dismiss();
															animPreg();
														}

														@Override
														public void onLoadingFailed(
																String imageUri,
																View view,
																FailReason failReason) {
															// A failed question image is treated as a completed
															// load with a null bitmap, so the dialog still
															// closes and the quiz continues with an empty image.
															onLoadingComplete(imageUri, view, null);
														}
													});
								} catch (Exception e) {

								}

							}

							@Override
							public void onLoadingFailed(String imageUri,
									View view, FailReason failReason) {
								// If the background fails, the display attempt still runs and the
								// question image is still requested.
								onLoadingComplete(imageUri, view, null);
							}
						});
			else
				ImageLoader.getInstance().loadImage(
						(Utils.urlImage + json1.getString("img")),
						new SimpleImageLoadingListener() {
							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {
								// Initialize ImageView and display it
								rl_img.setVisibility(View.VISIBLE);
								img.setImageBitmap(loadedImage);
								pd.dismiss();
								animPreg();
							}

							@Override
							public void onLoadingFailed(String imageUri,
									View view, FailReason failReason) {
								// Same failure handling as the background path: a null bitmap
								// keeps the flow going.
								onLoadingComplete(imageUri, view, null);
							}
						});
			// Text and correct answer come from the first question; respuesta_correcta is parsed
			// from a string, e.g. "2" means boton2.
			pregunta.setText(json1.getString("pregunta"));
			respuesta_correcta = Integer.parseInt(json1
					.getString("respuesta_correcta"));
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * Records the answer, then after 700 ms on the UI thread stops any countdown and sets the
	 * prueba state. A match with respuesta_correcta gives SUPERADO with verified true. Otherwise,
	 * cuestionario and validacion still give SUPERADO, types containing "abiert" give
	 * SUPERADO_ABIERTO, and all others give NO_SUPERADO. Each path calls endReto and re-enables
	 * the buttons when it replies.
	 */
	private void enviarQuiz(boolean acabaTiempo, final int resp_user) {
		respuestas[0] = "" + resp_user;
		final int i = 700;
		new Handler().postDelayed(new Runnable() {
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Clearing BCcountDown stops onResume from restarting a finished
						// countdown; reset creates a new one.
						if (BCcountDown != null) {
							BCcountDown.stopChrono();
							BCcountDownBonito.cancel();
							BCcountDown = null;
						}
						if (resp_user == respuesta_correcta) {
							verified = true;
							prueba.setEstado(Prueba.estadoPrueba.SUPERADO);
							try {
								endReto(new RetoGenericoInterface() {
									@Override
									public void endRetoWithState(
											EndRetoResultState estado, Object result) {
										// resultado de reto
										enable(true);
										// FINISH returns RESULT_OK to the caller; other replies
										// show result as a toast unless the activity is finishing.
										if (estado == EndRetoResultState.FINISH) {
											setResult(RESULT_OK, new Intent());
											finish();
										} else if (!isFinishing())
											Toast.makeText(
													getApplicationContext(),
													(String) result,
													Toast.LENGTH_LONG).show();
									}
								});
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							verified = false;
							if (type.equals("cuestionario")
									|| type.equals("validacion")) {
								prueba.setEstado(Prueba.estadoPrueba.SUPERADO);
								try {
									endReto(new RetoGenericoInterface() {
										@Override
										public void endRetoWithState(
												EndRetoResultState estado,
												Object result) {
											enable(true);
											if (estado == EndRetoResultState.FINISH) {
												setResult(RESULT_OK, new Intent());
												finish();
											} else if (!isFinishing())
												Toast.makeText(
														getApplicationContext(),
														(String) result,
														Toast.LENGTH_LONG)
														.show();
										}
									});
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else if (type.contains("abiert")) {
								prueba.setEstado(Prueba.estadoPrueba.SUPERADO_ABIERTO);
								try {
									endReto(new RetoGenericoInterface() {
										@Override
										public void endRetoWithState(
												EndRetoResultState estado,
												Object result) {
											enable(true);
											if (estado == EndRetoResultState.FINISH) {
												setResult(RESULT_OK, new Intent());
												finish();
											} else if (!isFinishing())
												Toast.makeText(
														getApplicationContext(),
														(String) result,
														Toast.LENGTH_LONG)
														.show();
										}
									});
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else {
								// Only the failed path handles FINISHNOSUPERA, returning
								// RESULT_CANCELED with salir false, and REPETIR, which calls reset
								// for another attempt.
								prueba.setEstado(Prueba.estadoPrueba.NO_SUPERADO);
								try {
									endReto(new RetoGenericoInterface() {
										@Override
										public void endRetoWithState(
												EndRetoResultState estado,
												Object result) {
											enable(true);
											if (estado == EndRetoResultState.FINISH) {
												setResult(RESULT_OK, new Intent());
												finish();
											} else if (estado == EndRetoResultState.FINISHNOSUPERA) {
												setResult(RESULT_CANCELED,
														new Intent().putExtra(
																"salir", false));
												finish();
											} else if (estado == EndRetoResultState.REPETIR) {
												reset();
											} else if (!isFinishing())
												Toast.makeText(
														getApplicationContext(),
														(String) result,
														Toast.LENGTH_LONG)
														.show();
										}
									});
								} catch (Exception e) {

								}
							}
						}
					}
				});
			}
		}, i);
	}

	/**
	 * Restarts both timers from segundosPause only when a countdown exists. That holds after
	 * animBoton or reset has started one and before enviarQuiz clears it, so nothing starts on
	 * first launch.
	 */
	@Override
	public void onResume() {
		super.onResume();
		pause = false;
		if (BCcountDown != null) {
			BCcountDownBonito = new CountDownTimer(segundosPause, 10) {
				@Override
				public void onTick(long millisUntilFinished) {
					// Progress stays relative to the full limit, so the wheel continues where it
					// stopped: with tiempo 10 and 4000 ms left it draws 144 degrees and shows "5".
					final float progress = (float) millisUntilFinished
							/ (tiempo * 1000);
					pw.setProgress((int) (360 * progress));
					pw.setText(String.valueOf((millisUntilFinished / 1000) + 1));
				}

				@Override
				public void onFinish() {
					pw.setProgress(0);
					pw.setText("0");
				}
			}.start();
			BCcountDown.startChrono(segundosPause,
					new BCTimer.BCChronoInterface() {
						public void tickChrono(int leftSeconds) {
							tiempoSeg = leftSeconds * 1000;
						}

						@Override
						public void endChrono() {
							// A timeout submits -1 only when not paused and no tap has already
							// disabled the buttons.
							if (!pause && boton1.isEnabled()) {
								enable(false);
								enviarQuiz(true, -1);
							}
						}
					});
		}
	}

	/**
	 * Restores the default button look, re-enables the buttons and, with a limit, restarts a full
	 * countdown for the repeated attempt.
	 */
	private void reset() {
		enable(true);
		boton1.setBackgroundResource(R.drawable.boton_quiz_general);
		boton2.setBackgroundResource(R.drawable.boton_quiz_general);
		boton3.setBackgroundResource(R.drawable.boton_quiz_general);
		boton4.setBackgroundResource(R.drawable.boton_quiz_general);
		pause = false;
		if (tiempo != 0) {
			BCcountDown = new BCTimer();
			countDown();
		}

	}

	/**
	 * Stops both timers and keeps the last tick's milliseconds; because ticks are multiplied by
	 * 1000, a resumed countdown starts from a whole-second value.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (BCcountDown != null) {
			BCcountDown.stopChrono();
			BCcountDownBonito.cancel();
		}
		segundosPause = tiempoSeg;
		pause = true;
	}

	/**
	 * Starts two parallel timers for tiempo seconds. BCcountDownBonito ticks every 10 ms to empty
	 * the wheel and show the seconds left rounded up, e.g. 2500 ms shows "3". BCcountDown updates
	 * tiempoSeg on each tick and submits -1 when it ends. BCcountDown must be created before this
	 * is called.
	 */
	private void countDown() {
		BCcountDownBonito = new CountDownTimer(tiempo * 1000, 10) {
			@Override
			public void onTick(long millisUntilFinished) {
				final float progress = (float) millisUntilFinished
						/ (tiempo * 1000);
				pw.setProgress((int) (360 * progress));
				pw.setText(String.valueOf((millisUntilFinished / 1000) + 1));
			}

			@Override
			public void onFinish() {
				pw.setProgress(0);
				pw.setText("0");
			}
		}.start();
		BCcountDown.startChrono(tiempo * 1000, new BCTimer.BCChronoInterface() {
			public void tickChrono(int leftSeconds) {
				tiempoSeg = leftSeconds * 1000;
			}

			@Override
			public void endChrono() {
				// Skipped while paused or once a tap has disabled the buttons, so a tap and a
				// timeout cannot both submit.
				if (!pause && boton1.isEnabled()) {
					enable(false);
					enviarQuiz(true, -1);
				}
			}
		});
	}
}
