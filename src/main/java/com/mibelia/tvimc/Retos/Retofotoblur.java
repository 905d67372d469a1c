package com.mibelia.tvimc.Retos;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.mibelia.tvimc.Customs.BCTimer;
import com.mibelia.tvimc.Customs.BCTimer.BCChronoInterface;
import com.mibelia.tvimc.Customs.RelativeMasterBrain;
import com.mibelia.tvimc.Objects.Prueba.estadoPrueba;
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
import java.text.Collator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Reto que muestra una imagen borrosa y le fue quitando los efectos muestra una 
 * palabra o dígito que habra que decir para superarlo.
 * 
 * El funcionamiento es muy parecido al Reto por Fotos, a excepción de que esta
 * clase gestiona el blur de la imagen.
 * 
 *
 */
public class Retofotoblur extends RetoGenerico {
	/*
	 * Barra, o rueda, que indica los segundos que quedan.
	 */
	private ProgressWheel pw;
	/*
	 * Contenedor de la imagen.
	 */
	private RelativeLayout rl_img;
	/*
	 * Botón para parar la cuenta del contador.
	 */
	private Button btn_pause;
	/*
	 * Caja de texto donde se escribe la respuesta (Sólo aparece al darle al boton 
	 * de "Pausar".
	 */
	private EditText respuesta;
	/*
	 * Caja de texto donde se escribe el enunciado de la pregunta.
	 */
	private TextView pregunta;
	/*
	 * Botón para enviar la respuesta; aparece al ocultar la imagen.
	 */
	private Button btn_cnt;
	/*
	 * Array de las respuestas posibles
	 */
	private JSONArray respuestas_m = new JSONArray();
	/*
	 * Imagen que contiene la foto a responder.
	 */
	private ImageView image;
	/*
	 * JSON que se envía con el score.
	 */
	private JSONObject paramsJSON;
	private JSONArray array;
	private String tipo;
	private int tiempo; //Tiempo del que se dispone para resolver el quiz
	private int tiempoSeg; //Tiempo restante en milisegundos
	private int prueba_id;
	private Animation anim_fade_on;
	private ProgressDialog pd;
	private boolean pause;
	private boolean paused;
	private String fondo;
	private BCTimer BCcountDown;
	private CountDownTimer BCcountDownBonito;
	private int segundosPause;
	private DisplayImageOptions defaultOptions;

	private float blurIncremento;
	private float blurMax = 35.0F;
	private float blurActual = blurMax;

    private Bitmap imgOri;
	
	private ImageView rootView;
	private LinearLayout ll_btn;
	private LinearLayout ll_pw;

	private Collator compareOperator; //Esto hace que case in sensitive

	
	/*
	 * Valores que se envian para notificar que se ha superado o no el reto.
	 * 
	 * @see com.mibelia.tvimc.RetoGenerico#endRetoValues()
	 */
	@Override
	public JSONObject endRetoValues() {

		try {
	        JSONObject dataJSON = new JSONObject();
			paramsJSON = new JSONObject();

			paramsJSON.put("type", "quiz-"+tipo);
			paramsJSON.put("id_prueba", prueba_id);

			//Segundos que quedaban al responder
			dataJSON.put("mark", tiempoSeg / 1000);
			paramsJSON.put("data", dataJSON);

		} catch (JSONException e) {
			e.printStackTrace();
			// Callers get null, not a partial object, when building the JSON fails.
			paramsJSON = null;
		}
		return paramsJSON;
	}
	
	
	/*
	 * Si le damos al botón de ok envia el Quiz.
	 */
	private void initInputField() {
		respuesta.setOnEditorActionListener(new OnEditorActionListener(){

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if(actionId == EditorInfo.IME_ACTION_DONE)
				{
					enviarQuiz(false);
					handled = true;
				}
				return handled;
			}
		});

