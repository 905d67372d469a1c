/*
 * Runs one audio quiz challenge. The challenge data from the base class gives a background image,
 * a quiz type and a list of questions, and only the first question is shown, with two, three or
 * four answers. A background task fills in the texts and downloads one audio clip per answer to
 * fixed files on external storage. The main thread then fades in the question and the answer rows.
 * One MediaPlayer is shared by the four play buttons, which swap its data source as needed.
 * Pressing an answer marks it, sets the challenge state from the type and the correctness, and
 * hands off to endReto, whose outcome finishes, retries or shows a message.
 */
package com.mibelia.tvimc.Retos;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.AsyncTask;
import android.os.Bundle;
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
import android.widget.TextView;
import android.widget.Toast;

import com.mibelia.tvimc.Objects.Prueba.estadoPrueba;
import com.mibelia.tvimc.R;
import com.mibelia.tvimc.RetoGenerico;
import com.mibelia.tvimc.Utilities.Utils;
import com.mibelia.tvimc.Utilities.UtilsSocket;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the MediaPlayer listener interfaces itself, so load can register this activity as the
 * error, completion and prepared callback on the shared player.
 */
public class Retoquizaudio extends RetoGenerico implements OnErrorListener, OnCompletionListener, OnPreparedListener{
	private Button play1, play2, play3, play4, boton1, boton2, boton3, boton4;
	private LinearLayout rl_img, rl_img1, rl_img2, rl_img3, rl_img4;
	private TextView pregunta;
	private ProgressDialog pd;
	private JSONObject json;
	private JSONArray array;
	private JSONObject paramsJSON;
	private String tipo;
	/**
	 * Has one slot, which enviarQuiz fills with the chosen answer index as text.
	 */
	private String respuestas[];
	private boolean cargado;
	/**
	 * num_play is the 1-based index of the clip currently loaded in mediaPlayer, and stays 0 until
	 * a play button is first pressed. respuesta_correcta is also 1-based, so it compares directly
	 * with an answer button's index.
	 */
	private int  num_respuestas, respuesta_correcta, prueba_id, num_play;
	private File file1, file2, file3, file4;
	private String url, url1, url2, url3, url4, fondo;
	private ImageView rootView;
	/**
	 * Each stopN flag is true while clip N is not playing, so the next press of play N starts or
	 * resumes it. verified only ever changes from false to true, and only on a right answer.
	 */
	private boolean stop1 = true, stop2 = true, stop3 = true, stop4=true, verified;
	private MediaPlayer mediaPlayer;
	private boolean primeraVez = false;
	private MediaController mcontroller;
	
	
	/**
	 * Fades in the question. Two seconds after that animation ends it calls anim, so the answers
	 * always appear after the question.
	 */
	private void animPreg(){
		final Animation anim_pregunta = AnimationUtils.loadAnimation(this, R.anim.fade_quiz);
		anim_pregunta.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}			
			@Override
			public void onAnimationEnd(Animation animation) {
				pregunta.setVisibility(View.VISIBLE);
				new Handler().postDelayed(new Runnable() {	
					
					@Override
					public void run() {
						anim();
					}
				}, 2000);
			}
		});
		pregunta.setVisibility(View.VISIBLE);
		pregunta.startAnimation(anim_pregunta);
	}
	
	/**
	 * The answer block is hidden while its fade runs and shown again at the end, so it ends up
	 * visible whatever state it started in.
	 */
	private void anim(){
		final Animation anim_btnes = AnimationUtils.loadAnimation(this, R.anim.fade_quiz_corto);
		anim_btnes.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				rl_img.setVisibility(View.INVISIBLE);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {}			
			@Override
			public void onAnimationEnd(Animation animation) {
				rl_img.setVisibility(View.VISIBLE);
			}
		});
		rl_img.setVisibility(View.VISIBLE);
		rl_img.startAnimation(anim_btnes);
	}
	
	/**
	 * Locks or unlocks the four answer buttons together. It is locked as soon as an answer is
	 * pressed and unlocked again at the start of every endReto callback.
	 */
	private void enable(boolean enable){
		if(enable){
			this.boton1.setEnabled(true);
			this.boton2.setEnabled(true);
			this.boton3.setEnabled(true);
			this.boton4.setEnabled(true);
		}else{
			this.boton1.setEnabled(false);
			this.boton2.setEnabled(false);
			this.boton3.setEnabled(false);
			this.boton4.setEnabled(false);
		}
	}
	
	
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reto_quiz_audio);
		
		// Keeps the screen on while clips play and the user decides.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// Records this activity in the shared static context field of the socket helper.
		UtilsSocket.contextActual= this;
		 
		// Disk cache directory for the background image, created by the loader's storage helper
		// from this relative path.
		File cacheDir = StorageUtils.getOwnCacheDirectory(getApplicationContext(),"/MasterChef/.nomedia/");
		
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
		.cacheInMemory()
		.cacheOnDisc()
		.showStubImage(R.drawable.placeholder)
		.build();

