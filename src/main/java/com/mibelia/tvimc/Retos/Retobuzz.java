/*
 * Runs a timed reaction game in which a shuffled list of Buzz states, read from the challenge
 * data, is shown one at a time. For each state the player must press the matching button, press a
 * repeat button, shake the device or stop a sweeping meter near its centre, and wrong input costs
 * points. onCreate parses the data and wires the listeners, and the start button runs a
 * four-second countdown through animacion() before juego() shows the first state. juego() arms a
 * BCTimer whose endChrono either advances contadorEstados and calls juego() again or, on the last
 * state, ends the game and reports the result through endReto. Every score change goes both to the
 * visible puntuacion and, multiplied by a random factor, to pOcu, and getTValue recovers the mark
 * from pOcu for the pass check and for endRetoValues. onPause pauses the chrono and sounds, and
 * onResume restarts the chrono with the seconds left and the same end logic.
 */
package com.mibelia.tvimc.Retos;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mibelia.tvimc.Customs.AccelerometerListener;
import com.mibelia.tvimc.Customs.BCTimer;
import com.mibelia.tvimc.Customs.BCTimer.BCChronoInterface;
import com.mibelia.tvimc.Interfaces.AccelerometerInterface;
import com.mibelia.tvimc.Objects.Buzz;
import com.mibelia.tvimc.Objects.Prueba.estadoPrueba;
import com.mibelia.tvimc.R;
import com.mibelia.tvimc.RetoGenerico;
import com.mibelia.tvimc.Retodetails;
import com.mibelia.tvimc.Utilities.Utils;
import com.mibelia.tvimc.Utilities.UtilsSocket;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Game activity; it implements AccelerometerInterface so that the AccelerometerListener started by
 * the start button can deliver shake() events, which score state 5.
 */
public class Retobuzz extends  RetoGenerico  implements AccelerometerInterface{
	
	
	/**
	 * Rebuilt on every endRetoValues() call and set to null there if building it throws a
	 * JSONException.
	 */
	private JSONObject paramsJSON; 

	/**
	 * imagen1, imagen2 and imagen3 score in states 0, 1 and 2, and boton1 and boton2 score in
	 * states 3 and 4. imagenMuestra is the visor that shows which state is current.
	 */
	private ImageView imagen1,imagen2,imagen3,imagenMuestra,boton1,boton2;
	/**
	 * medidorCaja's left and right edges bound the meter's travel; medidorFijo flashes the hit
	 * image for 300 ms on a successful meter press.
	 */
	private ImageView medidorFijo,medidorCaja;
	/**
	 * Pressed in state 6; juego() enables it and installs its touch listener each time that state
	 * comes up.
	 */
	private Button botonMedidor;

	/**
	 * The moving bar, repositioned with layout() by transladar() and by the state-6 cleanup in
	 * endChrono.
	 */
	private ImageView medidor;
	/**
	 * Start button; its background also carries the countdown animation and, at the end, the
	 * game-over image.
	 */
	private Button comenzar;
	private AnimationDrawable animation;
	private TextView puntuacionTxt;
	
	/**
	 * Index into arrayBuzz of the state on screen; it is set back to 0 only when the last state
	 * ends.
	 */
	private int contadorEstados = 0;
	/**
	 * State code on screen (0 to 6); set to -1 at game end so that no button or shake matches.
	 */
	private int estadoAct;
	
	private AlertDialog.Builder builder;
	/**
	 * Hidden running total: each score change d adds ran*d, so it always stays a multiple of ran.
	 */
	private int pOcu;
	/**
	 * Random factor from 1 to 98; it is never 0, so the division in getTValue is always defined.
	 */
	private int ran;
	/**
	 * Step multiplier for the meter; at 1 the bar moves one anchoBarra per 16 ms tick.
	 */
	private double velocidad = 1;
	
	/**
	 * Can go negative; reset() sets it back to 0.
	 */
	private int puntuacion = 0; //puntuacion obtenida
	private int cambioSound, errorSound; //sonido cuando cambia la palanca
	private Vibrator v;
	private SoundPool mSoundPool;
	/**
	 * Id of the last stream started by playSound; onPause and onResume act only on this stream.
	 */
	private int streamID;
	
	/**
	 * Created on the main thread, so the delayed runnables it posts (end of countdown, end-of-game
	 * report, meter visuals) run where views may be touched.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Set by onPause and cleared by onResume or reset(); while set, endChrono does not advance and
	 * the countdown's end does not start the game.
	 */
	private boolean stop = false;
	private MediaPlayer mp;
	/**
	 * Last whole-second count reported by tickChrono; onResume restarts the chrono with it.
	 */
	private int tiempoPausa;
	private Buzz buzz;
	/**
	 * Game sequence parsed from the challenge data and shuffled before each game.
	 */
	private Buzz[] arrayBuzz;
	/**
	 * True from the last state's end until reset(); onResume skips restarting the chrono while it
	 * is set, and the delayed report runs only while it is still set.
	 */
	private boolean acabado = false;
	/**
	 * A value of 0 passes the challenge whatever the score.
	 */
	private int puntos; //puntos minimos para pasar el reto
	
