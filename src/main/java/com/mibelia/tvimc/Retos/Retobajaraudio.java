/*
 * Runs an audio challenge: the user plays a clip downloaded from a URL and types an answer, which
 * is checked against a list of accepted answers. onCreate configures the image loader, reads the
 * answers, type and URL from the inherited prueba data, and wires the play button; loadQuiz then
 * loads an optional background and chains animPreg, anim and animBot to reveal the question, image
 * area and buttons in turn. The first play tap runs the pru task, which downloads and prepares the
 * audio off the UI thread; onPrepared starts playback, and run() polls the position into the
 * progress bar on its own thread. The Done key calls enviarQuiz, which sets the challenge state
 * and calls endReto; endRetoValues builds the result JSON.
 */
package com.mibelia.tvimc.Retos;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mibelia.tvimc.Customs.RelativeMasterBrain;
import com.mibelia.tvimc.Objects.Prueba;
import com.mibelia.tvimc.R;
import com.mibelia.tvimc.RetoGenerico;
import com.mibelia.tvimc.Utilities.Utils;
import com.mibelia.tvimc.Utilities.UtilsSocket;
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
import java.net.URL;
import java.text.Collator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Retobajaraudio extends RetoGenerico implements Runnable, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {

    private boolean cargado;
    private MediaController mcontroller;
    /**
     * Used by enviarQuiz to compare the typed answer with each accepted answer; a compare result
     * of 0 counts as a match.
     */
    private Collator compareOperator;
    private String notano;
    /**
     * Copied from prueba in onCreate and sent as id_prueba by endRetoValues.
     */
    private int prueba_id;
    private ImageView rootView;
    private JSONObject paramsJSON;

    private ProgressDialog pd;
    private ProgressBar progressBar;
    /**
     * Stays false until pru.onPostExecute sees a prepared player. While false, a play tap
     * downloads the audio; after that, a tap resumes the existing player.
     */
    private boolean primeraVez = false;
    private RelativeLayout rl_duracion;
    private MediaPlayer mediaPlayer;
    /**
     * True whenever audio is not playing. The play button reads it to choose between start and
     * pause, and onPause and onCompletion set it back to true.
     */
    private boolean stop = true;

    private Button play;
    private TextView duracion;

    private TextView pregunta;
    private LinearLayout ll_btn;
    private EditText respuesta;
    private LinearLayout rl_img;
    private TextView status;
    /**
     * Background image URL, or an empty string when the data holds null for fondo; the empty
     * string makes loadQuiz skip image loading.
     */
    private String fondo;
    /**
     * Decides in enviarQuiz whether a wrong answer still passes, and forms the "bajaraudio-" type
     * sent by endRetoValues.
     */
    private String tipo;
    private String url;

    private JSONArray respuestas;
    /**
     * Holds the string form of each entry of respuestas, in the same order.
     */
    private String[] respuestasJson;
    /**
     * Set to true only when the typed answer matches; endRetoValues reports it only for types
     * containing "abiert".
     */
    private boolean verified;

    /**
     * Fades in the question, waits two seconds, then calls anim(), which fades in rl_img and then
     * calls animBot() to slide in the buttons, so the three parts appear strictly one after
     * another.
     */
    private void animPreg(){

        final Animation anim_pregunta = AnimationUtils.loadAnimation(Retobajaraudio.this, R.anim.fade_quiz);
        anim_pregunta.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                // The question is INVISIBLE from onCreate, so it is made visible here to stay
                // shown once the animation ends.
                pregunta.setVisibility(View.VISIBLE);
                // Used only as a 2000 ms delay: onTick does nothing, and onFinish starts the next
                // step of the chain.
                new CountDownTimer(2000, 1) {

                    @Override
                    public void onTick(long millisUntilFinished) {
                    }
                    @Override
                    public void onFinish() {
                        anim();
                    }
                }.start();
            }
        });

        pregunta.startAnimation(anim_pregunta);
    }

    private void anim(){

        final Animation anim_btnes = AnimationUtils.loadAnimation(Retobajaraudio.this, R.anim.fade_quiz_corto);
        anim_btnes.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                rl_img.setVisibility(View.INVISIBLE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                // Restores visibility at the end and moves the chain on to the buttons.
                rl_img.setVisibility(View.VISIBLE);
                animBot();
            }
        });
        // Made visible before starting, since the animation is drawn on this view.
        rl_img.setVisibility(View.VISIBLE);
        rl_img.startAnimation(anim_btnes);
    }

    private void animBot(){

        final Animation anim_btnes = AnimationUtils.loadAnimation(Retobajaraudio.this, R.anim.slide_in_from_bottom);
        anim_btnes.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                ll_btn.setVisibility(View.INVISIBLE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                ll_btn.setVisibility(View.VISIBLE);
            }
        });
        // Made visible before starting so the slide-in can be drawn; onAnimationEnd leaves it
        // visible as the last step of the chain.
        ll_btn.setVisibility(View.VISIBLE);
        ll_btn.startAnimation(anim_btnes);
    }


    /**
     * Sets the layout, keeps the screen on while the challenge is open, registers this activity as
     * the current context for UtilsSocket, and sets up the image loader before loadQuiz needs it.
     */
    @SuppressLint("InlinedApi")
	@Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.retoaudio);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        UtilsSocket.contextActual = this;

        // Disk cache folder under the app's own cache directory, shared by the unlimited disc
        // cache below.
        File cacheDir = StorageUtils.getOwnCacheDirectory(getApplicationContext(), "/MasterChef/.nomedia/");
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory()
                .cacheOnDisc()
                .showStubImage(R.drawable.placeholder)
                .build();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .threadPoolSize(10)
                .memoryCacheExtraOptions (480, 800)
                .memoryCache(new WeakMemoryCache())
                .discCache(new UnlimitedDiscCache(cacheDir))
                .defaultDisplayImageOptions(defaultOptions)
                .build();
        // Initialises the ImageLoader singleton with 10 threads, a weak memory cache, the
        // unlimited disk cache and a placeholder stub; loadQuiz relies on this having run first.
        ImageLoader.getInstance().init(config);

        // primary strength: answers are compared ignoring case and accents
        compareOperator = Collator.getInstance(Locale.getDefault());
        compareOperator.setStrength(Collator.PRIMARY);

        play = (Button) findViewById(R.id.play);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        rl_img = (LinearLayout) findViewById(R.id.rl_img);
        rootView = (ImageView) findViewById(R.id.img_RootView);
        ll_btn = (LinearLayout) findViewById(R.id.ll_btn);
        respuesta = (EditText)findViewById(R.id.respuesta);
        // No-suggestions plus the visible-password variation keeps the keyboard from
        // autocorrecting or suggesting words for the answer.
        respuesta.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        respuesta.setSingleLine();
        duracion = (TextView)findViewById(R.id.duracion);
        rl_duracion = (RelativeLayout) findViewById(R.id.rl_duracion);
        respuesta.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // The Done action is what initInputField listens for to submit the answer.
        respuesta.setImeActionLabel("Enviar", EditorInfo.IME_ACTION_DONE);
        pregunta = (TextView) findViewById(R.id.pregunta);
        pregunta.setVisibility(View.INVISIBLE);
        prueba_id = prueba.getPrueba_id();

        // Reads the keys respuestas, type and url; if any is missing, the exception is printed and
        // the fields read so far are kept.
        try {
            JSONObject json = prueba.getData();
            respuestas = json.getJSONArray("respuestas");
            tipo = json.getString("type");
            url = json.getString("url");
        } catch (Exception e) {
            e.printStackTrace();
        }
        respuestasJson = new String[respuestas.length()];

        for (int i = 0; i < respuestas.length(); i++) {
            try {
                respuestasJson[i]=respuestas.get(i).toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When stopped, the tap starts or resumes playback and switches the button to the
                // pause image; otherwise it pauses and shows the play image.
                if(stop){
                    play.setBackgroundResource(R.drawable.reto_audio_pause);
                    // First tap: show a loading dialog and run pru to download and prepare the
                    // audio. Later taps resume the existing player and start another
                    // progress-polling thread.
                    if(!primeraVez){
                        pd = new ProgressDialog(Retobajaraudio.this);
                        pd.setMessage(getResources().getString(R.string.cargando));
                        pd.show();
                        pd.setContentView(R.layout.custom_progressdialog);
                        TextView tv1=(TextView)pd.findViewById(R.id.txt_progres);
                        tv1.setText(getResources().getString(R.string.cargando));

                        new pru().execute();
                    }else{
                        mediaPlayer.start();
                        new Thread(Retobajaraudio.this).start();
                    }
                    // Set to false at once, before the download finishes; pru.onPostExecute sets
                    // it back to true if preparing failed.
                    stop=false;
                }else{
                    play.setBackgroundResource(R.drawable.reto_audio_play);
                    mediaPlayer.pause();
                    stop=true;
                }
            }
        });
        initInputField();
        loadQuiz();
    }

    /**
     * Shows a loading dialog, sets the question text and answers, and reveals the question once
     * the optional background image has been dealt with. Since onCreate calls it on the UI thread,
     * runOnUiThread runs the dialog block at once, so pd exists before the dismiss calls below.
     */
    public void loadQuiz(){
        try{
        	
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pd = new ProgressDialog(Retobajaraudio.this);
                    pd.setMessage(getResources().getString(R.string.cargando));
                    pd.show();
                    pd.setContentView(R.layout.custom_progressdialog);
                    TextView tv1=(TextView)pd.findViewById(R.id.txt_progres);
                    tv1.setText(getResources().getString(R.string.cargando));
                }
            });

            JSONObject json = prueba.getData();
            tipo = json.getString("type");
            // A null fondo in the data becomes an empty string, which means no background.
            if(!json.isNull("fondo")){
                fondo = json.getString("fondo");
            } else{
                fondo = "";
            }
            pregunta.setText(json.getString("pregunta"));

            // Reads respuestas again from the same data, replacing the array read in onCreate.
            respuestas = json.getJSONArray("respuestas");

            if(!fondo.equals("")){
                // The question animation and the dismissal of the dialog wait until the background
                // image load ends. A loaded image is then shown with a 2-second fade.
                ImageLoader.getInstance().loadImage(fondo, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // These fade-in options apply only to this display call, for the image
                        // whose load just completed.
                        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                                .displayer(new FadeInBitmapDisplayer(2000))
                                .build();
                        ImageLoader.getInstance().displayImage(fondo, rootView, defaultOptions);
                        animPreg();
                        pd.dismiss();
                    }
                    // A failed or cancelled load still reveals the question and closes the dialog,
                    // so the challenge does not stay behind the loader.
                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        animPreg();
                        pd.dismiss();
                    }
                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        animPreg();
                        pd.dismiss();
                    }
                });
            }else{
                animPreg();
                pd.dismiss();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Set to true in onDestroy. run() checks it only once, before its loop starts, so a loop
     * already running ends instead when mediaPlayer is null or getCurrentPosition throws.
     */
    private boolean stoped;

    /**
     * Pauses playback when the activity leaves the foreground and marks it stopped, so the next
     * play tap resumes the same player.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mediaPlayer != null){
            mediaPlayer.pause();
            stop=true;
        }
    }

    /**
     * Releases the player and sets it to null, so the polling loop and later null checks see that
     * it is gone; then clears the drawables of the view tree and requests garbage collection.
     */
    @Override
    protected void onDestroy() {
        respuestasJson = null;
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer=null;
        rootView=null;
        stoped=true;
        Utils.nullViewDrawablesRecursive(findViewById(R.id.RootView));
        System.gc();
        super.onDestroy();
    }

    /**
     * Shows the MediaController created in onPrepared on any touch; returning false leaves the
     * event unconsumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev){
        if (mcontroller!=null && !isFinishing())
            mcontroller.show();
        return false;
    }

    /**
     * Submits with acabaTiempo false only on the Done action; any other action returns false so
     * the default handling runs.
     */
    private void initInputField() {
        respuesta.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    enviarQuiz(false);
                    handled = true;
                }
                return handled;
            }
        });
        RelativeMasterBrain.setSearchActivity(this);
    }

    /**
     * doInBackground downloads and prepares the audio off the UI thread; onPostExecute runs on the
     * UI thread and reads the resulting mediaPlayer.
     */
    public class pru extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            playVideo();
            return null;
        }

        @Override
        protected void onPostExecute(Void params) {
            // A null player means playVideo failed: close the dialog and reset the button.
            // primeraVez stays false, so the next tap tries the download again.
            if (mediaPlayer == null) {
                if (pd != null && pd.isShowing())
                    pd.dismiss();
                play.setBackgroundResource(R.drawable.reto_audio_play);
                stop = true;
                return;
            }
            primeraVez=true;
            // Integer division already drops the fraction. Example: a duration of 125000 ms gives
            // seconds = 125 % 60 = 5 and minutes = 2 % 60 = 2, shown as "02:05". Minutes wrap at
            // 60.
            int seconds = (int) Math.floor(( mediaPlayer.getDuration() / 1000 ) % 60);
            int minutes = (int) Math.floor(( mediaPlayer.getDuration() / 60000 ) % 60);

            if (seconds<10 && minutes<10)
                duracion.setText("0"+minutes+":0"+seconds);
            else if (seconds<10 && minutes>=10)
                duracion.setText(minutes+":0"+seconds);
            else if (seconds>=10 && minutes<10)
                duracion.setText("0"+minutes+":"+seconds);
            else
                duracion.setText(minutes+":"+seconds);
            rl_duracion.setVisibility(View.VISIBLE);
            // Starts the thread that copies the playback position into the progress bar.
            new Thread(Retobajaraudio.this).start();


        }
    }
    /**
     * Runs on the pru background thread. It creates the player, downloads url to a fixed file,
     * sets that file as the data source, registers the prepared and completion listeners, and
     * prepares synchronously. Any exception releases the player and sets it to null, which
     * onPostExecute treats as failure.
     */
    private void playVideo(){
        try{

            mediaPlayer = new MediaPlayer();

            // A file path, not a folder: it is both the download target and the player's data
            // source.
            File directory = new File(Environment.getExternalStorageDirectory()+"/MasterChef/.nomedia/audi");
            URL u = new URL(url);
            // The audio is copied to the file in chunks until the stream ends, so it works
            // without a Content-Length. Every download goes to the same path, replacing the
            // previous file.
            Utils.descargar(u, directory);
            mediaPlayer.setDataSource(directory.getPath());

            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);

            mediaPlayer.prepare();
        }catch(Exception ex){
            ex.printStackTrace();
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }

    }

    /**
     * An empty answer is rejected with a toast unless acabaTiempo is true; initInputField, the
     * caller here, always passes false.
     */
    private void enviarQuiz(boolean acabaTiempo){


        // Trimming and removing apostrophes on both sides makes, for example, "l'agua" and "lagua"
        // compare equal.
        String resU = respuesta.getText().toString().trim().replace("'", "");

        if(resU.equals("") && !acabaTiempo){
            if(!isFinishing()){
                Toast.makeText(Retobajaraudio.this, getResources().getString(R.string.dejado_blanco_introduce), Toast.LENGTH_SHORT).show();}
        }else{
            InputMethodManager imm = (InputMethodManager)getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(respuesta.getWindowToken(), 0);

            boolean acierto = false;
            try {
                // Stops at the first accepted answer the collator finds equal. Example: typed
                // "cafe" against "Café" compares as 0, so acierto becomes true.
                for(int j=0; j< respuestas.length(); j++){
                    String res1 = respuestas.get(j).toString().trim().replace("'", "");
                    int restult = compareOperator.compare(resU, res1);
                    if(restult==0){
                        acierto = true;break;
                    }else{
                        acierto = false;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Correct answer: SUPERADO. Wrong answer with type cuestionario or validacion: still
            // SUPERADO. Wrong answer with a type containing "abiert": SUPERADO, with verified left
            // false. Any other wrong answer: NO_SUPERADO. In each branch, endReto's FINISH state
            // returns RESULT_OK and closes the activity, and states with no branch of their own
            // show result as a toast.
            if(acierto){
                verified = true;
                prueba.setEstado(Prueba.estadoPrueba.SUPERADO);
                try {
                    endReto(new RetoGenericoInterface() {
                        @Override
                        public void endRetoWithState(EndRetoResultState estado, Object result) {
                            if (estado== EndRetoResultState.FINISH){
                                setResult(Activity.RESULT_OK, new Intent());
                                finish();
                            }else{
                                if(!isFinishing()){
                                    Toast.makeText(getApplicationContext(),
                                            (String)result,
                                            Toast.LENGTH_LONG).show();
                                }
                            }

                        }
                    });
                }catch (Exception e){
                    e.printStackTrace();
                }
            }else{
                if(tipo.equals("cuestionario") || tipo.equals("validacion")){
                    prueba.setEstado(Prueba.estadoPrueba.SUPERADO);
                    try {
                        endReto(new RetoGenericoInterface() {
                            @Override
                            public void endRetoWithState(EndRetoResultState estado, Object result) {
                                if (estado== EndRetoResultState.FINISH){
                                    setResult(Activity.RESULT_OK, new Intent());
                                    finish();
                                }else{
                                    if(!isFinishing()){
                                        Toast.makeText(getApplicationContext(),
                                                (String)result,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }

                            }
                        });
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }else{
                    if(tipo.contains("abiert")){
                        prueba.setEstado(Prueba.estadoPrueba.SUPERADO);

                        try {
                            endReto(new RetoGenericoInterface() {
                                @Override
                                public void endRetoWithState(EndRetoResultState estado, Object result) {
                                    if (estado== EndRetoResultState.FINISH){
                                        setResult(Activity.RESULT_OK, new Intent());
                                        finish();
                                    }else{
                                        if(!isFinishing()){
                                            Toast.makeText(getApplicationContext(),
                                                    (String)result,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    }

                                }
                            });
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }else{
                        // Only this branch handles FINISHNOSUPERA, which returns RESULT_CANCELED
                        // with salir set to false, and REPETIR, which reopens the keyboard and
                        // refocuses the field for another try.
                        prueba.setEstado(Prueba.estadoPrueba.NO_SUPERADO);

                        try {
                            endReto(new RetoGenericoInterface() {
                                @Override
                                public void endRetoWithState(EndRetoResultState estado, Object result) {
                                    if (estado== EndRetoResultState.FINISH){
                                        setResult(Activity.RESULT_OK, new Intent());
                                        finish();
                                    }else if (estado== EndRetoResultState.FINISHNOSUPERA) {
                                        setResult(Activity.RESULT_CANCELED, new Intent().putExtra("salir", false));
                                        finish();
                                    }else if(estado== EndRetoResultState.REPETIR){
                                        InputMethodManager imm1 = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm1.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                                        respuesta.requestFocus();
                                    } else{
                                        if(!isFinishing()){
                                            Toast.makeText(getApplicationContext(),
                                                    (String)result,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    }

                                }
                            });
                        }catch (Exception e){}
                    }
                }
            }
        }
    }

    /**
     * Closes any loading dialog and shows the error codes. Returning false makes MediaPlayer call
     * onCompletion next, which resets the button and progress.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (pd!=null && pd.isShowing())
            pd.dismiss();
        if(!isFinishing()){
            Toast.makeText(Retobajaraudio.this, getResources().getString(R.string.problema) + " ("+what+","+extra+") !!!", Toast.LENGTH_SHORT).show();}
        return false;
    }

    /**
     * Resets the player state for a replay: stop is true and primeraVez stays true, so the next
     * tap goes to the resume branch. It then focuses the answer field and opens the keyboard.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        stop = true;
        progressBar.setProgress(0);
        play.setBackgroundResource(R.drawable.reto_audio_play);
        respuesta.requestFocus();
        ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * Work is posted to the UI thread because it touches views. The bar maximum is the duration in
     * ms, matching the units of getCurrentPosition in run(); the dialog opened by the first play
     * tap is closed here.
     */
    @Override
    public void onPrepared(MediaPlayer mediaplayer) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mcontroller = new MediaController(Retobajaraudio.this);
                play.setBackgroundResource(R.drawable.reto_audio_pause);
                progressBar.setProgress(0);
                progressBar.setMax(mediaPlayer.getDuration());
                mediaPlayer.start();
                pd.dismiss();
            }
        });

    }

    /**
     * Polls without sleeping. The loop ends when the position reaches the duration, when
     * mediaPlayer becomes null, or when getCurrentPosition throws.
     */
    @Override
    public void run() {
        if (!stoped ){
            int currentPosition= 0;
            // The duration is read once; a loop that never reaches it keeps polling until one of
            // the other exit conditions holds.
            int total = mediaPlayer.getDuration();

            while (mediaPlayer != null && currentPosition<total) {
                try {
                    currentPosition = mediaPlayer.getCurrentPosition();
                } catch (Exception e) {
                    return;
                }
                progressBar.setProgress(currentPosition);
            }
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds {"type":"bajaraudio-<tipo>","id_prueba":<id>,"data":{...}}, stores it in paramsJSON
     * and returns it, or returns null on a JSONException. Example: with tipo "abierta" and a wrong
     * answer, data is {"verified":false}; for other types data stays empty.
     */
    @Override
    public JSONObject endRetoValues() {
        try {
            JSONObject dataJSON = new JSONObject();

            paramsJSON = new JSONObject();
            paramsJSON.put("type", "bajaraudio-" + tipo);
            paramsJSON.put("id_prueba", prueba_id);
            if(tipo.contains("abiert")){
                dataJSON.put("verified",verified);
            }
            paramsJSON.put("data", dataJSON);
            return paramsJSON;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
