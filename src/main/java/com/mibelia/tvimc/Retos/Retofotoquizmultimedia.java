/*
 * Runs a single-question photo quiz, timed or untimed. onCreate reads the challenge data from
 * prueba and loadQuiz loads an optional background and then the question image. Only after those
 * loads does animPreg fade in the question and reveal up to four answer buttons. A tap or the
 * countdown's end reaches enviarQuiz, which grades the answer, sets the prueba state and hands
 * over to endReto. The activity then finishes, shows a message or resets. Two timers run together:
 * a CountDownTimer that only draws the progress wheel, and a BCTimer whose end submits a timeout;
 * onPause and onResume stop and restart both.
 */
package com.mibelia.tvimc.Retos;

import android.app.Activity;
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

/**
 * prueba and endReto are neither declared nor imported here, so they come from RetoGenerico.
 */
public class Retofotoquizmultimedia extends RetoGenerico {
    /**
     * Time limit in seconds from the data's "tiempo"; 0 means untimed, which hides the wheel and
     * starts no timers.
     */
    private int tiempo;
    private LinearLayout ll_btn, ll_pw;
    private TextView pregunta;
    private TextView boton1, boton2, boton3, boton4;
    private ImageView img, rootView;
    private RelativeLayout rl_img;
    private int num_respuestas;
    private JSONObject json;
    /**
     * Parsed "preguntas" array; only its first object is read, for the image, text, answers and
     * correct index.
     */
    private JSONArray array;
    private int num_preguntas;
    private JSONObject paramsJSON;
    /**
     * 1-based number of the correct button, compared with the tapped button's number in the
     * listeners and in enviarQuiz.
     */
    private int respuesta_correcta;
    private ProgressDialog pd;
    private ProgressWheel pw;
    /**
     * Background image URL, or "" when absent; loadQuiz loads it before the question image only
     * when non-empty.
     */
    private String fondo;
    /**
     * Set to a fresh BCTimer just before each countDown call and nulled in enviarQuiz's delayed
     * step; onPause and onResume test it to decide whether any timer needs stopping or restarting.
     */
    private BCTimer BCcountDown;
    /**
     * Wheel-only timer, created in countDown and onResume together with a running BCcountDown,
     * which is why it is cancelled whenever BCcountDown is non-null.
     */
    private CountDownTimer BCcountDownBonito;
    private String type;
    /**
     * Last tickChrono value multiplied by 1000, the same unit countDown passes to startChrono.
     */
    private int tiempoSeg;
    /**
     * Copy of tiempoSeg taken in onPause; onResume restarts both timers from it.
     */
    private int segundosPause;
    /**
     * Whether the answer matched respuesta_correcta; endRetoValues reports it even when a miss
     * still counts as passed.
     */
    private boolean verified;
    /**
     * Single slot holding the submitted button number as a string, or "-1" after a timeout.
     */
    private String[] respuestas;
    private int prueba_id;
    /**
     * True between onPause and onResume (reset also clears it), so a chrono that ends in that
     * window does not submit an answer.
     */
    private boolean pause;
    private DisplayImageOptions defaultOptions;


    /**
     * Builds {"type":"fotoquiz-<type>","id_prueba":…,"data":{"verified":…}} and, for cuestionario
     * and validacion, adds the answer as a 0-based index: tapping button 3 stores "3" and gives
     * respuestas [2], a timeout's "-1" gives [-2]. Returns null if any put fails.
     */
    @Override
    public JSONObject endRetoValues() {
        try {
            JSONObject dataJSON = new JSONObject();
            // Rebuilt on each call, so values from an earlier call are never carried over.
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
            e.printStackTrace();
            return null;
        }
        return paramsJSON;
    }