	/**
	 * While true, shake() scores nothing; set by onPause and at game end, cleared by onResume and
	 * reset().
	 */
	private boolean acabarSake;
	private int prueba_id;
	
	//Variables medidor
	private Timer mTimer;
	/**
	 * xIni and yIni are medidor's starting left and right edges; x and y are its current left and
	 * right edges, written on the Timer thread and read in the posted layout runnables.
	 */
	private int xIni,yIni,x,y;
	/**
	 * Leftmost and rightmost left-edge positions of the bar, and the centre target of the hit
	 * test.
	 */
	private int inicioX,finalX,mitadX;
	/**
	 * 5 dp in pixels: both the step per tick and the bar width used when clamping at either end.
	 */
	private float anchoBarra;
	/**
	 * volver true means the bar is moving left. animacion gates the timer task, which does nothing
	 * while it is false.
	 */
	private boolean volver,animacion;
	/**
	 * Created on each start press; while it is null, onResume does not try to restart anything.
	 */
	private BCTimer chrono;
	/**
	 * Created once on the first start press and restarted on every later one.
	 */
	private AccelerometerListener<AccelerometerInterface> acelerom;
	/**
	 * Drops bitmaps and drawables, cancels the meter Timer and releases the MediaPlayer and
	 * SoundPool before the superclass teardown; mSoundPool is released without a null check
	 * because onCreate always creates it.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onDestroy() {
		imagen1.setImageBitmap(null);
		imagen2.setImageBitmap(null);
		imagen3.setImageBitmap(null);
		imagenMuestra.setImageBitmap(null);
		boton1.setImageBitmap(null);
		boton2.setImageBitmap(null);
		medidor.setImageBitmap(null);
		medidorCaja.setImageBitmap(null);
		medidorFijo.setImageBitmap(null);
		arrayBuzz = null;
		animation = null;
		builder = null;
		Utils.nullViewDrawablesRecursive(findViewById(R.id.RootView));
		if(mTimer != null){
			mTimer.cancel();
			mTimer = null;
		}
		if(mp != null){
			mp.release();
			mp = null;
		}
		mSoundPool.release();
		ImageLoader.getInstance().clearMemoryCache();
		System.gc();
		super.onDestroy();
	}
	/**
	 * Builds the whole game: image loader, sounds, exit dialog, the parsed state list and all
	 * touch listeners. The game itself starts only from the start button.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		System.gc();
	
		setContentView(R.layout.retobuzz);
		//Para hacer que la aplicación no se apague y no duerma 
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		//para saber que estamos en el reto
		UtilsSocket.contextActual = Retobuzz.this;
		
		Retodetails.retoDetail = true;
		
		// Disc cache directory for the ImageLoader singleton, kept under the app's own cache
		// storage.
		File cacheDir = StorageUtils.getOwnCacheDirectory(getApplicationContext(),"/MasterChef/.nomedia/");

		DisplayImageOptions options = new DisplayImageOptions.Builder()
							.cacheInMemory()
							.cacheOnDisc()
							.showStubImage(R.drawable.placeholder)							
							.build();

		
		// Ten loader threads, weakly held memory cache entries sized for 480x800, and a disc cache
		// with no size limit.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
					.threadPoolSize(10)
					.memoryCacheExtraOptions(480, 800)
					.memoryCache(new WeakMemoryCache())
					.discCache(new UnlimitedDiscCache(cacheDir))
					.defaultDisplayImageOptions(options)
					.build();

		ImageLoader.getInstance().init(config);
		// Se saca un número al azar de 1 a 98, para multiplicar la puntuación y no mostrarla
		Random rand = new Random();
		// nextInt(98) gives 0 to 97, so ran ends up between 1 and 98.
		ran = rand.nextInt(98) + 1;
		
		
		imagen1 = (ImageView) findViewById(R.id.imagen1);
		imagen2 = (ImageView) findViewById(R.id.imagen2);
		imagen3 = (ImageView) findViewById(R.id.imagen3);
		boton1 = (ImageView) findViewById(R.id.boton1);
		boton2 = (ImageView) findViewById(R.id.boton2);
		imagenMuestra = (ImageView) findViewById(R.id.imagenMuestra);
		//Medidor
		medidorFijo = (ImageView) findViewById(R.id.medidorFijo);
		medidorCaja = (ImageView) findViewById(R.id.medidorCaja);
		botonMedidor = (Button) findViewById(R.id.empezarMedidor);
		
		medidor = (ImageView) findViewById(R.id.medidor);
		comenzar = (Button) findViewById(R.id.empezar);
		comenzar.setBackgroundResource(R.drawable.buzz_start);
		
		puntuacionTxt = (TextView) findViewById(R.id.puntuacionBuzz);
		// Up to four sound effects can play at once on the music stream.
		mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0 );
		// create() may return null, so every later use checks mp, except the game-over pause,
		// which sits inside a try.
		mp = MediaPlayer.create(this, R.raw.buzz_redu);
		if(mp != null)
			mp.setLooping(true);
        // load() returns the sound ids that are later handed to playSound.
        cambioSound = mSoundPool.load(this, R.raw.cambio_buzz, 2);
        errorSound = mSoundPool.load(this, R.raw.error, 2); 
        // Game buttons stay disabled until the countdown ends; shake() also reads imagen1's
        // enabled state to know whether a game is running.
        enable(false);
		v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE); //para la vibracion
		
		//Dialogo salida, reintentar, salir
       	builder = new AlertDialog.Builder(this);
    	// Non-cancelable choice dialog: repeat runs reset(), exit returns RESULT_CANCELED and
    	// closes the activity.
    	builder
    	.setTitle(getResources().getString(R.string.que_quieres))
    	.setCancelable(false)
    	.setPositiveButton(getResources().getString(R.string.repetir), new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int id) {			
    			reset();
    			} 			
    	})
    	.setNegativeButton(getResources().getString(R.string.sal), new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int id) {			
    			dialog.cancel();
    			//es necesario definir esto para que se pueda repetir el reto
    			setResult(Activity.RESULT_CANCELED);
    			finish();
    		}

    	});		
				
        //Se obtienen los datos concretos del reto
        prueba_id = prueba.getPrueba_id();
    	
            // Any parse failure is swallowed, leaving puntos and arrayBuzz as far as they got.
            try {
            	JSONObject j = new JSONObject() ; 
				JSONObject jdata = prueba.getData();
	            // A missing or null "puntos" gives 0, which means the challenge is passed
	            // automatically.
	            if(!jdata.isNull("puntos"))
	            	puntos = jdata.getInt("puntos");
	            else
	            	puntos = 0;
	            
            	// "pruebas" holds a JSON array as a string; for example
            	// [{"prueba":2,"tiempo":1.5}] yields one Buzz with state 2 lasting 1.5 s.
            	JSONArray jPruebas = new JSONArray(jdata.getString("pruebas"));
				arrayBuzz = new Buzz[jPruebas.length()];
    		    for(int n = 0; n < jPruebas.length(); n++){
	            	 buzz = new Buzz();
					JSONObject jPru = jPruebas.getJSONObject(n);
					buzz.setEstado(jPru.getInt("prueba")) ; 
					buzz.setTiempo(jPru.getDouble("tiempo"));
					
					arrayBuzz[n] = buzz;
					}
				
			} catch (Exception e) {}
            // Random order for the first game; reset() reshuffles for each retry.
            Utils.shuffleArray(arrayBuzz);
    	
			comenzar.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Each game gets a fresh BCTimer, which juego() restarts for every state.
					chrono = new BCTimer();
					//Arrancamos y quitamos imagen del medio y el boton inicio
					imagenMuestra.setImageResource(R.drawable.transparencia);
					comenzar.setEnabled(false);
					
					//Inicio medidor
					xIni = medidor.getLeft();
		    		// yIni and y hold right edges, not vertical positions, because layout() takes
		    		// left and right.
		    		yIni = medidor.getRight();
		    		x = medidor.getLeft();
		    		y = medidor.getRight(); 
		    		
		    		anchoBarra = Utils.DpitoPixel(5,Retobuzz.this);
		    		// Worked numbers: box left 100, right 300, anchoBarra 10 px gives finalX 290,
		    		// inicioX 100 and mitadX 100+(300-10-100)/2 = 195.
		    		finalX = (int) (medidorCaja.getRight()-anchoBarra);
		    		inicioX = medidorCaja.getLeft();
		    		// Midpoint of the bar's travel, used as the target in the hit test.
		    		mitadX = (int)(medidorCaja.getLeft()+(medidorCaja.getRight()-anchoBarra-medidorCaja.getLeft())/2); 
		    		
		    		//Creamos la instancia del acelerometro
		    		if(acelerom == null) acelerom = new AccelerometerListener<AccelerometerInterface>(Retobuzz.this, Retobuzz.this);
		    		// Shake detection runs from here on; shake() itself ignores events outside
		    		// play.
		    		acelerom.start();
		    		
					// Plays the 3-2-1-go countdown, and four seconds later starts the first state.
					animacion();
					
					
				}
			});
			
			// State-0 buzzer: every ACTION_DOWN scores, +10 when state 0 is shown and -5 with the
			// error sound otherwise, so repeated taps within one state each count. Any other
			// action restores the normal image, and returning true keeps the rest of the gesture
			// coming to this listener.
			imagen1.setOnTouchListener(new OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					 
					if (event.getAction() == MotionEvent.ACTION_DOWN) { 
						imagen1.setImageResource(R.drawable.buzz_verde_off);
						if(estadoAct == 0)
						{
							puntuacion = puntuacion + 10;
							setTValue(10);
							puntuacionTxt.setText(puntuacion+"");
						}
						else
						{		
							playSound(errorSound, 0);
							puntuacion = puntuacion - 5;
							setTValue(-5);
							puntuacionTxt.setText(puntuacion+"");
						}
						
					}
					else
							imagen1.setImageResource(R.drawable.buzz_verde_on);
				    return true;
				}
			});
			
			// Same pattern as imagen1, scoring +10 in state 1 and -5 otherwise.
			imagen2.setOnTouchListener(new OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					 
					if (event.getAction() == MotionEvent.ACTION_DOWN) { 
						imagen2.setImageResource(R.drawable.buzz_rojo_off);
						if(estadoAct == 1)
						{
							puntuacion = puntuacion + 10;
							setTValue(10);
							puntuacionTxt.setText(puntuacion+"");
						}
						else
						{		
							playSound(errorSound, 0);
							puntuacion = puntuacion - 5;
							setTValue(-5);
							puntuacionTxt.setText(puntuacion+"");
						}
						
					}
					else
							imagen2.setImageResource(R.drawable.buzz_rojo_on);
				    return true;
				}
			});
			
			// Same pattern as imagen1, scoring +10 in state 2 and -5 otherwise.
			imagen3.setOnTouchListener(new OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					 
					if (event.getAction() == MotionEvent.ACTION_DOWN) { 
						imagen3.setImageResource(R.drawable.buzz_azul_off);
						if(estadoAct == 2)
						{
							puntuacion = puntuacion + 10;
							setTValue(10);
							puntuacionTxt.setText(puntuacion+"");
						}
						else
						{		
							playSound(errorSound, 0);
							puntuacion = puntuacion - 5;
							setTValue(-5);
							puntuacionTxt.setText(puntuacion+"");
						}
						
					}
					else
							imagen3.setImageResource(R.drawable.buzz_azul_on);
				    return true;
				}
			});
			
			// Repeat button for state 3: each press scores +1 when it matches and -1 with the
			// error sound otherwise.
			boton1.setOnTouchListener(new OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					 
					if (event.getAction() == MotionEvent.ACTION_DOWN) { 
						boton1.setImageResource(R.drawable.buzz_verde_repetir_off);
						if(estadoAct == 3)
						{
							puntuacion++;
							setTValue(1);
							puntuacionTxt.setText(puntuacion+"");
						}
						else
						{		
							playSound(errorSound, 0);
							puntuacion--;
							setTValue(-1);
							puntuacionTxt.setText(puntuacion+"");
						}
						
					}
					else
							boton1.setImageResource(R.drawable.buzz_verde_repetir_on);
				    return true;
				}
			});
			
			boton2.setOnTouchListener(new OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					 
					// Shows the pressed image on every event, but non-down events replace it with
					// the normal image below, so the visible result matches the other buttons.
					boton2.setImageResource(R.drawable.buzz_rojo_repetir_off);

					
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						// Repeat button for state 4: each press scores +1 when it matches and -1
						// otherwise.
						if(estadoAct == 4)
						{
							puntuacion++;
							setTValue(1);
							puntuacionTxt.setText(puntuacion+"");
						}
						else
						{		
							playSound(errorSound, 0);
							puntuacion--;
							setTValue(-1);
							puntuacionTxt.setText(puntuacion+"");
						}
						
					}
					else
							boton2.setImageResource(R.drawable.buzz_rojo_repetir_on);
				    return true;
				}
			});

			
	}
	//Funcion para resetear el juego (el reto)
			public void reset()
			{
				// contadorEstados is not touched here because the last endChrono already set it to
				// 0.
				Utils.shuffleArray(arrayBuzz);
				acabarSake = false;
				puntuacion = 0;
				pOcu = 0; 
				acabado = false;
				// onResume leaves stop set once the game has ended; a new game runs only with it clear.
				stop = false;
				puntuacionTxt.setText(puntuacion+"");
				// On a retry, the start graphic moves to the visor and the button background
				// becomes transparent; the button stays clickable because it is re-enabled below.
				comenzar.setBackgroundResource(R.drawable.transparencia);
				imagenMuestra.setImageResource(R.drawable.buzz_start);

				if(mp != null)
					 mp.start();
				 enable(false);
				 comenzar.setEnabled(true);
			}
			
//para saber la puntuación obtenida en el juego
		private int getTValue(int i) {
			// Exact because pOcu is a multiple of ran. For example, with ran 7, a +10 and a -5
			// give pOcu 70-35 = 35 and 35/7 = 5, the same as the visible score.
			return (i / ran ) ; 
		}
		
		private void setTValue(int i) {
			// Called alongside every change to puntuacion, with the same delta, so the two totals
			// stay in step.
			pOcu += (ran * i ) ; 
			
		}
		
		//Para reproducir sonido
		private void playSound(int sound, int rep){
		    AudioManager mgr = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		    // Plays at the music stream's current volume fraction; for example, volume 6 of a
		    // maximum 15 gives 0.4 on both channels.
		    float streamVolumeCurrent = mgr.getStreamVolume(AudioManager.STREAM_MUSIC) / (float) mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		    // rep is the loop count (0 plays once); priority 1 and rate 1.0, and the returned id
		    // replaces the previous streamID.
		    streamID = mSoundPool.play(sound, streamVolumeCurrent, streamVolumeCurrent, 1, rep, (float) 1);
	    } 
		

		//Para activar o desactivar los botones para que sean utilizados
		public void enable(boolean b)
		{
			// Enables or disables all five game buttons together; the meter button is handled
			// separately in juego().
			imagen1.setEnabled(b);
			imagen2.setEnabled(b);
			imagen3.setEnabled(b);
			boton1.setEnabled(b);
			boton2.setEnabled(b);
		}
		
		
		/**
		 * On the first resume chrono is still null, so only the shake flag is cleared. After a
		 * pause mid-game, the current state resumes with its remaining time.
		 */
		@Override
		public void onResume() {
			super.onResume();
			acabarSake = false;
			//Después de haberse parado estas parando y reanudando el juego
			if(chrono != null && !acabado)
			{
				stop = false ; 
			    mSoundPool.resume(streamID);
				if(mp != null)
					mp.start();
				
				// Remaining time has whole-second granularity; for example, tiempoPausa 2 restarts
				// the state for 2000 ms. This endChrono duplicates the one in juego(), so a change
				// to either must be made in both.
				chrono.startChrono(tiempoPausa * 1000, new BCChronoInterface() {
					
					@Override
					public void tickChrono(int leftSeconds) {
						tiempoPausa = leftSeconds;
						
					}
					
					@Override
					public void endChrono() {
						//poner lo que se quiera que ocurra despues del tiempo finalizado
						if(contadorEstados == arrayBuzz.length-1)
						{
							// Leaves the index ready for the next game.
							contadorEstados = 0;
							enable(false);
							// -1 matches no button or shake state, so late touches score as errors
							// until the buttons are disabled.
							estadoAct = -1;
							acabado = true;
							//Comprobar puntuación final.
							imagenMuestra.setImageResource(R.drawable.buzz_visor_vacio);
							comenzar.setBackgroundResource(R.drawable.buzz_game_over);
							comenzar.setVisibility(View.VISIBLE);
							comenzar.setEnabled(false);
							//parar anim medidor
							animacion = false;
							if(mTimer != null){
								mTimer.cancel();
								mTimer = null;
							}
							try {
								mp.pause(); //Se para el sonido ambiente
							} catch (Exception e) {
								e.printStackTrace();
							}
							// Blocks shake scoring during the one-second wait and the result flow.
							acabarSake = true;
							//cuando se acabe el tiempo terminamos el reto esperando un poco antes de salir.
							mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									// Rechecks acabado after the 1 s delay so that a reset() in
									// between cancels the report.
									if(acabado){		
										
										if(puntos == 0){ //Si lo ha pasado
											//reto superado
											prueba.setEstado(estadoPrueba.SUPERADO);
											prueba.setPuntuacion(null);

							        		try {
												// The callback closes the activity with RESULT_OK on
												// FINISH and otherwise shows the returned text as a
												// toast, unless the activity is already finishing.
												endReto(new RetoGenericoInterface() {
													
													@Override
													public void endRetoWithState(EndRetoResultState estado, Object resultado) {
														if(estado == EndRetoResultState.FINISH){
															setResult(Activity.RESULT_OK,new Intent());
											                finish();
														}else if (!isFinishing()){
															Toast.makeText(getApplicationContext(), (String)resultado, Toast.LENGTH_LONG).show();
														}
													}
												});
											} catch (Exception e) {
												e.printStackTrace();
											}
										}else if (getTValue(pOcu) >= puntos){ //Si lo ha pasado
											//reto superado
											prueba.setEstado(estadoPrueba.SUPERADO);
											prueba.setPuntuacion(null);

							        		try {
												endReto(new RetoGenericoInterface() {
													
													@Override
													public void endRetoWithState(EndRetoResultState estado, Object resultado) {
														if(estado == EndRetoResultState.FINISH){
															setResult(Activity.RESULT_OK,new Intent());
											                finish();
														}else if (!isFinishing()){
															Toast.makeText(getApplicationContext(), (String)resultado, Toast.LENGTH_LONG).show();
														}
													}
												});
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
										else
										{
											prueba.setEstado(estadoPrueba.NO_SUPERADO);
											// Failure attaches a score text built from the two
											// string resources around the recovered mark.
											prueba.setPuntuacion(getResources().getString(R.string.puntuacion) + " " + getTValue(pOcu) + " " + getResources().getString(R.string.puntos) +", ");
							        		try {	
												endReto(new RetoGenericoInterface() {
													
													@Override
													public void endRetoWithState(EndRetoResultState estado, Object resultado) {
														if(estado == EndRetoResultState.FINISH){
															setResult(RESULT_OK,new Intent());
											                finish();
														}else if(estado == EndRetoResultState.FINISHNOSUPERA){
															// Failure exit returns RESULT_CANCELED with "salir"
															// set to false.
															setResult(RESULT_CANCELED,new Intent().putExtra("salir", false));
															finish();
														}else if(estado == EndRetoResultState.REPETIR){
															// REPETIR starts a new game in place without leaving
															// the activity.
															reset();
														}else if (!isFinishing()){
															Toast.makeText(getApplicationContext(), (String)resultado, Toast.LENGTH_LONG).show();
														}
													}
												});
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}
								}
							}, 1000);
						}
						else
						{
							// Leaving a meter state parks the bar at its starting edges and
							// cancels the Timer before the next state.
							if(estadoAct == 6)
							{
								animacion = false;
								x = xIni;
								y=  yIni;
								medidor.layout(x, medidor.getTop(), y, medidor.getBottom());
								mTimer.cancel();
				    			mTimer.purge();
				    			mTimer = null;
							}
							
							// While paused the chain stops here; onResume restarts the chrono for
							// the same state.
							if(!stop)
							{
								contadorEstados++;
								juego();
							}
						}
						
					}
				});
			}
				
		}
		
		@Override
		public void onPause() {
			// Disables shake scoring while the activity is not in front.
			acabarSake = true;
			// Only the last-played effect stream is affected.
			mSoundPool.pause(streamID);
			mSoundPool.stop(streamID);

			if(mp != null)
				mp.pause();
			// Stops endChrono and the countdown's delayed start from moving the game forward while
			// paused.
			stop = true;
			
			if(chrono != null)
				chrono.pauseChrono();
			super.onPause();
		}
		
		//Animación que va antes del juego
		@SuppressWarnings("deprecation")
		private void animacion()
		{
			// Four frames of 1000 ms each, played once; the 4000 ms delay below matches the total,
			// so play begins as "go" finishes.
			animation = new AnimationDrawable();
			animation.addFrame(getResources().getDrawable(R.drawable.buzz_3), 1000);
		    animation.addFrame(getResources().getDrawable(R.drawable.buzz_2), 1000);
		    animation.addFrame(getResources().getDrawable(R.drawable.buzz_1), 1000);
		    animation.addFrame(getResources().getDrawable(R.drawable.buzz_go), 1000);
		    
			animation.setOneShot(true);
			
			Button imageAnim = (Button)findViewById(R.id.empezar);
			imageAnim.setBackgroundDrawable(animation);

			// start the animation!
			animation.start();
			
			mHandler.postDelayed(new Runnable() {
				public void run() {
					enable(true);
				    try {
				    	// Prepare is attempted only when not paused, and its exceptions are logged
				    	// without stopping the start.
				    	if(mp != null && !stop){
				    		mp.prepare();
						}
					     
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					// If the activity was paused during the countdown, the buttons are still
					// enabled but no state is shown and the ambient sound does not start.
					if(!stop){
					
						if(mp != null)
							mp.start(); //Comienza el sonido ambiente
						comenzar.setVisibility(View.GONE);
						juego(); //Se empieza el juego con el primer estado
					}
					
				}
			
				}, 4000);
			

		}
		
		//Funcion que al llamarse cambia nuestros estados del juego para pulsar el botón acorde al aviso
		private void juego()
		{	//Se cargan los datos de estado del JSON para esa determinada posicion donde este
			// Shows state contadorEstados, alerts with the change sound and a 300 ms vibration,
			// then arms the chrono for that state's time; endChrono calls juego() again for the
			// next index.
			estadoAct = arrayBuzz[contadorEstados].getEstado();
			// Every state change plays the change sound and vibrates for 300 ms.
			playSound(cambioSound, 0);
			//para la vibracion
			v.vibrate(300);
			//Cambia el visor de estado 
			if(estadoAct == 0)
			{
				imagenMuestra.setImageResource(R.drawable.buzz_visor_verde);
				
			}
			else if(estadoAct == 1)
			{
				imagenMuestra.setImageResource(R.drawable.buzz_visor_rojo);
			}
			else if(estadoAct == 2)
			{
				imagenMuestra.setImageResource(R.drawable.buzz_visor_azul);
			}
			else if(estadoAct == 3)
			{
				imagenMuestra.setImageResource(R.drawable.buzz_visor_verde_repetir);
			}
			else if(estadoAct == 4)
			{
				imagenMuestra.setImageResource(R.drawable.buzz_visor_rojo_repetir);
			}
			else if(estadoAct == 5)
			{
				imagenMuestra.setImageResource(R.drawable.buzz_visor_repetir);
			}
			else 
			{
				// State 6 and any code outside 0 to 6 show the arrow visor.
				imagenMuestra.setImageResource(R.drawable.buzz_visor_flecha);
			}
			
			//Medidor
			
			if(estadoAct == 6)
			{
				 // Starts a fresh Timer sweep from the bar's current position; the state-6 branch
				 // of endChrono stops it.
				 animacion = true;
				 volver = false;
				 transladar();
				 
				 botonMedidor.setEnabled(true);

				 // The listener stays on the button after state 6 ends, so later presses are still
				 // judged against the parked bar's position.
				 botonMedidor.setOnTouchListener(new OnTouchListener() {
						
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							 
							if (event.getAction() == MotionEvent.ACTION_DOWN) { 
								botonMedidor.setPressed(true);
								medidor.setVisibility(View.INVISIBLE);
								// Hit window of 13 dp on each side of mitadX; for example, at 2 px
								// per dp with mitadX 195, the left edge must be at least 169 and
								// the right edge at most 221, so a 10 px bar passes with its left
								// edge between 169 and 211.
								if(medidor.getLeft() >= mitadX-Utils.DpitoPixel(13,Retobuzz.this) && medidor.getRight()<= mitadX+Utils.DpitoPixel(13,Retobuzz.this)  )
								{
									medidorFijo.setBackgroundResource(R.drawable.buzz_aguja_acierto);
									mHandler.postDelayed(new Runnable() {
										
										@Override
										public void run() {
											medidorFijo.setBackgroundResource(R.drawable.buzz_aguja);
											
										}
									}, 300);
									 // Posting with a 1 ms delay re-shows the bar on a later pass
									 // of the main loop rather than inside this touch event.
									 mHandler.postDelayed(new Runnable() {
				                            @Override
				                            public void run() {
				                            	medidor.setVisibility(View.VISIBLE);
				                            }
				                    }, 1);
									puntuacion = puntuacion + 10;
									setTValue(10);
									puntuacionTxt.setText(puntuacion+"");
								}
								else
								{	
									
									mHandler.postDelayed(new Runnable() {
			                            @Override
			                            public void run() {
			                            	medidor.setVisibility(View.VISIBLE);
			                            }
			                    }, 1);
									playSound(errorSound, 0);
									puntuacion = puntuacion - 5;
									setTValue(-5);
									puntuacionTxt.setText(puntuacion+"");
								}
							}
							else
							{
								medidor.setVisibility(View.VISIBLE);
								// Non-down events are not consumed, so the button's own handling
								// of the gesture still runs.
								return false;
							}

						    return true;
						}
					});

			}
			
			
			//de segundos a milisegundos
			int temps =(int) (arrayBuzz[contadorEstados].getTiempo() * 1000.0);
			
			// The state's time in seconds becomes milliseconds; for example, 1.5 s becomes 1500
			// ms.
			chrono.startChrono(temps, new BCChronoInterface() {
				
				@Override
				public void tickChrono(int leftSeconds) {
					tiempoPausa = leftSeconds;
					
				}
				
				@Override
				public void endChrono() {
					//poner lo que se quiera que ocurra despues del tiempo finalizado
					if(contadorEstados == arrayBuzz.length-1)
					{
						// Game over: same steps as the endChrono in onResume, which must be kept
						// in step with this one.
						contadorEstados = 0;
						enable(false);
						estadoAct = -1;
						acabado = true;
						//Comprobar puntuación final.
						imagenMuestra.setImageResource(R.drawable.buzz_visor_vacio);
						comenzar.setBackgroundResource(R.drawable.buzz_game_over);
						comenzar.setVisibility(View.VISIBLE);
						comenzar.setEnabled(false);
						//parar anim medidor
						animacion = false;
						if(mTimer != null){
							mTimer.cancel();
							mTimer = null;
						}
						try {
							mp.pause(); //Se para el sonido ambiente
						} catch (Exception e) {
							e.printStackTrace();
						}
						acabarSake = true;
						//cuando se acabe el tiempo terminamos el reto esperando un poco antes de salir.
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								// Skips the report if reset() has cleared acabado during the
								// delay.
								if(acabado){
									
									
									if(puntos == 0){ //Si lo ha pasado
										//reto superado
										prueba.setEstado(estadoPrueba.SUPERADO);
										prueba.setPuntuacion(null);

						        		try {
											endReto(new RetoGenericoInterface() {
												
												@Override
												public void endRetoWithState(EndRetoResultState estado, Object resultado) {
													if(estado == EndRetoResultState.FINISH){
														setResult(Activity.RESULT_OK,new Intent());
										                finish();
													}else if (!isFinishing()){
														Toast.makeText(getApplicationContext(), (String)resultado, Toast.LENGTH_LONG).show();
													}
												}
											});
										} catch (Exception e) {
											e.printStackTrace();
										}
									}else if (getTValue(pOcu) >= puntos){ //Si lo ha pasado
										//reto superado
										prueba.setEstado(estadoPrueba.SUPERADO);
										prueba.setPuntuacion(null);

						        		try {
											endReto(new RetoGenericoInterface() {
												
												@Override
												public void endRetoWithState(EndRetoResultState estado, Object resultado) {
													if(estado == EndRetoResultState.FINISH){
														setResult(Activity.RESULT_OK,new Intent());
										                finish();
													}else if (!isFinishing()){
														Toast.makeText(getApplicationContext(), (String)resultado, Toast.LENGTH_LONG).show();
													}
												}
											});
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
									else
									{
										// Failure: the recovered mark goes into the score text,
										// and the result handler can exit, retry or show a
										// message.
										prueba.setEstado(estadoPrueba.NO_SUPERADO);
										prueba.setPuntuacion(getResources().getString(R.string.puntuacion) + " " + getTValue(pOcu) + " " + getResources().getString(R.string.puntos) +", ");
						        		try {	
											endReto(new RetoGenericoInterface() {
												
												@Override
												public void endRetoWithState(EndRetoResultState estado, Object resultado) {
													if(estado == EndRetoResultState.FINISH){
														setResult(RESULT_OK,new Intent());
										                finish();
													}else if(estado == EndRetoResultState.FINISHNOSUPERA){
														setResult(RESULT_CANCELED,new Intent().putExtra("salir", false));
														finish();
													}else if(estado == EndRetoResultState.REPETIR){
														reset();
													}else if (!isFinishing()){
														Toast.makeText(getApplicationContext(), (String)resultado, Toast.LENGTH_LONG).show();
													}
												}
											});
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}
							}
						}, 1000);
					}
					else
					{
						if(estadoAct == 6)
						{
							// Parks the bar and discards the Timer so the next meter state starts
							// a new one.
							animacion = false;
							x = xIni;
							y=  yIni;
							medidor.layout(x, medidor.getTop(), y, medidor.getBottom());
							mTimer.cancel();
			    			mTimer.purge();
			    			mTimer = null;
						}
						
						// A pause stops the chain; the resumed chrono continues from this same
						// index.
						if(!stop)
						{
							contadorEstados++;
							juego();
						}
					}
					
				}
			});
			
		}
		
		//Arranca la animación de cuenta atrás
		class Starter implements Runnable {
			/**
			 * Restarts the countdown AnimationDrawable; it depends on animacion() having already
			 * assigned the field.
			 */
			@Override
			public void run() {
				animation.start();
			}
		}
		
		//Movimiento del medidor
		public void transladar()
		{	
			// Moves the bar back and forth between inicioX and finalX, one anchoBarra*velocidad
			// step every 16 ms, on a Timer thread.
			int delay = 1; // retardo en milisegundos
			int period = 16;  //  Ejecucion del proceso cada 16 milisegundos

			mTimer = new Timer();
				    
			// Runs off the main thread, so each layout() call is posted with runOnUiThread using
			// the shared x and y.
			mTimer.scheduleAtFixedRate(new TimerTask() {
			        @Override
			        public void run() {
			        	if(animacion){
			        		if(!volver)
			        		{
			        			if(x <= finalX)
			        			{
			        				// Clamp example with anchoBarra 10 and finalX 290: at x 280,
			        				// 280+10 is not below 290, so x becomes 290, y becomes 300 and
			        				// the direction flips.
			        				if((x+(anchoBarra*velocidad)) < finalX)
				        			{
			        					x = (int) (x+(anchoBarra*velocidad));
				        				y = (int) (y+(anchoBarra*velocidad));

				        			}
			        				else
			        				{
			        					x = finalX;
			        					y = (int) (finalX+anchoBarra);
			        					volver = true;
			        				}
 			        				runOnUiThread(new Runnable() {
			        					@Override
			        					public void run() {
			        						
			        						medidor.layout(x, medidor.getTop(), y, medidor.getBottom());
			        					}
			        				});
			        			}
			        			else
			        			{
			        				// Reached only if x is already past finalX, which stops the
			        				// sweep for good.
			        				cancel();
			        			}
			        		}
			        		else
			        		{
			        			if(x > inicioX)
			        			{
			        				// Mirror of the forward clamp: the step that would reach
			        				// inicioX snaps x to it and turns the bar around.
			        				if((x-(anchoBarra*velocidad)) > inicioX)
				        			{
				        				x = (int) (x-(anchoBarra*velocidad));
					    				y = (int) (y-(anchoBarra*velocidad));
				        			}
			        				else
			        				{
			        					x = inicioX;
			        					y = (int) (inicioX+anchoBarra);
			        					volver = false;
			        				}
			        			

			        				runOnUiThread(new Runnable() {
					        			
			        					@Override
			        					public void run() {
			        						
			        						medidor.layout(x, medidor.getTop(), y, medidor.getBottom());
			        					}
			        				});
			        			}
			        			else
			        			{
			        				// Reached only if x is already at or left of inicioX while
			        				// moving left.
			        				cancel();
			        			}
			        		}
				    	
			        	}
			       }
			    }, delay, period);
			}


	/**
	 * Raw axis values are not used; only the shake() event scores.
	 */
	@Override
	public void shakeCoordinates(float vX, float vY, float vZ) {}

	/**
	 * Uses imagen1's enabled state as the "game running" test, since enable(true) is called only
	 * when the countdown ends.
	 */
	@Override
	public void shake() {
		// Shake scores only outside pause, the start countdown and game end: +1 in state 5, -1
		// with the error sound otherwise.
		if(!acabarSake && imagen1.isEnabled())
		{
			if(estadoAct == 5)
			{
				puntuacion ++;
				setTValue(1);
				puntuacionTxt.setText(puntuacion+"");
			}
			else
			{
				playSound(errorSound, 0);
				puntuacion --;
				setTValue(-1);
				puntuacionTxt.setText(puntuacion+"");
			}
		}
	}
	@Override
	public void onBackPressed() {
		// Plain back navigation; no result is set here.
		super.onBackPressed();
	}
	
	/**
	 * Builds {"type":"buzz","id_prueba":…,"data":{"mark":…}}, with the mark recovered from pOcu
	 * rather than taken from the visible counter.
	 */
	@Override
	public JSONObject endRetoValues() {

    	try {
    		JSONObject mark = new JSONObject();
			this.paramsJSON = new JSONObject();
			paramsJSON.put("type", "buzz");
			paramsJSON.put("id_prueba",prueba_id);
			mark.put("mark", getTValue(pOcu));
			paramsJSON.put("data", mark);
    		
    		
		} catch (JSONException e) {
			e.printStackTrace();
			// A failed build yields null rather than a partly filled object.
			paramsJSON = null;
		}
    	
        return paramsJSON;
	}

}
