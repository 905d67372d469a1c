/*
 * Runs a single audio quiz: it downloads and plays a clip, shows a question with two to four
 * answer buttons, and reports the chosen answer through the inherited endReto flow. onCreate reads
 * the background image, type and audio URL from prueba's data, wires the buttons and calls
 * loadQuiz. loadQuiz fills in the texts, optionally preloads the background, then starts the
 * animation chain animPreg, anim, animBot. The first press on play runs the pru task, which
 * downloads the file and prepares mediaPlayer off the UI thread; onPrepared starts playback and
 * run() tracks progress. Answer taps lead to enviarQuiz, which sets prueba's state and calls
 * endReto, whose payload comes from endRetoValues.
 */
package com.mibelia.tvimc.Retos;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing Runnable lets the activity pass itself to new Thread(...) as the progress-polling
 * loop, and the three media listeners are registered on mediaPlayer in playVideo.
 */
public class Retobajaraudioquiz extends RetoGenerico implements Runnable,OnErrorListener, OnCompletionListener, OnPreparedListener {
	private Button boton1,boton2,boton3,boton4,play;
	private TextView pregunta;

	private String notano;


	/**
	 * respuesta_correcta is a 1-based index that is compared directly with the button numbers 1 to
	 * 4 passed to enviarQuiz.
	 */
	private int respuesta_correcta,prueba_id;

	private MediaController mcontroller;
	private ProgressBar progressBar;
	private ProgressDialog pd;

	private MediaPlayer mediaPlayer;

	private TextView duracion;

	/**
	 * Holds one element, the chosen button number as a string; it is allocated in loadQuiz and
	 * written in enviarQuiz.
	 */
	private String[] respuestas;
	private String [] respuestasJson;
	private boolean cargado;
	private JSONObject json;
	private String url,tipo,fondo;
	private LinearLayout ll_btn,rl_img;
	/**
	 * stop is true whenever audio is not playing; primeraVez turns true only after pru prepares a
	 * player, so later play presses resume it instead of downloading again.
	 */
	private boolean stop=true, primeraVez=false;
	private RelativeLayout rl_duracion;
	
	private JSONArray array;
	
	/**
	 * Set to true only when the answer matches respuesta_correcta; endRetoValues sends it only for
	 * types containing "abiert".
	 */
	private boolean verified;
	
	private ImageView rootView;


	/**
	 * Rebuilt from scratch on every endRetoValues call.
	 */
	private JSONObject paramsJSON;

