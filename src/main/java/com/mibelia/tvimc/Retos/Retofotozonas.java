/*
 * Runs a photo quiz in which an image sits under a grid of tiles, and uncovering a tile changes
 * the running score maximo as long as it stays at or above minimo. onCreate sets up the image
 * loader, the views and their listeners, then loadQuiz reads the question from prueba, loads an
 * optional background and the question image, and starts the chain animPreg, anim, animBot. The
 * tile adapter is attached in onWindowFocusChanged, once the image has real sizes. btn_pause
 * switches between image mode and answer mode, and enviarQuiz grades the typed answer with a
 * primary-strength Collator, sets the prueba state from the match and tipo, and calls endReto.
 * endRetoValues reports maximo as the mark, and reset restores the starting state when a retry is
 * requested.
 */
package com.mibelia.tvimc.Retos;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mibelia.tvimc.Adapters.GridFotoZonas;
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

import java.io.File;
import java.text.Collator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class Retofotozonas extends RetoGenerico {
    private TextView pregunta, txt_min, txt_max;
    private ImageView image, rootView;
    private RelativeLayout rl_img;
    private EditText respuesta;
    private ProgressDialog pd;
    private GridView gridNum;
    private Animation anim_fade_on;
    private LinearLayout ll_btn, ll_pw;
    private Button btn_pause, btn_cnt;
    /**
     * True while in answer mode, with the image faded out and the answer field shown; btn_pause
     * reads and flips it.
     */
    private boolean paused;
    /**
     * tipo comes from the data key "type" and decides grading in enviarQuiz; fondo is the
     * background URL, or "" when the key is missing or null.
     */
    private String tipo, fondo;
    /**
     * minimo is the lowest score that uncovering tiles may reach, read from "minimo"; prueba_id is
     * copied from prueba in onCreate.
     */
    private int minimo, prueba_id;
    /**
     * Accepted answers for the question; it starts empty, so if loadQuiz finds no "respuestas"
     * array, no typed answer can match.
     */
    private JSONArray respuestas_m = new JSONArray();
    /**
     * Questions parsed from "preguntas"; only index 0 is read, and onDestroy drops the reference.
     */
    private JSONArray array;
    /**
     * Running score: it starts at 36, each uncovered tile adds its tag value, and reset puts it
     * back to 36.
     */
    private int maximo = 36;
    private JSONObject paramsJSON;

    /**
     * Builds {"type": "quiz-" + tipo, "id_prueba": prueba_id, "data": {"mark": maximo}}, so with
     * tipo "cuestionario", prueba id 5 and maximo 26 it gives type "quiz-cuestionario" and mark
     * 26. The mark is the score at the moment of the call. On a JSONException it returns null.
     */
    public JSONObject endRetoValues() {
        JSONObject dataJSON;
        try {
            dataJSON = new JSONObject();
            paramsJSON = new JSONObject();
            paramsJSON.put("type", "quiz-" + tipo);
            paramsJSON.put("id_prueba", prueba_id);
            dataJSON.put("mark", maximo);
            paramsJSON.put("data", dataJSON);
        } catch (JSONException e) {
            paramsJSON = null;
            e.printStackTrace();
        }

        return paramsJSON;
    }

    // --------- detectar el enter ---------
    private Collator compareOperator;
    /**
     * Submits only on IME_ACTION_DONE, the key labelled "Enviar" in onCreate; other actions return
     * false so the editor keeps its default handling.
     */
    private TextView.OnEditorActionListener searchListener = new TextView.OnEditorActionListener() {
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                enviarQuiz(false);
                handled = true;
            }
            return handled;
        }
    };

    /**
     * Needs respuesta to be found already, so onCreate calls it after the views are bound and
     * before loadQuiz.
     */
    private void initInputField() {
        respuesta.setOnEditorActionListener(searchListener);
        RelativeMasterBrain.setSearchActivity(Retofotozonas.this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs after layout, so the image height and width passed to the adapter are real sizes. The
        // adapter is set only on the first focus change, so uncovered tiles stay uncovered.
        if (gridNum.getAdapter() != null)
            return;
        GridFotoZonas adapter = new GridFotoZonas(getLayoutInflater(), this, image.getHeight(), image.getWidth());
        gridNum.setAdapter(adapter);
    }

    /**
     * Releases image memory: it drops the question array, clears the bitmap and the drawables
     * under RootView, and empties the loader's memory cache. A dialog still on screen is dismissed
     * so its window is not left attached to a destroyed activity.
     */
    protected void onDestroy() {
        array = null;
        image.setImageBitmap(null);
        Utils.nullViewDrawablesRecursive(findViewById(R.id.RootView));
        ImageLoader.getInstance().clearMemoryCache();
        if (pd != null && pd.isShowing())
            pd.dismiss();
        System.gc();
        super.onDestroy();
    }

    /**
     * prueba must already be available here, because prueba_id is read from it. The image loader
     * is configured before loadQuiz, which asks it for images.
     */
    @SuppressWarnings({"unused", "deprecation"})
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reto_foto_zonas);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // mantiene encendida la pantalla

        // The loader caches downloaded files on disk in this directory, with no size limit
        // (UnlimitedDiscCache).
        File cacheDir = StorageUtils.getOwnCacheDirectory(getApplicationContext(), "/Travel/.nomedia/");

        // Kept in a field because loadQuiz also uses it to fade the background in over 2000 ms.
        defaultOptions = new DisplayImageOptions.Builder().displayer(new FadeInBitmapDisplayer(2000)).build();

        // Up to 10 load threads, decoded images in memory capped at 480x800, and a weak-reference
        // memory cache that may drop bitmaps under memory pressure.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext()).threadPoolSize(10).memoryCacheExtraOptions(480, 800)
                .memoryCache(new WeakMemoryCache()).discCache(new UnlimitedDiscCache(cacheDir)).defaultDisplayImageOptions(defaultOptions).build();

        ImageLoader.getInstance().init(config);

        // buscar
        compareOperator = Collator.getInstance(Locale.getDefault());
        // Primary strength makes compare ignore case and accent differences under the default
        // locale, so "Cádiz" and "cadiz" compare as 0 in enviarQuiz.
        compareOperator.setStrength(Collator.PRIMARY);
        // buscar

        image = (ImageView) findViewById(R.id.imageUploadReto);
        rl_img = (RelativeLayout) findViewById(R.id.rl_img);
        rootView = (ImageView) findViewById(R.id.img_RootView);
        ll_btn = (LinearLayout) findViewById(R.id.ll_btn);

        respuesta = (EditText) findViewById(R.id.respuesta);
        // No suggestions plus the visible-password variation keeps the keyboard from
        // autocorrecting or predicting answers.
        respuesta.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        respuesta.setSingleLine();
        respuesta.setImeOptions(EditorInfo.IME_ACTION_DONE);
        respuesta.setImeActionLabel("Enviar", EditorInfo.IME_ACTION_DONE);
        // Whenever the field gains focus, the window asks for the soft keyboard to stay visible;
        // reset switches this back to hidden.
        respuesta.setOnFocusChangeListener(new OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });

        ll_pw = (LinearLayout) findViewById(R.id.ll_pw);
        btn_pause = (Button) findViewById(R.id.btn_pause);
        btn_cnt = (Button) findViewById(R.id.btn_cnt);
        // Same submit path as the keyboard's Done key.
        btn_cnt.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                enviarQuiz(false);
            }
        });

        txt_min = (TextView) findViewById(R.id.txt_min);
        txt_max = (TextView) findViewById(R.id.txt_max);
        gridNum = (GridView) findViewById(R.id.gridNum);
        gridNum.setVerticalScrollBarEnabled(false);
        // A tile's tag is parsed as an int and added to maximo, and the tap is refused if the sum
        // would fall below minimo. With maximo 36, minimo 20 and tiles tagged -10, the first tap
        // gives 26 and the tile is hidden. A second tap would give 16, which is below 20, so the
        // toast appears and maximo stays 26. Hidden tiles stay GONE until a new adapter is set.
        gridNum.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if ((maximo + Integer.parseInt(view.getTag().toString())) < minimo) {
                    Toast.makeText(Retofotozonas.this, "No te quedan suficientes puntos para destapar esta zona, responde a la pregunta",
                            Toast.LENGTH_LONG).show();
                } else {
                    maximo = maximo + Integer.parseInt(view.getTag().toString());
                    txt_max.setText("" + maximo);
                    view.setVisibility(View.GONE);
                }
            }
        });
        // Swallowing ACTION_MOVE keeps the grid from scrolling under the image, while down and up
        // events still pass through, so taps reach the item listener.
        gridNum.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    return true; // No transmitimos el movimiento
                } else {
                    return false; // dejamos pasar el resto de eventos
                }
            }
        });

        pregunta = (TextView) findViewById(R.id.pregunta);
        // Kept hidden until animPreg fades it in after the images have loaded.
        pregunta.setVisibility(View.INVISIBLE);
        // Used when entering answer mode: when the fade ends, the image area is removed and the
        // submit button btn_cnt appears.
        final Animation anim_fade_off = AnimationUtils.loadAnimation(this, R.anim.fade_off);
        anim_fade_off.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                rl_img.setVisibility(View.GONE);
                btn_cnt.setVisibility(View.VISIBLE);
            }

            public void onAnimationRepeat(Animation animation) {
            }
        });

        // Used when returning to image mode: when it ends, the image and btn_pause come back and
        // btn_cnt is hidden.
        anim_fade_on = AnimationUtils.loadAnimation(this, R.anim.fade_quiz);
        anim_fade_on.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                rl_img.setVisibility(View.VISIBLE);
                btn_pause.setVisibility(View.VISIBLE);
                btn_cnt.setVisibility(View.GONE);
            }

            public void onAnimationRepeat(Animation animation) {
            }
        });

        prueba_id = prueba.getPrueba_id();
        // In answer mode it fades the image out, shows and focuses the answer field, and forces
        // the keyboard open 400 ms later. In image mode it hides the keyboard and the field;
        // btn_pause stays hidden until anim_fade_on ends and shows it again. The label reads
        // "Voltar a ver" while answering and "Responder" while viewing.
        btn_pause.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (paused) {
                    btn_pause.setText("Responder");
                    btn_pause.setVisibility(View.GONE);
                    btn_cnt.setVisibility(View.GONE);
                    rl_img.startAnimation(anim_fade_on);
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(respuesta.getWindowToken(), 0);
                    respuesta.setVisibility(View.GONE);
                    paused = false;
                } else {
                    rl_img.startAnimation(anim_fade_off);
                    respuesta.setVisibility(View.VISIBLE);
                    respuesta.requestFocus();
                    btn_pause.setText("Voltar a ver");

                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                        }
                    }, 400);

                    paused = true;
                }
            }
        });

        // Order matters: the views and the listener are ready before loadQuiz fills them and
        // starts loading images.
        initInputField();
        loadQuiz();
    }

    /**
     * Step one of the intro: the question fades in, and 2000 ms after it ends, anim shows the
     * image area.
     */
    private void animPreg() {
        Animation anim_pregunta = AnimationUtils.loadAnimation(this, R.anim.fade_quiz);
        anim_pregunta.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                pregunta.setVisibility(View.VISIBLE);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        anim();
                    }
                }, 2000);
            }

            public void onAnimationRepeat(Animation animation) {
            }
        });
        pregunta.setVisibility(View.VISIBLE);
        pregunta.startAnimation(anim_pregunta);
    }

    /**
     * Step two: one fade_quiz_corto animation runs on both the score panel ll_pw and the image
     * area; when it ends, animBot slides the buttons in.
     */
    private void anim() {
        Animation anim_btnes = AnimationUtils.loadAnimation(this, R.anim.fade_quiz_corto);
        anim_btnes.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                rl_img.setVisibility(View.INVISIBLE);
            }

            public void onAnimationEnd(Animation animation) {
                rl_img.setVisibility(View.VISIBLE);
                animBot();
            }

            public void onAnimationRepeat(Animation animation) {
            }
        });

        rl_img.setVisibility(View.VISIBLE);
        ll_pw.setVisibility(View.VISIBLE);
        ll_pw.startAnimation(anim_btnes);
        rl_img.startAnimation(anim_btnes);
    }

    /**
     * Last step: slides the button bar up from the bottom, keeping it invisible until the
     * animation starts.
     */
    private void animBot() {
        Animation anim_btnes = AnimationUtils.loadAnimation(this, R.anim.slide_in_from_bottom);
        anim_btnes.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                ll_btn.setVisibility(View.INVISIBLE);
            }

            public void onAnimationEnd(Animation animation) {
                ll_btn.setVisibility(View.VISIBLE);
            }

            public void onAnimationRepeat(Animation animation) {
            }
        });

        ll_btn.setVisibility(View.VISIBLE);
        ll_btn.startAnimation(anim_btnes);
    }

    private DisplayImageOptions defaultOptions;

    /**
     * Reads from prueba's data: "preguntas" (a string holding a JSON array whose first entry has
     * "pregunta", "img" and an optional "respuestas"), "type", an optional "fondo" and "minimo". A
     * missing required key throws a JSONException, the outer catch only prints it, and no image
     * load is started.
     */
    public void loadQuiz() {
        try {
            runOnUiThread(new Runnable() {
                public void run() {
                    // setContentView comes after show and replaces the standard progress layout
                    // with custom_progressdialog, whose txt_progres then gets the loading text.
                    pd = new ProgressDialog(Retofotozonas.this);
                    pd.setMessage(getResources().getString(R.string.cargando));
                    pd.show();
                    pd.setContentView(R.layout.custom_progressdialog);
                    TextView tv1 = (TextView) pd.findViewById(R.id.txt_progres);
                    tv1.setText(getResources().getString(R.string.cargando));
                }
            });

            JSONObject json = prueba.getData();
            // The questions arrive as a string, not a nested array, so they are parsed here.
            array = new JSONArray(json.getString("preguntas"));
            final JSONObject json1 = array.getJSONObject(0);
            tipo = json.getString("type");

            // isNull is true both for a missing key and for a JSON null, and either one means no
            // background.
            if (!json.isNull("fondo"))
                fondo = json.getString("fondo");
            else
                fondo = "";

            minimo = json.getInt("minimo");
            txt_min.setText("" + minimo);
            pregunta.setText(json1.getString("pregunta").toUpperCase()); // en mayusculas

            // A missing or non-array "respuestas" is ignored, and respuestas_m keeps its earlier
            // value.
            try {
                respuestas_m = json1.getJSONArray("respuestas");
            } catch (Exception exc) {
            }

            // With a background, the question image starts loading only after the background has
            // finished. Either way the dialog closes and the intro animation starts only after the
            // question image arrives or fails to load.
            if (!fondo.equals("")) {
                // The background is fetched first only to know when it is ready, then displayImage
                // puts it on rootView with the 2000 ms fade. A failed background still goes on to
                // the question image through onLoadingFailed.
                ImageLoader.getInstance().loadImage(fondo, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        ImageLoader.getInstance().displayImage(fondo, rootView, defaultOptions);
                        try {
                            ImageLoader.getInstance().loadImage(Utils.urlImage + json1.getString("img"), new SimpleImageLoadingListener() {
                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                    // The activity may already be closing (onPause finishes it),
                                    // so the views and the dialog are not touched then.
                                    if (isFinishing())
                                        return;
                                    image.setImageBitmap(loadedImage);
                                    pd.dismiss();
                                    animPreg();
                                }

                                @Override
                                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                    // A failed load counts as done with a null bitmap, so the
                                    // image view is cleared but the dialog still closes and the
                                    // intro still runs.
                                    onLoadingComplete(imageUri, view, null);
                                }
                            });
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        onLoadingComplete(imageUri, view, null);
                    }
                });
            } else {
                // Without a background, the question image is the only load; it follows the same
                // path of closing the dialog and starting the intro.
                ImageLoader.getInstance().loadImage(Utils.urlImage + json1.getString("img"), new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        if (isFinishing())
                            return;
                        image.setImageBitmap(loadedImage);
                        pd.dismiss();
                        animPreg();
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        onLoadingComplete(imageUri, view, null);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * acabaTiempo lets an empty answer through; every call in this class passes false, so an empty
     * answer only shows a toast.
     */
    private void enviarQuiz(final boolean acabaTiempo) {
        boolean acierto = false;
        // Apostrophes are removed from both the typed and the accepted answers, so "l'eau" and
        // "leau" match.
        String resU = respuesta.getText().toString().trim().replace("'", "");

        if (resU.equals("") && !acabaTiempo) {
            if (!Retofotozonas.this.isFinishing())
                Toast.makeText(Retofotozonas.this, getResources().getString(R.string.dejado_blanco_introduce), Toast.LENGTH_SHORT).show();
        } else {
            // Ocultar Teclado
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(respuesta.getWindowToken(), 0);

            // Correcion
            try {
                // Stops at the first accepted answer that compares as 0; if none does, acierto
                // stays false.
                for (int j = 0; j < respuestas_m.length(); j++) {
                    String res1 = respuestas_m.get(j).toString().trim().replace("'", "");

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

            // Grading: a match gives SUPERADO; otherwise tipo "cuestionario" or "validacion" still
            // gives SUPERADO, a tipo containing "abiert" gives SUPERADO_ABIERTO, and anything else
            // gives NO_SUPERADO.
            if (acierto) {
                prueba.setEstado(Prueba.estadoPrueba.SUPERADO);

                try {
                    // On FINISH it returns RESULT_OK and closes; any other state casts result to
                    // String and shows it as a toast.
                    endReto(new RetoGenericoInterface() {
                        public void endRetoWithState(EndRetoResultState estado, Object result) {
                            if (estado == EndRetoResultState.FINISH) {
                                setResult(RESULT_OK, new Intent());
                                finish();
                            } else {
                                if (!Retofotozonas.this.isFinishing())
                                    Toast.makeText(getApplicationContext(), (String) result, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
            } else {
                // For these two types a wrong answer is still passed, with the same callback
                // handling as a correct one.
                if (tipo.equals("cuestionario") || tipo.equals("validacion")) {
                    prueba.setEstado(Prueba.estadoPrueba.SUPERADO);
                    try {
                        endReto(new RetoGenericoInterface() {
                            public void endRetoWithState(EndRetoResultState estado, Object result) {
                                if (estado == EndRetoResultState.FINISH) {
                                    setResult(RESULT_OK, new Intent());
                                    finish();
                                } else {
                                    if (!Retofotozonas.this.isFinishing())
                                        Toast.makeText(getApplicationContext(), (String) result,
                                                Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    } catch (Exception exc) {
                        exc.printStackTrace();
                    }
                } else {
                    // A substring check, so any type name containing "abiert" takes this branch.
                    if (tipo.contains("abiert")) {
                        prueba.setEstado(Prueba.estadoPrueba.SUPERADO_ABIERTO);
                        try {
                            endReto(new RetoGenericoInterface() {
                                public void endRetoWithState(EndRetoResultState estado, Object result) {
                                    if (estado == EndRetoResultState.FINISH) {
                                        setResult(RESULT_OK, new Intent());
                                        finish();
                                    } else {
                                        if (!Retofotozonas.this.isFinishing())
                                            Toast.makeText(getApplicationContext(), (String) result,
                                                    Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        } catch (Exception exc) {
                            exc.printStackTrace();
                        }
                    } else {
                        // Only this branch handles FINISHNOSUPERA, which returns RESULT_CANCELED
                        // with extra "salir" set to false, and REPETIR, which calls reset for
                        // another try in the same screen.
                        prueba.setEstado(Prueba.estadoPrueba.NO_SUPERADO);
                        try {
                            endReto(new RetoGenericoInterface() {
                                public void endRetoWithState(EndRetoResultState estado, Object result) {
                                    if (estado == EndRetoResultState.FINISH) {
                                        setResult(RESULT_OK, new Intent());
                                        finish();
                                    } else if (estado == EndRetoResultState.FINISHNOSUPERA) {
                                        setResult(RESULT_CANCELED, new Intent().putExtra("salir", false));
                                        finish();
                                    } else if (estado == EndRetoResultState.REPETIR) {
                                        reset();
                                    } else {
                                        if (!Retofotozonas.this.isFinishing())
                                            Toast.makeText(getApplicationContext(), (String) result,
                                                    Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        } catch (Exception exc) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns to image mode for a new attempt: maximo goes back to its starting 36, every tile is
     * covered again, the answer field is hidden, and the keyboard is kept down.
     */
    private void reset() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        maximo = 36;
        txt_max.setText("" + maximo);
        // A fresh adapter rebuilds every tile, which covers the image again with the current image
        // sizes.
        gridNum.setAdapter(new GridFotoZonas(getLayoutInflater(), this, image.getHeight(), image.getWidth()));
        paused = false;
        btn_pause.setText("Responder");
        btn_cnt.setVisibility(View.GONE);
        btn_pause.setVisibility(View.VISIBLE);
        rl_img.setVisibility(View.VISIBLE);
        respuesta.setVisibility(View.GONE);
        // Moves focus off the hidden answer field, so its focus listener does not bring the
        // keyboard back.
        rl_img.requestFocus();
    }

    public void onResume() {
        super.onResume();
    }

    /**
     * Finishing on every pause means that leaving the screen ends the quiz, and it is not resumed
     * later.
     */
    public void onPause() {
        super.onPause();
        finish();
    }
}
