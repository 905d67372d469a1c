/*
 * Runs a question with two to four answer buttons over a preview image, with an optional time
 * limit, and finishes with a result for the caller. onCreate reads the Prueba from the intent
 * extras, wires the buttons and calls loadQuiz. loadQuiz shows a progress dialog, waits for the
 * background image if one is set, and then starts animPreg. The question fade leads to animBoton,
 * or to a 2 s delay when there is no limit; either path fills the buttons through crearBotonoes
 * and, when tiempo is nonzero, starts countDown. A button press or the timer's end reaches
 * enviarQuiz, which records the answer, sets the activity result and finishes; endRetoValues turns
 * that answer and the verified flag into a JSON payload, and onPause and onResume stop and restart
 * both timers from the milliseconds left.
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

import com.mibelia.tvimc.Customs.BCTimer;
import com.mibelia.tvimc.Objects.Prueba;
import com.mibelia.tvimc.R;
import com.mibelia.tvimc.RetoGenerico;
import com.mibelia.tvimc.Utilities.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.todddavies.components.progressbar.ProgressWheel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuizVideo extends RetoGenerico {
	/**
	 * json holds the Prueba's data object, read by loadQuiz and crearBotonoes; paramsJSON is
	 * rebuilt on every endRetoValues call.
	 */
	private JSONObject json, paramsJSON;
	private TextView pregunta, boton1, boton2, boton3, boton4;
	/**
	 * tiempo is the limit in seconds, with 0 meaning no limit; num_pregun is never changed here,
	 * so it always indexes the single slot of respuestas.
	 */
	private int tiempo, num_pregun = 0, prueba_id;
	/**
	 * Holds the pressed button number as a string, or "-1" when the timer ran out.
	 */
	private String[] respuestas;
	private ProgressDialog pd;
	/**
	 * respuesta_correcta is the 1-based number of the correct button; if parsing it fails it stays
	 * 0 and no button matches.
	 */
	private int respuesta_correcta, num_respuestas;
	private String preview_url, fondo, type;
	private LinearLayout ll_btn, ll_pw;
	private ImageView img, rootView;
	private RelativeLayout rl_img;
	/**
	 * verified is reported by endRetoValues; pause is true between onPause and onResume and stops
	 * a late timer end from submitting.
	 */
	private boolean verified, pause;
	private ProgressWheel pw;
	/**
	 * Drives only the wheel display, while BCcountDown below drives the timeout; both are created
	 * together in countDown and onResume.
	 */
	private CountDownTimer BCcountDownBonito;
	/**
	 * Both hold milliseconds: tiempoSeg is the time left as of the last chrono tick, and
	 * segundosPause is its copy taken in onPause.
	 */
	private int tiempoSeg, segundosPause;
	private BCTimer BCcountDown;
	/**
	 * defaultOptions fades in the background; defaultOptions1 also caches and shows no_video while
	 * the preview loads, fails or has an empty URI.
	 */
	private DisplayImageOptions defaultOptions, defaultOptions1;
	private JSONArray array;

	@Override
	public JSONObject endRetoValues() {
		try {
			JSONObject dataJSON = new JSONObject();
			paramsJSON = new JSONObject();
			paramsJSON.put("type", "quiz-" + type);
			paramsJSON.put("id_prueba", prueba_id);
			dataJSON.put("verified", verified);
			// Only these two types send the answer, shifted to 0-based; a timeout's "-1" becomes
			// -2.
			if (type.equals("cuestionario") || type.equals("validacion")) {
				JSONArray array = new JSONArray();
				array.put(Integer.parseInt(respuestas[0]) - 1);
				dataJSON.put("respuestas", array);
			}
			paramsJSON.put("data", dataJSON);
			return paramsJSON;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onDestroy() {
		// Drops view drawables and the loader's memory cache before the activity goes away, so
		// large bitmaps are not held.
		Utils.nullViewDrawablesRecursive(findViewById(R.id.RootView));
		ImageLoader.getInstance().clearMemoryCache();
		System.gc();
		super.onDestroy();
	}

	/**
	 * Fades the question in, then either shows the buttons after a plain delay or fills the wheel
	 * before animBoton.
	 */
	private void animPreg() {
		Animation anim_pregunta = AnimationUtils.loadAnimation(this,
				R.anim.fade_quiz);
		anim_pregunta.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				pregunta.setVisibility(View.VISIBLE);
				// With no limit the wheel is hidden, so the buttons appear after 2 s without their
				// own fade and no timer starts.
				if (tiempo == 0) {
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						public void run() {
							ll_btn.setVisibility(View.VISIBLE);
							crearBotonoes();
							int i = tiempo * 1000;
							if (tiempo != 0) {
								BCcountDown = new BCTimer();
								countDown();
							}
						}
					}, 2000);
				} else {
					// Fills the wheel over 2 s as a lead-in: with l = 500 ms left, w = 0.75 and
					// the progress is 270 of 360.
					new CountDownTimer(2000, 1) {
						@Override
						public void onTick(long l) {
							float w = (float) (2000 - l) / (float) 2000;
							pw.setProgress((int) (360 * w));
						}

						@Override
						public void onFinish() {
							animBoton();
						}
					}.start();
				}
			}
		});
		pregunta.startAnimation(anim_pregunta);
	}

	/**
	 * Timers start only when this fade ends, so the countdown never runs while the answers are
	 * still hidden.
	 */
	private void animBoton() {
		Animation anim_btnes = AnimationUtils.loadAnimation(this,
				R.anim.fade_quiz_corto);
		anim_btnes.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				ll_btn.setVisibility(View.VISIBLE);
				crearBotonoes();
				if (tiempo != 0) {
					// Because a new BCTimer is assigned here, onResume can tell from a non-null
					// BCcountDown that a timed question has started.
					BCcountDown = new BCTimer();
					countDown();
				}
			}
		});
		ll_btn.startAnimation(anim_btnes);
	}

	/**
	 * Any count other than 2 or 3 shows all four buttons. An exception is only logged and skips
	 * the remaining steps, so the buttons keep their layout visibility.
	 */
	private void crearBotonoes() {
		JSONObject json1;
		try {
			json1 = json.getJSONObject("preguntas");
			num_respuestas = json1.getInt("num_respuestas");
			boton1.setText(json1.getString("respuesta_1"));
			boton2.setText(json1.getString("respuesta_2"));
			if (num_respuestas == 2) {
				boton1.setVisibility(View.VISIBLE);
				boton2.setVisibility(View.VISIBLE);
				boton3.setVisibility(View.GONE);
				boton4.setVisibility(View.GONE);
			} else if (num_respuestas == 3) {
				boton3.setText(json1.getString("respuesta_3"));
				boton1.setVisibility(View.VISIBLE);
				boton2.setVisibility(View.VISIBLE);
				boton3.setVisibility(View.VISIBLE);
				boton4.setVisibility(View.GONE);
			} else {
				boton3.setText(json1.getString("respuesta_3"));
				boton4.setText(json1.getString("respuesta_4"));
				boton1.setVisibility(View.VISIBLE);
				boton2.setVisibility(View.VISIBLE);
				boton3.setVisibility(View.VISIBLE);
				boton4.setVisibility(View.VISIBLE);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets the same enabled state on all four buttons.
	 */
	private void enable(boolean b) {
		if (b) {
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

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reto_foto_quiz);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			prueba = (Prueba) bundle.get("prueba");
		}
		// Keeps the screen on during the timed question.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		defaultOptions = new DisplayImageOptions.Builder().displayer(
				new FadeInBitmapDisplayer(500)).build();
		defaultOptions1 = new DisplayImageOptions.Builder().cacheInMemory()
				.cacheOnDisc().showImageForEmptyUri(R.drawable.no_video)
				.showImageOnFail(R.drawable.no_video)
				.showImageOnLoading(R.drawable.no_video)
				.displayer(new FadeInBitmapDisplayer(500)).build();
		pw = (ProgressWheel) findViewById(R.id.pw_spinner);
		ll_pw = (LinearLayout) findViewById(R.id.ll_pw);
		pregunta = (TextView) findViewById(R.id.pregunta);
		pregunta.setVisibility(View.INVISIBLE);
		ll_btn = (LinearLayout) findViewById(R.id.ll_btn);
		ll_btn.setVisibility(View.INVISIBLE);
		img = (ImageView) findViewById(R.id.img);
		rl_img = (RelativeLayout) findViewById(R.id.rl_img);
		rl_img.setVisibility(View.INVISIBLE);
		rootView = (ImageView) findViewById(R.id.img_RootView);
		boton1 = (TextView) findViewById(R.id.btn1);
		// Disables all buttons at once so a second tap cannot submit twice. After 300 ms it
		// colours the button: always ok for cuestionario, pressed for validacion, otherwise ok or
		// error against respuesta_correcta. Then it calls enviarQuiz.
		boton1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				enable(false);
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						runOnUiThread(new Runnable() {
							public void run() {
								if (type.equals("cuestionario")) {
									boton1.setBackgroundResource(R.drawable.boton_quiz_ok);
								} else if (type.equals("validacion")) {
									boton1.setBackgroundResource(R.drawable.boton_quiz_press);								
								} else {
									if (respuesta_correcta == 1) {
										boton1.setBackgroundResource(R.drawable.boton_quiz_ok);								
									} else {
										boton1.setBackgroundResource(R.drawable.boton_quiz_error);								
									}	
								}
								enviarQuiz(1);
							}
						});
					}
				}, 300);
			}
		});
		// Same as boton1, with answer number 2.
		boton2 = (TextView) findViewById(R.id.btn2);
		boton2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				enable(false);
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						runOnUiThread(new Runnable() {
							public void run() {
								if (type.equals("cuestionario")) {
									boton2.setBackgroundResource(R.drawable.boton_quiz_ok);
								} else if (type.equals("validacion")) {
									boton2.setBackgroundResource(R.drawable.boton_quiz_press);								
								} else {
									if (respuesta_correcta == 2) {
										boton2.setBackgroundResource(R.drawable.boton_quiz_ok);								
									} else {
										boton2.setBackgroundResource(R.drawable.boton_quiz_error);								
									}	
								}
								enviarQuiz(2);
							}
						});
					}
				}, 300);
			}
		});
		// Same as boton1, with answer number 3.
		boton3 = (TextView) findViewById(R.id.btn3);
		boton3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				enable(false);
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						runOnUiThread(new Runnable() {
							public void run() {
								if (type.equals("cuestionario")) {
									boton3.setBackgroundResource(R.drawable.boton_quiz_ok);
								} else if (type.equals("validacion")) {
									boton3.setBackgroundResource(R.drawable.boton_quiz_press);								
								} else {
									if (respuesta_correcta == 3) {
										boton3.setBackgroundResource(R.drawable.boton_quiz_ok);								
									} else {
										boton3.setBackgroundResource(R.drawable.boton_quiz_error);								
									}	
								}
								enviarQuiz(3);
							}
						});
					}
				}, 300);
			}
		});
		// Same as boton1, with answer number 4.
		boton4 = (TextView) findViewById(R.id.btn4);
		boton4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				enable(false);
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						runOnUiThread(new Runnable() {
							public void run() {
								if (type.equals("cuestionario")) {
									boton4.setBackgroundResource(R.drawable.boton_quiz_ok);
								} else if (type.equals("validacion")) {
									boton4.setBackgroundResource(R.drawable.boton_quiz_press);								
								} else {
									if (respuesta_correcta == 4) {
										boton4.setBackgroundResource(R.drawable.boton_quiz_ok);								
									} else {
										boton4.setBackgroundResource(R.drawable.boton_quiz_error);								
									}	
								}
								enviarQuiz(4);
							}
						});
					}
				}, 300);
			}
		});
		prueba_id = prueba.getPrueba_id();
		json = prueba.getData();
		try {
			// optString gives "" for a missing key, so preview_url and type are never null; isNull
			// is true for a missing or JSON-null fondo, which becomes "".
			preview_url = json.optString("preview");
			type = json.optString("type");
			if (!json.isNull("fondo")) {
				fondo = json.getString("fondo");				
			} else {
				fondo = "";
			}
			// A single slot is enough because num_pregun stays 0.
			respuestas = new String[1];
		} catch (Exception e) {
			e.printStackTrace();
		}
		loadQuiz();
	}

	/**
	 * Builds the dialog and views on the UI thread; the dialog stays up until the images have been
	 * handled.
	 */
	public void loadQuiz() {
		runOnUiThread(new Runnable() {
			public void run() {
				pd = new ProgressDialog(QuizVideo.this);
				pd.setMessage(getResources().getString(R.string.cargando));
				pd.show();
				pd.setContentView(R.layout.custom_progressdialog);
				TextView tv = (TextView) pd.findViewById(R.id.txt_progres);
				tv.setText(getResources().getString(R.string.cargando));
				JSONObject json1;
				try {
					json1 = json.getJSONObject("preguntas");
					// A missing tiempo means no limit; the second check below also hides the wheel
					// when tiempo is explicitly 0.
					if (!json.isNull("tiempo")) {
						tiempo = json.getInt("tiempo");
						ll_pw.setVisibility(View.VISIBLE);
					} else {
						tiempo = 0;
						ll_pw.setVisibility(View.GONE);
					}
					if (tiempo != 0) {
						ll_pw.setVisibility(View.VISIBLE);
					} else {
						ll_pw.setVisibility(View.GONE);
					}
					// With a background, the preview, the dialog dismissal and the question
					// animation wait until the background bitmap has loaded or failed to load, so
					// everything appears together.
					if (!fondo.equals("")) {
						ImageLoader.getInstance().loadImage(fondo, new SimpleImageLoadingListener() {
							@Override
							public void onLoadingFailed(String imageUri, View view,
									FailReason failReason) {
								ImageLoader.getInstance().displayImage(preview_url, img, defaultOptions1);
								rl_img.setVisibility(View.VISIBLE);
								pd.dismiss();
								animPreg();
							}

							@Override
							public void onLoadingCancelled(String imageUri, View view) {
								ImageLoader.getInstance().displayImage(preview_url, img, defaultOptions1);
								rl_img.setVisibility(View.VISIBLE);
								pd.dismiss();
								animPreg();
							}

							@Override
							public void onLoadingComplete(String imageUri, View view,
									Bitmap loadedImage) {
				 				ImageLoader.getInstance().displayImage(fondo, rootView, defaultOptions);
								ImageLoader.getInstance().displayImage(preview_url, img, defaultOptions1);
								rl_img.setVisibility(View.VISIBLE);
								pd.dismiss();
								animPreg();
							}							
						});
					} else {
						// With no background the preview is shown through the loader's
						// asynchronous display, and the dialog is dismissed at once.
						ImageLoader.getInstance().displayImage(preview_url, img, defaultOptions1);
						rl_img.setVisibility(View.VISIBLE);
						pd.dismiss();
						animPreg();
					}
					// These are set after the fade has been started but before its end handler or
					// any click can run on the UI thread, so they are in place when read.
					pregunta.setText(json1.getString("pregunta"));
					respuesta_correcta = Integer.parseInt(json1.getString("respuesta_correcta"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Loads the preview as a bitmap and only then shows it, or shows no_video on failure or
	 * cancel, and ends with the same dismiss and animPreg sequence as loadQuiz.
	 */
	private void cargarPreview() {
		ImageLoader.getInstance().loadImage(preview_url,
				new ImageLoadingListener() {

					public void onLoadingStarted(String imageUri, View view) {
					}

					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						rl_img.setVisibility(View.VISIBLE);
						img.setImageResource(R.drawable.no_video);
						pd.dismiss();
						animPreg();
					}

					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						rl_img.setVisibility(View.VISIBLE);
						img.setImageBitmap(loadedImage);
						pd.dismiss();
						animPreg();
					}

					public void onLoadingCancelled(String imageUri, View view) {
						rl_img.setVisibility(View.VISIBLE);
						img.setImageResource(R.drawable.no_video);
						pd.dismiss();
						animPreg();
					}
				});
	}

	private void enviarQuiz(final int resp_user) {
		// Stores the answer that endRetoValues later converts.
		respuestas[num_pregun] = "" + resp_user;
		enable(false);
		// Stops both timers so a timeout cannot submit again after a press; for a question without
		// a limit both are null.
		if (BCcountDown != null) {
			BCcountDown.stopChrono();
			BCcountDownBonito.cancel();
		}
		Handler handler = new Handler();
		// The 700 ms lets the button colour show; from a tap to finish takes 300 + 700 = 1000 ms.
		handler.postDelayed(new Runnable() {
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						// The correct answer, or any answer to a cuestionario, validacion or a
						// type containing "abiert", ends with RESULT_OK and verified; anything
						// else, including a timeout's -1, ends with result code 3.
						if (resp_user == respuesta_correcta) {
							verified = true;
							setResult(RESULT_OK, new Intent().putExtra(
									"verified", true));
							finish();
						} else if (type.equals("cuestionario") || type.equals("validacion") || type.contains("abiert")){
							verified = true;
							setResult(RESULT_OK, new Intent().putExtra(
									"verified", true));
							finish();
						} else {
							setResult(3, new Intent());
							finish();
						}	
					}
				});
			}
		}, 700);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		pause = false;
		if (BCcountDown != null) {
			BCcountDownBonito = new CountDownTimer(segundosPause, 10) {

				public void onTick(long millisUntilFinished) {
					float progressVal = ((float) millisUntilFinished / (tiempo * 1000));
					pw.setProgress((int) (progressVal * 360));
					pw.setText(String.valueOf((millisUntilFinished / 1000) + 1));
				}

				public void onFinish() {
					pw.setProgress(0);
					pw.setText("0");
				}

			}.start();
			BCcountDown.startChrono((segundosPause), new BCTimer.BCChronoInterface() {

				public void tickChrono(int leftSeconds) {
					tiempoSeg = leftSeconds * 1000;
				}

				public void endChrono() {
					// Only submits the timeout when the activity is not paused.
					if (!pause) {
						enviarQuiz(-1);					
					}
				}
			});
		}
	}
	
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
	 * Starts the wheel timer, ticking every 10 ms, and the BCTimer. The BCTimer's ticks track the
	 * milliseconds left and its end submits -1. The wheel shrinks from 360 and shows the whole
	 * seconds plus one: 9500 ms left shows "10".
	 */
	private void countDown() {
		BCcountDownBonito = new CountDownTimer(tiempo * 1000, 10) {

			public void onTick(long millisUntilFinished) {
				float progressVal = ((float) millisUntilFinished / (tiempo * 1000));
				pw.setProgress((int) (progressVal * 360));
				pw.setText(String.valueOf((millisUntilFinished / 1000) + 1));
			}

			public void onFinish() {
				pw.setProgress(0);
				pw.setText("0");
			}

		}.start();
		BCcountDown.startChrono((tiempo * 1000), new BCTimer.BCChronoInterface() {
			public void tickChrono(int leftSeconds) {
				tiempoSeg = leftSeconds * 1000;
			}

			public void endChrono() {
				if (!pause) {
					enviarQuiz(-1);				
				}
			}
		});
	}
}
