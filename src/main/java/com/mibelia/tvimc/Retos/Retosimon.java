/*
 * Runs a Simon-style memory challenge: a random sequence of four colored keys grows by one step
 * per round, is played back with highlights and tones, and the player must tap it back in order
 * before a timer runs out. onCreate reads the challenge data, loads the four key images one by one
 * through ImageLoader behind a progress dialog, and wires the touch listeners. The start key then
 * drives the round loop: AnotherAsyncColor, anim and countDown, then preLogic or logic after each
 * tap. Rounds share listaSimon, listaUsuario, puntuacion, count and the BCTimer. Each finishing
 * path sets the Prueba state and calls endReto, whose callback finishes, resets through REPETIR or
 * shows a toast.
 */
package com.mibelia.tvimc.Retos;

import android.app.ProgressDialog;
import android.content.Context;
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
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mibelia.tvimc.Customs.BCTimer;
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
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class Retosimon extends RetoGenerico {
	//Widgets
	private ImageView start, color1, color2, color3, color4, color1S, color2S,  color3S, color4S;
	private TextView countDown;
	private TextView tiempo;
	private TextView puntos;
	private BCTimer BCcountDown;
	/**
	 * Milliseconds left on the answer chrono at its last tick, so onResume can restart the chrono
	 * from where it stopped.
	 */
	private long tiempoPausa;
	/**
	 * True only from countDown starting the answer chrono until the next evaluation, reset or new
	 * round; onResume checks it before restarting the chrono.
	 */
	private boolean respuestaActiva = false;
	//var
	private int puntuacion = 0;
	/**
	 * Sum of ran for each round started, so dividing by ran in getTValue gives the round count
	 * back.
	 */
	private int pOcu = 0;
	/**
	 * Random factor from 1 to 98, fixed in onCreate; it scales pOcu and cancels out again in
	 * getTValue.
	 */
	private int ran;
	/**
	 * Id of the last SoundPool stream played, stopped in onPause; it stays 0 until a sound has
	 * played.
	 */
	private int streamID;
	//sonidos
	private SoundPool mSoundPool;
	private int mAbucheoSound;
	private int mApplauseSound;
	// sonidos de botones
	private int boton1Sound;
	private int boton2Sound;
	private int boton3Sound;
	private int boton4Sound;
	private Bitmap image0, image1, image2, image3;
	//animation
	private AnimationDrawable animation = new AnimationDrawable();
	//RANDOM TEST
	private Random randomColor;
	private int rColor;
	//LISTAS
	private ArrayList<Integer> listaSimon;
	/**
	 * Key indices the player has tapped in the current round, cleared at each new round and
	 * compared against listaSimon by win.
	 */
	private ArrayList<Integer> listaUsuario;
	//vibracion
	private Vibrator vib;
	//HANDLER
	private Handler mHandler = new Handler();
	//PROGRESSDIALOG
	private ProgressDialog pd;
	//BOOLEAN PARA SALIR
	private boolean stop = false;
	/**
	 * Seconds added to the 3-second base answer time, set in countDown.
	 */
	private int incremento;
	private ArrayList<String> listUrls = new ArrayList<String>();
	private ArrayList<Bitmap> images;
	/**
	 * Index of the next image to load in imageTask; it goes back to 0 after a failed load.
	 */
	private int var = 0;
	//VARIABLES DE PRUEBA
	private int prueba_id;
	private JSONObject paramsJSON;
	private JSONArray urls;
	/**
	 * Target sequence length from the challenge data; 0 selects the open mode, which has no target
	 * length.
	 */
	private int veces;
	/**
	 * Position in listaSimon that anim is playing; AnotherAsyncColor sets it to 0 before each
	 * playback.
	 */
	private int count;
	/**
	 * Copied from veces in onCreate; because it is static, every instance of the class shares it.
	 */
	private static int MAX_COLORS;
	/**
	 * Either abierta or cerrada, sent as the type suffix in endRetoValues.
	 */
	private String tipo;
	
	@Override
	protected void onDestroy() {
		
		// pd is created in CargarImagenes.onPreExecute, which runs synchronously inside execute
		// during onCreate, so it exists by the time the activity is destroyed.
		if (pd.isShowing()) pd.dismiss();
		
		// Drops the bitmap references and clears each key view so the images can be collected
		// before the ImageLoader memory cache is emptied.
		image0 = null;
		image1 = null;
		image2 = null;
		image3 = null;
		images = null;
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
		Utils.nullViewDrawablesRecursive(findViewById(R.id.RootView));
		ImageLoader.getInstance().clearMemoryCache();
		// The SoundPool is released here, so no tone can be played once destruction has begun.
		mSoundPool.release();
		
		// Requests a collection once the references above are gone; the VM may ignore the request.
		System.gc();
		
		super.onDestroy();
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.retosimondice);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		UtilsSocket.contextActual = this;
		
		//ImageLoader
		
		File cacheDir = StorageUtils.getOwnCacheDirectory(getApplicationContext(), "/MasterChef/.nomedia/");
		// Images are cached in memory and on disk, and the placeholder drawable is shown while a
		// view waits for its image.
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
		.cacheInMemory().cacheOnDisc()
		.showStubImage(R.drawable.placeholder)
		.build();
		// Up to ten loader threads, a weakly held memory cache with decoded sizes limited to 480
		// by 800, and an unbounded disk cache in the app's own cache directory.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
		.threadPoolSize(10)
		.memoryCacheExtraOptions(480, 800)
		.memoryCache(new WeakMemoryCache())
		.discCache(new UnlimitedDiscCache(cacheDir))
		.defaultDisplayImageOptions(defaultOptions)
		.build();
		
		// init configures the process-wide ImageLoader singleton, so this configuration applies to
		// every later load.
		ImageLoader.getInstance().init(config);
		
		////////////////////
		//Assignations
		///////////////////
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
		// CARGAMOS SONIDOS
		mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		mApplauseSound = mSoundPool.load(this, R.raw.applause, 1);
		//CARGAMOS EL SONIDO DE ABUCHEO
		mAbucheoSound = mSoundPool.load(this, R.raw.abucheocorto, 1);
		//sonido de botones
		boton1Sound = mSoundPool.load(this, R.raw.simon01, 1);
		boton2Sound = mSoundPool.load(this, R.raw.simon02, 1);
		boton3Sound = mSoundPool.load(this, R.raw.simon03, 1);
		boton4Sound = mSoundPool.load(this, R.raw.simon04, 1);
		
		//VIBRACION
		vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		tiempo.setVisibility(View.GONE);
		
		prueba_id = prueba.getPrueba_id();
		

		// If the data is missing or malformed, the exception is swallowed. urls then stays null
		// and veces stays 0, which selects the open mode.
		try {
			JSONObject json = prueba.getData();
			urls = json.getJSONArray("urls");
			veces = json.getInt("veces");
			if(veces==0)tipo="abierta";
			else tipo="cerrada";

		} catch (Exception e) {
		
		}
		MAX_COLORS=veces;
		
		// Each entry becomes a path appended to Utils.urlImage in imageTask; an entry that fails
		// to read is logged and skipped.
		if (urls!=null) {
			for (int i = 0; i < urls.length(); i++) {
				try {
					listUrls.add(urls.get(i).toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} 
		
		
		// Shows the loading dialog first, then starts the sequential image loads on the UI thread.
		new CargarImagenes().execute();
	
		randomColor = new Random();
		listaSimon = new ArrayList<Integer>();
		listaUsuario = new ArrayList<Integer>();
		// The keys stay inactive until the start key is pressed.
		enable(false);

		/*******************************************************
		 *****************************************************
		 * BOTONES DE COLORES ******
		 */
		color1S.setOnTouchListener(new OnTouchListener() {
			// ACTION_UP commits a tap: the highlight is cleared, index 0 is recorded and its tone
			// played. Every other action only lights the key at alpha 125 of 255. Returning true
			// consumes the gesture, so the UP event reaches this listener.
			public boolean onTouch(View v, MotionEvent m) {
				if (m.getAction() == MotionEvent.ACTION_UP) {
					color1S.setBackgroundResource(R.drawable.transparencia);
					listaUsuario.add(0); 
					playSound(boton1Sound);
					// A full-length answer goes to logic for the round result; a shorter one goes
					// to preLogic, which ends the game only on a wrong prefix.
					if (listaUsuario.size() == listaSimon.size()) {
						logic();
					}else{
						preLogic();
					}
				}else{
					color1S.setBackgroundResource(R.drawable.simon_azul);
					color1S.getBackground().setAlpha(125);
				}
				return true;
			}
		});

		color2S.setOnTouchListener(new OnTouchListener() {
			// Same flow as the first key, recording index 1; the drawable matches the one anim
			// shows for index 1, so taps and playback look alike.
			public boolean onTouch(View v, MotionEvent m) {
				if (m.getAction() == MotionEvent.ACTION_UP) {
					color2S.setBackgroundResource(R.drawable.transparencia);
					playSound(boton2Sound);
					listaUsuario.add(1);

					if (listaUsuario.size() == listaSimon.size()) {
						logic();
					}else{
						preLogic();
					}
				}else{
					color2S.setBackgroundResource(R.drawable.simon_verde);
					color2S.getBackground().setAlpha(125);
				}
				return true;
			}
		});

		color3S.setOnTouchListener(new OnTouchListener() {
			// Same flow, recording index 2 with the drawable anim uses for that index.
			public boolean onTouch(View v, MotionEvent m) {
				if (m.getAction() == MotionEvent.ACTION_UP) {
					color3S.setBackgroundResource(R.drawable.transparencia);
					playSound(boton3Sound);
					listaUsuario.add(2); 
					if (listaUsuario.size() == listaSimon.size()) {
						logic();
					}else{
						preLogic();
					}
				}else{
					color3S.setBackgroundResource(R.drawable.simon_rojo);
					color3S.getBackground().setAlpha(125);
				}
				return true;
			}
		});
		color4S.setOnTouchListener(new OnTouchListener() {
			// Same flow, recording index 3 with the drawable anim uses for that index.
			public boolean onTouch(View v, MotionEvent m) {
				if (m.getAction() == MotionEvent.ACTION_UP) {
					color4S.setBackgroundResource(R.drawable.transparencia);
					playSound(boton4Sound);
					listaUsuario.add(3); 
					if (listaUsuario.size() == listaSimon.size()) {
						logic();
					}else{
						preLogic();
					}
				}else{
					color4S.setBackgroundResource(R.drawable.simon_amarillo);
					color4S.getBackground().setAlpha(125);
				}
				return true;
			}
		});
		
		/***************************************
		 **************************************
		 * BOTON CON EL QUE EMPIEZA EL RETO.
		 ***************************************/

		start.setOnClickListener(new OnClickListener() {
			// Disables the start key so the round loop cannot be started twice, creates the chrono
			// that countDown drives, and begins round one. AnotherAsyncColor disables the keys
			// enabled here again until playback ends.
			public void onClick(View v) {
				start.setEnabled(false);
				enable(true);
				BCcountDown = new BCTimer();
				AnotherAsyncColor();

			}
		});
		// nextInt(98) plus one gives a value from 1 to 98, so getTValue never divides by zero.
		ran = new Random().nextInt(98)+1;

	}
	
	/**
	 * Loads the images one after another: each completion stores the bitmap, advances var and
	 * calls this method again, so images keeps the order of listUrls. When var reaches 4, the
	 * bitmaps go to color1 to color4. It reads entries 0 to 3, so listUrls needs at least four.
	 */
	public void imageTask(){
		if (var < 4) {
			ImageLoader.getInstance().loadImage(Utils.urlImage+listUrls.get(var), null, null, new ImageLoadingListener() {
				
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					
				}
				
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason arg0) {
					// Any failed load throws away the images loaded so far and closes the dialog
					// without retrying.
					if (images == null || isFinishing()) return;
					images.clear();
					var = 0;
					pd.dismiss();
				}
				
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					// Results that arrive after the activity has started finishing are ignored.
					if (!isFinishing()) {
						images.add(loadedImage);
						var++;
						imageTask();
					}
				}
				
				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					
				}
			});
		}else {
		
			color1.setImageBitmap(images.get(0));
			color2.setImageBitmap(images.get(1));
			color3.setImageBitmap(images.get(2));
			color4.setImageBitmap(images.get(3));
			// On success the dialog from CargarImagenes is dismissed once all four images are set.
			pd.dismiss();
		}
	
	}
	
	
	/**
	 * Creates a new image list and starts the load chain at index var, which is 0 on the first
	 * call.
	 */
	public void cargarImg(){
	
		images = new ArrayList<Bitmap>();
		if (listUrls != null && images != null) {
			imageTask();
		}
		
	}
	
	
	/* METODO DE PLAYSOUND CON PARAMETROS *
	 * *************************************/
	private void playSound(int sound) {
		// Example: a music volume of 6 out of a maximum of 15 plays at 0.4 on both channels.
		AudioManager mgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		float streamVolume = mgr.getStreamVolume(AudioManager.STREAM_MUSIC) / (float) mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// The music stream volume, as a fraction of its maximum, is both left and right volume.
		// The stream id is kept so onPause can stop it.
		streamID = mSoundPool.play(sound, streamVolume, streamVolume, 1, 0, 1f);
	}
	
	/**
	 * Hides v after time milliseconds, truncated to a long. The new Handler posts to the looper of
	 * the calling thread, so call this from the UI thread.
	 */
	public void timerDelayRemoveView(float time, final ImageView v) {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				v.setVisibility(View.GONE);
			}
		}, (long) time);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Clears the flag that onPause sets, so a chrono end after resuming is judged again.
		stop=false;

		// The chrono is only restarted while an answer window is active. This restarts it from the
		// time stored at the last tick rather than from a full period.
		if (BCcountDown != null && respuestaActiva) {
			BCcountDown.startChrono(tiempoPausa, new BCTimer.BCChronoInterface() {

				@Override
				public void tickChrono(int seconds) {
					
					countDown.setVisibility(View.GONE);
					
					tiempo.setVisibility(View.VISIBLE);
					tiempo.setText(seconds+"");
					
					tiempoPausa = seconds*1000;
				}

				@Override
				public void endChrono() {
					// The timeout handling matches countDown: in open mode a timeout ends the run
					// as passed with no score text; in closed mode it fails with the target length
					// in the score text.
					if(!stop){	
						if( veces==0){
							playSound(mAbucheoSound);
						// 	Push result

						prueba.setEstado(Prueba.estadoPrueba.SUPERADO);
						prueba.setPuntuacion(null);
							try {
								endReto(new RetoGenericoInterface() {
									@Override
									public void endRetoWithState(EndRetoResultState estado, Object result) {
										
										// FINISH returns RESULT_OK and FINISHNOSUPERA returns RESULT_CANCELED with
										// salir=false. Any other state shows the result text as a toast unless the
										// activity is already closing.
										if (estado == RetoGenerico.EndRetoResultState.FINISH) {
											setResult(RESULT_OK,new Intent());
											finish();
										}else if(estado == RetoGenerico.EndRetoResultState.FINISHNOSUPERA){
											setResult(RESULT_CANCELED, new Intent().putExtra("salir",false));
											finish();
										}else if (!isFinishing()){
											Toast.makeText(getApplicationContext(), (String) result, Toast.LENGTH_LONG).show();
										}
		
									}
								});
							} catch (Exception e) {
								e.printStackTrace();
							}

						}else{
							
							prueba.setEstado(Prueba.estadoPrueba.NO_SUPERADO);
							prueba.setPuntuacion(getResources().getString(R.string.no_has_conseguido_cadena)+": "+veces+", ");
							try {
								endReto(new RetoGenericoInterface() {
									@Override
									public void endRetoWithState(EndRetoResultState estado, Object result) {
										
										if (estado == RetoGenerico.EndRetoResultState.FINISH) {
											setResult(RESULT_OK,new Intent());
											finish();
										}else if(estado == RetoGenerico.EndRetoResultState.FINISHNOSUPERA){
											setResult(RESULT_CANCELED, new Intent().putExtra("salir",false));
											finish();
										}else if (estado == RetoGenerico.EndRetoResultState.REPETIR){
											reset();
										}else if (!isFinishing()){
											Toast.makeText(getApplicationContext(), (String) result, Toast.LENGTH_LONG).show();
										}
		
									}
								});
							} catch (Exception e) {
								e.printStackTrace();
							}
							if (BCcountDown != null) {
								BCcountDown.stopChrono();
							}
							tiempo.setVisibility(View.GONE);
						}
					}
					// reset runs on every chrono end, even while stop is set, returning the board
					// to its pre-start state.
					reset();
				}
			});
		}
	}
	  

	@Override
	protected void onPause() {
		// Stops the chrono so no time runs out while the activity is hidden; tiempoPausa keeps the
		// last remaining time for onResume.
		if (BCcountDown != null) {
			BCcountDown.stopChrono();
		}
		// streamID stays 0 until playSound has run, so nothing is stopped before the first tone.
		if (streamID != 0) mSoundPool.stop(streamID);
		stop=true;
		setResult(RESULT_CANCELED);
		super.onPause();
	}

	/**
	 * Maps a key index from 0 to 3 to the matching image field; any other value falls back to
	 * image3. The local variable shadows the image0 field, so that field is read through this.
	 */
	public Bitmap getResourceColor(int color) {
		Bitmap image0;
		switch (color) {
		case 0:
			image0 = this.image0;
			break;
		case 1:
			image0 = this.image1;
			break;
		case 2:
			image0 = this.image2;
			break;
		case 3:
			image0 = this.image3;
			break;
		default:
			image0 = image3;
			break;
		}
		return image0;
	}

	/**
	 * Checks a partial answer after each tap that leaves listaUsuario shorter than listaSimon. A
	 * correct prefix returns without action so the player keeps tapping; a wrong one ends the run
	 * at once.
	 */
	public void preLogic(){
		if (win() && listaUsuario.size() == listaSimon.size()) {
			AnotherAsyncColor();

		} 
		else if(!win()){
			playSound(mAbucheoSound);
			vib.vibrate(300);
			// Closes the answer window so onResume will not restart the chrono.
			respuestaActiva = false;
			if (BCcountDown != null) {
				BCcountDown.stopChrono();
			}
			// In open mode a miss ends the run as SUPERADO with no score text.
			if (veces == 0) {
				prueba.setEstado(Prueba.estadoPrueba.SUPERADO);
				prueba.setPuntuacion(null);


				try {
					endReto(new RetoGenericoInterface() {
						@Override
						public void endRetoWithState(EndRetoResultState estado, Object result) {
							if (estado == RetoGenerico.EndRetoResultState.FINISH) {
								setResult(RESULT_OK,new Intent());
								finish();
							}else if(estado == RetoGenerico.EndRetoResultState.FINISHNOSUPERA){
								setResult(RESULT_CANCELED, new Intent().putExtra("salir",false));
								finish();
							}else if (!isFinishing()){
								Toast.makeText(getApplicationContext(), (String) result, Toast.LENGTH_LONG).show();
							}

						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {

				// In closed mode the run fails. The score text is the no_has_conseguido_cadena
				// label followed by the target: a target of 5 gives the label, then ": 5, ".
				// REPETIR from the base class returns the board to its start through reset.
				prueba.setEstado(Prueba.estadoPrueba.NO_SUPERADO);
				prueba.setPuntuacion(getResources().getString(R.string.no_has_conseguido_cadena)+": "+veces+", ");
				try {
					endReto(new RetoGenericoInterface() {
						@Override
						public void endRetoWithState(EndRetoResultState estado, Object result) {
							if (estado == RetoGenerico.EndRetoResultState.FINISH) {
								setResult(RESULT_OK,new Intent());
								finish();
							}else if(estado == RetoGenerico.EndRetoResultState.FINISHNOSUPERA){
								setResult(RESULT_CANCELED, new Intent().putExtra("salir",false));
								finish();
							}else if (estado == RetoGenerico.EndRetoResultState.REPETIR){
								reset();
							}else if (!isFinishing()){
								Toast.makeText(getApplicationContext(), (String) result, Toast.LENGTH_LONG).show();
							}

						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/* LÓGICA DEL RETO *
	 *******************/
	public void  logic(){
		// Judges a full-length answer. The answer window is closed first, so the chrono is not
		// restarted on resume while the result is handled.
		respuestaActiva = false;
		if (veces==0){
			if (win()) {
				// After a correct round the next color is added 100 ms later, and
				// AnotherAsyncColor waits another 300 ms before playback.
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						AnotherAsyncColor();
					}
				}, 100);

			} else {
				playSound(mAbucheoSound);
				vib.vibrate(300);
				prueba.setEstado(Prueba.estadoPrueba.SUPERADO);
				prueba.setPuntuacion(null);
				try {
					endReto(new RetoGenericoInterface() {
						@Override
						public void endRetoWithState(EndRetoResultState estado, Object result) {
							if (estado == RetoGenerico.EndRetoResultState.FINISH) {
								setResult(RESULT_OK,new Intent());
								finish();
							}else if(estado == RetoGenerico.EndRetoResultState.FINISHNOSUPERA){
								setResult(RESULT_CANCELED, new Intent().putExtra("salir",false));
								finish();
							} else if (estado == RetoGenerico.EndRetoResultState.REPETIR){
								reset();
							}else if (!isFinishing()){
								Toast.makeText(getApplicationContext(), (String) result, Toast.LENGTH_LONG).show();
							}

						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (BCcountDown != null) {
					BCcountDown.stopChrono();
				}
			}
		}else{
			if (win()) { // tiene que ser true para seguir mostrando nuevos
				// estimulos al usuario
				if (listaSimon.size()==MAX_COLORS) {
					playSound(mApplauseSound);
					if (BCcountDown != null) {
						BCcountDown.stopChrono();
					}


							prueba.setEstado(Prueba.estadoPrueba.SUPERADO);
							prueba.setPuntuacion(null);
							try {
								endReto(new RetoGenericoInterface() {
									@Override
									public void endRetoWithState(EndRetoResultState estado, Object result) {
										if (estado == RetoGenerico.EndRetoResultState.FINISH) {
											setResult(RESULT_OK,new Intent());
											finish();
										}else if(estado == RetoGenerico.EndRetoResultState.FINISHNOSUPERA){
											setResult(RESULT_CANCELED, new Intent().putExtra("salir",false));
											finish();
										}else if (!isFinishing()){
											Toast.makeText(getApplicationContext(), (String) result, Toast.LENGTH_LONG).show();
										}

									}
								});
							} catch (Exception e) {
								e.printStackTrace();
							}
						}else{
							// Below the target length, another round is scheduled after 100 ms.
							mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									AnotherAsyncColor();
								}
							}, 100);
						}
			} 
			else { // No acierta los colores en orden 
				playSound(mAbucheoSound);
				vib.vibrate(300);

				// A wrong full answer in closed mode fails the run with the target in the score
				// text, and REPETIR resets the board.
				prueba.setEstado(Prueba.estadoPrueba.NO_SUPERADO);
				prueba.setPuntuacion(getResources().getString(R.string.no_has_conseguido_cadena)+": "+veces+", ");
				try {
					endReto(new RetoGenericoInterface() {
						@Override
						public void endRetoWithState(EndRetoResultState estado, Object result) {
							
							if (estado == RetoGenerico.EndRetoResultState.FINISH) {
								setResult(RESULT_OK,new Intent());
								finish();
							}else if(estado == RetoGenerico.EndRetoResultState.FINISHNOSUPERA){
								setResult(RESULT_CANCELED, new Intent().putExtra("salir",false));
								finish();
							}else if (estado == RetoGenerico.EndRetoResultState.REPETIR){
								reset();
							}else if (!isFinishing()){
								Toast.makeText(getApplicationContext(), (String) result, Toast.LENGTH_LONG).show();
							}

						}
					});
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				if (BCcountDown != null) {
					BCcountDown.stopChrono();
				}
				tiempo.setVisibility(View.GONE);
				}
			}
	}

	//indica si has ganado o no, si acertaste o no.
	public boolean win() {
		// z starts true, so an empty answer counts as correct. The loop stops at the first index
		// where the answer is longer than the sequence or differs from it.
		boolean z = true;
		for (int i = 0; i < listaUsuario.size(); i++) {
			// The Integer elements are values 0 to 3 autoboxed through Integer.valueOf, which
			// caches them, so == matches equal values here.
			if (listaUsuario.size() <= listaSimon.size() && listaUsuario.get(i) == listaSimon.get(i)) {
				z = true;
			} else {
				z = false;
				break;
			}
		}
		return z;
	}

	// Activa o desactiva los botones de colores para el usuario
	public void enable(boolean b) {
		color1S.setEnabled(b);
		color2S.setEnabled(b);
		color3S.setEnabled(b);
		color4S.setEnabled(b);
	}

	/* MUESTRA LA ANIMACION DE LOS BOTONES *
	 * ***************************************/
	public void anim() {

		// Plays listaSimon from index count: the key at that index lights for 300 ms with its
		// tone, then clears, count advances, and after a 100 ms gap the method calls itself. Each
		// step takes 400 ms, the same per-color time AnotherAsyncColor waits before enabling the
		// keys. Index 3, or any other value, lights the fourth key.
		if (listaSimon.get(count) == 0) {
			color1S.setBackgroundResource(R.drawable.simon_azul);
			color1S.getBackground().setAlpha(125);
			playSound(boton1Sound);
			mHandler.postDelayed(new Runnable() {
				public void run() {
					color1S.setBackgroundResource(R.drawable.transparencia);
					count++;
					// The chain stops once count passes the last index, leaving count equal to the
					// sequence length.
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
	
	/* RESETEA TODO PARA VOLVER A EMPEZAR DESDE EL COMIENZO  *
	 * ****************************************************/

	public void reset() {
		// Returns the board to its pre-start state: chrono stopped, scores and both sequences
		// cleared, start key enabled, color keys disabled, and the play prompt shown.
		respuestaActiva = false;
		if (BCcountDown != null) {
			BCcountDown.stopChrono();
		}
		tiempo.setVisibility(View.GONE);
		countDown.setText("");
		puntuacion = 0;
		pOcu = 0;
		listaSimon.clear();
		listaUsuario.clear();
		start.setEnabled(true);
		enable(false);
		countDown.setVisibility(View.VISIBLE);
		countDown.setText(getResources().getString(R.string.jugar));
		countDown.setTextSize(18);
	}


	/* Espera 300 milisegundos para mostrar los estimulos *
	 * *************************************************************************************/
	public void AnotherAsyncColor() {
		// Starts a new round. The chrono from the previous answer window is stopped first so it
		// cannot expire during playback.
		respuestaActiva = false;
		if (BCcountDown != null) {
			BCcountDown.stopChrono();
		}
		mHandler.postDelayed(new Runnable() {
			public void run() {
				countDown.setVisibility(View.VISIBLE);
				tiempo.setVisibility(View.GONE);
				countDown.setText(getResources().getString(R.string.espera));
				// puntuacion counts rounds started, so the display shows completed rounds: the
				// third round shows 2.
				puntuacion++;
				puntos.setText(""+(puntuacion-1));
				// Adds ran to pOcu once per round; endRetoValues turns this back into the round
				// count.
				setTValue(1);
				enable(false);
				listaUsuario.clear();
				// One random key from 0 to 3 is appended, so each round replays the whole earlier
				// sequence plus one.
				rColor = randomColor.nextInt(4);
				listaSimon.add(rColor);
				// anim reads count, so count must be reset before playback starts.
				count = 0;
				anim();
				// The buttons stay disabled while the sequence plays. The wait scales with its
				// length, for example 4 colors give 1600 ms, and only then does the timed answer
				// window start.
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
	 * Shows on each key view the image that getResourceColor picks from that view's tag. Each tag
	 * must hold an Integer, and values outside 0 to 3 get the fourth image.
	 */
	public void setColors(){
		color1.setImageBitmap(getResourceColor((Integer) color1.getTag()));
		color2.setImageBitmap(getResourceColor((Integer) color2.getTag()));
		color3.setImageBitmap(getResourceColor((Integer) color3.getTag()));
		color4.setImageBitmap(getResourceColor((Integer) color4.getTag()));


	}
	
	/*PASADOS UN NUMERO DE SEGUNDOS ACABA LA PRUEBA EN FUNCION DE LA PUNTUACION QUE LLEVE UN SCORE SE AÑADE UN SEGUNDO MAS DE TIEMPO*
	 * *****************************************************************************/
	private void countDown() {
		// Opens the answer window and runs the chrono for puntuacion plus 3 seconds, with a
		// 1-second bonus when puntuacion is 0. Example: in round 4 puntuacion is 4, so the player
		// has 7000 ms.
		respuestaActiva = true;
		if(puntuacion==0)incremento = 1;
		else incremento = puntuacion;
		BCcountDown.startChrono((incremento * 1000)+3000, new BCTimer.BCChronoInterface() {

			@Override
			public void tickChrono(int seconds) {
				countDown.setVisibility(View.GONE);
				tiempo.setVisibility(View.VISIBLE);
				tiempo.setText(seconds+"");
				// Stores the remaining seconds as milliseconds so onResume can restart the chrono
				// from this point.
				tiempoPausa = seconds*1000;
		
			}
			@Override
			public void endChrono() {
				// onPause sets stop, so a chrono end while paused skips the result and only
				// resets.
				if(!stop){
					// A timeout in open mode ends the run as SUPERADO after a boo; in closed mode
					// it fails like a wrong answer, and REPETIR resets.
					if( veces==0){
						playSound(mAbucheoSound);
						prueba.setEstado(Prueba.estadoPrueba.SUPERADO);
						prueba.setPuntuacion(null);
						try {
							endReto(new RetoGenericoInterface() {
								@Override
								public void endRetoWithState(EndRetoResultState estado, Object result) {
									
									if (estado == RetoGenerico.EndRetoResultState.FINISH) {
										setResult(RESULT_OK,new Intent());
										finish();
									}else if(estado == RetoGenerico.EndRetoResultState.FINISHNOSUPERA){
										setResult(RESULT_CANCELED, new Intent().putExtra("salir",false));
										finish();
									}else if (!isFinishing()){
										Toast.makeText(getApplicationContext(), (String) result, Toast.LENGTH_LONG).show();
									}
	
								}
							});
						} catch (Exception e) {
							e.printStackTrace();
						}
					}else{
						prueba.setEstado(Prueba.estadoPrueba.NO_SUPERADO);
						prueba.setPuntuacion(getResources().getString(R.string.no_has_conseguido_cadena)+": "+veces+", ");
						try {
							endReto(new RetoGenericoInterface() {
								@Override
								public void endRetoWithState(EndRetoResultState estado, Object result) {
									if (estado == RetoGenerico.EndRetoResultState.FINISH) {
										setResult(RESULT_OK,new Intent());
										finish();
									}else if(estado == RetoGenerico.EndRetoResultState.FINISHNOSUPERA){
										setResult(RESULT_CANCELED, new Intent().putExtra("salir",false));
										finish();
									}else if (estado == RetoGenerico.EndRetoResultState.REPETIR){
										reset();
									}else if (!isFinishing()){
										Toast.makeText(getApplicationContext(), (String) result, Toast.LENGTH_LONG).show();
									}
	
								}
							});
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (BCcountDown != null) {
							BCcountDown.stopChrono();
						}
							tiempo.setVisibility(View.GONE);
						}
					}
					reset();
				}
			});
	}


	/**
	 * Starts the shared AnimationDrawable when run, for example when posted to a Handler.
	 */
	class Starter implements Runnable {
		public void run() {
			animation.start();
		}
	}
	/* Codigo para adaptar tiempos de la prueba a variables más compresibles *
	 * *********************************************************************/

	// Devuelve el valor del numero que ves por pantalla con respecto al valor
	// del numero r

	private int getTValue(int i) {
		// Integer division by ran: with ran 37 and three rounds, pOcu is 111 and this returns 3.
		return i / ran;
	}

	// establece un valor de ocurrencia/puntuación de pulsación en función del
	// número que ha salido
	private void setTValue(int i) {
		// Adds ran times i to pOcu; AnotherAsyncColor passes 1 for each round.
		pOcu=pOcu+(ran * i);
		
	}
	
	/**
	 * Builds the result for this challenge: a type of simon-abierta or simon-cerrada, the prueba
	 * id, and data.mark. Failing in the third round gives mark 2, the same number puntos shows.
	 * Returns null if any put fails.
	 */
	@Override
	public JSONObject endRetoValues() {
		
		try {
			JSONObject dataJSON = new JSONObject();
			paramsJSON = new JSONObject();
			paramsJSON.put("type", "simon-"+tipo);
			paramsJSON.put("id_prueba", prueba_id);
			// getTValue removes the ran scaling, and the minus one makes the mark match the number
			// shown in puntos.
			dataJSON.put("mark", getTValue(pOcu) -1);
			
			paramsJSON.put("data", dataJSON);
			return paramsJSON;
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
		
		return null;
	}
	
	
	/**
	 * Runs on the UI thread around an empty background step: onPreExecute shows the dialog and
	 * onPostExecute starts the image chain right after.
	 */
	private class CargarImagenes extends AsyncTask<Void, Void, Void>{
		

		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(Retosimon.this);
			pd.setMessage(getResources().getString(R.string.cargando_imagenes));
			// The dialog is shown only while the activity is alive. setContentView after show
			// swaps in the custom layout, whose text view then gets the loading message.
			if (!isFinishing()) {
				pd.show();
				pd.setContentView(R.layout.custom_progressdialog);
				TextView txt = (TextView) pd.findViewById (R.id.txt_progres);
				txt.setText(getResources().getString(R.string.cargando_imagenes));
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			
			// The image loads start here once the dialog is up, and imageTask dismisses the dialog
			// when the chain ends.
			cargarImg();
		}
		
	}
	
}
