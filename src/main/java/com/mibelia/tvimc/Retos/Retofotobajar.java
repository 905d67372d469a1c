/*
 * Runs a timed or untimed photo quiz. It reads the first question from the challenge's data, shows
 * an optional background and the question image, and plays the question, image and button
 * animations in turn. It then compares the typed answer with the accepted answers and ends the
 * challenge with a state that depends on the result and the quiz type. Control flows onCreate →
 * loadQuiz → image callbacks → animPreg → anim → animBot → countDown, and enviarQuiz runs either
 * from the keyboard's Done action or when the countdown ends. The lifecycle methods share
 * BCcountDown, tiempoSeg, segundosPause and pause, so a countdown can stop on pause and resume
 * with the time it had left.
 */
package com.mibelia.tvimc.Retos;

import android.app.Activity;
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
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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

/**
 * Uses the inherited prueba for both input (getData, getPrueba_id) and output (setEstado); endReto
 * and endRetoValues are how the result goes back to RetoGenerico.
 */
public class Retofotobajar extends RetoGenerico
{		

    private ImageView rootView;
	private ImageView image;
	private LinearLayout ll_btn,ll_pw;
	private EditText respuesta;
	private ProgressWheel pw;
	private ProgressDialog pd;
	private DisplayImageOptions defaultOptions;
	private TextView pregunta;
	/**
	 * tiempo is in seconds, since countDown multiplies it by 1000; tiempoSeg is the remaining time
	 * in milliseconds from the chrono's last tick, and segundosPause is the copy of it that
	 * onResume restarts from.
	 */
	private int tiempo,num_preguntas,tiempoSeg,segundosPause,prueba_id;
	/**
	 * verified turns true only on a matching answer and is then reported by endRetoValues; pause
	 * is true between onPause and onResume so a chrono ending in that gap does not submit.
	 */
	private boolean verified,pause;
	private String tipo,fondo;
	private JSONObject paramsJSON;
	private BCTimer BCcountDown;
	private CountDownTimer BCcountDownBonito;
    /**
     * Shared by every answer comparison; set up once in onCreate.
     */
    private Collator compareOperator;

	/**
	 * respuestas_m starts as an empty array so that, if the question has no "respuestas",
	 * enviarQuiz's loop runs zero times and the answer counts as wrong.
	 */
	private JSONArray array,respuestas_m=new JSONArray();
	private String[] respuestas;
	private RelativeLayout rl_img;
	private int sum = 0;
	
	@Override
	public JSONObject endRetoValues(){
		JSONObject result;
		try {
			JSONObject dataJSON = new JSONObject();
			paramsJSON = new JSONObject();

			paramsJSON.put("type", "quiz-"+tipo);
			paramsJSON.put("id_prueba", prueba_id);

			dataJSON.put("verified", verified);
			if(tipo.equals("cuestionario")){
				JSONArray array = new JSONArray();
				array.put(respuesta.getText());
				dataJSON.put("respuestas", array);
			}
			paramsJSON.put("data", dataJSON);
			result = paramsJSON;

		} catch (JSONException e) {
			e.printStackTrace();
			result = null;
		}

		return result;
	}
	