    /**
     * Fades in the question, then reveals the buttons. Untimed quizzes wait 2000 ms and show them
     * directly; timed ones first fill the wheel over 2000 ms and then run animBoton, which starts
     * the countdown.
     */
    private void animPreg() {
        Animation anim_pregunta = AnimationUtils.loadAnimation(Retofotoquizmultimedia.this, R.anim.fade_quiz);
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
                // With no time limit the buttons appear after a plain 2000 ms delay, without the
                // wheel lead-in or its button fade.
                if (tiempo == 0) {
                    final Handler handlerDelayed = new Handler();
                    handlerDelayed.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ll_btn.setVisibility(View.VISIBLE);
                            crearBotonoes();
                            final int tiempo_ms = tiempo * 1000;

                            if (tiempo != 0) {
                                BCcountDown = new BCTimer();
                                countDown();
                            }
                        }
                    }, 2000);
                } else {
                    // Lead-in fill grows with elapsed time: with 500 ms left, (2000 - 500) / 2000
                    // = 0.75, so 270 of 360 degrees.
                    new CountDownTimer(2000, 1) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            float left = 2000 - millisUntilFinished;
                            float angle = (left / 2000);
                            pw.setProgress((int) (angle * 360));
                        }

                        @Override
                        public void onFinish() {
                            // The buttons fade in only after the fill ends, so the answer
                            // countdown never overlaps the lead-in.
                            animBoton();
                        }
                    }.start();
                }


            }
        });
        pregunta.startAnimation(anim_pregunta);
    }

    /**
     * Fades in the button row, then fills the button texts and, when timed, assigns a fresh
     * BCTimer before countDown, which needs BCcountDown set.
     */
    private void animBoton() {
        Animation anim_btnes = AnimationUtils.loadAnimation(Retofotoquizmultimedia.this, R.anim.fade_quiz_corto);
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
                final int tiempo_ms = tiempo * 1000;
                if (tiempo != 0) {
                    BCcountDown = new BCTimer();
                    countDown();
                }
            }
        });
        ll_btn.startAnimation(anim_btnes);

    }

    /**
     * Shows as many buttons as the first question has answers, labelled in order. Two or three
     * answers hide the rest; any other count shows all four, labelled from the first four entries.
     * Entries become text by string concatenation, so numeric answers display too. Any exception,
     * such as a missing "respuestas", is swallowed and stops the update at the failing step.
     */
    private void crearBotonoes() {
        try {
            JSONArray arrayRes = array.getJSONObject(0).getJSONArray("respuestas");
            num_respuestas = arrayRes.length();
            if (num_respuestas == 2) {
                boton1.setVisibility(View.VISIBLE);
                boton2.setVisibility(View.VISIBLE);
                boton1.setText(arrayRes.get(0) + "");
                boton2.setText(arrayRes.get(1) + "");
                boton3.setVisibility(View.GONE);
                boton4.setVisibility(View.GONE);
            } else if (num_respuestas == 3) {
                boton1.setVisibility(View.VISIBLE);
                boton2.setVisibility(View.VISIBLE);
                boton3.setVisibility(View.VISIBLE);
                boton4.setVisibility(View.GONE);
                boton1.setText(arrayRes.get(0) + "");
                boton2.setText(arrayRes.get(1) + "");
                boton3.setText(arrayRes.get(2) + "");
            } else {
                boton1.setVisibility(View.VISIBLE);
                boton2.setVisibility(View.VISIBLE);
                boton3.setVisibility(View.VISIBLE);
                boton4.setVisibility(View.VISIBLE);
                boton1.setText(arrayRes.get(0) + "");
                boton2.setText(arrayRes.get(1) + "");
                boton3.setText(arrayRes.get(2) + "");
                boton4.setText(arrayRes.get(3) + "");
            }

        } catch (Exception e) {
        }


    }

    /**
     * All four are toggled together even when some are hidden; enviarQuiz reads boton1's state as
     * the "answer already given" flag.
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
     * Dismisses a still-showing loading dialog so it does not outlive the activity's window.
     */
    @Override
    protected void onDestroy() {
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.reto_foto_quiz);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //////////////////Imagenes
        File cacheDir = StorageUtils.getOwnCacheDirectory(getApplicationContext(), "/Travel/.nomedia/");
        // Images are cached in memory and on disk, fade in over 2000 ms, and show a transparent
        // stub while loading.
        defaultOptions = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc().displayer(new FadeInBitmapDisplayer(2000)).showStubImage(R.drawable.transparencia).build();
        //Custom configuration
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext()).threadPoolSize(10).memoryCacheExtraOptions(480, 800).memoryCache(new WeakMemoryCache()).discCache(new UnlimitedDiscCache(cacheDir)).defaultDisplayImageOptions(defaultOptions).build();

        // Initialises the process-wide ImageLoader singleton; every load in loadQuiz goes through
        // it.
        ImageLoader.getInstance().init(config);

        pw = (ProgressWheel) findViewById(R.id.pw_spinner);
        ll_pw = (LinearLayout) findViewById(R.id.ll_pw);

        pregunta = (TextView) findViewById(R.id.pregunta);
        // Question, buttons and image start hidden; the image callbacks and animations reveal them
        // in sequence.
        pregunta.setVisibility(View.INVISIBLE);

        ll_btn = (LinearLayout) findViewById(R.id.ll_btn);
        ll_btn.setVisibility(View.INVISIBLE);

        img = (ImageView) findViewById(R.id.img);
        rl_img = (RelativeLayout) findViewById(R.id.rl_img);
        rl_img.setVisibility(View.INVISIBLE);
        rootView = (ImageView) findViewById(R.id.img_RootView);

        boton1 = (TextView) findViewById(R.id.btn1);
        // All four listeners follow one pattern: disable every button at once so a second tap is
        // ignored, wait 300 ms, colour the tapped button and submit its 1-based number.
        // cuestionario always shows the ok style and validacion the pressed style, since both end
        // as passed in enviarQuiz; other types show ok or error by respuesta_correcta.
        boton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enable(false);
                final Handler handlerDelayed = new Handler();
                handlerDelayed.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (type.equals("cuestionario")) {
                                    boton1.setBackgroundResource(R.drawable.boton_quiz_ok);
                                } else if (type.equals("validacion")) {
                                    boton1.setBackgroundResource(R.drawable.boton_quiz_press);
                                } else {
                                    if(respuesta_correcta== 1) {
                                        boton1.setBackgroundResource(R.drawable.boton_quiz_ok);
                                    } else {
                                        boton1.setBackgroundResource(R.drawable.boton_quiz_error);
                                    }
                                }
                                enviarQuiz(false, 1);
                            }
                        });
                    }
                }, 300);
            }
        });
        // Same as boton1, submitting 2.
        boton2 = (TextView) findViewById(R.id.btn2);
        boton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enable(false);
                final Handler handlerDelayed = new Handler();
                handlerDelayed.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (type.equals("cuestionario")) {
                                    boton2.setBackgroundResource(R.drawable.boton_quiz_ok);
                                } else if (type.equals("validacion")) {
                                    boton2.setBackgroundResource(R.drawable.boton_quiz_press);
                                } else {
                                    if(respuesta_correcta== 2) {
                                        boton2.setBackgroundResource(R.drawable.boton_quiz_ok);
                                    } else {
                                        boton2.setBackgroundResource(R.drawable.boton_quiz_error);
                                    }
                                }
                                enviarQuiz(false, 2);
                            }
                        });
                    }
                }, 300);
            }
        });
        // Same as boton1, submitting 3.
        boton3 = (TextView) findViewById(R.id.btn3);
        boton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enable(false);
                final Handler handlerDelayed = new Handler();
                handlerDelayed.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (type.equals("cuestionario")) {
                                    boton3.setBackgroundResource(R.drawable.boton_quiz_ok);
                                } else if (type.equals("validacion")) {
                                    boton3.setBackgroundResource(R.drawable.boton_quiz_press);
                                } else {
                                    if(respuesta_correcta== 3) {
                                        boton3.setBackgroundResource(R.drawable.boton_quiz_ok);
                                    } else {
                                        boton3.setBackgroundResource(R.drawable.boton_quiz_error);
                                    }
                                }
                                enviarQuiz(false, 3);
                            }
                        });
                    }
                }, 300);


            }
        });
        // Same as boton1, submitting 4.
        boton4 = (TextView) findViewById(R.id.btn4);
        boton4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enable(false);
                final Handler handlerDelayed = new Handler();
                handlerDelayed.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (type.equals("cuestionario")) {
                                    boton4.setBackgroundResource(R.drawable.boton_quiz_ok);
                                } else if (type.equals("validacion")) {
                                    boton4.setBackgroundResource(R.drawable.boton_quiz_press);
                                } else {
                                    if(respuesta_correcta== 4) {
                                        boton4.setBackgroundResource(R.drawable.boton_quiz_ok);
                                    } else {
                                        boton4.setBackgroundResource(R.drawable.boton_quiz_error);
                                    }
                                }
                                enviarQuiz(false, 4);
                            }
                        });
                    }
                }, 300);
            }
        });


        // The data supplies type, an optional fondo and preguntas, which arrives as a JSON string
        // and is parsed separately.
        prueba_id = prueba.getPrueba_id();
        json = prueba.getData();
        try {

            type = json.getString("type");
            if (!json.isNull("fondo")) {
                fondo = json.getString("fondo");
            } else {
                fondo = "";
            }
            array = new JSONArray(json.getString("preguntas"));
            // Any failure above leaves array null, so loadQuiz then throws at its first array
            // access, inside its own try block, and logs it.
            respuestas = new String[1];
        } catch (Exception e) {
        }
        loadQuiz();
    }

    /**
     * Shows a loading dialog, reads the first question and chains the image loads. When fondo is
     * set, the question image is requested only from the background's callback, so the dialog
     * stays until the last load reports. Either outcome of the question image dismisses the dialog
     * and starts animPreg, so a failed image still lets the quiz run, with rl_img left hidden.
     */
    public void loadQuiz() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Called from onCreate, already on the UI thread, runOnUiThread runs this at once,
                // so pd exists before any load callback dismisses it.
                pd = new ProgressDialog(Retofotoquizmultimedia.this);
                pd.setMessage(getResources().getString(R.string.cargando));
                pd.show();
                // setContentView after show replaces the default dialog body with the custom
                // layout, whose text view then gets the loading message.
                pd.setContentView(R.layout.custom_progressdialog);
                TextView tv1 = (TextView) pd.findViewById(R.id.txt_progres);
                tv1.setText(getResources().getString(R.string.cargando));
            }
        });
        try {
            final JSONObject json1 = array.getJSONObject(0);

            // Both the limit and the wheel's visibility come from the data, not from the question
            // object.
            if (!json.isNull("tiempo")) {
                tiempo = json.getInt("tiempo");
                ll_pw.setVisibility(View.VISIBLE);
            } else {
                tiempo = 0;
                ll_pw.setVisibility(View.GONE);
            }

            if (tiempo != 0) {ll_pw.setVisibility(View.VISIBLE);} else {ll_pw.setVisibility(View.GONE);}

            if(!fondo.equals("")) {
                ImageLoader.getInstance().loadImage(fondo, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        ImageLoader.getInstance().displayImage(fondo, rootView, defaultOptions);
                        try {
                            // Question image URL is Utils.urlImage followed by the first
                            // question's "img" value.
                            ImageLoader.getInstance().loadImage(Utils.urlImage + json1.getString("img"), new SimpleImageLoadingListener() {
                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                    rl_img.setVisibility(View.VISIBLE);
                                    img.setImageBitmap(loadedImage);
                                    pd.dismiss();
                                    animPreg();
                                }

                                @Override
                                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                    pd.dismiss();
                                    animPreg();
                                }
                            });
                        }
                        catch (Exception e){}
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        // A failed background is treated as a completed load with no bitmap, so
                        // the chain still reaches the question image.
                        onLoadingComplete(imageUri, view, null);
                    }
                });

            } else {
                ImageLoader.getInstance().loadImage(Utils.urlImage + json1.getString("img"), new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        rl_img.setVisibility(View.VISIBLE);
                        img.setImageBitmap(loadedImage);
                        pd.dismiss();
                        animPreg();
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        pd.dismiss();
                        animPreg();
                    }
                });
            }

            // Text and correct answer are set outside the callbacks; the buttons that use
            // respuesta_correcta only appear after animPreg.
            pregunta.setText(json1.getString("pregunta"));
            // The correct answer is stored as a string and parsed; a non-numeric value throws, is
            // logged, and leaves the field at 0, which matches no button number.
            respuesta_correcta = Integer.parseInt(json1.getString("respuesta_correcta"));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Records the answer and reports the outcome after 700 ms, which leaves the coloured button
     * visible first. A resp_user of -1 marks a timeout, which is dropped once an answer was tapped.
     */
    private void enviarQuiz(boolean acabaTiempo, final int resp_user) {

        // The 300 ms tap delay has already disabled the buttons, so a timeout that fires during
        // that delay is dropped as well.
        if (acabaTiempo && !boton1.isEnabled()) {
            return;
        }
        // Disabling here also covers the timeout path, so no tap can follow a timeout.
        enable(false);
        respuestas[0] = resp_user + "";
        Handler handlerDelayed = new Handler();
        handlerDelayed.postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Stops both timers once; nulling BCcountDown keeps onPause and onResume
                        // from stopping or restarting them after the answer.
                        if (BCcountDown != null) {
                            BCcountDown.stopChrono();
                            BCcountDownBonito.cancel();
                            BCcountDown = null;
                        }
                        // A match passes. A mismatch still passes for cuestionario and validacion,
                        // passes as SUPERADO_ABIERTO for types containing "abiert", and otherwise
                        // fails.
                        if (resp_user == respuesta_correcta) {
                            verified = true;
                            prueba.setEstado(Prueba.estadoPrueba.SUPERADO);
                            try {
                                endReto(new RetoGenericoInterface() {
                                    @Override
                                    public void endRetoWithState(EndRetoResultState estado, Object result) {
                                        // Re-enables the buttons for the non-finish case, where a
                                        // message is shown and the activity stays open.
                                        enable(true);
                                        if (estado == EndRetoResultState.FINISH) {
                                            setResult(Activity.RESULT_OK, new Intent());
                                            finish();
                                        } else {
                                            if (!isFinishing()) {Toast.makeText(getApplicationContext(), (String) result, Toast.LENGTH_LONG).show();}
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // verified stays false, so endRetoValues reports the miss even though
                            // the state is set to passed.
                            verified = false;
                            if (type.equals("cuestionario") || type.equals("validacion")) {
                                prueba.setEstado(Prueba.estadoPrueba.SUPERADO);
                                try {
                                    endReto(new RetoGenericoInterface() {
                                        @Override
                                        public void endRetoWithState(EndRetoResultState estado, Object result) {
                                            enable(true);
                                            if (estado == EndRetoResultState.FINISH) {
                                                setResult(Activity.RESULT_OK, new Intent());
                                                finish();
                                            } else {
                                                if (!isFinishing()) {Toast.makeText(getApplicationContext(), (String) result, Toast.LENGTH_LONG).show();}
                                            }
                                        }
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            } else {
                                if (type.contains("abiert")) {
                                    prueba.setEstado(Prueba.estadoPrueba.SUPERADO_ABIERTO);
                                    try {
                                        endReto(new RetoGenericoInterface() {
                                            @Override
                                            public void endRetoWithState(EndRetoResultState estado, Object result) {
                                                enable(true);
                                                if (estado == EndRetoResultState.FINISH) {
                                                    setResult(Activity.RESULT_OK, new Intent());
                                                    finish();
                                                } else {
                                                    if (!isFinishing()) {Toast.makeText(getApplicationContext(), (String) result, Toast.LENGTH_LONG).show();}
                                                }
                                            }
                                        });
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                } else {
                                    // Only the failing path handles FINISHNOSUPERA and REPETIR;
                                    // REPETIR calls reset to retry the same question.
                                    prueba.setEstado(Prueba.estadoPrueba.NO_SUPERADO);
                                    try {
                                        endReto(new RetoGenericoInterface() {
                                            @Override
                                            public void endRetoWithState(EndRetoResultState estado, Object result) {
                                                if (estado == EndRetoResultState.FINISH) {
                                                    setResult(Activity.RESULT_OK, new Intent());
                                                    finish();
                                                } else if (estado == EndRetoResultState.FINISHNOSUPERA) {
                                                    // Reports cancellation to the caller with salir set
                                                    // to false in the result intent.
                                                    setResult(Activity.RESULT_CANCELED, new Intent().putExtra("salir", false));
                                                    finish();
                                                } else if (estado == EndRetoResultState.REPETIR) {
                                                    reset();
                                                } else {
                                                    if (!isFinishing()) {Toast.makeText(getApplicationContext(), (String) result, Toast.LENGTH_LONG).show();}
                                                }
                                            }
                                        });
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        }
                    }
                });
            }
        }, 700);
    }

    /**
     * Restarts both timers from segundosPause only when a countdown was running. On the first
     * resume after onCreate BCcountDown is still null, because the countdown starts only after the
     * image loads and the animations.
     */
    @Override
    public void onResume() {
        super.onResume();
        pause = false;
        if (BCcountDown != null) {
            BCcountDownBonito = new CountDownTimer(segundosPause, 10) {

                public void onTick(long millisUntilFinished) {
                    float left = millisUntilFinished;
                    // The angle is measured against the full limit, not the resumed span, so the
                    // wheel continues where it stopped: with tiempo 10 and 4000 ms left, 0.4 of
                    // 360 gives 144 degrees.
                    float angle = (left / (tiempo * 1000));
                    pw.setProgress((int) (angle * 360));
                    // Whole seconds plus one: 3500 ms shows 3 + 1 = 4.
                    pw.setText(String.valueOf((millisUntilFinished / 1000) + 1));
                }

                public void onFinish() {
                    pw.setProgress(0);
                    pw.setText("0");

                }
            }.start();
            BCcountDown.startChrono(segundosPause, new BCTimer.BCChronoInterface() {

                @Override
                public void tickChrono(int leftSeconds) {
                    tiempoSeg = leftSeconds * 1000;
                }

                @Override
                public void endChrono() {
                    // A chrono ending while paused is ignored; onResume will restart it from the
                    // saved time.
                    if (!pause) {enviarQuiz(true, -1);}
                }
            });
        }
    }

    /**
     * Prepares a retry after REPETIR. Restores the neutral backgrounds, re-enables the buttons
     * and, when timed, starts a new full-length countdown rather than resuming the old one.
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
     * Stops both timers and saves the remaining time for onResume; the pause flag blocks an
     * endChrono that arrives meanwhile.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (BCcountDown != null) {
            BCcountDown.stopChrono();
            BCcountDownBonito.cancel();
        }
        // Copied even with no countdown running; onResume then ignores it because BCcountDown is
        // null.
        segundosPause = tiempoSeg;
        pause = true;
    }


    /**
     * Needs BCcountDown set to a fresh BCTimer. Runs the wheel timer and the BCTimer over the same
     * tiempo * 1000 span; only the BCTimer's end submits the timeout through enviarQuiz(true, -1),
     * and its ticks keep tiempoSeg current for a later pause.
     */
    private void countDown() {
        BCcountDownBonito = new CountDownTimer(tiempo * 1000, 10) {
            public void onTick(long millisUntilFinished) {
                float left = millisUntilFinished;
                // With tiempo 10 and 2500 ms left, 0.25 of 360 gives 90 degrees, and the text
                // shows 2 + 1 = 3.
                float angle = (left / (tiempo * 1000));
                pw.setProgress((int) (angle * 360));
                pw.setText(String.valueOf((millisUntilFinished / 1000) + 1));
            }

            public void onFinish() {
                pw.setProgress(0);
                pw.setText("0");

            }
        }.start();
        BCcountDown.startChrono(tiempo * 1000, new BCTimer.BCChronoInterface() {
            @Override
            public void tickChrono(int leftSeconds) {
                tiempoSeg = leftSeconds * 1000;
            }

            @Override
            public void endChrono() {
                if (!pause) {enviarQuiz(true, -1);}
            }
        });
    }
}
