/*
 * Runs a one-question picture quiz. It reads the test data, loads the answer images on a
 * background thread and the background image through the image loader, then fades the question in
 * and shows the tappable answers. When the data sets a time limit, a wheel fills before the
 * answers appear, and then two timers run side by side: one redraws the wheel and one decides when
 * time is up. Both timers are stopped in onPause and rebuilt in onResume from the time left. A tap
 * or a timeout goes through enviarQuiz, which sets the test state from the quiz type and the
 * correct answer and calls endReto; its callback finishes the activity, shows a message or resets
 * the question, while endRetoValues builds the answer payload from the same shared fields.
 */
package com.mibelia.tvimc.Retos;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.StrictMode;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.todddavies.components.progressbar.ProgressWheel;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds on the generic challenge screen. Its inherited prueba supplies the test id and data, and
 * endReto reports the outcome. The fields below are shared between the UI thread and the
 * image-loading thread, and between the timer callbacks and the lifecycle methods.
 */
public class Retoquizfoto extends RetoGenerico {
    private TextView pregunta;
    private LinearLayout ll_btn, ll_pw, ll2, ll3;
    /**
     * Logic timer whose endChrono submits a timeout. It is non-null only while a timed question is
     * open and unanswered, and onResume uses that to decide whether to restart the timers.
     */
    private BCTimer BCcountDown;
    /**
     * Visual timer that only redraws the wheel and its seconds label; it never submits an answer
     * itself.
     */
    private CountDownTimer BCcountDownBonito;
    private JSONArray array;
    /**
     * img1 to img4 and img33 display the answer bitmaps. img33 is the third slot of the
     * three-answer row ll3, while img3 and img4 are filled when the four-answer row ll2 is shown.
     */
    private ImageView rootView, img1, img2, img3, img33, img4;
    /**
     * The underscored views take the taps and receive the green, yellow or red tint. enable
     * switches them together, so the enabled state of img1_ also serves as the flag for an answer
     * already in progress in enviarQuiz.
     */
    private ImageView img1_, img2_, img3_, img33_, img4_;
    private DisplayImageOptions defaultOptions;
    private JSONObject json;
    private String fondo;
    /**
     * 1-based number of the correct answer, parsed from the question's respuesta_correcta text;
     * the three-answer slot img33_ counts as answer 3.
     */
    private int respuesta_correcta;
    /**
     * Time limit in seconds from the test data. 0 means no limit, which hides the wheel and never
     * starts either timer.
     */
    private int tiempo;
    /**
     * Single slot holding the chosen answer number as text, or -1 after a timeout; endRetoValues
     * turns it into a 0-based index.
     */
    private String[] respuestas;
    private ArrayList<ProgressBar> listProgres = new ArrayList<ProgressBar>();
    private ProgressBar progres;
    private ProgressDialog pd;
    private String prueba_id;
    /**
     * Set to true only when the chosen answer equals respuesta_correcta; sent as data.verified.
     */
    private boolean verified;
    private JSONObject paramsJSON;
    private String type;
    /**
     * True between onPause and the next onResume or reset, so an endChrono that arrives meanwhile
     * does not submit a timeout.
     */
    private boolean pause;
    /**
     * Holds milliseconds, not seconds: copied from tiempoSeg in onPause and used by onResume as
     * the length of both restarted timers.
     */
    private int segundosPause;
    private ProgressWheel pw;
    /**
     * Number of answers in the question, which chooses the layout: 2, 3, or any other count for
     * the four-answer row.
     */
    private int num_respuestas;
    private Bitmap bmp1, bmp2, bmp3, bmp4;
    /**
     * Milliseconds left at the last chrono tick, in whole-second steps because it is leftSeconds
     * times 1000.
     */
    private int tiempoSeg;