		RelativeMasterBrain.setSearchActivity(this);
	}

	@Override
	protected void onDestroy() {
		// Frees bitmaps and the loader's memory cache so the images are not held after the
		// activity is gone.
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
		array = null;
		image.setImageBitmap(null);
		Utils.nullViewDrawablesRecursive(findViewById(R.id.RootView));
		ImageLoader.getInstance().clearMemoryCache();
		System.gc();
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reto_foto_blur);
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		File cacheDir = StorageUtils.getOwnCacheDirectory(getApplicationContext(), "/Travel/.nomedia/");

		defaultOptions = new DisplayImageOptions.Builder()
		.displayer(new FadeInBitmapDisplayer(2000))
		.build();

		//Inicializamos el loaderImage para captura las imagenes y que no pete
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
		getApplicationContext())
		.threadPoolSize(10)
		
		.memoryCacheExtraOptions(480, 800)
		.memoryCache(new WeakMemoryCache())
		.discCache(new UnlimitedDiscCache(cacheDir))
		 .defaultDisplayImageOptions(defaultOptions)
		.build();

		ImageLoader.getInstance().init(config);

		compareOperator = Collator.getInstance(Locale.getDefault());
		compareOperator.setStrength(Collator.PRIMARY); //Esto hace que la comparacion sea case in sensitive

		//Layouts
		image = (ImageView) findViewById(R.id.imageUploadReto);
		rl_img = (RelativeLayout) findViewById(R.id.rl_img);
		rootView = (ImageView) findViewById(R.id.img_RootView);
		ll_btn = (LinearLayout) findViewById(R.id.ll_btn);

		//Respuesta
		respuesta = (EditText) findViewById(R.id.respuesta);
		// The visible-password variation with no suggestions keeps the keyboard from changing the
		// typed word before it is compared.
		respuesta.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		respuesta.setSingleLine();
		respuesta.setImeOptions(EditorInfo.IME_ACTION_DONE);
		respuesta.setImeActionLabel("Enviar",EditorInfo.IME_ACTION_DONE);
		respuesta.setOnFocusChangeListener(new View.OnFocusChangeListener() {
//		Si tiene el focus muestra el teclado
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
						}
			}
		});

		//Contador
		pw = (ProgressWheel)findViewById(R.id.pw_spinner);
		ll_pw = (LinearLayout)findViewById(R.id.ll_pw);
		btn_pause = (Button) findViewById(R.id.btn_pause);
		btn_cnt = (Button) findViewById(R.id.btn_cnt);
		btn_cnt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				enviarQuiz(false);
			}
		});

		//Pregunta
		pregunta = (TextView) findViewById(R.id.pregunta);
		pregunta.setVisibility(View.INVISIBLE);

		final Animation anim_fade_off = AnimationUtils.loadAnimation(this, R.anim.fade_off);
		// When the fade-out ends, the image is removed from layout and the send button appears
		// instead.
		anim_fade_off.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				rl_img.setVisibility(View.GONE);
				btn_cnt.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});


		anim_fade_on = AnimationUtils.loadAnimation(this, R.anim.fade_quiz);
		anim_fade_on.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				rl_img.setVisibility(View.VISIBLE);
				btn_pause.setVisibility(View.VISIBLE);
				btn_cnt.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});

		prueba_id = prueba.getPrueba_id();

		btn_pause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (paused)  {
					// Branch for coming back from the answer field to the image.
					btn_pause.setText("Responder");
					btn_pause.setVisibility(View.GONE);
					btn_cnt.setVisibility(View.GONE);
					
					// When the fade-in ends, the image and pause button show again and the send
					// button is hidden.
					rl_img.startAnimation(anim_fade_on);
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(respuesta.getWindowToken(), 0);
					respuesta.setVisibility(View.GONE);
					
					// Restarting the chronometer goes with a new visual timer started from
					// tiempoSeg, so both continue from where the pause stopped them.
					if (BCcountDown != null) {
					BCcountDown.restartChrono();
					
					BCcountDownBonito = new CountDownTimer(tiempoSeg, 1000) {
						public void onTick(long millisUntilFinished) {
							float fraction = (float) millisUntilFinished / (tiempo * 1000);
							int percent = (int) (fraction * 360f);
							pw.setProgress(percent);
							pw.setText(String.valueOf(((millisUntilFinished / 1000) + 1) ));
							
							blurActual = blurActual - blurIncremento;
							if(blurActual < 1) {
								aplicaBlur(1);
							} else {
								aplicaBlur(blurActual);
							}
						}
						public void onFinish() {
							pw.setProgress(0);
							pw.setText("0");
						}
					}.start();
					}
					
					paused = false;
				} else {	
					// Stops both timers while the image is hidden, so the time spent typing is not
					// counted and the blur stays as it was.
					if (BCcountDown != null) {
						BCcountDown.pauseChrono();
						BCcountDownBonito.cancel();
					}
					rl_img.startAnimation(anim_fade_off);
					respuesta.setVisibility(View.VISIBLE);
					respuesta.requestFocus();

					btn_pause.setText("Voltar a ver");
					// The forced keyboard is requested 400 ms later, after the answer field has
					// been made visible and asked for focus.
					final Handler mHandler = new Handler();
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
									.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
						}
					}, 400);
					paused = true;
				}

			}
		});

		initInputField();
		loadQuiz();
	}


	//Animacion que muestra el texto de la pregunta
	private void animPreg() {
		Animation anim_pregunta = AnimationUtils.loadAnimation(this, R.anim.fade_quiz);
		anim_pregunta.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}
			@Override
			public void onAnimationEnd(Animation arg0) {
				pregunta.setVisibility(View.VISIBLE);
				//Si no tiene tiempo, a los dos segundos se muestra la imagen
				if(tiempo == 0) {
					final Handler mHandler = new Handler();
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							anim();
						}
					}, 2000);
				} else { //Si tiene tiempo se llena el contador durante dos segundos y se muestra la imagen
					// Tick every 1 ms over 2000 ms so the dial fills smoothly from 0 to 360
					// degrees before the image shows. For example, 500 ms left gives 0.75 × 360 =
					// 270.
					new CountDownTimer(2000, 1) {
						public void onTick(long millisUntilFinished) {

							float fraction = (float)(2000-millisUntilFinished) / (2000);
							int percent = (int) (fraction * 360f);
							pw.setProgress(percent);
						}
						public void onFinish() {
							anim();
						}
					}.start();
				}
			}
		});
		pregunta.setVisibility(View.VISIBLE);
		pregunta.startAnimation(anim_pregunta);
	}


	//Animacion que muestra la imagen
	private void anim() {
		Animation anim_btnes = AnimationUtils.loadAnimation(this, R.anim.fade_quiz_corto);
		anim_btnes.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				rl_img.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				rl_img.setVisibility(View.VISIBLE);
				animBot();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		rl_img.setVisibility(View.VISIBLE);
		rl_img.startAnimation(anim_btnes);
	}


	//Animacion que sube los botones desde abajo
	private void animBot() {
		//Animacion para los botones inferiores
		Animation anim_btnes = AnimationUtils.loadAnimation(this, R.anim.slide_in_from_bottom);

		anim_btnes.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				ll_btn.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				ll_btn.setVisibility(View.VISIBLE);

				//Arranca la cuenta atras si el reto tiene tiempo
			if (tiempo != 0) {
				BCcountDown = new BCTimer();
				countDown();
			}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});

		ll_btn.setVisibility(View.VISIBLE);
		ll_btn.startAnimation(anim_btnes);
	}


	/*
	 * Carga los datos del Reto
	 */
	public void loadQuiz() {

		
		try {
			
			// runOnUiThread runs at once when called on the UI thread, as it is from onCreate, so
			// pd exists before the load callbacks dismiss it.
			runOnUiThread(new Runnable(){
				@Override
				public void run(){
					pd = new ProgressDialog(Retofotoblur.this);
					pd.setMessage(getResources().getString(R.string.cargando));
					pd.show();
                    pd.setContentView(R.layout.custom_progressdialog);
                    TextView tv1 = (TextView) pd.findViewById(R.id.txt_progres);
                    tv1.setText(getResources().getString(R.string.cargando));
				}
			});

			JSONObject json = prueba.getData();
			array = new JSONArray(json.getString("preguntas")); 
			final JSONObject json1 = array.getJSONObject(0);
			tipo = json.getString("type");
			
			if (!json.isNull("fondo")) {
				fondo = json.getString("fondo");
			}
			else{
				fondo = "";
			}

			
			pregunta.setText(json1.getString("pregunta").toUpperCase());
	
			//Añadimos las posibles respuestas a un array
			try {
				// If "respuestas" is missing, respuestas_m keeps its value (initially an empty
				// array), so no typed answer can match.
				respuestas_m = json1.getJSONArray("respuestas");
			}
			catch (Exception e) {
			}
			
			//Si hay tiempo disponible se muestra el contador
			if (!json.isNull("tiempo")) { 
				tiempo = json.getInt("tiempo");
				// Blur removed per tick; the visual timers tick once a second, so tiempo = 10
				// gives 35 / 10 = 3.5 per tick. When tiempo is 0 this line is skipped,
				// blurIncremento stays 0 and no timer starts, so the image stays at full blur.
				blurIncremento = blurMax / tiempo; //Cuanto se le va a ir quitando el blur a la imagen
				ll_pw.setVisibility(View.VISIBLE);
			}
			else {
				tiempo = 0;
				ll_pw.setVisibility(View.GONE);
			}
			
			if (tiempo != 0) {
				ll_pw.setVisibility(View.VISIBLE);
			}
			else {
				ll_pw.setVisibility(View.GONE);
			}
			
			//Si hay fondo se carga primero y después la imagen del reto
			if (!fondo.equals("")) {
				ImageLoader.getInstance().loadImage(fondo, new SimpleImageLoadingListener() {

			        @Override
			        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							//Ponemos el fondo
							ImageLoader.getInstance().displayImage(fondo, rootView, defaultOptions);
							try {
								ImageLoader.getInstance().loadImage(Utils.urlImage+json1.getString("img"), new SimpleImageLoadingListener() {
									@Override
									public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
										if (isFinishing()) return;
										// The unblurred original is kept so each step blurs it
										// afresh instead of blurring an already blurred bitmap.
										imgOri = loadedImage;
										// The first image shown is at maximum blur (35).
										image.setImageBitmap(Utils.blurBitmap(loadedImage,(int)blurMax));
										pd.dismiss();
										animPreg();
									}

									@Override
									public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
										if (isFinishing()) return;
										pd.dismiss();
										finish();
									}
								});
							}
							catch (Exception e) {
							}
			        }

			        @Override
			        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			        	onLoadingComplete(imageUri, view, null);
			        }
			    });
			}
			else {
				ImageLoader.getInstance().loadImage(Utils.urlImage+json1.getString("img"), new SimpleImageLoadingListener() {
		
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						if (isFinishing()) return;
						imgOri = loadedImage;
						image.setImageBitmap(Utils.blurBitmap(loadedImage,(int)blurMax));
						pd.dismiss();
						animPreg();
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						if (isFinishing()) return;
						pd.dismiss();
						finish();
					}
				});
			}
							
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * Comprueba los datos introducidos en la caja de texto y en función del resultado notifica
	 * el estado del Reto.
	 */
	private void enviarQuiz(boolean acabaTiempo) {
		boolean acierto = false;
		//Respuesta del usuario
		String rU = respuesta.getText().toString().trim().replace("'", ""); //trim y replace para evitar errores de codificación.
		// A blank answer is rejected only when the user submits it. When time runs out, a blank
		// answer is still judged, and normally fails.
		if(rU.equals("") && !acabaTiempo) {
			if ( !isFinishing())
				//mostramos un toast si el campo se ha dejado en blanco
				Toast.makeText(this, getResources().getString(R.string.dejado_blanco_introduce), Toast.LENGTH_SHORT).show();
		} else {
			
			//Escondemos el teclado para volver a la app
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(respuesta.getWindowToken(), 0);

			
			//Comprobamos las respuestas
			try {
				for (int j = 0; j < respuestas_m.length(); j++) {
					//Respuesta posible
					String r = respuestas_m.get(j).toString().trim().replace("'", ""); //trim y replace para evitar errores de codificación.
					// PRIMARY strength makes the comparison ignore case and accents. With the
					// default locale, "Árbol" and "arbol" both match.
					if (compareOperator.compare(rU, r) == 0) { //Si las dos cadenas son iguales
						acierto = true;
						break;
					} else {
						acierto = false;
					}
				}				
			} catch (JSONException e) {
				e.printStackTrace();
				}
			
			//paramos el contador si seguía corriendo
				if (BCcountDown != null) {
					BCcountDown.stopChrono();
					BCcountDownBonito.cancel();
					BCcountDown = null;
				}
			//marcamos según la respuesta
			if (acierto) {
				prueba.setEstado(estadoPrueba.SUPERADO);
				try {
					endReto(new RetoGenericoInterface() {
						@Override
						public void endRetoWithState(EndRetoResultState estado, Object result) {

							if (estado == EndRetoResultState.FINISH) {
								 setResult(RESULT_OK, new Intent());
								 finish();
							}
							else {
								if ( !isFinishing()) {
                                    Toast.makeText(getApplicationContext(),(String)result, Toast.LENGTH_LONG).show();
                                }
							}
						}
					}
					);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			else if (tipo.equals("cuestionario") || tipo.equals("validacion")) { 
				prueba.setEstado(estadoPrueba.SUPERADO);
				try {
					endReto(new RetoGenericoInterface() {
						@Override
						public void endRetoWithState(EndRetoResultState estado, Object result) {

							if (estado == EndRetoResultState.FINISH) {
								 setResult(RESULT_OK, new Intent());
								 finish();
							} else {
								if ( !isFinishing())
								Toast.makeText(getApplicationContext(),(String)result, Toast.LENGTH_LONG).show();
							}
						}
					}
					);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			else if(tipo.contains("abiert")) {
				prueba.setEstado(estadoPrueba.SUPERADO_ABIERTO);
				try {
					endReto(new RetoGenericoInterface() {
						@Override
						public void endRetoWithState(EndRetoResultState estado, Object result) {

							if (estado == EndRetoResultState.FINISH) {
								 setResult(RESULT_OK, new Intent());
								 finish();
							} else {
								if ( !isFinishing())
								Toast.makeText(getApplicationContext(),(String)result, Toast.LENGTH_LONG).show();
							}
						}
					}
					);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
	
			else //respuesta errónea
			{
				prueba.setEstado(estadoPrueba.NO_SUPERADO);
				try {
					endReto(new RetoGenericoInterface() {
						@Override
						public void endRetoWithState(EndRetoResultState estado, Object result) {

							if (estado == EndRetoResultState.FINISH) {
								 setResult(RESULT_OK, new Intent());
								 finish();
							}
							else if (estado == EndRetoResultState.FINISHNOSUPERA) {
								setResult(RESULT_CANCELED, new Intent().putExtra("salir", false));
								finish();
							}
							else if (estado == EndRetoResultState.REPETIR) {
								reset();
							} else {
								if ( !isFinishing())
								Toast.makeText(getApplicationContext(),(String)result, Toast.LENGTH_LONG).show();
							}
						}
					}
					);
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Used only after a REPETIR result. It starts a new full tiempo round.
	 */
	private void reset() {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// Blur goes back to the maximum and the layout goes back to "image visible, answer hidden"
		// before the new countdown starts.
		blurActual = blurMax;
		paused = false;
		btn_cnt.setVisibility(View.GONE);
		btn_pause.setVisibility(View.VISIBLE);
		rl_img.setVisibility(View.VISIBLE);
		respuesta.setVisibility(View.GONE);
		rl_img.requestFocus();
		
		BCcountDown = new BCTimer();
		countDown();
	}

	/*
	 * Cuando el Reto comienza los contadores continuan.
	 */
	@Override
	public void onResume() {
		super.onResume();
		pause = false;
		// BCcountDown is only non-null once a timed round has started, so nothing restarts before
		// the image shows or when tiempo is 0.
		if (BCcountDown != null) {
		if (!paused) {
		BCcountDownBonito = new CountDownTimer(segundosPause, 1000) {
			public void onTick(long millisUntilFinished) {
				float fraction = (float) millisUntilFinished / (tiempo * 1000);
				int percent = (int) (fraction * 360f);
				pw.setProgress(percent);
				pw.setText(String.valueOf(((millisUntilFinished / 1000) + 1) ));
				
				blurActual = blurActual - blurIncremento;
				if(blurActual < 1) {
					aplicaBlur(1);
				} else {
					aplicaBlur(blurActual);
				}
				
			}
			public void onFinish() {
				pw.setProgress(0);
				pw.setText("0");
			}
		}.start();

		}
		BCcountDown.startChrono(segundosPause, new BCChronoInterface() {
			@Override
			public void tickChrono(int numero) {
				tiempoSeg = numero * 1000; //Tiempo restante en milisegundos
			}

			@Override
			public void endChrono() {
				// pause is the lifecycle flag set in onPause; it is separate from paused, which
				// tracks the answer button. Time running out only submits while the activity is in
				// the foreground.
				if (!pause) {
					enviarQuiz(true);
				}
			}

		});
		if (paused) {
			BCcountDown.pauseChrono();
		}
		}
	}


	/*
	 * Cuando el Reto se para los contadores tambien.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (BCcountDown != null) {
			BCcountDown.stopChrono();
			BCcountDownBonito.cancel();
		}
		// Saves the remaining time so onResume can start new timers from this point rather than
		// from the full tiempo.
		segundosPause = tiempoSeg;
		pause = true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	private void aplicaBlur(final float blur){
		runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	// Posted to the UI thread because this replaces the ImageView bitmap.
            	image.setImageBitmap(Utils.blurBitmap(imgOri,(int)blur));
            }
        });
	}
	
	private void countDown() {
		//Cuenta atras visual que va quitando el blur
		BCcountDownBonito = new CountDownTimer(tiempo * 1000, 1000) {
			public void onTick(long millisUntilFinished) {
				// Dial fraction is measured against the full tiempo, not the current timer's
				// length. With tiempo = 10 and 5000 ms left, 0.5 × 360 = 180 degrees; the text
				// shows 5000 / 1000 + 1 = 6.
				float fraction = (float) millisUntilFinished / (tiempo * 1000);
				int percent = (int) (fraction * 360f);
				pw.setProgress(percent);
				pw.setText(String.valueOf(((millisUntilFinished / 1000) + 1) ));
				
				// blurActual carries over between pauses, resumes and timers, so blur keeps
				// dropping from where it was. Example with 3.5 per tick: 35 → 31.5 → … → 0,
				// clamped to 1, so the sharpest image is drawn with blur 1, never 0.
				blurActual = blurActual - blurIncremento;
				if(blurActual < 1) {
					aplicaBlur(1);
				} else {
					aplicaBlur(blurActual);
				}
			}
			public void onFinish() {
				pw.setProgress(0);
				pw.setText("0");
			}
		}.start();

		//Cuenta atras que envia el quiz al acabar el tiempo
		BCcountDown.startChrono(tiempo * 1000, new BCChronoInterface() {
			@Override
			public void tickChrono(int numero) {
				tiempoSeg = numero * 1000; //Tiempo restante en milisegundos
			}

			@Override
			public void endChrono() {
				if (!pause) {
					enviarQuiz(true);
				}
			}
		});
	}
}