// Sets ten loader threads, a weakly held memory cache limited to 480x800 decoded images, an
// unlimited disk cache, and the default options above. loadQuiz overrides those defaults with its
// own fade-in options.
ImageLoaderConfiguration config = 
		new ImageLoaderConfiguration.Builder(getApplicationContext())
		.threadPoolSize(10)
		.memoryCacheExtraOptions(480, 800)
		.memoryCache(new WeakMemoryCache())
		.discCache(new UnlimitedDiscCache(cacheDir))
		.defaultDisplayImageOptions(defaultOptions)
		.build();
		
		// The image loader is a process-wide singleton, configured here each time this activity is
		// created.
		ImageLoader.getInstance().init(config);
		
		this.play1 = (Button)findViewById(R.id.play1);
		this.play2 = (Button)findViewById(R.id.play2);
		this.play3 = (Button)findViewById(R.id.play3);
		this.play4 = (Button)findViewById(R.id.play4);
		this.rl_img = (LinearLayout)findViewById(R.id.rl_img);
		this.rl_img1 = (LinearLayout)findViewById(R.id.ll1);
		this.rl_img2 = (LinearLayout)findViewById(R.id.ll2);
		this.rl_img3 = (LinearLayout)findViewById(R.id.ll3);
		this.rl_img4 = (LinearLayout)findViewById(R.id.ll4);
		this.rootView = (ImageView) findViewById(R.id.img_RootView);
	    this.pregunta = (TextView)findViewById(R.id.pregunta);
	    this.pregunta.setVisibility(View.INVISIBLE);
	    
	    // Play/pause toggle for clip 1. Buttons play2 to play4 follow the same pattern, each with
	    // its own file and flag.
	    this.play1.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(stop1){
					// The player is reset and prepared with file1 only when another clip, or none,
					// is loaded. Example: play 1, pause, then press play 1 again; num_play is
					// already 1, so nothing is reloaded and start resumes from the paused
					// position.
					if(num_play != 1){
						try {
				    		mediaPlayer.reset();
				    		mediaPlayer.setDataSource(file1.getPath());
				    		mediaPlayer.prepare();
						} catch (IOException e) {}
					}
					// Set before start so that onCompletion and onPrepared can tell which button's
					// icon to change.
					num_play = 1;
					play1.setBackgroundResource(R.drawable.reto_audio_pause);
					play2.setBackgroundResource(R.drawable.reto_audio_play);
					play3.setBackgroundResource(R.drawable.reto_audio_play);
					mediaPlayer.start();
					stop1 = false;
					// Starting clip 1 has replaced whatever was playing. The other flags are
					// therefore set to true, so their buttons do a fresh load on their next press.
					stop2 = true; stop3 = true; stop4 = true;
				}else{
					play1.setBackgroundResource(R.drawable.reto_audio_play);
					// pause keeps the playback position and num_play stays 1, so the next press
					// resumes instead of reloading.
					mediaPlayer.pause();
					stop1 = true;
				}
			}
		 });
	    
	    this.play2.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(stop2){
					if(num_play != 2){
						try {
				    		mediaPlayer.reset();
				    		mediaPlayer.setDataSource(file2.getPath());
				    		mediaPlayer.prepare();
						} catch (IOException e) {}
					}
					num_play = 2;
					play2.setBackgroundResource(R.drawable.reto_audio_pause);
					play1.setBackgroundResource(R.drawable.reto_audio_play);
					play3.setBackgroundResource(R.drawable.reto_audio_play);
					mediaPlayer.start();
					stop2 = false;
					stop1 = true; stop3 = true; stop4 = true;
				}else{
					play2.setBackgroundResource(R.drawable.reto_audio_play);
					mediaPlayer.pause();
					stop2 = true;
				}
			}
		 });
	    
	    this.play3.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(stop3){
					if(num_play != 3){
						try {
				    		mediaPlayer.reset();
				    		mediaPlayer.setDataSource(file3.getPath());
				    		mediaPlayer.prepare();
						} catch (IOException e) {}
					}
					num_play = 3;
					play3.setBackgroundResource(R.drawable.reto_audio_pause);
		    		play2.setBackgroundResource(R.drawable.reto_audio_play);
		    		play1.setBackgroundResource(R.drawable.reto_audio_play);
					mediaPlayer.start();
					stop3 = false;
					stop1 = true; stop2 = true; stop4 = true;
				}else{
					play3.setBackgroundResource(R.drawable.reto_audio_play);
					mediaPlayer.pause();
					stop3 = true;
				}
			}
		 });
	    
	    this.play4.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(stop4){
					if(num_play != 4){
						try {
				    		mediaPlayer.reset();
				    		mediaPlayer.setDataSource(file4.getPath());
				    		mediaPlayer.prepare();
						} catch (IOException e) {}
					}
					num_play = 4;
					play4.setBackgroundResource(R.drawable.reto_audio_pause);
		    		mediaPlayer.start();
					stop4 = false;
					stop1 = true; stop2 = true; stop3 = true;
				}else{
					play4.setBackgroundResource(R.drawable.reto_audio_play);
					mediaPlayer.pause();
					stop4 = true;
				}
			}
		 });
	    
	  //::::::::::::::::::: COMPONENTES QUIZ
	    
	    this.boton1 = (Button) findViewById(R.id.btn1);
	    // Answer 1. Buttons 2 to 4 repeat this handler with their own index.
	    this.boton1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {

				// Locked at once so that a double tap cannot submit twice during the delays that
				// follow.
				enable(false);
				// The 300 ms delay comes before the button is recolored and the answer is
				// submitted. The Handler was created on the main thread, so the inner
				// runOnUiThread runs its block immediately.
				new Handler().postDelayed(new Runnable(){
			    public void run() {
			    	
			    	runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							 // The questionnaire type marks any choice as right and the validation
							 // type only marks it as pressed. Every other type shows right or
							 // wrong by comparing with respuesta_correcta.
							 if(tipo.equals("cuestionario")){
						    	Retoquizaudio.this.boton1.setBackgroundResource(R.drawable.boton_quiz_ok);
						    }else if(tipo.equals("validacion")){
						    	Retoquizaudio.this.boton1.setBackgroundResource(R.drawable.boton_quiz_press);
						    }else{
						    	if(respuesta_correcta==1){
						    		Retoquizaudio.this.boton1.setBackgroundResource(R.drawable.boton_quiz_ok);
						    	}else{
						    		Retoquizaudio.this.boton1.setBackgroundResource(R.drawable.boton_quiz_error);
						    	}
						    }
					    	enviarQuiz(false, 1);
						}
					});
			    }
			    }, 300);
			}
		 });
	  
	  this.boton2 = (Button) findViewById(R.id.btn2);
	    this.boton2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {

				enable(false);
				new Handler().postDelayed(new Runnable(){
			    public void run() {
			    	
			    	runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							 if(tipo.equals("cuestionario")){
						    	Retoquizaudio.this.boton2.setBackgroundResource(R.drawable.boton_quiz_ok);
						    }else if(tipo.equals("validacion")){
						    	Retoquizaudio.this.boton2.setBackgroundResource(R.drawable.boton_quiz_press);
						    }else{
						    	if(respuesta_correcta==2){
						    		Retoquizaudio.this.boton2.setBackgroundResource(R.drawable.boton_quiz_ok);
						    	}else{
						    		Retoquizaudio.this.boton2.setBackgroundResource(R.drawable.boton_quiz_error);
						    	}
						    }
					    	enviarQuiz(false, 2);
						}
					});
			    }
			    }, 300);
			}
		 });
	    
	    this.boton3 = (Button) findViewById(R.id.btn3);
	    this.boton3.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {

				enable(false);
				new Handler().postDelayed(new Runnable(){
			    public void run() {
			    	
			    	runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							if(tipo.equals("cuestionario")){
						    	Retoquizaudio.this.boton3.setBackgroundResource(R.drawable.boton_quiz_ok);
						    }else if(tipo.equals("validacion")){
						    	Retoquizaudio.this.boton3.setBackgroundResource(R.drawable.boton_quiz_press);
						    }else{
						    	if(respuesta_correcta==3){
						    		Retoquizaudio.this.boton3.setBackgroundResource(R.drawable.boton_quiz_ok);
						    	}else{
						    		Retoquizaudio.this.boton3.setBackgroundResource(R.drawable.boton_quiz_error);
						    	}
						    }
					    	enviarQuiz(false, 3);
						}
					});
			    }
			    }, 300);
			}
		 });
	    
	    this.boton4 = (Button) findViewById(R.id.btn4);
	    this.boton4.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {

				enable(false);
				new Handler().postDelayed(new Runnable(){
			    public void run() {
			    	
			    	runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							if(tipo.equals("cuestionario")){
						    	Retoquizaudio.this.boton4.setBackgroundResource(R.drawable.boton_quiz_ok);
						    }else if(tipo.equals("validacion")){
						    	Retoquizaudio.this.boton4.setBackgroundResource(R.drawable.boton_quiz_press);
						    }else{
						    	if(respuesta_correcta==4){
						    		Retoquizaudio.this.boton4.setBackgroundResource(R.drawable.boton_quiz_ok);
						    	}else{
						    		Retoquizaudio.this.boton4.setBackgroundResource(R.drawable.boton_quiz_error);
						    	}
						    }
					    	enviarQuiz(false, 4);
						}
					});
			    }
			    }, 300);
			}
		 });
	
	    // prueba is the base class's challenge object; its id is kept for endRetoValues.
	    this.prueba_id = prueba.getPrueba_id();

	    try {
			this.json = prueba.getData();
			
				//:::::::PARA ASIGNAR DATOS AL RETO QUIZ
				
				if(!this.json.isNull("fondo")){
					// An empty string means there is no background image, which loadQuiz checks
					// for.
					this.fondo = this.json.getString("fondo");
				}else{
					this.fondo = "";
				}
				// The type decides both the marking and the final state, and endRetoValues sends
				// it back with a prefix.
				this.tipo = json.getString("type");
				
				// The questions arrive as a JSON string and are parsed here. Any failure in this
				// block is only printed and leaves array null. load then throws on it and cargado
				// stays false.
				this.array = new JSONArray(this.json.getString("preguntas"));
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	    
	    // Parsing and downloads run off the main thread while the screen is already shown, with
	    // the question still hidden.
	    new cargaDatos().execute();
	    	    
	}
	
	/**
	 * Runs load in the background and loadQuiz on the main thread afterward. The loading dialog
	 * therefore stays up until loadQuiz's background image step dismisses it.
	 */
	public class cargaDatos extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected Void doInBackground(Void... params) {
		      
			load();
				
			return null;
		}

		@Override
		protected void onPostExecute(Void params) {
				loadQuiz();
		}
	}
	
	/**
	 * Shows the loading dialog through the main thread, reads the first question, posts its texts,
	 * then downloads each needed clip in turn. Any exception is printed and leaves cargado false;
	 * this includes a malformed URL or a correct answer that is not a number. loadQuiz turns that
	 * into disabled play buttons and a message.
	 */
	public void load(){
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {	        
		    	// This is posted to the main thread before onPostExecute is, so pd already exists
		    	// when loadQuiz dismisses it.
		    	pd = new ProgressDialog(Retoquizaudio.this);
				pd.setMessage(getResources().getString(R.string.cargando));
				pd.show();
   	       		pd.setContentView(R.layout.custom_progressdialog);
		    	TextView tv1 = (TextView) pd.findViewById(R.id.txt_progres);
   	       		tv1.setText(getResources().getString(R.string.cargando));
			}
		});
	        
		try {
			// Only the first entry of the questions array is used.
			final JSONObject json1 = array.getJSONObject(0);
			
			this.num_respuestas = json1.getInt("num_respuestas");
			this.respuestas = new String[0 + 1];
				
		        this.url1 = json1.getString("audio_1");
		        this.url2 = json1.getString("audio_2");
		        // The answer count picks the clip URLs. A count of 2 reads audio_1 and audio_2, 3
		        // adds audio_3, and any other value, 4 included, reads all four.
		        if (this.num_respuestas != 2) this.url3 = json1.getString("audio_3");
		        if (this.num_respuestas != 2 && this.num_respuestas != 3) this.url4 = json1.getString("audio_4");
		        // load runs in the background: the texts and rows are set on the main thread.
		        runOnUiThread(new Runnable() {
		        	public void run() {
		        		try {
		    	pregunta.setText(json1.getString("pregunta"));
		    	boton1.setText(json1.getString("respuesta_1"));
		        boton2.setText(json1.getString("respuesta_2"));
		        
		        if (num_respuestas == 2){
		        	rl_img1.setVisibility(View.VISIBLE);
		        	rl_img2.setVisibility(View.VISIBLE);
		        	rl_img3.setVisibility(View.GONE);
		        	rl_img4.setVisibility(View.GONE);
		            
				} else if(num_respuestas == 3){
					boton3.setText(json1.getString("respuesta_3"));
		        	rl_img1.setVisibility(View.VISIBLE);
		        	rl_img2.setVisibility(View.VISIBLE);
		        	rl_img3.setVisibility(View.VISIBLE);
		        	rl_img4.setVisibility(View.GONE);
				}else{
					boton3.setText(json1.getString("respuesta_3"));
		        	boton4.setText(json1.getString("respuesta_4"));
		        	rl_img1.setVisibility(View.VISIBLE);
		        	rl_img2.setVisibility(View.VISIBLE);
		        	rl_img3.setVisibility(View.VISIBLE);
		        	rl_img4.setVisibility(View.VISIBLE);
				}
		        		} catch (JSONException e) {
		        			e.printStackTrace();
		        		}
		        	}
		        });
		        
		        // Read as a string and parsed, so "3" gives 3, which is then matched against
		        // button indexes 1 to 4.
		        this.respuesta_correcta = Integer.parseInt(json1.getString("respuesta_correcta"));
		        // The player is created on the background thread. Its listeners are registered
		        // only after every download call below has returned without throwing.
		        this.mediaPlayer = new MediaPlayer();
		        
		        // Fixed file names are reused, so each run overwrites the clips left by the
		        // previous challenge.
		        this.file1 = new File(Environment.getExternalStorageDirectory(), "/MasterChef/.nomedia/audio1");
			    URL u = new URL(this.url1);
			    Utils.descargar(u, this.file1);
			    
			    this.file2 = new File(Environment.getExternalStorageDirectory(), "/MasterChef/.nomedia/audio2");
			    URL u2 = new URL(this.url2);
			    Utils.descargar(u2, this.file2);
			    
			    // Mirrors the URL choice above. A count of 3 downloads the third clip, and any
			    // count other than 2 or 3 downloads the third and fourth.
			    if(this.num_respuestas == 3){
			    	this.file3 = new File(Environment.getExternalStorageDirectory(), "/MasterChef/.nomedia/audio3");
				    URL u3 = new URL(this.url3);
				    Utils.descargar(u3, this.file3);
			    }else if(this.num_respuestas != 2){
			    	this.file3 = new File(Environment.getExternalStorageDirectory(), "/MasterChef/.nomedia/audio3");
				    URL u3 = new URL(this.url3);
				    Utils.descargar(u3, this.file3);
				    
				    this.file4 = new File(Environment.getExternalStorageDirectory(), "/MasterChef/.nomedia/audio4");
				    URL u4 = new URL(this.url4);
				    Utils.descargar(u4, this.file4);
			    }
			    
			    // Reached only when every earlier step succeeded, so cargado being true means all
			    // needed clips were fetched without an exception.
			    mediaPlayer.setOnPreparedListener(this);
				mediaPlayer.setOnCompletionListener(this);
				mediaPlayer.setOnErrorListener(this);
				this.cargado = true;
			    
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Called from onPostExecute, which already runs on the main thread, so the runOnUiThread block
	 * runs at once.
	 */
	public void loadQuiz(){
		try{	
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					final DisplayImageOptions options = new DisplayImageOptions.Builder()
			        .displayer(new FadeInBitmapDisplayer(500))
			        .build();
					// A failed load still shows the quiz, but disables all four play buttons and
					// shows a warning.
					if(!cargado){
						play1.setEnabled(false); play2.setEnabled(false); play3.setEnabled(false); play4.setEnabled(false);
						Toast.makeText(Retoquizaudio.this, getResources().getString(R.string.problema), Toast.LENGTH_SHORT).show();
					}
					// With a background image, the dialog is dismissed and the question animated
					// only once loading completes, fails or is cancelled. All three callbacks end
					// the same way, so the quiz always appears. On success the image is displayed
					// with a 500 ms fade.
					if(!fondo.equals("")){
			            ImageLoader.getInstance().loadImage(fondo, new SimpleImageLoadingListener() {
			            	   @Override
			            	   public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			            		   ImageLoader.getInstance().displayImage(fondo, rootView, options);
			            		   pd.dismiss();
			            		   animPreg();
			            		   
			            	   }
			            	   @Override
			            	   public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			            		   pd.dismiss();
			            		   animPreg();
			            	   }
			            	   @Override
			            	   public void onLoadingCancelled(String imageUri, View view) {
			            		   pd.dismiss();
			            		   animPreg();
			            	   }
			            });
					}else{
						 pd.dismiss();
						 animPreg();
						  
					}
				}
			});
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	

	@Override
	protected void onPause() {
		super.onPause();
		// num_play is kept and every flag is set to true. A press on the same clip's button then
		// resumes it without reloading.
		if(mediaPlayer!=null){
			this.mediaPlayer.pause();
			stop1 = true;
			stop2 = true;
			stop3 = true;
			stop4 = true;
		}
	}
	
	@Override
	protected void onDestroy() {
		// The native player is released, and the field is cleared so that the null check in
		// onPause still holds afterwards.
		if(this.mediaPlayer != null){
			this.mediaPlayer.release();
		}
		this.mediaPlayer = null;
		// Clears drawables through the view tree and requests a garbage collection, to free bitmap
		// memory early.
		Utils.nullViewDrawablesRecursive(findViewById(R.id.RootView));
		System.gc();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {		
		super.onBackPressed();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// mcontroller exists only after onPrepared has run. It is shown on touch unless the
		// activity is finishing.
		if(this.mcontroller != null && !this.isFinishing()){
			this.mcontroller.show();
		}
		// Returning false leaves the touch event unconsumed.
		return false; 
	}

	/**
	 * Stores the answer, then after 700 ms sets the challenge state and calls endReto. The order
	 * of the checks matters: a right answer wins for any type, then questionnaire and validation
	 * types pass anyway, then types containing "abiert" pass as open, and only the remaining types
	 * fail. Example: a type containing "abiert", answer 2, correct answer 3; the answer does not
	 * match and the type is neither questionnaire nor validation, so the state is SUPERADO_ABIERTO
	 * and verified stays false.
	 */
	private void enviarQuiz(boolean acabaTiempo, final int resp_user){
		final int resp_user_final = resp_user;
		this.respuestas[0] = resp_user + "";
		
		new Handler().postDelayed(new Runnable(){
	    public void run() {
	    	
	    	runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
	
					// This branch is the only place verified becomes true; endRetoValues sends it
					// for open types.
					if(resp_user_final==respuesta_correcta){
						// Respuesta correcta
						verified = true;
						prueba.setEstado(estadoPrueba.SUPERADO);
						try {
							endReto(new RetoGenericoInterface() {
								
								@Override
								public void endRetoWithState(EndRetoResultState estado, Object result) {
									// Every callback unlocks the answer buttons first, whatever
									// the outcome.
									enable(true);
									// FINISH closes with RESULT_OK and an empty intent. Any other
									// state shows result as a toast unless the activity is
									// closing, so result is cast to String there.
									if(estado == EndRetoResultState.FINISH){
										
										setResult(RESULT_OK, new Intent());
										finish();
									}else{
										 if(!Retoquizaudio.this.isFinishing()){
											 Toast.makeText(getApplicationContext(), (String) result, Toast.LENGTH_LONG).show(); 
										 }
									}
								}
							});
						} catch (Exception e1) {
							e1.printStackTrace();
						}
						
					}else if(tipo.equals("cuestionario") || tipo.equals("validacion")){
						// Respuesta Cuestionario o Validación
						prueba.setEstado(estadoPrueba.SUPERADO);
						try {
							endReto(new RetoGenericoInterface() {
								
								@Override
								public void endRetoWithState(EndRetoResultState estado, Object result) {
									enable(true);
									if(estado == EndRetoResultState.FINISH){
										
										setResult(RESULT_OK, new Intent());
										finish();
									}else{
										 if(!Retoquizaudio.this.isFinishing()){
											 Toast.makeText(getApplicationContext(), (String) result, Toast.LENGTH_LONG).show(); 
										 }
									}
								}
							});
						} catch (Exception e1) {
							e1.printStackTrace();
						}
						
					}else{
						// Respuesta incorrecta
						if(tipo.contains("abiert")) {
							prueba.setEstado(estadoPrueba.SUPERADO_ABIERTO);
							try {
								endReto(new RetoGenericoInterface() {
									
									@Override
									public void endRetoWithState(EndRetoResultState estado, Object result) {
										enable(true);
										if(estado == EndRetoResultState.FINISH){
										
										setResult(RESULT_OK, new Intent());
										finish();
										}else{
											 if(!Retoquizaudio.this.isFinishing()){
												 Toast.makeText(getApplicationContext(), (String) result, Toast.LENGTH_LONG).show(); 
											 }
										}
									}
								});
							} catch (Exception e1) {
								e1.printStackTrace();
							}
						}else{
							// Only a failed answer has extra outcomes. FINISHNOSUPERA closes with
							// RESULT_CANCELED and "salir" set to false. REPETIR keeps the activity
							// open and calls reset for another try.
							prueba.setEstado(estadoPrueba.NO_SUPERADO);
							try{
								endReto(new RetoGenericoInterface() {
								
									@Override
									public void endRetoWithState(EndRetoResultState estado, Object result) {
									enable(true);
										if(estado == EndRetoResultState.FINISH){
										
											setResult(RESULT_OK, new Intent());
											finish();
										}else if (estado == EndRetoResultState.FINISHNOSUPERA) {
											setResult(RESULT_CANCELED, new Intent().putExtra("salir", false));
											finish();
										}else if (estado == EndRetoResultState.REPETIR) {
											reset();
										}else{
											 if(!Retoquizaudio.this.isFinishing()){
												 Toast.makeText(getApplicationContext(), (String) result, Toast.LENGTH_LONG).show(); 
											 }
										}
									}
								});
							}catch (Exception e) {
							}
						}
					}
				}
			});
	    }
	    }, 700);
		
	}
		
	/**
	 * Unlocks the four answer buttons and restores their neutral background for a retry. The audio
	 * state and prueba's state are left as they are.
	 */
	private void reset(){
		enable(true);
		boton1.setBackgroundResource(R.drawable.boton_quiz_general);
		boton2.setBackgroundResource(R.drawable.boton_quiz_general);
		boton3.setBackgroundResource(R.drawable.boton_quiz_general);
		boton4.setBackgroundResource(R.drawable.boton_quiz_general);
	}
	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// The loading dialog may still be showing if a player error arrives while loading.
		if(this.pd != null && this.pd.isShowing()){ this.pd.dismiss(); }			
		if(!this.isFinishing()){
 		 	Toast.makeText(this, getResources().getString(R.string.problema) + " (" + what + "," + extra + ") !!!", Toast.LENGTH_SHORT).show();
 		 }
		// Returning false reports the error as unhandled, so MediaPlayer also calls onCompletion,
		// which resets the play flags and icon.
		return false;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// num_play is unchanged, so the next press of the same button skips the reload and calls
		// start on the completed player. That restarts the clip from the beginning.
		stop1 = true; stop2 = true; stop3 = true; stop4=true;
		if(num_play==1){
			play1.setBackgroundResource(R.drawable.reto_audio_play);
		}else if(num_play==2){
			play2.setBackgroundResource(R.drawable.reto_audio_play);
		}else if(num_play==3){
			play3.setBackgroundResource(R.drawable.reto_audio_play);
		}else{
			// The else branch covers num_play 4, and also 0 when no clip was picked yet.
			play4.setBackgroundResource(R.drawable.reto_audio_play);
		}
		
	}

	@Override
	public void onPrepared(MediaPlayer mediaplayer) {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Makes a new controller on each prepare for onTouchEvent to show, and sets the
				// loaded clip's button to the pause icon.
				mcontroller = new MediaController(Retoquizaudio.this);
				if(num_play==1){
					play1.setBackgroundResource(R.drawable.reto_audio_pause);
				}else if(num_play==2){
					play2.setBackgroundResource(R.drawable.reto_audio_pause);
				}else if(num_play==3){
					play3.setBackgroundResource(R.drawable.reto_audio_pause);
				}else{
					play4.setBackgroundResource(R.drawable.reto_audio_pause);
				}
			}
		});
	}
	
	/**
	 * Builds the result payload for the base class. type is "bajaraudio-" plus the quiz type,
	 * id_prueba is the challenge id, and data holds verified only for types containing "abiert".
	 * Example: type "validacion" with id 7 gives
	 * {"type":"bajaraudio-validacion","id_prueba":7,"data":{}}. On a JSON error it returns null.
	 */
	@Override
	public JSONObject endRetoValues() {
		try {
			JSONObject dataJSON = new JSONObject();
			
			paramsJSON = new JSONObject();
			paramsJSON.put("type", "bajaraudio-" + tipo);
			paramsJSON.put("id_prueba", prueba_id);
			
			if(tipo.contains("abiert")){
				// Los retos abiertos envian tambien el "verified"
				dataJSON.put("verified", verified);
			}

			paramsJSON.put("data", dataJSON);
		} catch (JSONException e) {
			e.printStackTrace();
			paramsJSON = null;
		}
		
		return paramsJSON;
	}
	
}