    /**
     * Definimos animación a la hora de lanzarse el quiz con preguntas y respuesta
     * como las respuestas depende de cuantas sean
     */
    private void animPreg() {
        /** Animation por separado de la Pregunta. */
        Animation anim_pregunta = AnimationUtils.loadAnimation(this, R.anim.fade_quiz);
        // The rest of the start-up sequence hangs off this listener, so the answers and the
        // countdown appear only after the question has faded in.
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
                // Without a time limit the answers simply appear 2 s later and no timer runs; with
                // a limit, the wheel fills first and animBoton then brings the answers in.
                if (tiempo == 0) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ll_btn.setVisibility(View.VISIBLE);
                            if (tiempo != 0) {
                                BCcountDown = new BCTimer();
                                countDown();
                            }
                        }
                    }, 2000);

                } else {
                    // A 2 s CountDownTimer ticking every 1 ms fills the wheel from 0 to 360
                    // degrees, as a lead-in before the answers fade in.
                    new CountDownTimer(2000, 1) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            //      Fraction from 0.0f to 1.0f where 0.0f means no progress, and 1.0f means complete progress
                            float fraction = ((float) (2000 - millisUntilFinished)) / ((float) 2000);
                            // Example: with 500 ms left, the fraction is 1500/2000 = 0.75, so the
                            // wheel is drawn at 270 of 360 degrees.
                            pw.setProgress((int) (fraction * 360f));
                        }

                        @Override
                        public void onFinish() {
                            // boton
                            animBoton();
                        }
                    }.start();
                }
            }
        });
        // onCreate left the question INVISIBLE; it is made visible before the animation starts,
        // because an invisible view would not draw the fade.
        pregunta.setVisibility(View.VISIBLE);
        pregunta.startAnimation(anim_pregunta);
    }

    /**
     * Animación para los botones de respuestas
     */
    private void animBoton() {
        /** Animation de los Botones de las respuestas. */
        Animation anim_btnes = AnimationUtils.loadAnimation(this, R.anim.fade_quiz_corto);
        // Fades the answer row in, and only then makes it interactive by showing it and starting
        // the countdown.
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
                // animBoton is reached only from the timed branch of animPreg, so this check holds
                // there. A fresh BCTimer is created first because countDown calls startChrono on
                // it.
                if (tiempo != 0) {
                    BCcountDown = new BCTimer();
                    countDown();
                }
            }
        });
        ll_btn.startAnimation(anim_btnes);
    }

    /**
     * Drops every bitmap reference from the answer views and fields before teardown, so the
     * decoded images can be reclaimed.
     */
    @Override
    protected void onDestroy() {
        img1.setImageBitmap(null);
        img2.setImageBitmap(null);
        img3.setImageBitmap(null);
        img33.setImageBitmap(null);
        img4.setImageBitmap(null);
        img1_.setImageBitmap(null);
        img2_.setImageBitmap(null);
        img3_.setImageBitmap(null);
        img33_.setImageBitmap(null);
        img4_.setImageBitmap(null);
        bmp1 = null;
        bmp2 = null;
        bmp3 = null;
        bmp4 = null;
        // The loading dialog can still be up if the activity ends before the background image
        // finishes; dismissing it keeps the window from leaking.
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
        Utils.nullViewDrawablesRecursive(findViewById(R.id.RootView));
        // Only a request to the runtime; collection is not guaranteed.
        System.gc();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Switches all five tappable views together, so the state of any one of them stands for all of
     * them.
     */
    private void enable(boolean enable) {
        if (enable) { // habilita todo
            img1_.setEnabled(true);
            img2_.setEnabled(true);
            img3_.setEnabled(true);
            img33_.setEnabled(true);
            img4_.setEnabled(true);
        } else { // desabilita todo
            img1_.setEnabled(false);
            img2_.setEnabled(false);
            img3_.setEnabled(false);
            img33_.setEnabled(false);
            img4_.setEnabled(false);
        }
    }

    /**
     * Sets up the image loader, binds the views and their tap handlers, and reads the quiz data
     * from the inherited prueba before handing over to loadQuiz. The screen is kept on for the
     * whole quiz.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reto_quiz_foto);
        // wake_lock
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Images are cached in memory and on disk under this app cache subfolder, shown with a 2 s
        // fade, and replaced by a transparent stub while loading.
        File cacheDir = StorageUtils.getOwnCacheDirectory(getApplicationContext(), "/Travel/.nomedia/");
        defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory()
                .cacheOnDisc()
                .displayer(new FadeInBitmapDisplayer(2000))
                .showStubImage(R.drawable.transparencia)
                .build();

        // Up to 10 loader threads. Bitmaps kept in memory are limited to 480x800, and weak
        // references let the memory cache give entries back under memory pressure.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .threadPoolSize(10)
                .memoryCacheExtraOptions(480, 800)
                .memoryCache(new WeakMemoryCache())
                .discCache(new UnlimitedDiscCache(cacheDir))
                .defaultDisplayImageOptions(defaultOptions)
                .build();
        // Configures the shared loader singleton that loadQuiz later uses for both the synchronous
        // answer loads and the asynchronous background load.
        ImageLoader.getInstance().init(config);

        // IDs
        pw = (ProgressWheel) findViewById(R.id.pw_spinner);
        ll_pw = (LinearLayout) findViewById(R.id.ll_pw);

        // PREGUNTA
        pregunta = (TextView) findViewById(R.id.pregunta);
        // Starts hidden; animPreg reveals it once the quiz is loaded.
        pregunta.setVisibility(View.INVISIBLE);

        // LINEARLAYOUT boton
        ll_btn = (LinearLayout) findViewById(R.id.ll_btn);
        // Starts hidden so no answer can be tapped before animPreg or animBoton shows the row.
        ll_btn.setVisibility(View.INVISIBLE);

        // FONDO
        rootView = (ImageView) findViewById(R.id.img_RootView);

        // RESPUESTA 1
        img1 = (ImageView) findViewById(R.id.img1);
        img1_ = (ImageView) findViewById(R.id.img1_);
        // Every answer view follows the same path. It disables all answers at once to block a
        // second tap, waits 300 ms, tints the tapped view, then calls enviarQuiz with its answer
        // number.
        img1_.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enable(false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // cuestionario always shows green and validacion always shows
                                // yellow, whatever was chosen, matching enviarQuiz, which passes
                                // both types regardless of the answer. Other types show green or
                                // red against respuesta_correcta.
                                if (type.equals("cuestionario")) {
                                    img1_.setBackgroundColor(getResources().getColor(R.color.verde_quiz));
                                } else if (type.equals("validacion")) {
                                    img1_.setBackgroundColor(getResources().getColor(R.color.amarillo_quiz));
                                } else {
                                    if (respuesta_correcta == 1) {
                                        img1_.setBackgroundColor(getResources().getColor(R.color.verde_quiz));
                                    } else {
                                        img1_.setBackgroundColor(getResources().getColor(R.color.rojoo_quiz));
                                    }
                                }
                                enviarQuiz(false, 1);
                            }
                        });
                    }
                }, 300);
            }
        });
        // RESPUESTA 2
        img2 = (ImageView) findViewById(R.id.img2);
        img2_ = (ImageView) findViewById(R.id.img2_);
        img2_.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enable(false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (type.equals("cuestionario")) {
                                    img2_.setBackgroundColor(getResources().getColor(R.color.verde_quiz));
                                } else if (type.equals("validacion")) {
                                    img2_.setBackgroundColor(getResources().getColor(R.color.amarillo_quiz));
                                } else {
                                    if (respuesta_correcta == 2) {
                                        img2_.setBackgroundColor(getResources().getColor(R.color.verde_quiz));
                                    } else {
                                        img2_.setBackgroundColor(getResources().getColor(R.color.rojoo_quiz));
                                    }
                                }
                                enviarQuiz(false, 2);
                            }
                        });
                    }
                }, 300);
            }
        });

        // RESPUESTA 3
        img3 = (ImageView) findViewById(R.id.img3);
        img3_ = (ImageView) findViewById(R.id.img3_);
        img3_.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enable(false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (type.equals("cuestionario")) {
                                    img3_.setBackgroundColor(getResources().getColor(R.color.verde_quiz));
                                } else if (type.equals("validacion")) {
                                    img3_.setBackgroundColor(getResources().getColor(R.color.amarillo_quiz));
                                } else {
                                    if (respuesta_correcta == 3) {
                                        img3_.setBackgroundColor(getResources().getColor(R.color.verde_quiz));
                                    } else {
                                        img3_.setBackgroundColor(getResources().getColor(R.color.rojoo_quiz));
                                    }
                                }
                                enviarQuiz(false, 3);
                            }
                        });
                    }
                }, 300);
            }
        });
        // RESPUESTA 33
        img33 = (ImageView) findViewById(R.id.img33);
        img33_ = (ImageView) findViewById(R.id.img33_);
        // The three-answer layout reuses answer number 3, so this view is checked and submitted
        // exactly like img3_.
        img33_.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enable(false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (type.equals("cuestionario")) {
                                    img33_.setBackgroundColor(getResources().getColor(R.color.verde_quiz));
                                } else if (type.equals("validacion")) {
                                    img33_.setBackgroundColor(getResources().getColor(R.color.amarillo_quiz));
                                } else {
                                    if (respuesta_correcta == 3) {
                                        img33_.setBackgroundColor(getResources().getColor(R.color.verde_quiz));
                                    } else {
                                        img33_.setBackgroundColor(getResources().getColor(R.color.rojoo_quiz));
                                    }
                                }
                                enviarQuiz(false, 3);
                            }
                        });
                    }
                }, 300);
            }
        });
        // RESPUESTA 4
        img4 = (ImageView) findViewById(R.id.img4);
        img4_ = (ImageView) findViewById(R.id.img4_);
        img4_.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enable(false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (type.equals("cuestionario")) {
                                    img4_.setBackgroundColor(getResources().getColor(R.color.verde_quiz));
                                } else if (type.equals("validacion")) {
                                    img4_.setBackgroundColor(getResources().getColor(R.color.amarillo_quiz));
                                } else {
                                    if (respuesta_correcta == 4) {
                                        img4_.setBackgroundColor(getResources().getColor(R.color.verde_quiz));
                                    } else {
                                        img4_.setBackgroundColor(getResources().getColor(R.color.rojoo_quiz));
                                    }
                                }
                                enviarQuiz(false, 4);
                            }
                        });
                    }
                }, 300);
            }
        });

        ll2 = (LinearLayout) findViewById(R.id.ll2);
        ll3 = (LinearLayout) findViewById(R.id.ll3);
        // Converted to text; endRetoValues sends this string as id_prueba.
        prueba_id = prueba.getPrueba_id() + "";

        // Any failure while reading the data is only logged and leaves fondo, type or array unset;
        // loadQuiz is still called afterwards.
        try {
            json = prueba.getData();
            // One slot is enough because a single answer is recorded per attempt.
            respuestas = new String[1];
            if (!json.isNull("fondo")) {
                this.fondo = json.getString("fondo");
                // el fondo por defecto se trata como vacío; loadQuiz lo vuelve a poner
                if (fondo.equals(Utils.url + "resources/fondo_quiz/quiz-bg.jpg")) {
                    fondo = "";
                }
            } else {
                this.fondo = "";
            }
            type = json.getString("type");
            // preguntas arrives as a string holding a JSON array, hence the second parse.
            array = new JSONArray(json.getString("preguntas"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        loadQuiz();
    }

    /**
     * Shows the loading dialog and fills in the first question's text and answer images. It then
     * starts the background load, whose callbacks dismiss the dialog and begin animPreg. It is
     * called from onCreate on the UI thread, so runOnUiThread runs the dialog code at once, before
     * the rest of this method.
     */
    public void loadQuiz() {
        runOnUiThread(new Runnable() {
            public void run() {
                pd = new ProgressDialog(Retoquizfoto.this);
                pd.setMessage(getResources().getString(R.string.cargando));
                pd.show();
                // The custom layout is applied after show, because the dialog builds its default
                // content when first shown and would otherwise replace it.
                pd.setContentView(R.layout.custom_progressdialog);
                TextView tv1 = (TextView) pd.findViewById(R.id.txt_progres);
                tv1.setText(getResources().getString(R.string.cargando));
            }
        });
        try {
            // Only the first entry of preguntas is used; this local json shadows the test-data
            // field, which is reached as this.json.
            JSONObject json = array.getJSONObject(0);


            // el tiempo se lee de los datos de la prueba, no de la pregunta
            if (!this.json.isNull("tiempo")) {
                tiempo = this.json.getInt("tiempo");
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

            final JSONArray arrayRes = json.getJSONArray("respuestas");
            // Decides how many images are fetched below and which answer row the UI thread shows.
            num_respuestas = arrayRes.length();

            // The answer images are fetched off the UI thread and applied back on it. The text,
            // correct answer and background load below go ahead without waiting, so the question
            // may fade in before the answer images are set.
            new Thread(new Runnable() {
                public void run() {

                    // permite la carga síncrona de imágenes en este hilo
                    if (android.os.Build.VERSION.SDK_INT > 9) {
                        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                        StrictMode.setThreadPolicy(policy);
                    }
                    try {

                        // These loads run on a background thread, whose thread policy is
                        // relaxed above. Each image is decoded for a 200x200 target. If one load
                        // throws, the remaining loads are skipped, but the bitmaps below are still
                        // assigned and may be null.
                        bmp1 = ImageLoader.getInstance().loadImageSync(Utils.urlImage + arrayRes.getString(0), new ImageSize(200, 200), defaultOptions);
                        bmp2 = ImageLoader.getInstance().loadImageSync(Utils.urlImage + arrayRes.getString(1), new ImageSize(200, 200), defaultOptions);

                        // Two answers need only bmp1 and bmp2; a third is loaded for three or four
                        // answers, and a fourth only for four.
                        if (num_respuestas == 3) {
                            bmp3 = ImageLoader.getInstance().loadImageSync(Utils.urlImage + arrayRes.getString(2), new ImageSize(200, 200), defaultOptions);
                        } else if (num_respuestas == 4) {
                            bmp3 = ImageLoader.getInstance().loadImageSync(Utils.urlImage + arrayRes.getString(2), new ImageSize(200, 200), defaultOptions);
                            bmp4 = ImageLoader.getInstance().loadImageSync(Utils.urlImage + arrayRes.getString(3), new ImageSize(200, 200), defaultOptions);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    runOnUiThread(new Runnable() {
                        public void run() {
                    img1.setImageBitmap(bmp1);
                    img2.setImageBitmap(bmp2);

                    // With two answers, ll2 is INVISIBLE rather than GONE, so it still takes its
                    // space while ll3 is removed. With three, only ll3 with img33 is shown. Any
                    // other count fills img3 and img4 and shows ll2.
                    if (num_respuestas == 2) {

                        ll2.setVisibility(View.INVISIBLE);
                        ll3.setVisibility(View.GONE);

                    } else if (num_respuestas == 3) {

                        img33.setImageBitmap(bmp3);
                        ll2.setVisibility(View.GONE);
                        ll3.setVisibility(View.VISIBLE);
                    } else {
                        img3.setImageBitmap(bmp3);
                        img4.setImageBitmap(bmp4);

                        ll2.setVisibility(View.VISIBLE);
                        ll3.setVisibility(View.GONE);
                    }
                        }
                    });
                }
            }).start();
            // Parsed from text; a value that is not a number throws into the catch below and skips
            // the rest of this setup.
            this.respuesta_correcta = Integer.parseInt(json.getString("respuesta_correcta"));

            pregunta.setText(json.getString("pregunta"));

            // FONDO
            if (fondo.equals("")) {
                fondo = Utils.url + "resources/fondo_quiz/quiz-bg.jpg";
            }
            if (!fondo.equals("")) {
                // The progress dialog stays up, and the question animation starts, only after the
                // background load has ended, whether or not it succeeded.
                ImageLoader.getInstance().loadImage(fondo, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // The bitmap passed in is not used here; displayImage is asked for the
                        // same URL so that rootView shows it with the fade options.
                        ImageLoader.getInstance().displayImage(fondo, rootView, defaultOptions);
                        pd.dismiss();
                        animPreg();
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        // A failed or cancelled background load still dismisses the dialog and
                        // starts the quiz, leaving the default look behind the question.
                        pd.dismiss();
                        animPreg();
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        pd.dismiss();
                        animPreg();
                    }
                });
            } else {
                pd.dismiss();
                animPreg();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Common exit for taps and timeouts. After 700 ms it stops the timers, sets the test state and
     * calls endReto with a callback for the outcome. acabaTiempo is true only from endChrono,
     * where resp_user is -1.
     */
    private void enviarQuiz(boolean acabaTiempo, final int resp_user) {
        // A timeout that arrives after a tap has already disabled the answers is dropped. Example:
        // a tap with 0.3 s left disables the views, so when the chrono ends at 0 s, img1_ is
        // disabled, the call returns, and only the tap is evaluated.
        if (acabaTiempo && !img1_.isEnabled()) {
            return;
        }
        enable(false);
        // Recorded now, ahead of the delay, for endRetoValues to read.
        respuestas[0] = resp_user + "";
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Nulling BCcountDown means a later onPause and onResume do not restart
                        // the timers for a question that is already answered.
                        if (BCcountDown != null) {
                            BCcountDown.stopChrono();
                            BCcountDownBonito.cancel();
                            BCcountDown = null;
                        }

                        // Correct answer: the only path that sets verified, and the test is marked
                        // as passed.
                        if (resp_user == respuesta_correcta) {
                            verified = true;
                            prueba.setEstado(Prueba.estadoPrueba.SUPERADO);
                            try {
                                endReto(new RetoGenericoInterface() {
                                    @Override
                                    public void endRetoWithState(EndRetoResultState estado, Object result) {
                                        // Answers are re-enabled before the outcome is handled.
                                        // Unless the state is FINISH, the result object is cast to
                                        // String and shown as a toast while the activity is not
                                        // finishing.
                                        enable(true);
                                        if (estado == EndRetoResultState.FINISH) {
                                            setResult(Activity.RESULT_OK, new Intent());
                                            finish();
                                        } else {
                                            if (!isFinishing())
                                                Toast.makeText(getApplicationContext(), (String) result, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });

                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        } else {
                            // cuestionario and validacion still pass on a wrong answer or a
                            // timeout.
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
                                                if (!isFinishing())
                                                    Toast.makeText(getApplicationContext(), (String) result, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    });
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            } else {

                                // Types whose name contains abiert get their own passed state
                                // instead of a failure.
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
                                                    if (!isFinishing())
                                                        Toast.makeText(getApplicationContext(), (String) result, Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        });

                                    } catch (Exception e1) {
                                        e1.printStackTrace();
                                    }
                                } else {
                                    // Any other type fails. Only this callback handles
                                    // FINISHNOSUPERA, which returns RESULT_CANCELED with salir set
                                    // to false, and REPETIR, which resets the question for another
                                    // attempt.
                                    prueba.setEstado(Prueba.estadoPrueba.NO_SUPERADO);
                                    try {
                                        endReto(new RetoGenericoInterface() {
                                            @Override
                                            public void endRetoWithState(EndRetoResultState estado, Object result) {
                                                enable(true);
                                                if (estado == EndRetoResultState.FINISH) {
                                                    setResult(Activity.RESULT_OK, new Intent());
                                                    finish();
                                                } else if (estado == EndRetoResultState.FINISHNOSUPERA) {
                                                    setResult(Activity.RESULT_CANCELED, new Intent().putExtra("salir", false));
                                                    finish();
                                                } else if (estado == EndRetoResultState.REPETIR) {
                                                    reset();
                                                } else {
                                                    if (!isFinishing())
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
                });
            }
        }, 700);
    }

    /**
     * Rebuilds both timers from segundosPause when a timed question was interrupted. On the first
     * start, and after an answer, BCcountDown is null, so nothing is restarted.
     */
    @Override
    public void onResume() {
        super.onResume();
        pause = false;
        if (BCcountDown != null) {
            BCcountDownBonito = new CountDownTimer(segundosPause, 10) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // The fraction is taken over the full limit, so the wheel resumes where it
                    // stopped: with tiempo 20 and 12000 ms saved, it starts at 0.6 of the circle,
                    // 216 degrees.
                    float fraction = ((float) millisUntilFinished / (float) (tiempo * 1000));
                    pw.setProgress((int) (fraction * 360f));
                    pw.setText(String.valueOf(millisUntilFinished / 1000 + 1));
                }

                @Override
                public void onFinish() {
                    pw.setProgress(0);
                    pw.setText("0");
                }
            };
            BCcountDownBonito.start();
            // The chrono restarts from the saved milliseconds, and its ticks keep tiempoSeg
            // current for the next pause.
            BCcountDown.startChrono(segundosPause, new BCTimer.BCChronoInterface() {
                @Override
                public void tickChrono(int leftSeconds) {
                    tiempoSeg = leftSeconds * 1000;
                }

                @Override
                public void endChrono() {
                    if (!pause) {
                        enviarQuiz(true, -1);
                    }
                }
            });
        }
    }

    /**
     * Returns the same question to its unanswered state after REPETIR. The question text, images
     * and correct answer are kept, the tints are cleared, the answers are re-enabled, and a timed
     * question restarts from the full limit.
     */
    private void reset() {

        enable(true); // habilita todo
        img1_.setBackgroundResource(R.drawable.transparencia);
        img2_.setBackgroundResource(R.drawable.transparencia);
        img3_.setBackgroundResource(R.drawable.transparencia);
        img33_.setBackgroundResource(R.drawable.transparencia);
        img4_.setBackgroundResource(R.drawable.transparencia);

        pause = false;
        if (tiempo != 0) {
            BCcountDownBonito = new CountDownTimer(tiempo * 1000, 10) {
                @Override
                public void onTick(long millisUntilFinished) {
                    float fraction = ((float) millisUntilFinished) / ((float) (tiempo * 1000));
                    pw.setProgress((int) (fraction * 360f));
                    pw.setText(String.valueOf(millisUntilFinished / 1000 + 1));
                }

                @Override
                public void onFinish() {
                    pw.setProgress(0);
                    pw.setText("0");
                }
            }.start();
            BCcountDown = new BCTimer();
            countDown();
        }

    }

    /**
     * Stops both timers but keeps BCcountDown, which tells onResume to restart them. The saved
     * time is the chrono's last whole-second value, so up to a second of the partial tick is given
     * back on resume.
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
     * Starts the timed phase. A CountDownTimer redraws the wheel every 10 ms, while the BCTimer
     * chrono counts down the same tiempo*1000 ms and submits a timeout when it ends. BCcountDown
     * must already hold a fresh BCTimer.
     */
    private void countDown() {

        if (BCcountDownBonito != null) {
            // Cancels any wheel timer still running, so two timers never draw on the wheel at
            // once.
            BCcountDownBonito.cancel();
        }
        BCcountDownBonito = new CountDownTimer((tiempo * 1000), 10) {
            @Override
            public void onTick(long millisUntilFinished) {
                float fraction = ((float) millisUntilFinished) / ((float) ((tiempo * 1000)));
                pw.setProgress((int) (fraction * 360f));
                // The label rounds up: 4500 ms left shows 5 and 999 ms shows 1, so 0 appears only
                // in onFinish.
                pw.setText(String.valueOf(millisUntilFinished / 1000 + 1));
            }

            @Override
            public void onFinish() {
                pw.setProgress(0);
                pw.setText("0");
            }
        };
        BCcountDownBonito.start();

        BCcountDown.startChrono(tiempo * 1000, new BCTimer.BCChronoInterface() {
            @Override
            public void tickChrono(int leftSeconds) {
                for (int i = 0; i < listProgres.size(); i++) {
                    listProgres.get(i).setProgress((leftSeconds * 1000) * 100 / (tiempo * 1000));
                }
                // Kept so onPause can hand the time left to onResume; leftSeconds 7 gives 7000.
                tiempoSeg = leftSeconds * 1000;
            }

            @Override
            public void endChrono() {
                // Skipped while paused; onResume starts a new chrono for the time left instead.
                if (!pause) {
                    enviarQuiz(true, -1);
                }
            }
        });
    }

    /**
     * Builds the result payload: type is quizfoto- followed by the quiz type, id_prueba is the
     * test id, and data holds verified. For cuestionario and validacion only, data also holds the
     * chosen answer as a 0-based index in a one-element array, so a tap on answer 2 sends [1].
     * paramsJSON is rebuilt on every call, and null is returned if a put fails.
     */
    @Override
    public JSONObject endRetoValues() {
        try {
            JSONObject dataJSON = new JSONObject();
            paramsJSON = new JSONObject();

            this.paramsJSON.put("type", "quizfoto-" + this.type);
            this.paramsJSON.put("id_prueba", this.prueba_id);

            dataJSON.put("verified", this.verified);
            if (type.equals("cuestionario") || type.equals("validacion")) {
                JSONArray array = new JSONArray();
                // Relies on enviarQuiz having stored an answer in respuestas[0] first.
                array.put(Integer.parseInt(respuestas[0]) - 1);
                dataJSON.put("respuestas", array);
            }
            paramsJSON.put("data", dataJSON);
            return paramsJSON;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

}
