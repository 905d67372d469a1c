/*
 * Runs a timed free-text question challenge. loadQuiz reads the challenge data and may load a
 * background image; then animPreg fades in the question and, when a time limit is set, starts the
 * countdown. The answer is submitted by the keyboard's Done action, or with acabaTiempo true when
 * the BCTimer chrono ends. enviarQuiz matches it against the accepted answers, sets the challenge
 * state and hands off to endReto, which uses endRetoValues for the payload. A CountDownTimer
 * drives only the progress wheel, and a BCTimer whose end submits; onPause stops both and saves
 * the time left, and onResume restarts both from it.
 */
package com.mibelia.tvimc.Retos;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mibelia.tvimc.Customs.BCTimer;
import com.mibelia.tvimc.Customs.RelativeMasterBrain;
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
import java.text.Collator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Retopregunta extends RetoGenerico {

    private TextView pregunta;

    /**
     * tipo decides how a wrong answer is scored in enviarQuiz; fondo is the background image URI,
     * or the empty string when the data has none.
     */
    private String tipo, fondo;
    private int num_preguntas;
    /**
     * pause is true between onPause and onResume, and blocks a chrono ending from submitting.
     * validate keeps the last match result and is sent as "verified".
     */
    private boolean pause, validate;


    /**
     * respuestas_m stays null when the data has no "respuestasm" key; the match loop then never
     * runs and every answer counts as wrong.
     */
    private JSONArray preguntas, respuestas_m;

    private String[] resArray;

    /**
     * tiempo is the limit in seconds, where 0 means untimed and no timer is ever started.
     * tiempoSeg is the time left in milliseconds, updated on each chrono tick.
     */
    private int tiempo, tiempoSeg;

    /**
     * segundosPause holds milliseconds, not seconds: the time left when the screen paused, used as
     * the restart length in onResume.
     */
    private int prueba_id, segundosPause;

    private AlertDialog.Builder builder;
    private EditText respuesta;
    private ProgressBar progres;
    private ProgressWheel pw;
    private LinearLayout ll_pw;
    /**
     * Collator at PRIMARY strength, so answers that differ only in case or accents compare equal.
     */
    private Collator compareOperator;
    /**
     * BCcountDown is non-null only while a timed answer is pending; onPause, onResume and
     * enviarQuiz use that to decide whether timers must be stopped or restarted.
     */
    private BCTimer BCcountDown;
    private ImageView rootView;
    /**
     * Runs next to BCcountDown and only redraws the wheel; it never submits.
     */
    private CountDownTimer BCcountDownBonito;

    private JSONObject paramsJSON;

    @Override
    protected void onDestroy() {
        // Drops the background bitmap and the drawables under the root view, then empties the
        // shared image loader's memory cache, so the images are not kept after the activity goes.
        rootView.setImageBitmap(null);
        Utils.nullViewDrawablesRecursive(findViewById(R.id.RootView));
        ImageLoader.getInstance().clearMemoryCache();
        System.gc();
        super.onDestroy();
    }

	private void animPreg(){
		// Fades the question in, then fills the wheel over two seconds before the answer countdown
		// begins.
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
				// 2000 ms run with a 1 ms tick interval, used only to animate the wheel from empty
				// to full.
				new CountDownTimer(2000, 1) {

					@Override
					public void onFinish() {
                        // The BCTimer is created even when paused, so that onResume finds
                        // BCcountDown non-null and starts the countdown with the full tiempo*1000
                        // stored in segundosPause.
                        if(tiempo!=0) {
                            BCcountDown = new BCTimer();
                            if(pause)
                                segundosPause = tiempo*1000;
                            else
                                countDown();
                        }
					}

					@Override
					public void onTick(long millisUntilFinished) {
						// Elapsed fraction: with 500 ms left, (2000-500)/2000 = 0.75, drawn as 270
						// of the wheel's 360 degrees.
						float pfin = (float) (2000 - millisUntilFinished) / 2000.0f;
						pw.setProgress((int) (360 * pfin));
					}
				}.start();
			}
		});
		pregunta.startAnimation(anim_pregunta);
	}
	
	/**
	 * Calls the superclass directly, because onBackPressed is overridden to show the exit dialog
	 * and would only open it again.
	 */
	private void onBack() {
		super.onBackPressed();
	};
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.reto_pregunta);

		
		// The image loader is set up here, before loadQuiz uses it for the background. It uses a
		// disc cache under the app's own cache directory, a weak memory cache and ten loader
		// threads.
		File cacheDir = StorageUtils.getOwnCacheDirectory(
				getApplicationContext(), "/MasterChef/.nomedia/");
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
				.cacheInMemory().cacheOnDisc().showStubImage(R.drawable.placeholder).build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext()).threadPoolSize(10)
				.memoryCacheExtraOptions(480, 800)
				.memoryCache(new WeakMemoryCache()).discCache(new UnlimitedDiscCache(cacheDir))
				.defaultDisplayImageOptions(defaultOptions).build();
		ImageLoader.getInstance().init(config);

		
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Opens the soft keyboard at once, so the player can type without tapping the field first.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		compareOperator = Collator.getInstance(Locale.getDefault());
        compareOperator.setStrength(Collator.PRIMARY);

		builder = new AlertDialog.Builder(this);
		// Exit confirmation. Yes hides the keyboard and leaves through onBack; No closes the
		// dialog and reopens the keyboard. setCancelable(false) means only these buttons can close
		// it.
		builder.setMessage(getResources().getString(R.string.salir))
				.setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.si),
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									final int id) {
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(respuesta.getWindowToken(), 0);
								onBack();
							}
						})
				.setNegativeButton(getResources().getString(R.string.no),
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									final int id) {
								dialog.cancel();
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
							}
						});

        respuesta = (EditText) findViewById(R.id.respuesta);
        // The visible-password variation, combined with no-suggestions, keeps the keyboard from
        // offering or applying corrections to the typed answer.
        respuesta.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        respuesta.setSingleLine();
        respuesta.setImeOptions(EditorInfo.IME_ACTION_DONE);
        respuesta.setImeActionLabel("Enviar", EditorInfo.IME_ACTION_DONE);
        pw = (ProgressWheel) findViewById(R.id.pw_spinner);
        ll_pw = (LinearLayout) findViewById(R.id.ll_pw);
		pregunta= (TextView) findViewById(R.id.pregunta);
        pregunta.setVisibility(View.INVISIBLE);
        rootView = (ImageView) findViewById(R.id.img_RootView);

        Collator.getInstance(Locale.getDefault());

		// prueba is supplied by RetoGenerico; its id is kept for the payload built in
		// endRetoValues.
		prueba_id = prueba.getPrueba_id();
			
		// The Done listener must be in place before loadQuiz can start a timer that ends in
		// enviarQuiz.
		initInputField();
	
		loadQuiz();
		
	};
	
	private void initInputField() {

        respuesta.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the Done action submits; returning true consumes it, and any other action
                // falls through to the default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    enviarQuiz(false);
                    handled = true;
                }
                return handled;
            }
        });
		RelativeMasterBrain.setSearchActivity(this);
	
	}
	
	public void onBackPressed() {

		// A new dialog is built from the shared builder on each press; it is not shown once the
		// activity is finishing.
		AlertDialog alert = builder.create();
		if(!isFinishing())
		alert.show();
		

	}
	
	private void enviarQuiz(boolean acabaTiempo) {
        boolean acierto = false;
		// Apostrophes are removed and outer spaces trimmed, the same as for each accepted answer,
		// so "l'eau" and "leau" match.
		String resU = respuesta.getText().toString().trim().replace("'", "");
        // An empty answer typed by the player is refused with a toast and nothing is submitted.
        // When time runs out, an empty answer is still judged and counts as wrong.
        if(resU.equals("") && !acabaTiempo){
            if(!isFinishing())
            Toast.makeText(this, getResources().getString(R.string.dejado_blanco_introduce), Toast.LENGTH_SHORT).show();
        }else{
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(respuesta.getWindowToken(), 0);
            String res1;
            try {
                // Accent- and case-insensitive match against the accepted answers
                for(int j=0; respuestas_m != null && j<respuestas_m.getJSONArray(0).length();j++){
                    res1 = respuestas_m.getJSONArray(0).get(j).toString().trim().replace("'", "");
                    if (compareOperator.compare(resU, res1) == 0) {
                        acierto = true;
                        break;
                    } else {
                        acierto = false;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Both timers are stopped and dropped before endReto, so neither endChrono nor a later
            // onResume can fire a second submission after this one.
            if(BCcountDown!=null){
                BCcountDown.stopChrono();
                BCcountDownBonito.cancel();
                BCcountDown = null;

            }
            // Kept for endRetoValues, which endReto is expected to call for the payload.
            validate = acierto;
            if(acierto){
                prueba.setEstado(Prueba.estadoPrueba.SUPERADO);
                try {
                    endReto(new RetoGenerico.RetoGenericoInterface() {
                        @Override
                        public void endRetoWithState(EndRetoResultState estado, Object result) {
                            if (estado == EndRetoResultState.FINISH) {
                                setResult(RESULT_OK, new Intent());
                                finish();
                            } else {
                                if(!isFinishing())
                                Toast.makeText(getApplicationContext(), (String) result, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else{
                // For these two types a wrong answer still passes; validate stays false, so the
                // payload reports it as not verified.
                if(tipo.equals("cuestionario") || tipo.equals("validacion")){
                    prueba.setEstado(Prueba.estadoPrueba.SUPERADO);
                    try {
                        endReto(new RetoGenerico.RetoGenericoInterface() {
                            @Override
                            public void endRetoWithState(EndRetoResultState estado, Object result) {
                                if (estado == EndRetoResultState.FINISH) {
                                    setResult(RESULT_OK, new Intent());
                                    finish();
                                } else {
                                	 if(!isFinishing())
                                    Toast.makeText(getApplicationContext(), (String) result, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }else {
                    // Types containing "abiert" accept any answer with a separate state,
                    // SUPERADO_ABIERTO.
                    if(tipo.contains("abiert")){
                        prueba.setEstado(Prueba.estadoPrueba.SUPERADO_ABIERTO);
                        try {
                            endReto(new RetoGenerico.RetoGenericoInterface() {
                                @Override
                                public void endRetoWithState(EndRetoResultState estado, Object result) {
                                    if (estado == EndRetoResultState.FINISH) {
                                        setResult(RESULT_OK, new Intent());
                                        finish();
                                    } else {
                                    	if(!isFinishing())
                                        Toast.makeText(getApplicationContext(), (String) result, Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }else{
                        // Only the remaining types can fail. endReto's REPETIR result restarts the
                        // attempt through reset instead of closing the screen.
                        prueba.setEstado(Prueba.estadoPrueba.NO_SUPERADO);
                        try {
                            endReto(new RetoGenerico.RetoGenericoInterface() {
                                @Override
                                public void endRetoWithState(EndRetoResultState estado, Object result) {
                                    if (estado == EndRetoResultState.FINISH) {
                                        setResult(RESULT_OK, new Intent());
                                        finish();
                                    } else if(estado == EndRetoResultState.FINISHNOSUPERA){
                                        // The "salir" extra set to false goes back to the caller on a failed attempt.
                                        setResult(RESULT_CANCELED, new Intent().putExtra("salir", false));
                                        finish();
                                    } else if(estado == EndRetoResultState.REPETIR){
                                        reset();
                                    }
                                    else {
                                    	if(!isFinishing())
                                        Toast.makeText(getApplicationContext(), (String) result, Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        } catch (Exception e) {

                        }
                    }

                }
            }
        }

	}

    /**
     * Starts a new attempt after a failure: reopens the keyboard, focuses the field and, if timed,
     * starts fresh timers with the full limit.
     */
    private void reset() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

        respuesta.requestFocus();
        if(tiempo!=0) {
            BCcountDownBonito = new CountDownTimer(tiempo*1000, 10) {
                @Override
                public void onTick(long millisUntilFinished) {

                    float pfin = (float) millisUntilFinished
                            / (float) (tiempo * 1000);
                    pw.setProgress((int) (360 * pfin));
                    pw.setText(String.valueOf((millisUntilFinished) / 1000 + 1));
                }

                @Override
                public void onFinish() {
                    pw.setProgress(0);
                    pw.setText("0");
                }
            }.start();
            BCcountDown = new BCTimer();
            // countDown cancels the wheel timer just started above and starts its own with the
            // same length, tiempo*1000.
            countDown();
        }
    }

    @Override
    public void onResume(){
    	super.onResume();
    	// Cleared first so that a chrono restarted below can submit when it ends.
    	pause = false;
    	if(BCcountDown!=null){
    		 // The wheel fraction still divides by the full tiempo*1000, so it resumes where it
    		 // stopped. With tiempo 30 and 12000 ms saved, it restarts at 144 degrees.
    		 BCcountDownBonito = new CountDownTimer(segundosPause, 10) {
                 @Override
                 public void onTick(long millisUntilFinished) {
                     float pfin = (float) millisUntilFinished
                             / (float) (tiempo * 1000);
                     pw.setProgress((int) (360 * pfin));
                     pw.setText(String.valueOf((millisUntilFinished) / 1000 + 1));
                 }

                 @Override
                 public void onFinish() {
                     pw.setProgress(0);
                     pw.setText("0");
                 }
             }.start();
             // The chrono continues from the saved milliseconds rather than from the full limit.
             BCcountDown.startChrono(segundosPause, new BCTimer.BCChronoInterface() {
                 @Override
                 public void tickChrono(int leftSeconds) {
                     tiempoSeg = leftSeconds * 1000;
                 }

                 @Override
                 public void endChrono() {
                     if(!pause)
                         enviarQuiz(true);
                 }
             });

    	}
    }
    
    @Override
    public void onPause(){
    	// segundosPause is copied from the last tick even when no timer runs; onResume only uses
    	// it when BCcountDown is set.
    	super.onPause();
    	if(BCcountDown!=null){
    		BCcountDown.stopChrono();
    		BCcountDownBonito.cancel();
    	}
    	segundosPause = tiempoSeg;
    	pause = true;
    	
    }

	/**
	 * Starts a full-length countdown. The wheel shows whole seconds rounded up: 29500 ms left
	 * gives text "30" and 354 degrees out of 30 s. The chrono's end submits the current answer
	 * with acabaTiempo true.
	 */
	private void countDown() {
        // Cancels a running wheel timer first so that two timers never draw on the wheel at once.
        if(BCcountDownBonito!=null)
            BCcountDownBonito.cancel();
        BCcountDownBonito = new CountDownTimer(tiempo*1000, 10) {
            @Override
            public void onTick(long millisUntilFinished) {
                float pfin = (float) millisUntilFinished
                        / (float) (tiempo * 1000);
                pw.setProgress((int) (360 * pfin));
                pw.setText(String.valueOf((millisUntilFinished) / 1000 + 1));
            }

            @Override
            public void onFinish() {
                pw.setProgress(0);
                pw.setText("0");
            }
        }.start();
        BCcountDown.startChrono(tiempo*1000, new BCTimer.BCChronoInterface() {
            @Override
            public void tickChrono(int leftSeconds) {
                // leftSeconds is in whole seconds, so the time saved on pause is rounded to the
                // last tick.
                tiempoSeg = leftSeconds * 1000;
            }

            @Override
            public void endChrono() {
                if(!pause)
                    enviarQuiz(true);
            }
        });
	}
	
	public void loadQuiz() {
		try {

            // If "type", "preguntas" or a usable "tiempo" is missing, the outer catch prints the
            // error and animPreg is never reached. The question then stays invisible and no timer
            // starts.
            JSONObject json = prueba.getData();
            tipo = json.getString("type");
            if(!json.isNull("fondo"))
            fondo = json.getString("fondo");
            else
                fondo="";
            preguntas = json.getJSONArray("preguntas");
            // Only the first question is shown, even when "preguntas" holds more.
            pregunta.setText(""+preguntas.get(0));
            num_preguntas = preguntas.length();
            try{
            // "respuestasm" is optional; its absence is ignored and respuestas_m stays null.
            respuestas_m = json.getJSONArray("respuestasm");
            }catch(Exception e){}


            // A null or missing "tiempo" means untimed: tiempo 0 hides the wheel and no timers are
            // created.
            if(!json.isNull("tiempo")){
                tiempo = json.getInt("tiempo");
                ll_pw.setVisibility(View.VISIBLE);
            }
            else{
                tiempo=0;
                ll_pw.setVisibility(View.GONE);
            }

            if(tiempo!=0)
            	ll_pw.setVisibility(View.VISIBLE);
            else{
            	ll_pw.setVisibility(View.GONE);
            }
            resArray = new String[num_preguntas];

			
            if(!fondo.equals("")){
            	// The question is animated in on success, failure and cancel alike, so a bad image
            	// URI only drops the background. On success the cached image is shown with a
            	// two-second fade.
            	ImageLoader.getInstance().loadImage(fondo, new SimpleImageLoadingListener(){
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                         				.displayer(new FadeInBitmapDisplayer(2000)).build();
                         		ImageLoader.getInstance().displayImage(fondo, rootView, defaultOptions);
                         		animPreg();
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						animPreg();
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						animPreg();
					}
            	});
				
			}else
				animPreg();

		} catch (Exception e) {
            e.printStackTrace();
		}

	}

	@Override
	public JSONObject endRetoValues() {
		try {
            JSONObject dataJSON = new JSONObject();

            JSONArray array = new JSONArray();
            array.put(respuesta.getText().toString());
            dataJSON.put("respuestas", array);
            if(!tipo.equals("cuestionario")){
                dataJSON.put("verified", validate);
            }

			paramsJSON = new JSONObject();
			paramsJSON.put("type", "pregunta-" + tipo);
			paramsJSON.put("id_prueba", prueba_id);
            paramsJSON.put("data",dataJSON);
		} catch (JSONException e) {
			e.printStackTrace();
            paramsJSON=null;
		}
		return paramsJSON;
	}

}