	/**
	 * First step of the reveal chain: fades the question in, waits two seconds, then calls anim.
	 */
	private void animPreg (){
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
				// pregunta is made INVISIBLE in onCreate, so it becomes visible only once its fade
				// has ended.
				pregunta.setVisibility(View.VISIBLE);
				// Used purely as a 2000 ms delay, since onTick does nothing; onFinish moves on to
				// the image animation.
				CountDownTimer cdt=new CountDownTimer(2000, 1) {

					@Override
					public void onTick(long tiempo) {
					}

					@Override
					public void onFinish() {
						anim();
					}
				};
				
				cdt.start();
			}
		});
		pregunta.startAnimation(anim_pregunta);
		
	}
	/**
	 * Second step of the chain: fades the image container, then starts animBot once it ends.
	 */
	private void anim (){
		

		Animation anim_btnes = AnimationUtils.loadAnimation(this, R.anim.fade_quiz_corto);
		anim_btnes.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation arg0) {
				rl_img.setVisibility(View.INVISIBLE);
				
			}
			
			@Override
			public void onAnimationRepeat(Animation arg0) {
				
			}
			

			@Override
			public void onAnimationEnd(Animation arg0) {
				rl_img.setVisibility(View.VISIBLE);
				animBot();
			}
		});
		// The container is made visible before the animation starts; the listener hides it while
		// the animation runs and shows it again at the end.
		rl_img.setVisibility(View.VISIBLE);
		rl_img.startAnimation(anim_btnes);
	}
	
	/**
	 * Last step of the chain: slides the answer buttons in from the bottom, leaving ll_btn visible
	 * afterwards.
	 */
	private void animBot(){
		Animation anim_btnes = AnimationUtils.loadAnimation(this, R.anim.slide_in_from_bottom);
		anim_btnes.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation arg0) {
				ll_btn.setVisibility(View.INVISIBLE);
				
			}
			
			@Override
			public void onAnimationRepeat(Animation arg0) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation arg0) {
				ll_btn.setVisibility(View.VISIBLE);
			}
		});
		ll_btn.setVisibility(View.VISIBLE);
		ll_btn.startAnimation(anim_btnes);
	}

	/**
	 * Passing true enables all four answer buttons and passing false disables them; the taps call
	 * it with false and the endReto callbacks and reset call it with true.
	 */
	private void enable(boolean lockArrows){
		if (lockArrows){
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

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.retoaudioquiz);
		// Keeps the display awake while the quiz and audio are on screen.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Records this activity as the current context in UtilsSocket's static field.
		UtilsSocket.contextActual = this;
		
		// This directory backs the unlimited disc cache configured below.
		File cacheDir = StorageUtils.getOwnCacheDirectory(getApplicationContext(), "/MasterChef/.nomedia/");

		// Get singletone instance of ImageLoader
		ImageLoader imageLoader = ImageLoader.getInstance();
		// Create configuration for ImageLoader
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
		.cacheInMemory()
		.cacheOnDisc()
		.showStubImage(R.drawable.placeholder)
		.build();

		// The ImageLoader singleton is set up with ten threads, a weak memory cache with decoded
		// images capped at 480x800, and default options that show a placeholder stub.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
		.threadPoolSize(10)
		.memoryCacheExtraOptions(480, 800) // max width, max height
		.memoryCache(new WeakMemoryCache())
		.discCache(new UnlimitedDiscCache(cacheDir))
		.defaultDisplayImageOptions(defaultOptions)
		.build();
		// Initialize ImageLoader with configuration.
		imageLoader.init(config);
		
		play=(Button)findViewById(R.id.play);
		progressBar=(ProgressBar)findViewById(R.id.progressBar);


		rl_img = (LinearLayout)findViewById(R.id.rl_img);
		
		rootView = (ImageView) findViewById(R.id.img_RootView);

		pregunta = (TextView)findViewById(R.id.pregunta);
		pregunta.setVisibility(View.INVISIBLE);
		
		duracion = (TextView)findViewById(R.id.duracion);
		rl_duracion = (RelativeLayout)findViewById(R.id.rl_duracion);
		
		ll_btn = (LinearLayout)findViewById(R.id.ll_btn);
		ll_btn.setVisibility(View.INVISIBLE);


		// The button toggles on stop. The first play shows a progress dialog and downloads through
		// pru, later plays resume the existing player and start another progress loop, and pause
		// leaves the player in place.
		play.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				if (stop){
					play.setBackgroundResource(R.drawable.reto_audio_pause);
					if (!primeraVez){
						pd = new ProgressDialog(Retobajaraudioquiz.this);
						pd.setMessage(getResources().getString(R.string.cargando));
						pd.show();
						pd.setContentView(R.layout.custom_progressdialog);
						final TextView tv1 = (TextView)pd.findViewById(R.id.txt_progres);
						tv1.setText(getResources().getString(R.string.cargando));
						
						// Downloading and preparing happen in the task's background thread so the
						// UI thread is not blocked.
						new pru().execute();
					}else {
						mediaPlayer.start();
						// Each resume starts a fresh run() loop to follow the playback position.
						new Thread(Retobajaraudioquiz.this).start();
					}
					stop = false;
				} else {
					play.setBackgroundResource(R.drawable.reto_audio_play);
					mediaPlayer.pause();
					stop = true;
				}

				

			}
		});

		// Each answer button disables all four, waits 300 ms and then colours itself:
		// "cuestionario" always shows ok, "validacion" shows pressed, and any other type shows ok
		// or error against respuesta_correcta. It then calls enviarQuiz with its own number.
		boton1=(Button)findViewById(R.id.btn1);
		boton1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				enable(false);
				Handler handler = new Handler();
				handler.postDelayed(new Runnable()
				{
					public void run()
					{
						runOnUiThread(new Runnable()
						{
							public void run()
							{
								if(tipo.equals("cuestionario")){
									boton1.setBackgroundResource(R.drawable.boton_quiz_ok);
								} else if(tipo.equals("validacion")){
									boton1.setBackgroundResource(R.drawable.boton_quiz_press);
								} else{
									if(respuesta_correcta == 1){
										boton1.setBackgroundResource(R.drawable.boton_quiz_ok);
									}else{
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

		// Same flow as the first button, using answer number 2.
		boton2=(Button)findViewById(R.id.btn2);
		boton2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				enable(false);
				Handler handler = new Handler();
				handler.postDelayed(new Runnable()
				{
					public void run()
					{
						runOnUiThread(new Runnable()
						{
							public void run()
							{
								if(tipo.equals("cuestionario")){
									boton2.setBackgroundResource(R.drawable.boton_quiz_ok);
								} else if(tipo.equals("validacion")){
									boton2.setBackgroundResource(R.drawable.boton_quiz_press);
								} else{
									if(respuesta_correcta == 2){
										boton2.setBackgroundResource(R.drawable.boton_quiz_ok);
									}else{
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

		// Same flow as the first button, using answer number 3.
		boton3=(Button)findViewById(R.id.btn3);
		boton3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				enable(false);
				Handler handler = new Handler();
				handler.postDelayed(new Runnable()
				{
					public void run()
					{
						runOnUiThread(new Runnable()
						{
							public void run()
							{
								if(tipo.equals("cuestionario")){
									boton3.setBackgroundResource(R.drawable.boton_quiz_ok);
								} else if(tipo.equals("validacion")){
									boton3.setBackgroundResource(R.drawable.boton_quiz_press);
								} else{
									if(respuesta_correcta == 3){
										boton3.setBackgroundResource(R.drawable.boton_quiz_ok);
									}else{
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

		// Same flow as the first button, using answer number 4.
		boton4=(Button)findViewById(R.id.btn4);
		boton4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				enable(false);
				Handler handler = new Handler();
				handler.postDelayed(new Runnable()
				{
					public void run()
					{
						runOnUiThread(new Runnable()
						{
							public void run()
							{
								if(tipo.equals("cuestionario")){
									boton4.setBackgroundResource(R.drawable.boton_quiz_ok);
								} else if(tipo.equals("validacion")){
									boton4.setBackgroundResource(R.drawable.boton_quiz_press);
								} else{
									if(respuesta_correcta == 4){
										boton4.setBackgroundResource(R.drawable.boton_quiz_ok);
									}else{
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


		// prueba comes from RetoGenerico. fondo falls back to an empty string when the key is
		// missing or null, which makes loadQuiz skip the image download.
		prueba_id = prueba.getPrueba_id();
		try {
			json = prueba.getData();
			if (!json.isNull("fondo")){
				fondo= json.getString("fondo");
			} else {
				fondo="";
			}
			
			tipo = json.getString("type");
			url = json.getString("url");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// loadQuiz needs json, tipo and fondo, which are read just above.
		loadQuiz();
		
	}
	
	/**
	 * Called from onCreate on the UI thread, so the runOnUiThread block runs at once and pd exists
	 * before any branch below dismisses it.
	 */
	public void loadQuiz (){
		
		runOnUiThread(new Runnable()
		{
			@SuppressWarnings("deprecation")
			public void run(){
				pd = new ProgressDialog(Retobajaraudioquiz.this);
				pd.setMessage(getResources().getString(R.string.cargando));
				pd.show();
				pd.setContentView(R.layout.custom_progressdialog);
				final TextView tv1 = (TextView)pd.findViewById(R.id.txt_progres);
				tv1.setText(getResources().getString(R.string.cargando));
			}
		});
		try {
			JSONObject json1 = json.getJSONObject("preguntas");
			// num_respuestas picks how many buttons appear: 2 shows the first two, 3 shows three,
			// and any other value, for example 4 or 5, shows all four and requires respuesta_3 and
			// respuesta_4.
			int num_respuestas = json1.getInt("num_respuestas");
			// Only the single chosen answer is stored, so one slot is enough.
			respuestas = new String[1];
			
			pregunta.setText(json1.getString("pregunta"));
			boton1.setText(json1.getString("respuesta_1"));
			boton2.setText(json1.getString("respuesta_2"));
			if(num_respuestas == 2){
				boton1.setVisibility(View.VISIBLE);
				boton2.setVisibility(View.VISIBLE);
				boton3.setVisibility(View.GONE);
				boton4.setVisibility(View.GONE);
			}else if(num_respuestas == 3){
				boton3.setText(json1.getString("respuesta_3"));
				boton1.setVisibility(View.VISIBLE);
				boton2.setVisibility(View.VISIBLE);
				boton3.setVisibility(View.VISIBLE);
				boton4.setVisibility(View.GONE);
			}else{
				boton3.setText(json1.getString("respuesta_3"));
				boton4.setText(json1.getString("respuesta_4"));
				boton1.setVisibility(View.VISIBLE);
				boton2.setVisibility(View.VISIBLE);
				boton3.setVisibility(View.VISIBLE);
				boton4.setVisibility(View.VISIBLE);
			}
			
			// Stored as a string in the JSON; it must parse to 1 to 4 to match a button, and a
			// non-number throws into the catch below.
			respuesta_correcta = Integer.parseInt(json1.getString("respuesta_correcta"));
			
			// The background fades in over 500 ms when it is displayed.
			DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
			.displayer(new FadeInBitmapDisplayer(500))
			.build();
			
			// The background is preloaded first. Whether loading completes, fails or is cancelled,
			// the dialog is dismissed and the question animation starts, so the quiz always
			// appears.
			if(!fondo.equals("")){
				ImageLoader.getInstance()
				.loadImage(fondo, new SimpleImageLoadingListener() {
				    @Override
				    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				        
				    	ImageLoader.getInstance().displayImage(fondo, rootView, defaultOptions);
				    	pd.dismiss();
				    	animPreg ();
				    }
				    @Override
				    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				    	pd.dismiss();
				    	animPreg ();
				    }
				    @Override
				    public void onLoadingCancelled(String imageUri, View view) {
				    	pd.dismiss();
				    	animPreg ();
				    }
				});
			}else{
				pd.dismiss();
				animPreg ();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Pausing sets stop, so the next press on play takes the play branch and resumes with start();
	 * the button icon is left as it was.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if(mediaPlayer != null){
			mediaPlayer.pause();
			stop = true;
		}
	}
	
	/**
	 * The player is released and set to null so the polling loop and the UI runnables stop
	 * touching it; view drawables are then cleared and a GC is requested before the base teardown.
	 */
	@Override
	protected void onDestroy() {
		respuestasJson = null;
		if (mediaPlayer != null)
			mediaPlayer.release();
		mediaPlayer = null;
		rootView = null;
		// setear a null todos los imageView que intervengan en el xml...
		Utils.nullViewDrawablesRecursive(findViewById(R.id.RootView));
		// Fuerza al GC...
		System.gc();
		super.onDestroy();
	}


	/**
	 * mcontroller exists only after onPrepared, so touches before that do nothing; returning false
	 * leaves the event unconsumed.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if(mcontroller != null && !isFinishing())
			mcontroller.show();
		return false;
	}




	/**
	 * Runs on pru's worker thread. It downloads url to a fixed file under external storage, points
	 * a new MediaPlayer at that file, registers the listeners and prepares synchronously; playback
	 * is started in onPrepared.
	 */
	private void playVideo ()
	{
		try
		{
			mediaPlayer=new MediaPlayer();
			
			File file = new File(Environment.getExternalStorageDirectory(), "/MasterChef/.nomedia/audio");
			URL u = new URL(url);
			Utils.descargar(u, file);

			mediaPlayer.setDataSource(file.getPath());

			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnCompletionListener(this);

			mediaPlayer.prepare();

		} catch (Exception e)
		{
			// On any failure the player is released and set to null, which is the signal
			// onPostExecute checks to reset the play button.
			e.printStackTrace();
			if (mediaPlayer != null) {
				mediaPlayer.release();
				mediaPlayer = null;
			}
		}
	}
	
	/**
	 * AsyncTask for load the audioQuiz
	 *
	 */
	public class pru extends AsyncTask<Void, Void, Void>
	{

		/**
		 * Does the network download and the blocking prepare away from the UI thread.
		 */
		@Override
		protected Void doInBackground(Void... params)
		{
			playVideo();
			return null;
		}

		/**
		 * Back on the UI thread. A null player means playVideo failed, so the dialog goes away and
		 * the button returns to play with stop true, which lets the next press try again.
		 */
		@Override
		protected void onPostExecute(Void params)
		{
			if (mediaPlayer == null) {
				if (pd != null && pd.isShowing())
					pd.dismiss();
				play.setBackgroundResource(R.drawable.reto_audio_play);
				stop = true;
				return;
			}
			primeraVez=true;
			// The duration is in milliseconds: 125000 gives 125000/1000 = 125, then 125 % 60 = 5
			// seconds, and 125000/60000 = 2 minutes, so "02:05" is shown; the integer division
			// makes Math.floor a no-op.
			int seconds=(int) Math.floor(((mediaPlayer.getDuration()/1000)%60));
			int minutes=(int) Math.floor((mediaPlayer.getDuration()/60000)%60);
			if (seconds<10&&minutes<10)
				duracion.setText("0"+minutes+":0"+ seconds);
			else if (seconds<10&&minutes>=10)
				duracion.setText(minutes+":0"+ seconds);
			else if (seconds>=10&&minutes<10)
				duracion.setText("0"+minutes+":"+ seconds);
			else 
				duracion.setText(minutes+":"+ seconds);
			
			rl_duracion.setVisibility(View.VISIBLE);
			
			// Starts the first progress loop once the duration is known.
			new Thread(Retobajaraudioquiz.this).start();

		}
	}
	
	/**
	 * Stores the answer, then after another 700 ms (about 1000 ms after the tap in total) sets the
	 * prueba state. A correct answer gives SUPERADO and verified; a wrong answer still gives
	 * SUPERADO for "cuestionario" or "validacion", SUPERADO_ABIERTO when tipo contains "abiert",
	 * and otherwise NO_SUPERADO.
	 */
	private void enviarQuiz(boolean acabaTiempo, final int resp_user){
		respuestas[0] = "" + resp_user;
			
		
		Handler handler = new Handler();
		handler.postDelayed(new Runnable()
		{
			public void run()
			{
				runOnUiThread(new Runnable()
				{
					public void run(){
						
						
						if (resp_user==respuesta_correcta)
						{
							verified = true;
							prueba.setEstado(Prueba.estadoPrueba.SUPERADO);
							try {
								// The callback re-enables the buttons. FINISH returns RESULT_OK
								// and closes the activity, and any other state shows result as a
								// toast unless the activity is already finishing.
								endReto(new RetoGenericoInterface()
								{
									public void endRetoWithState(EndRetoResultState estado, Object result)
									{
										enable(true);
										if (estado==EndRetoResultState.FINISH)
										{
											setResult(RESULT_OK,new Intent());
											finish();
										} else if (!isFinishing()) {
											Toast.makeText(getApplicationContext(), (String)result, Toast.LENGTH_LONG).show();

										}
									}
								});
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else { // error al responder
							if(tipo.equals("cuestionario") || tipo.equals("validacion")){
								prueba.setEstado(Prueba.estadoPrueba.SUPERADO);
								try {
									endReto(new RetoGenericoInterface()
									{
										public void endRetoWithState(EndRetoResultState estado, Object result)
										{
											enable(true);
											if (estado==EndRetoResultState.FINISH)
											{
												setResult(RESULT_OK,new Intent());
												finish();
											} else if (!isFinishing()) {
												Toast.makeText(getApplicationContext(), (String)result, Toast.LENGTH_LONG).show();
	
											}
										}
									});
								} catch (Exception e) {
									e.printStackTrace();
								}
							}else{
								if(tipo.contains("abiert")){
									prueba.setEstado(Prueba.estadoPrueba.SUPERADO_ABIERTO);
									try {
										endReto(new RetoGenericoInterface()
										{
											public void endRetoWithState(EndRetoResultState estado, Object result)
											{
												enable(true);
												if (estado==EndRetoResultState.FINISH)
												{
													setResult(RESULT_OK,new Intent());
													finish();
												} else if (!isFinishing()) {
													Toast.makeText(getApplicationContext(), (String)result, Toast.LENGTH_LONG).show();
		
												}
											}
										});
									} catch (Exception e) {
										e.printStackTrace();
									}
								}else{
									// Only this failing branch handles the retry and exit states
									// that endReto can report.
									prueba.setEstado(Prueba.estadoPrueba.NO_SUPERADO);
									
									try {
										endReto(new RetoGenericoInterface()
										{
											public void endRetoWithState(EndRetoResultState estado, Object result)
											{
												enable(true);
												if (estado==EndRetoResultState.FINISH)
												{
													setResult(RESULT_OK,new Intent());
													finish();
												}else if (estado == EndRetoResultState.FINISHNOSUPERA) {
													// The activity closes with RESULT_CANCELED and the
													// extra "salir" set to false.
													setResult(RESULT_CANCELED,new Intent().putExtra("salir", false));
													finish();
												}
												else if (estado == EndRetoResultState.REPETIR) {
													// REPETIR keeps the activity open and restores the
													// buttons so the user can answer again.
													reset();
												} else if (!isFinishing()) {
													Toast.makeText(getApplicationContext(), (String)result, Toast.LENGTH_LONG).show();
		
												}
											}
										});
									} catch (Exception e)
									{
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
	 * Restores the neutral background on all four buttons and re-enables them; the question and
	 * audio state are left untouched.
	 */
	private void reset() {
		enable(true);
		boton1.setBackgroundResource(R.drawable.boton_quiz_general);
		boton2.setBackgroundResource(R.drawable.boton_quiz_general);
		boton3.setBackgroundResource(R.drawable.boton_quiz_general);
		boton4.setBackgroundResource(R.drawable.boton_quiz_general);
	}

	/**
	 * MediaPlayer Listeners, if there's an error
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		// Returning false at the end makes MediaPlayer go on to call onCompletion, which puts the
		// play button back.
		if(pd != null && pd.isShowing())
			pd.dismiss();
		if (!isFinishing())
			Toast.makeText(this, getResources().getString(R.string.problema)+" (" + what + ","+extra+") !!!", Toast.LENGTH_SHORT).show();
		return false;
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		// After completion, the next press on play calls start() on the same player, which
		// restarts the clip from the beginning.
		stop = true;
		progressBar.setProgress(0);
		play.setBackgroundResource(R.drawable.reto_audio_play);
	}

	@Override
	public void onPrepared(MediaPlayer mediaplayer)
	{
		// UI changes are posted to the main thread; the bar's maximum is the duration in
		// milliseconds, matching the positions that run() reports.
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				mcontroller = new MediaController(Retobajaraudioquiz.this);
				
				play.setBackgroundResource(R.drawable.reto_audio_pause);
				progressBar.setProgress(0);
				progressBar.setMax(mediaPlayer.getDuration());
				pd.dismiss();
			}
		});
		// Playback starts as soon as preparation finishes, without a second press on play.
		mediaPlayer.start();
	}

	@Override
	public void run()
	{
		// Polls every 500 ms until the position reaches the duration, the player is null or a call
		// throws; the position is fed to the bar in milliseconds.
		int currentPosition= 0;
		final int total = mediaPlayer.getDuration();
		while (mediaPlayer != null && currentPosition<total) {
			try
			{
				Thread.sleep(500);
				currentPosition= mediaPlayer.getCurrentPosition();
			} catch (Exception e) {
				return;
			}
			progressBar.setProgress(currentPosition);
			runOnUiThread(new Runnable()
			{
				private int currentPositionFinal;
				@SuppressLint("NewApi")
				@Override
				public void run(){
					if (mediaPlayer == null)
						return;
					currentPositionFinal = mediaPlayer.getCurrentPosition();
					// Splits the position into minutes and seconds: 75300 ms gives 75 seconds,
					// which is 1 minute and 15 seconds.
					int segundos=Math.round(currentPositionFinal /1000);
					int duracion_minutos=(int) Math.floor(segundos /60);
					int duracion_segundos = Math.round(segundos - (duracion_minutos * 60));

				}
			});
		}
	}

	@Override
	public void onBackPressed(){
		super.onBackPressed();
	}

	/**
	 * Builds {"type": "bajaraudio-" + tipo, "id_prueba": prueba_id, "data": {...}}, where data
	 * holds "verified" only for types containing "abiert" and is empty otherwise; a JSONException
	 * makes it return null.
	 */
	@Override
	public JSONObject endRetoValues()
	{
		JSONObject dataJSON;
		try
		{
			dataJSON = new JSONObject();
			
			paramsJSON = new JSONObject();
			paramsJSON.put("type", "bajaraudio-" + tipo);
			
			paramsJSON.put("id_prueba", prueba_id);

			if (tipo.contains("abiert")){
				dataJSON.put("verified", verified);
			}

			paramsJSON.put("data", dataJSON);

			return paramsJSON;
		} catch (JSONException e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	

}
