/*
 * Runs a timed Simon-style memory round for a challenge taken from Piques.piqueGeneral, whose JSON
 * data supplies four key images, a target chain length and two result texts. onCreate loads the
 * images one after another, and the center button starts play. AnotherAsyncColor appends a random
 * key index to listaSimon, plays the whole chain with anim, then unlocks the keys and starts a
 * countdown. Each tap goes into listaUsuario and is checked by preLogic or logic, which either
 * start the next round, show a result dialog or reset the board. A finished score is built by
 * crearParams and sent through ChangeStatusPiques, whose outcome returns through
 * changeStatusPique.
 */
package com.mibelia.tvimc.JuegosPiques;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibelia.tvimc.Customs.ActivityChat;
import com.mibelia.tvimc.Customs.BCTimer;
import com.mibelia.tvimc.Customs.CustomDialog;
import com.mibelia.tvimc.Interfaces.ChangeStatusInterfacePiques;
import com.mibelia.tvimc.Objects.JuegoPique;
import com.mibelia.tvimc.Objects.Pique;
import com.mibelia.tvimc.Piques;
import com.mibelia.tvimc.R;
import com.mibelia.tvimc.Utilities.Utils;
import com.mibelia.tvimc.Utilities.UtilsSocket;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Retosimonpique extends ActivityChat implements ChangeStatusInterfacePiques {

    /**
     * Target chain length, copied from veces in onCreate; being static, it is shared by every
     * instance of this activity.
     */
    private static int MAX_COLORS;
    /**
     * Per-session multiplier from 1 to 98, drawn at the end of onCreate; pOcu grows by this amount
     * each round, and getTValue divides it back out.
     */
    private int ran;
    private Vibrator vib;
    private int num;
    private TextView countDown;
    private TextView tiempo;
    private TextView puntos;
    private ImageView start;
    private String idR, friend_id;
    private String accion;
    private JSONArray urls;
    /**
     * Chain length the player must reach; 0 (also the value when parsing fails) selects the
     * open-ended mode, where the player plays until they miss or time out.
     */
    private int veces;
    private int incremento;
    private ArrayList<String> listUrls;
    private ArrayList<Bitmap> images;
    /**
     * Index of the next URL for imageTask to load; it advances only after a successful load, so
     * the four images load strictly in order.
     */
    private int var;
    private String nota;
    private String notaNo;
    private AlertDialog.Builder builder;
    private AlertDialog.Builder builderError;
    private Pique pique;
    private JuegoPique juego;
    private ProgressDialog pd;
    private ImageView color1;
    private ImageView color2;
    private ImageView color3;
    private ImageView color4;
    private ImageView color1S;
    private ImageView color2S;
    private ImageView color3S;
    private ImageView color4S;
    private Bitmap image0;
    private Bitmap image1;
    private Bitmap image2;
    private Bitmap image3;
    private int rColor;
    private Random randomColor;
    /**
     * The chain Simon has played, one key index (0 to 3) per round; its size equals the round
     * number.
     */
    private ArrayList<Integer> listaSimon;
    /**
     * Key indices tapped in the current round; AnotherAsyncColor clears it before each new round.
     */
    private ArrayList<Integer> listaUsuario;
    private JSONObject paramsJSON;
    /**
     * Position in listaSimon that anim is currently lighting.
     */
    private int count;
    /**
     * Number of rounds started since the last reset; AnotherAsyncColor raises it before each
     * round, and countDown uses it to size the time limit.
     */
    private int puntuacion = 0;
    /**
     * Sum of ran over the rounds played; getTValue(pOcu) gives the round count back.
     */
    private int pOcu = 0;
    private SoundPool mSoundPool;
    private int mApplauseSound;
    private int mAbucheoSound;
    /**
     * Id of the last sound started, kept so onPause can stop it; only the most recent stream is
     * tracked.
     */
    private int streamID;
    private int boton1Sound;
    private int boton2Sound;
    private int boton3Sound;
    private int boton4Sound;
    //ELEMENTS FOR CHRONOS
    private BCTimer BCcountDown;
    /**
     * Milliseconds left on the countdown at the last tick, used by onResume to restart the timer
     * where it stopped.
     */
    private long tiempoPausa;
    AnimationDrawable animation = new AnimationDrawable();
    private Handler mHandler = new Handler();

    /**
     * Starts the shared frame animation when run.
     */
    class Starter implements Runnable {
        public void run() {
            animation.start();
        }
    }

    @Override
    protected void onDestroy() {
        // Detaches every bitmap from the views and drops the references; with images set to null,
        // image callbacks that arrive late return early.
        color1.setImageBitmap(null);
        color1S.setImageBitmap(null);
        color2.setImageBitmap(null);
        color2S.setImageBitmap(null);
        color3.setImageBitmap(null);
        color3S.setImageBitmap(null);
        color4.setImageBitmap(null);
        color4S.setImageBitmap(null);
        start.setImageBitmap(null);
        animation = null;
        images = null;
        image0 = null;
        image1 = null;
        image2 = null;
        image3 = null;
        images = null;
        Utils.nullViewDrawablesRecursive(findViewById(R.id.RootView));
        // Empties the image loader's memory cache so the four key bitmaps don't outlive the
        // screen.
        ImageLoader.getInstance().clearMemoryCache();
        System.gc();
        // Releases the SoundPool and all its loaded samples; no sound can play after this.
        mSoundPool.release();
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.retosimondice);

        // Publishes this activity as the current context in a static field of UtilsSocket.
        UtilsSocket.contextActual = this;

        color1 = (ImageView) findViewById(R.id.tecla1);
        color2 = (ImageView) findViewById(R.id.tecla2);
        color3 = (ImageView) findViewById(R.id.tecla3);
        color4 = (ImageView) findViewById(R.id.tecla4);

        color1S = (ImageView) findViewById(R.id.tecla1_verde);
        color2S = (ImageView) findViewById(R.id.tecla2_amarillo);
        color3S = (ImageView) findViewById(R.id.tecla3_rojo);
        color4S = (ImageView) findViewById(R.id.tecla4_azul);

        start = (ImageView) findViewById(R.id.centro);
        countDown = (TextView) findViewById(R.id.centroTxt);
        tiempo = (TextView) findViewById(R.id.count);
        puntos = (TextView) findViewById(R.id.puntosUsr);

        // Allows up to four sounds at once on the music stream, so a key tone and a result sound
        // can overlap.
        mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        mApplauseSound = mSoundPool.load(this, R.raw.applause, 1);
        mAbucheoSound = mSoundPool.load(this, R.raw.abucheocorto, 1);
        boton1Sound = mSoundPool.load(this, R.raw.simon01, 1);
        boton2Sound = mSoundPool.load(this, R.raw.simon02, 1);
        boton3Sound = mSoundPool.load(this, R.raw.simon03, 1);
        boton4Sound = mSoundPool.load(this, R.raw.simon04, 1);

        vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        // Dialog for a failed status upload: the negative button leaves with RESULT_CANCELED, and
        // the neutral one resends the same paramsJSON.
        builderError = new AlertDialog.Builder(this);
        builderError.setCancelable(false)
                .setNegativeButton(getResources().getString(R.string.sal), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                })
                .setNeutralButton(getResources().getString(R.string.volver_enviar), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        // paramsJSON is already set here, because this dialog only appears after a
                        // ChangeStatusPiques call that read it.
                        new ChangeStatusPiques<Retosimonpique>(Retosimonpique.this, Retosimonpique.this, idR, friend_id, paramsJSON.toString())
                                .execute();
                    }
                });

        tiempo.setVisibility(View.GONE);
        // The challenge comes from a static field on Piques, which must be filled before this
        // screen starts.
        pique = Piques.piqueGeneral;
        idR = pique.getJuego().getId();
        friend_id = pique.getAmigo().getId();
        juego = pique.getJuego();
        accion = juego.getData();
        // The game data string gives the image URLs, the target chain length and the two result
        // texts. If parsing fails, the error is swallowed and veces stays 0, which selects the
        // open-ended mode. Without the URL array the screen closes with no result.
        try {
            JSONObject json = new JSONObject(accion);
            urls = json.getJSONArray("urls");
            veces = json.getInt("veces");
            if (veces == 0) {
            }
            notaNo = json.getString("notano");
            nota = json.getString("nota");
        } catch (Exception e) {
        }
        if (urls == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        // Result dialog for the open-ended mode. Its message is replaced before each show with the
        // level reached; the negative button cancels and closes, while the neutral one sends the
        // score.
        builder = new AlertDialog.Builder(this);
        builder.setMessage(nota);
        builder.setTitle(getResources().getString(R.string.que_quieres))
                .setCancelable(false)
                .setNegativeButton(getResources().getString(R.string.reintentar), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                })
                .setNeutralButton(getResources().getString(R.string.enviar_puntuacion), new DialogInterface.OnClickListener() {
                    // Every path that shows this dialog calls crearParams first, so paramsJSON
                    // holds the current mark.
                    public void onClick(final DialogInterface dialog, final int id) {
                        new ChangeStatusPiques<Retosimonpique>(Retosimonpique.this, Retosimonpique.this, idR, friend_id, paramsJSON.toString())
                                .execute();
                    }
                });

        MAX_COLORS = veces;

        listUrls = new ArrayList<String>();

        if (urls != null) {
            for (int i = 0; i < urls.length(); i++) {
                try {
                    listUrls.add(urls.get(i).toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Shows the progress dialog and then loads the images.
        new CargarImagenes().execute();

        randomColor = new Random();
        listaSimon = new ArrayList<Integer>();
        listaUsuario = new ArrayList<Integer>();
        // Keys stay locked until the start button is pressed, and later whenever Simon is playing
        // the chain.
        enable(false);

        // Key 0. While a finger is down the key is highlighted; on release it is cleared, index 0
        // is recorded with its tone, and the tap is judged. A full-length answer goes to logic,
        // and a partial one goes to preLogic, which only acts on a wrong tap.
        color1S.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent m) {
                if (m.getAction() == MotionEvent.ACTION_UP) {
                    color1S.setBackgroundResource(R.drawable.transparencia);
                    listaUsuario.add(0);
                    playSound(boton1Sound);
                    if (listaUsuario.size() == listaSimon.size()) {
                        logic();
                    } else {
                        preLogic();
                    }
                } else {
                    color1S.setBackgroundResource(R.drawable.simon_azul);
                    color1S.getBackground().setAlpha(125);
                }
                // Returning true consumes the gesture, so this listener keeps receiving its events
                // up to ACTION_UP. The listener only fires while the view is enabled, which is how
                // enable(false) blocks taps.
                return true;
            }
        });

        // Key 1, handled the same way as key 0 with its own tone and highlight.
        color2S.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent m) {
                if (m.getAction() == MotionEvent.ACTION_UP) {
                    color2S.setBackgroundResource(R.drawable.transparencia);
                    playSound(boton2Sound);
                    listaUsuario.add(1);
                    if (listaUsuario.size() == listaSimon.size()) {
                        logic();
                    } else {
                        preLogic();
                    }
                } else {
                    color2S.setBackgroundResource(R.drawable.simon_verde);
                    color2S.getBackground().setAlpha(125);
                }
                return true;
            }
        });

        // Key 2, handled the same way as key 0 with its own tone and highlight.
        color3S.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent m) {
                if (m.getAction() == MotionEvent.ACTION_UP) {
                    color3S.setBackgroundResource(R.drawable.transparencia);
                    playSound(boton3Sound);
                    listaUsuario.add(2);
                    if (listaUsuario.size() == listaSimon.size()) {
                        logic();
                    } else {
                        preLogic();
                    }
                } else {
                    color3S.setBackgroundResource(R.drawable.simon_rojo);
                    color3S.getBackground().setAlpha(125);
                }
                return true;
            }
        });

        // Key 3, handled the same way as key 0 with its own tone and highlight.
        color4S.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent m) {
                if (m.getAction() == MotionEvent.ACTION_UP) {
                    color4S.setBackgroundResource(R.drawable.transparencia);
                    playSound(boton4Sound);
                    listaUsuario.add(3);
                    if (listaUsuario.size() == listaSimon.size()) {
                        logic();
                    } else {
                        preLogic();
                    }
                } else {
                    color4S.setBackgroundResource(R.drawable.simon_amarillo);
                    color4S.getBackground().setAlpha(125);
                }
                return true;
            }
        });

        // Start button: it disables itself until reset, unlocks the keys, creates a fresh timer
        // and begins round one.
        start.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                start.setEnabled(false);
                enable(true);
                BCcountDown = new BCTimer();
                AnotherAsyncColor();
            }
        });

        Random rand = new Random();
        // nextInt(98) gives 0 to 97, so ran falls between 1 and 98.
        ran = rand.nextInt(98) + 1;
    }

    /**
     * Set by onPause and cleared by onResume; while set, a countdown ending shows no result
     * dialog.
     */
    private boolean stop = false;
    /**
     * True from the start of the countdown until the round is judged or reset; onResume only
     * restarts the timer while this is true.
     */
    private boolean esperandoJugada = false;

    /**
     * Loads listUrls[var] and, on success, calls itself for the next index, so the requests run
     * one at a time. After the fourth bitmap it assigns images 0 to 3 to the four key views and
     * closes the progress dialog. It expects at least four URLs, and extra ones are ignored.
     */
    public void imageTask() {
        if (var < 4) {
            ImageLoader.getInstance().loadImage(listUrls.get(var), null, null, new ImageLoadingListener() {

                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // A failed load closes the screen with no result.
                    if (images == null) {
                        return;
                    }
                    pd.dismiss();
                    setResult(RESULT_CANCELED);
                    finish();
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if (images == null) {
                        return;
                    }
                    images.add(loadedImage);
                    var++;
                    imageTask();
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                }
            });
        } else {
            // images holds exactly four bitmaps here, in URL order, because each one is added just
            // before var grows.
            color1.setImageBitmap(images.get(0));
            color2.setImageBitmap(images.get(1));
            color3.setImageBitmap(images.get(2));
            color4.setImageBitmap(images.get(3));
            pd.dismiss();
        }
    }

    /**
     * Opens the progress dialog on the UI thread, does no background work, and then starts the
     * sequential loads from onPostExecute on the UI thread.
     */
    private class CargarImagenes extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            pd = new ProgressDialog(Retosimonpique.this);
            pd.setMessage(getResources().getString(R.string.cargando_imagenes));
            if (!isFinishing()) {
                pd.show();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            cargarImg();
        }
    }

    /**
     * Resets the bitmap list and loads from whatever var holds; var is 0 on first use.
     */
    public void cargarImg() {
        images = new ArrayList<Bitmap>();
        imageTask();
    }

    /**
     * Plays a loaded sample at the music stream's current relative volume, on both channels, once,
     * at normal rate.
     */
    private void playSound(int sound) {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Ratio of the current to the maximum volume; for example, 7 of 15 gives about 0.47.
        float actualVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC) / (float) am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        streamID = mSoundPool.play(sound, actualVolume, actualVolume, 1, 0, 1f);
    }

    /**
     * Hides the given view after t milliseconds, using a Handler on the calling thread.
     */
    public void timerDelayRemoveView(float t, final ImageView view) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                view.setVisibility(View.GONE);
            }
        }, (long) t);
    }

    /**
     * This method is used for detect when the user leave the app
     */
    @Override
    protected void onPause() {
        // Pausing halts the timer and the last sound and marks the result as canceled; onResume
        // can resume a round that was waiting for input.
        if (BCcountDown != null) {
            BCcountDown.stopChrono();
        }
        if (streamID != 0) {
            mSoundPool.stop(streamID);
        }
        stop = true;
        setResult(RESULT_CANCELED);
        super.onPause();
    }

    /**
     * Maps a key index 0 to 3 to image0 to image3, and any other value to image3.
     */
    public Bitmap getResourceColor(int color) {
        switch (color) {
            case 0:
                return image0;
            case 1:
                return image1;
            case 2:
                return image2;
            case 3:
                return image3;
            default:
                return image3;
        }
    }

    /**
     * Checks a tap that leaves the answer shorter than the chain. If the answer so far is correct
     * it does nothing. On a wrong tap it boos, vibrates and ends the game, showing the open-ended
     * level dialog or the target-length message, then calls reset.
     */
    public void preLogic() {
        if ((win() && listaUsuario.size() == listaSimon.size())) {
            AnotherAsyncColor();
        } else if (!win()) {
            playSound(mAbucheoSound);
            vib.vibrate(300);
            // The open-ended mode records the level reached and offers to send it; the fixed mode
            // just reports the target length and lets the player start again.
            if (veces == 0) {
                setResult(RESULT_OK, new Intent().putExtra("num", num));
                BCcountDown.stopChrono();
                crearParams();
                builder.setMessage(getResources().getString(R.string.llegado_nivel) + " " + (getTValue(pOcu) - 1) + ", " + nota);
                AlertDialog alert = builder.create();
                if (!isFinishing()) {
                    alert.show();
                }
                // The retry button stays hidden when the pique has no attempts left, that is when
                // getIntentos is below 1.
                Button btn = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
                if (Piques.piqueGeneral.getIntentos() < (1)) {
                    btn.setVisibility(View.GONE);
                }
            } else {
                if (!isFinishing()) {
                    new CustomDialog(this).textDialog(
                            getResources().getString(R.string.no_has_conseguido_cadena)
                                    + ": " + veces + "\n" + (notaNo)).show();
                }
                tiempo.setVisibility(View.GONE);
            }
            reset();
        }

    }

    /**
     * Judges an answer as long as the chain. A correct answer starts the next round after 100 ms,
     * unless a fixed target is met, in which case the score is sent at once. A wrong answer ends
     * the game as in preLogic.
     */
    public void logic() {
        // Cleared first so that a pause from here on does not restart the timer in onResume.
        esperandoJugada = false;

        if (veces == 0) {
            if ((win())) {
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        AnotherAsyncColor();
                    }
                }, 100);
            } else {
                playSound(mAbucheoSound);
                vib.vibrate(300);
                crearParams();
                setResult(RESULT_OK, new Intent().putExtra("num", num));
                BCcountDown.stopChrono();
                crearParams();
                builder.setMessage(getResources().getString(R.string.llegado_nivel) + " " + (getTValue(pOcu) - 1) + ", " + nota);
                AlertDialog alert = builder.create();
                if (!isFinishing()) {
                    alert.show();
                }
                Button btn = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
                if (Piques.piqueGeneral.getIntentos() < (1)) {
                    btn.setVisibility(View.GONE);
                }
            }
        } else {
            if (win()) {
                // The chain grows by one each round, so reaching MAX_COLORS with a correct answer
                // means the target was met; for example, veces = 5 finishes on round five.
                if (listaSimon.size() == MAX_COLORS) {
                    playSound(mApplauseSound);
                    setResult(RESULT_OK, new Intent().putExtra("num", num));
                    BCcountDown.stopChrono();
                    crearParams();
                    // Uploads the mark; the reply comes back through changeStatusPique, which
                    // closes the screen on success.
                    new ChangeStatusPiques<Retosimonpique>(Retosimonpique.this, Retosimonpique.this, idR, friend_id, paramsJSON.toString())
                            .execute();
                } else {
                    mHandler.postDelayed(new Runnable() {
                        public void run() {
                            AnotherAsyncColor();
                        }
                    }, 100);
                }
            } else {
                playSound(mAbucheoSound);
                vib.vibrate(300);
                if (!isFinishing()) {
                    new CustomDialog(this).textDialog(
                            getResources().getString(R.string.no_has_conseguido_cadena)
                                    + ": " + veces + "\n" + (notaNo)).show();
                }
                tiempo.setVisibility(View.GONE);
                reset();
            }
        }
    }

    /**
     * Builds the upload payload; its mark is the round count minus one, so a game that ends on
     * round 6 sends mark 5.
     */
    public void crearParams() {
        try {
            paramsJSON = new JSONObject();
            paramsJSON.put("type", "simonpique");
            paramsJSON.put("mark", getTValue(pOcu) - 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when every tap so far matches the chain at the same position, and false if
     * there are more taps than chain items. An empty answer counts as correct.
     */
    public boolean win() {
        for (int i = 0; i < listaUsuario.size(); i++) {
            if (listaUsuario.size() > listaSimon.size() || listaUsuario.get(i) != listaSimon.get(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Enables or disables all four overlay keys together; while disabled, their touch listeners do
     * not fire.
     */
    public void enable(boolean activar) {
        color1S.setEnabled(activar);
        color2S.setEnabled(activar);
        color3S.setEnabled(activar);
        color4S.setEnabled(activar);
    }

    /**
     * Lights listaSimon[count] for 300 ms with its tone, clears it, advances count, and schedules
     * itself 100 ms later until the chain ends. Each key therefore takes 400 ms, which matches the
     * unlock delay in AnotherAsyncColor. Index 3, or any value other than 0 to 2, uses the fourth
     * key.
     */
    public void anim() {
        if (listaSimon.get(count) == 0) {
            color1S.setBackgroundResource(R.drawable.simon_azul);
            color1S.getBackground().setAlpha(125);
            playSound(boton1Sound);
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    color1S.setBackgroundResource(R.drawable.transparencia);
                    count++;
                    // The last key stops the chain; for three keys, playback ends 1100 ms after it
                    // starts.
                    if (count < listaSimon.size()) {
                        mHandler.postDelayed(new Runnable() {
                            public void run() {
                                anim();
                            }
                        }, 100);
                    }
                }
            }, 300);
        } else if (listaSimon.get(count) == 1) {
            color2S.setBackgroundResource(R.drawable.simon_verde);
            color2S.getBackground().setAlpha(125);
            playSound(boton2Sound);
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    color2S.setBackgroundResource(R.drawable.transparencia);
                    count++;
                    if (count < listaSimon.size()) {
                        mHandler.postDelayed(new Runnable() {
                            public void run() {
                                anim();
                            }
                        }, 100);
                    }
                }
            }, 300);
        } else if (listaSimon.get(count) == 2) {
            color3S.setBackgroundResource(R.drawable.simon_rojo);
            color3S.getBackground().setAlpha(125);
            playSound(boton3Sound);
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    color3S.setBackgroundResource(R.drawable.transparencia);
                    count++;
                    if (count < listaSimon.size()) {
                        mHandler.postDelayed(new Runnable() {
                            public void run() {
                                anim();
                            }
                        }, 100);
                    }
                }
            }, 300);
        } else {
            color4S.setBackgroundResource(R.drawable.simon_amarillo);
            color4S.getBackground().setAlpha(125);
            playSound(boton4Sound);
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    color4S.setBackgroundResource(R.drawable.transparencia);
                    count++;
                    if (count < listaSimon.size()) {
                        mHandler.postDelayed(new Runnable() {
                            public void run() {
                                anim();
                            }
                        }, 100);
                    }
                }
            }, 300);
        }
    }

    /**
     * Returns to the pre-game state: the timer stops, the chain, answer and score counters are
     * cleared, the keys are locked, and the start button is re-enabled with its label.
     */
    public void reset() {
        BCcountDown.stopChrono();
        esperandoJugada = false;
        tiempo.setVisibility(View.GONE);
        countDown.setText("");
        puntuacion = 0;
        pOcu = 0;
        // Clearing both lists means a stale tap cannot be judged against an old chain.
        listaSimon.clear();
        listaUsuario.clear();
        start.setEnabled(true);
        enable(false);
        countDown.setVisibility(View.VISIBLE);
        countDown.setText(getResources().getString(R.string.jugar));
        countDown.setTextSize(18);
    }

    /**
     * Stops any running countdown and, after 300 ms, starts the next round: it updates the
     * counters, locks the keys, appends one random index (0 to 3) and replays the whole chain from
     * the start.
     */
    public void AnotherAsyncColor() {
        if (BCcountDown != null) {
            BCcountDown.stopChrono();
        }
        mHandler.postDelayed(new Runnable() {
            public void run() {
                countDown.setVisibility(View.VISIBLE);
                tiempo.setVisibility(View.GONE);
                countDown.setText(getResources().getString(R.string.espera));
                // puntuacion becomes the new round number, and the label shows the rounds already
                // completed, so round 4 shows 3.
                puntuacion++;
                puntos.setText((puntuacion - 1) + "");
                // Adds ran to pOcu once per round, so getTValue(pOcu) counts the rounds; with ran
                // = 37, four rounds give 148 / 37 = 4.
                setTValue(1);
                enable(false);
                listaUsuario.clear();
                rColor = randomColor.nextInt(4);
                listaSimon.add(rColor);
                count = 0;
                anim();
                // Input unlocks and the timer starts size × 400 ms after playback begins, e.g.
                // 1200 ms for three colors.
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        enable(true);
                        countDown();
                    }
                }, listaSimon.size() * 400);
            }
        }, 300);
    }

    /**
     * Sets each key view's bitmap from the image chosen by the Integer stored in that view's tag.
     */
    public void setColors() {
        color1.setImageBitmap(getResourceColor((Integer) color1.getTag()));
        color2.setImageBitmap(getResourceColor((Integer) color2.getTag()));
        color3.setImageBitmap(getResourceColor((Integer) color3.getTag()));
        color4.setImageBitmap(getResourceColor((Integer) color4.getTag()));
    }

    @Override
    public void onResume() {
        super.onResume();
        stop = false;
        // Restarts the countdown only while a round awaits input, using the time left when paused.
        // The callbacks mirror those in countDown().
        if (BCcountDown != null && esperandoJugada) {
            BCcountDown.startChrono(tiempoPausa, new BCTimer.BCChronoInterface() {
                @Override
                public void tickChrono(int second) {
                    countDown.setVisibility(View.GONE);
                    tiempo.setVisibility(View.VISIBLE);
                    tiempo.setText("" + (second));
                    // Stores the remaining seconds as milliseconds, the same way countDown does,
                    // so a second pause resumes correctly.
                    tiempoPausa = second * 1000;
                }

                @Override
                public void endChrono() {
                    if (!stop) {
                        if (veces == 0) {
                            playSound(mAbucheoSound);
                            crearParams();
                            builder.setMessage(getResources().getString(R.string.llegado_nivel) + " " + (getTValue(pOcu) - 1) + ", " + nota);
                            AlertDialog alert = builder.create();
                            if (!isFinishing()) {
                                alert.show();
                            }
                            Button btn = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
                            if (Piques.piqueGeneral.getIntentos() < (1)) {
                                btn.setVisibility(View.GONE);
                            }
                        } else {
                            if (!isFinishing()) {
                                new CustomDialog(Retosimonpique.this).textDialog(
                                        getResources().getString(R.string.ha_terminado_tiempo)
                                                + "\n" + (notaNo)).show();
                            }
                            tiempo.setVisibility(View.GONE);
                        }
                    }
                    reset();
                }
            });
        }
    }

    /**
     * Starts the answer timer for the current round: the time limit is (puntuacion × 1000) + 3000
     * ms, with puntuacion treated as 1 when it is 0. Round 1 gets 4000 ms and round 3 gets 6000
     * ms. Running out of time ends the game and resets the board.
     */
    private void countDown() {
        esperandoJugada = true;

        if (puntuacion == 0) {
            incremento = 1;
        } else {
            incremento = puntuacion;
        }

        BCcountDown.startChrono((incremento * 1000) + 3000, new BCTimer.BCChronoInterface() {
            @Override
            public void tickChrono(int second) {
                countDown.setVisibility(View.GONE);
                tiempo.setVisibility(View.VISIBLE);
                tiempo.setText("" + (second));
                // tiempoPausa keeps only whole seconds, so a resumed countdown restarts from the
                // last shown second.
                tiempoPausa = second * 1000;
            }

            @Override
            public void endChrono() {
                // While onPause has stop set, a timeout only resets the board and shows no dialog.
                // stop is not set back to false here.
                if (!stop) {
                    if (veces == 0) {
                        playSound(mAbucheoSound);
                        crearParams();
                        builder.setMessage(getResources().getString(R.string.llegado_nivel) + " " + (getTValue(pOcu) - 1) + ", " + nota);
                        AlertDialog alert = builder.create();
                        if (!isFinishing()) {
                            alert.show();
                        }
                        Button btn = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
                        if (Piques.piqueGeneral.getIntentos() < (1)) {
                            btn.setVisibility(View.GONE);
                        }
                    } else {
                        if (!isFinishing()) {
                            new CustomDialog(Retosimonpique.this).textDialog(
                                    getResources().getString(R.string.ha_terminado_tiempo)
                                            + "\n" + (notaNo)).show();
                        }
                        tiempo.setVisibility(View.GONE);
                    }
                }
                reset();
            }
        });

    }

    /**
     * Divides the accumulated pOcu by ran to get the number of rounds played.
     */
    private int getTValue(int nTimes) {
        return (nTimes / ran);
    }

    /**
     * Adds ran once for each time nTimes counts.
     */
    private void setTValue(int nTimes) {
        pOcu += ran * nTimes;
    }

    /**
     * Called when the status change of the pique finishes.
     *
     * @param result    true when the change succeeded
     * @param typeError 0 to offer a retry dialog, otherwise an exit dialog is shown
     * @param error     error message shown when result is false
     * @param resultado new game status
     */
    @Override
    public void changeStatusPique(boolean result, int typeError, String error, int resultado, String friend_mark, String user_mark) {
        // On success the shared pique is marked with user status 3, the new game status and both
        // marks before the screen closes.
        if (result) {
            Piques.piqueGeneral.setUser_status(3);
            Piques.piqueGeneral.setGame_status(resultado + "");
            Piques.piqueGeneral.setUser_mark(user_mark);
            Piques.piqueGeneral.setFriend_mark(friend_mark);
            // The list refresh broadcast is only sent when the friend already has a mark;
            // otherwise the pique's date becomes the "now" text.
            if (!(friend_mark.equals(""))) {
                sendBroadcast(new Intent().setAction("ACTUALIZA_LISTA").putExtra("MD5", Piques.piqueGeneral.getMd5()).putExtra("pique", Piques.piqueGeneral));
            } else {
                Piques.piqueGeneral.setFecha(getResources().getString(R.string.ahora));
            }
            finish();
        } else {
            // typeError 0 offers the exit/resend dialog, which reuses paramsJSON; any other type
            // shows a message whose only way out is exit.
            if (typeError == 0) {
                AlertDialog alert = builderError.create();
                alert.setTitle(getResources().getString(R.string.atencion));
                alert.setMessage(error + " " + getResources().getString(R.string.que_quieres));
                if (!isFinishing()) {
                    alert.show();
                }
            } else {
                new CustomDialog(Retosimonpique.this).textDialogWithExit(error).show();
            }
        }
    }
}