	private void initInputField() {

		// Only IME_ACTION_DONE submits, as a user submission (acabaTiempo false); returning false
		// for other actions leaves them to the default handling.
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
	 * Releases the question bitmap, view drawables and the shared memory cache so large images are
	 * not held after the activity closes, and closes a loading dialog still shown.
	 */
	@Override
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
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout. reto_foto_bajar);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); //Mantiene la aplicación en marcha. La pantalla nunca se apaga.
		
		//ImageLoader config
		File cacheDir = StorageUtils.getOwnCacheDirectory(getApplicationContext(), "/Travel/.nomedia/");
		// The 2000 ms fade applies to displayImage calls, which here means the background drawn
		// into rootView.
		defaultOptions = new DisplayImageOptions.Builder()
		.displayer(new FadeInBitmapDisplayer(2000))
		.build();

		// The memory cache keeps bitmaps at most 480×800 and only weakly referenced, while decoded
		// files go to an unbounded disc cache in the app's own cache directory.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
		.threadPoolSize(10)
		.memoryCacheExtraOptions(480, 800)
		.memoryCache(new WeakMemoryCache())
		.discCache(new UnlimitedDiscCache(cacheDir))
		.defaultDisplayImageOptions(defaultOptions)
		.build();

		// ImageLoader is a process-wide singleton, so this configuration is shared with any other
		// screen that uses it.
		ImageLoader.getInstance().init(config);
        compareOperator = Collator.getInstance(Locale.getDefault());
        // PRIMARY strength makes compare ignore case and accent differences, so "Cafe" and "café"
        // compare as 0 and count as a match.
        compareOperator.setStrength(Collator.PRIMARY);
		image = (ImageView)findViewById(R.id.imageUploadReto);
		rl_img = (RelativeLayout)findViewById(R.id.rl_img);
		rootView = (ImageView) findViewById(R.id.img_RootView);		
		ll_btn = (LinearLayout)findViewById(R.id.ll_btn);
		respuesta = (EditText) findViewById(R.id.respuesta);		
		// The no-suggestions flag with the visible-password variation keeps the keyboard from
		// autocorrecting, so the text is compared as typed.
		respuesta.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		respuesta.setSingleLine();
		respuesta.setImeOptions(EditorInfo.IME_ACTION_DONE);
		respuesta.setImeActionLabel("Enviar", EditorInfo.IME_ACTION_DONE);
		pw = (ProgressWheel)findViewById(R.id.pw_spinner);
		ll_pw = (LinearLayout)findViewById(R.id.ll_pw);
		pregunta = (TextView)findViewById(R.id.pregunta);
		// Stays hidden until animPreg starts the question animation, after the image has arrived.
		pregunta.setVisibility(View.INVISIBLE);
		
		// Read here because endRetoValues needs it later and loadQuiz only reads the question
		// content.
		prueba_id  = prueba.getPrueba_id();		
		initInputField();
		loadQuiz();
		
	}
	/**
	 * Fades in the question, then waits 2000 ms before anim(): for untimed quizzes this is a plain
	 * delay; for timed ones the wait also fills the wheel. At millisUntilFinished 500, st =
	 * (2000-500)/2000 = 0.75, so progress is 270 degrees.
	 */
	private void animPreg() {
		final Animation anim_pregunta = AnimationUtils.loadAnimation(this, R.anim.fade_quiz);
		anim_pregunta.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{}
			
			@Override
			public void onAnimationRepeat(Animation animation)
			{}
			
			@Override
			public void onAnimationEnd(Animation animation)
			{
				pregunta.setVisibility(View.VISIBLE);
				if(tiempo==0){
					Handler h1 = new Handler();
					h1.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							anim();
						}
					}, 2000);
				}else{
					new CountDownTimer(2000, 1)
					{
						@Override
						public void onTick(long millisUntilFinished)
						{
							float st = (float)(2000 - millisUntilFinished) / (float)2000;
							pw.setProgress((int)(360 * st));
						}
						
						@Override
						public void onFinish()
						{
							anim();
						}
					}.start();
				}
			}
		});
		// Made visible before the animation starts so the fade is seen; onAnimationEnd sets it
		// again to keep it visible after the animation.
		pregunta.setVisibility(View.VISIBLE);
		pregunta.startAnimation(anim_pregunta);
	}
	/**
	 * Fades the image container in and chains to animBot when done; the container is hidden only
	 * while the animation runs.
	 */
	private void anim() {
		Animation anim_btnes = AnimationUtils.loadAnimation(this, R.anim.fade_quiz_corto);
		anim_btnes.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				rl_img.setVisibility(View.INVISIBLE);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				rl_img.setVisibility(View.VISIBLE);
				animBot();
			}
		});
		rl_img.setVisibility(View.VISIBLE);
		rl_img.startAnimation(anim_btnes);
	}
	/**
	 * Last step of the intro sequence: slides the buttons up, and only then, for timed quizzes,
	 * creates BCcountDown and starts countDown, so the clock does not run during the animations.
	 */
	private void animBot() {
		Animation anim_btnes = AnimationUtils.loadAnimation(this, R.anim.slide_in_from_bottom);
		anim_btnes.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				ll_btn.setVisibility(View.INVISIBLE);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				ll_btn.setVisibility(View.VISIBLE);
				if(tiempo!=0){	/////////////////////////// TIEMPO ////////
					
					 BCcountDown = new BCTimer();
					 countDown();
				}
			}
        });
        ll_btn.setVisibility(View.VISIBLE);
        ll_btn.startAnimation(anim_btnes);
	}
	
	/**
	 * acabaTiempo true means the countdown ran out, which skips the empty-answer check so a blank
	 * answer is still submitted and judged.
	 */
	private void enviarQuiz(boolean acabaTiempo) {
		boolean acierto = false;
		// Trims and strips apostrophes, as is done for each accepted answer below; for example "
		// D'Artagnan " becomes "DArtagnan" before comparing.
		String resU = respuesta.getText().toString().trim().replace("'","");
		if(resU.equals("") && acabaTiempo==false)
		{
			if(isFinishing()==false){Toast.makeText(this, getResources().getString(R.string.dejado_blanco_introduce), Toast.LENGTH_SHORT).show();}
			
		} else {
			
			// Ocultamos el teclado
			InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(respuesta.getWindowToken(), 0);
			try {
                String res1= "";
				// Stops at the first accepted answer that compares equal; acierto ends true only
				// if some entry matched.
				for(int j=0;j<respuestas_m.length();j++){
					res1 = respuestas_m.get(j).toString().trim().replace("'","");

                    int r = compareOperator.compare(resU, res1);
                    if(r==0){acierto=true;break;}else{acierto=false;}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
            // Stops both timers before the answer is judged so neither keeps ticking, or calls
            // enviarQuiz again, after this submission; onResume does not start them again either.
            if(BCcountDown!=null){
                BCcountDown.stopChrono();
                BCcountDownBonito.cancel();
                BCcountDown = null;
            }
			// A match always sets SUPERADO; the callback finishes with RESULT_OK on FINISH and
			// otherwise shows result as a toast text.
			if(acierto){
				verified = true;
				prueba.setEstado(Prueba.estadoPrueba.SUPERADO);
				try {
					endReto(new RetoGenerico.RetoGenericoInterface()
					{	
						@Override
						public void endRetoWithState(EndRetoResultState estado,Object result)
						{
							if(estado==EndRetoResultState.FINISH){
								Retofotobajar.this.setResult(Activity.RESULT_OK,new Intent());
								Retofotobajar.this.finish();
							}else{											
								if(isFinishing()==false){Toast.makeText(getApplicationContext(), (String)result, Toast.LENGTH_LONG).show();}
							}									
						}
					});} catch (Exception e) {
					e.printStackTrace();
				}
			}else{
				// For these two types a wrong answer still marks the challenge SUPERADO, so any
				// non-empty or timed-out answer passes.
				if(tipo.equals("cuestionario") || tipo.equals("validacion")){
					prueba.setEstado(Prueba.estadoPrueba.SUPERADO);
					try {
						endReto(new RetoGenerico.RetoGenericoInterface()
						{		
							@Override
							public void endRetoWithState(EndRetoResultState estado,Object result)
							{
								if(estado==EndRetoResultState.FINISH){
									Retofotobajar.this.setResult(Activity.RESULT_OK, new Intent());
									Retofotobajar.this.finish();
								}else{									
									if(isFinishing()==false){Toast.makeText(getApplicationContext(), (String)result, Toast.LENGTH_LONG).show();}
								}									
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
				}else if(tipo.contains("abiert")){
					prueba.setEstado(Prueba.estadoPrueba.SUPERADO_ABIERTO);
					try {
						endReto(new RetoGenerico.RetoGenericoInterface()
						{	
							@Override
							public void endRetoWithState(EndRetoResultState estado,Object result)
							{
								if(estado==EndRetoResultState.FINISH){
									Retofotobajar.this.setResult(Activity.RESULT_OK, new Intent());
									Retofotobajar.this.finish();
								}else{									
									if(isFinishing()==false){Toast.makeText(getApplicationContext(), (String)result, Toast.LENGTH_LONG).show();}
								}									
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
				}else{
					// This is the only branch that handles FINISHNOSUPERA (finish with
					// RESULT_CANCELED and salir=false) and REPETIR (reset and retry on the same
					// screen).
					prueba.setEstado(Prueba.estadoPrueba.NO_SUPERADO);
					try {
						endReto(new RetoGenerico.RetoGenericoInterface() {																		
							@Override
							public void endRetoWithState(EndRetoResultState estado,Object result)
							{
								
								if(estado==EndRetoResultState.FINISH){
									setResult(Activity.RESULT_OK, new Intent());
									finish();
								}else if(estado==EndRetoResultState.FINISHNOSUPERA){
									Retofotobajar.this.setResult(Activity.RESULT_CANCELED, new Intent().putExtra("salir", false));
									Retofotobajar.this.finish();
								}else if(estado == EndRetoResultState.REPETIR){
									reset();
								}else{									
									if(isFinishing()==false){Toast.makeText(getApplicationContext(), (String)result, Toast.LENGTH_LONG).show();}
								}									
							}
						});} catch (Exception e) {
						}
				}
			}
		}
	}

	public void loadQuiz(){
		try {
			// Called from onCreate on the UI thread, so runOnUiThread runs the dialog setup at
			// once, before the data is parsed below.
			runOnUiThread(new Runnable()
			{		
				@Override
				public void run()
				{
					pd = new ProgressDialog(Retofotobajar.this);
					pd.setMessage(getResources().getString(R.string.cargando));
					pd.show();
					pd.setContentView(R.layout.custom_progressdialog);
					TextView tv1 = (TextView)pd.findViewById(R.id.txt_progres);
					tv1.setText(getResources().getString(R.string.cargando));				
				}
			});				
			JSONObject json = prueba.getData();

			// "preguntas" holds a JSON array as a string and is parsed here; only its first
			// question is used.
			array = new JSONArray(json.getString("preguntas"));

			final JSONObject json1 = array.getJSONObject(0);

			tipo = json.getString("type");
			// A missing or null "fondo" becomes "", which is what selects the no-background branch
			// below.
			if(json.isNull("fondo")==false)fondo = json.getString("fondo");
			else fondo = "";
			pregunta.setText(json1.getString("pregunta").toUpperCase());
			num_preguntas = json1.length();
			
			try {
				// A missing or malformed "respuestas" keeps the previous array, which is empty on
				// first load.
				respuestas_m = json1.getJSONArray("respuestas");
			} catch (Exception e) {
			}

			// A present "tiempo" turns the quiz into a timed one and shows the progress wheel;
			// absent means 0 and untimed.
			if(json.isNull("tiempo")==false){
				tiempo = json.getInt("tiempo");
				ll_pw.setVisibility(View.VISIBLE);	
			}else{
				tiempo = 0;
				ll_pw.setVisibility(View.GONE);		
			}
			if(tiempo!=0){
				ll_pw.setVisibility(View.VISIBLE);
			}else{
				ll_pw.setVisibility(View.GONE);
			}
			// When there is a background, it is loaded first and the question image only after it
			// loads or fails; the dialog is dismissed and the animations start only once the
			// question image arrives or fails.
			if(fondo.equals("")==false){
				// loadImage fetches the background into the caches, and only then does
				// displayImage draw it into rootView with the fade; a failed background still goes
				// on to the question image.
				ImageLoader.getInstance().loadImage(fondo, new SimpleImageLoadingListener(){		
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
					{
						ImageLoader.getInstance().displayImage(fondo, rootView, defaultOptions);					
						try {
							// The question's "img" is relative and is resolved against
							// Utils.urlImage.
							ImageLoader.getInstance().loadImage(Utils.urlImage+json1.getString("img"), new SimpleImageLoadingListener(){	
								@Override
								public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
								{
									image.setImageBitmap(loadedImage);
									pd.dismiss();
									animPreg();
								}

								@Override
								public void onLoadingFailed(String imageUri, View view, FailReason failReason)
								{
									// Failure reuses the success path with a null bitmap, so the
									// image view is cleared but the dialog is still dismissed and
									// the animations still start.
									onLoadingComplete(imageUri, view, null);
								}
							});
						} catch (Exception e) {}
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason)
					{
						onLoadingComplete(imageUri, view, null);
					}
				});
			}else{
				ImageLoader.getInstance().loadImage(Utils.urlImage+json1.getString("img"), new SimpleImageLoadingListener(){	
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
					{
						image.setImageBitmap(loadedImage);
						pd.dismiss();
						animPreg();
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason)
					{
						onLoadingComplete(imageUri, view, null);
					}
				});
			}
		} catch (Exception e) {	
			e.printStackTrace();
		}
	}

	/**
	 * Used after a REPETIR result: reopens the keyboard on the answer field and, for timed
	 * quizzes, starts a new BCcountDown and countDown so the retry gets the full time.
	 */
	private void reset(){
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);

		respuesta.requestFocus();

		if(tiempo!=0){
			new CountDownTimer(tiempo, 10) {
				@Override
				public void onTick(long millisUntilFinished) {
					float st = (float)millisUntilFinished / (float)tiempo;
					pw.setProgress((int)(360*st));
					pw.setText(String.valueOf(millisUntilFinished/1000+1));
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
		//Fin Acciones relacionadas con el tiempo
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		pause=false;
		// BCcountDown is non-null only while a timed countdown runs, so untimed quizzes, the intro
		// animations and an answer already sent are not affected.
		if(BCcountDown!=null){
			// Restarts the wheel from the saved remaining time, scaled against the full duration.
			// With tiempo 20 and 7000 ms left, st = 7000/20000 = 0.35, so the wheel resumes at 126
			// degrees.
			BCcountDownBonito = new CountDownTimer(segundosPause, 10) {
						float st;
						@Override
						public void onTick(long millisUntilFinished) {
							st = (float)millisUntilFinished / (float)(tiempo*1000);
							pw.setProgress((int)(360*st));
							pw.setText(String.valueOf((millisUntilFinished/1000)+1));
						}
						@Override
						public void onFinish() {
							pw.setProgress(0);
							pw.setText("0");
						}
					}.start(); 
			
			// Restarts the chrono for only the saved remaining milliseconds, with the same tick
			// and end handlers as countDown.
			BCcountDown.startChrono(segundosPause,  new BCTimer.BCChronoInterface(){		
				@Override
						public void tickChrono(int leftSeconds)
						{
							tiempoSeg=leftSeconds*1000;
						}
						
						@Override
						public void endChrono()
						{
							if(pause==false){enviarQuiz(true);}
						}
					});
		}
	}

	@Override
	public void onPause(){
		super.onPause();
		// Both timers are stopped, but BCcountDown stays non-null so onResume knows to restart
		// them.
		if(BCcountDown!=null){
			BCcountDown.stopChrono();
			BCcountDownBonito.cancel();
		}
		// Saves the last ticked remaining time; pause then blocks enviarQuiz from any chrono end
		// that arrives while paused.
		segundosPause=tiempoSeg;
		pause=true;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	private void countDown(){		///////////////////////////////CUENTA ATRAS/////////
		
		// The CountDownTimer only drives the wheel display. With tiempo 30 and 14500 ms left, st =
		// 0.4833, progress is 174 and the text shows 14500/1000+1 = "15".
		BCcountDownBonito = new CountDownTimer(tiempo*1000, 10) {
			float st;	
			@Override
			public void onTick(long millisUntilFinished) {
				st = (float)millisUntilFinished / (float)(tiempo*1000);
				pw.setProgress((int)(360*st));
				pw.setText(String.valueOf((millisUntilFinished/1000)+1));
			}
			@Override
			public void onFinish() {
				pw.setProgress(0);
				pw.setText("0");
			}
		}.start();
		// BCTimer drives the logic: each tick stores the remaining time as milliseconds in
		// tiempoSeg for onPause, and its end submits the answer as a timeout unless the screen is
		// paused.
		BCcountDown.startChrono(tiempo*1000,  new BCTimer.BCChronoInterface(){		
			@Override
			public void tickChrono(int leftSeconds)
			{
				tiempoSeg=leftSeconds*1000;
			}
			
			@Override
			public void endChrono()
			{
				if(pause==false){enviarQuiz(true);}
			}
		});
		
	}
	
}
