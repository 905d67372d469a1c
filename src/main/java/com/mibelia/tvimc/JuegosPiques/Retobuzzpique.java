/*
 * Runs a timed reaction game. It reads a list of rounds from the shared current challenge,
 * shuffles them, and after a four-second countdown animation shows each round's target on a visor
 * for that round's time. The player answers by tapping one of five colored buttons, shaking the
 * device, or stopping a moving meter bar. Right answers add points and wrong ones subtract points
 * and play an error sound. The score is kept twice: as the visible puntuacion, and as a hidden
 * running total scaled by a random factor, from which the sent mark is recovered. After the last
 * round a dialog offers a retry or to send the mark, and the send's result comes back through
 * changeStatusPique.
 */
package com.mibelia.tvimc.JuegosPiques;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibelia.tvimc.Customs.AccelerometerListener;
import com.mibelia.tvimc.Customs.ActivityChat;
import com.mibelia.tvimc.Customs.BCTimer;
import com.mibelia.tvimc.Customs.CustomDialog;
import com.mibelia.tvimc.Interfaces.AccelerometerInterface;
import com.mibelia.tvimc.Interfaces.ChangeStatusInterfacePiques;
import com.mibelia.tvimc.Objects.Buzz;
import com.mibelia.tvimc.Objects.JuegoPique;
import com.mibelia.tvimc.Objects.Pique;
import com.mibelia.tvimc.Piques;
import com.mibelia.tvimc.R;
import com.mibelia.tvimc.Utilities.Utils;
import com.mibelia.tvimc.Utilities.UtilsSocket;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clase para jugar el reto Buzz
 */
public class Retobuzzpique extends ActivityChat implements ChangeStatusInterfacePiques, AccelerometerInterface {
	/**
	 * contadorEstados indexes the current round in arrayBuzz, and estadoAct holds that round's
	 * state (0 to 6, or -1 after the game ends). inicioX, mitadX and finalX bound the meter track.
	 * pOcu is the hidden score, the sum of every score change times ran.
	 */
	private int contadorEstados=0, estadoAct, puntuacion=0, inicioX, mitadX,finalX, pOcu=0, ran;
	private Buzz buzz;
	private Buzz[] arrayBuzz;
	private BCTimer chrono;
	private AccelerometerListener<AccelerometerInterface> acelerom;
	private Timer mTimer;
	/**
	 * Multiplier on the meter bar's step; each timer tick moves the bar anchoBarra*velocidad
	 * pixels.
	 */
	private double velocidad=1;
	private ImageView imagen1,imagen2,imagen3, imagenMuestra, medidorFijo, medidor, 
	medidorCaja, boton1,boton2;
	private TextView puntuacionTxt;
	private AlertDialog.Builder builder,builderError;
	private Button comenzar, botonMedidor;
	private MediaPlayer mp;
	private SoundPool mSoundPool;
	private int errorSound, cambioSound,streamID;
	private boolean animacion;
	private Handler mHandler = new Handler();
	private SharedPreferences settings;
	private AnimationDrawable animation;
	private Vibrator v; 
	private String  idR, friend_id , accion, nota;
	private JuegoPique juego;
	private JSONObject paramsJSON;
	private Pique pique;
	/**
	 * xIni and yIni hold the bar's left and right edges at start. x and y are its current edges,
	 * written by the timer thread and by endChrono under a lock on the activity.
	 */
	private int xIni, yIni, x, y;
	private float anchoBarra;
	/**
	 * Direction of the meter bar: false while it moves right toward finalX, true while it returns
	 * toward inicioX.
	 */
	private boolean volver;
	/**
	 * Set in onPause. It is checked before the music starts, before the first round starts and
	 * before each next round, so a paused activity does not keep playing.
	 */
	private boolean stop = false;
	/**
	 * True only between the end of the last round and a reset; the delayed game-over dialog is
	 * shown only while it holds.
	 */
	private boolean acabado = false;
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		// Drops the bitmaps and view drawables and clears the image loader's memory cache before
		// the activity is destroyed, so the game images can be freed.
		imagen1.setImageBitmap(null);
		imagen2.setImageBitmap(null);
		imagen3.setImageBitmap(null);
		imagenMuestra.setImageBitmap(null);
		boton1.setImageBitmap(null);
		boton2.setImageBitmap(null);
		medidor.setImageBitmap(null);
		medidorCaja.setImageBitmap(null);
		medidorFijo.setImageBitmap(null);
		this.arrayBuzz=null;
		this.animation=null;
		this.builder=null;
		this.builderError=null;
		Utils.nullViewDrawablesRecursive(findViewById(R.id.RootView));
		ImageLoader.getInstance().clearMemoryCache();
		System.gc();
		super.onDestroy();
	}
	
	
	
	
//*****************************************************************************************************************************************************
			//onCreate
//*****************************************************************************************************************************************************
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Builds the whole game. It finds the views, loads the sounds, builds both dialogs, parses
		// the rounds from the challenge data and wires every answer listener. Nothing scores until
		// the start button runs the countdown, because the answer buttons begin disabled.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.retobuzz);
		UtilsSocket.contextActual=this;
		// nextInt(98)+1 gives a factor from 1 to 98. It is fixed for the life of the activity, so
		// pOcu divided by ran gives back the score.
		this.ran = new Random().nextInt(98)+1;
		chrono=new BCTimer();
		imagen1=(ImageView) findViewById(R.id.imagen1);
		imagen2=(ImageView) findViewById(R.id.imagen2);
		imagen3=(ImageView) findViewById(R.id.imagen3);
		boton1=(ImageView) findViewById(R.id.boton1);
		boton2=(ImageView) findViewById(R.id.boton2);
		imagenMuestra=(ImageView) findViewById(R.id.imagenMuestra);
		medidorFijo=(ImageView) findViewById(R.id.medidorFijo);
		medidorCaja=(ImageView) findViewById(R.id.medidorCaja);
		botonMedidor=(Button) findViewById(R.id.empezarMedidor);
		medidor=(ImageView) findViewById(R.id.medidor);
		comenzar=(Button) findViewById(R.id.empezar);
		comenzar.setBackgroundResource(R.drawable.buzz_start);
		puntuacionTxt=(TextView) findViewById(R.id.puntuacionBuzz);
		// The pool can mix up to four sounds at once; the button and shake handlers use it for the
		// round-change and error sounds.
		this.mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0); //NºSimultáneos, Streamtype, Calidad
		mp=MediaPlayer.create(this, R.raw.buzz_redu);
		if(this.mp!=null)
			mp.setLooping(true);
		this.cambioSound = this.mSoundPool.load(this, R.raw.cambio_buzz, 2);
		this.errorSound = this.mSoundPool.load(this, R.raw.error, 2);
		// Keeps the answer buttons disabled before the countdown, so taps cannot score.
		enable(false);
		settings= getSharedPreferences("preferences",Context.MODE_PRIVATE);
		settings.edit();
		this.v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		//Dialogo cuando acaba el juego
		builder = new AlertDialog.Builder(this);
		// End-of-game dialog. The negative button leaves with RESULT_CANCELED. The neutral button
		// releases the sound players and sends paramsJSON, which crearParams fills just before
		// this dialog is shown.
		builder.setTitle(getResources().getString(R.string.que_quieres))
		.setCancelable(false)
		.setNegativeButton(getResources().getString(R.string.reintentar), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				setResult(RESULT_CANCELED);
				finish();
			}
		})
		.setNeutralButton(getResources().getString(R.string.enviar_puntuacion), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// Stops and releases the music and sound pool before sending, since the activity
				// is left once the send succeeds.
				if (mp!=null){
					mp.stop();
					mp.release();
				}
				mSoundPool.stop(errorSound);
				mSoundPool.stop(cambioSound);
				mSoundPool.release();
				new ChangeStatusPiques<>(Retobuzzpique.this, Retobuzzpique.this, idR, friend_id, paramsJSON.toString()).execute();
			}
		});
		
		
		//Dialogo cuando falla el envio de la puntuacion
		builderError= new AlertDialog.Builder(this);
		// Dialog offered when sending failed with error code 0: leave, or release the sounds again
		// and resend the same paramsJSON.
		builderError.setTitle(getResources().getString(R.string.que_quieres))
		.setCancelable(false)
		.setNegativeButton(getResources().getString(R.string.sal), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				setResult(RESULT_CANCELED);
				finish();
			}
		})
		.setNeutralButton(getResources().getString(R.string.volver_enviar), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				if (mp!=null){
					try{
						mp.stop();
						mp.release();
					}catch(Exception e){}
				}
				mSoundPool.stop(errorSound);
				mSoundPool.stop(cambioSound);
				mSoundPool.release();
				
				new ChangeStatusPiques<>(Retobuzzpique.this, Retobuzzpique.this, idR, friend_id, paramsJSON.toString()).execute();
			}
		});
		
		// Round data comes from the shared Piques.piqueGeneral. Its data string is JSON holding
		// "nota", shown after the score, and "pruebas", a string that itself holds a JSON array of
		// rounds.
		pique=Piques.piqueGeneral;
		this.idR= pique.getJuego().getId();
		this.friend_id = pique.getAmigo().getId();
		juego=pique.getJuego();
		accion = juego.getData();
		try {
		JSONObject json= new JSONObject();
		json = new JSONObject(accion);
		nota = json.getString("nota");
		// Each round gives "prueba", the state shown on the visor, and "tiempo", its length in
		// seconds.
		JSONArray jsonstringpru = new JSONArray(json.getString("pruebas"));
		arrayBuzz= new Buzz[jsonstringpru.length()];
		JSONObject jsonPru;
		for(int i=0;i<jsonstringpru.length(); i++){
			buzz= new Buzz();
			jsonPru = jsonstringpru.getJSONObject(i);
			buzz.setEstado(jsonPru.getInt("prueba"));
			buzz.setTiempo(jsonPru.getDouble("tiempo"));
			arrayBuzz[i]=buzz;
		}
		} catch (Exception e) {}
		// Shuffling gives a new round order on each play.
		if(arrayBuzz!=null)
			Utils.shuffleArray(arrayBuzz);
		
		
		
		
		
//*****************************************************************************************************************************************************
			//Listener de comenzar juego
//*****************************************************************************************************************************************************
		
		
		comenzar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clicking start measures the meter geometry now, because view edges are only
				// known after layout. It then starts the accelerometer and the countdown.
				imagenMuestra.setImageResource(R.drawable.transparencia);
				comenzar.setEnabled(false);
				xIni = medidor.getLeft();
				yIni = medidor.getRight();
				x = medidor.getLeft();
				y = medidor.getRight();
				// Bar width is 5dp converted to pixels. finalX is the box's right edge minus that
				// width, so the bar's right edge stays inside the box at the far end.
				anchoBarra = Utils.DpitoPixel(5, Retobuzzpique.this);
				finalX=(int) (medidorCaja.getRight()-anchoBarra);
				inicioX=medidorCaja.getLeft();
				// This is the midpoint of the bar's travel. For example, with a box from 40 to 340
				// and a 10 px bar, 40+(330-40)/2 = 185. The hit test in juego compares the bar's
				// edges against this value ±15dp.
				mitadX=(int) (medidorCaja.getLeft()+((medidorCaja.getRight()-anchoBarra)-medidorCaja.getLeft())/2);
				// Este metodo inicia un acelerometro que llama al metodo shake()
				if(acelerom==null) acelerom = new AccelerometerListener<AccelerometerInterface>(Retobuzzpique.this, Retobuzzpique.this);
				// The listener is created on the first start only and restarted on later starts;
				// it reports shakes through shake().
				acelerom.start();
				animacion();
			}
		});
		
		
		//Listener boton verde
		this.imagen1.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only ACTION_DOWN scores. Any other action restores the off image, and returning
				// true consumes the gesture so those later events still arrive. The green button
				// is right in state 0 (+10) and wrong otherwise (-5). The visible and hidden
				// scores change by the same amount.
				if(event.getAction() == MotionEvent.ACTION_DOWN ) { 
					imagen1.setImageResource(R.drawable.buzz_verde_on);
					if(estadoAct==0){
						puntuacion=puntuacion+10;
						puntuacionTxt.setText(puntuacion+"");
						setTValue(10);
					}else{
						playSound(errorSound, 0);
						puntuacion=puntuacion-5;
						puntuacionTxt.setText(puntuacion+"");
						setTValue(-5);
					}
				}else
					imagen1.setImageResource(R.drawable.buzz_verde_off);
				return true;
			}
		});
		
		//Listener boton rojo
		this.imagen2.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The red button is right in state 1, with the same +10 and -5 scoring as green.
				if(event.getAction() == MotionEvent.ACTION_DOWN ) { 
					imagen2.setImageResource(R.drawable.buzz_rojo_on);
					if(estadoAct==1){
						puntuacion=puntuacion+10;
						puntuacionTxt.setText(puntuacion+"");
						setTValue(10);
					}else{
						playSound(errorSound, 0);
						puntuacion=puntuacion-5;
						puntuacionTxt.setText(puntuacion+"");
						setTValue(-5);
					}
				}else
					imagen2.setImageResource(R.drawable.buzz_rojo_off);
				return true;
			}
		});
		
		//Listener boton azul
		this.imagen3.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN ) { 
					imagen3.setImageResource(R.drawable.buzz_azul_on);
					// The blue button is right in state 2, with the same +10 and -5 scoring.
					if(estadoAct==2){
						puntuacion=puntuacion+10;
						puntuacionTxt.setText(puntuacion+"");
						setTValue(10);
					}else{
						playSound(errorSound, 0);
						puntuacion=puntuacion-5;
						puntuacionTxt.setText(puntuacion+"");
						setTValue(-5);
					}
				}else
					imagen3.setImageResource(R.drawable.buzz_azul_off);
				return true;
			}
		});
		
		//Listener boton verde de repetir
		this.boton1.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN ) { 
					boton1.setImageResource(R.drawable.buzz_verde_repetir_on);
					// The green repeat button is right in state 3 and scores +1, or -1 otherwise.
					if(estadoAct==3){
						puntuacion=puntuacion+1;
						puntuacionTxt.setText(puntuacion+"");
						setTValue(1);
					}else{
						playSound(errorSound, 0);
						puntuacion=puntuacion-1;
						puntuacionTxt.setText(puntuacion+"");
						setTValue(-1);
					}
				}else
					boton1.setImageResource(R.drawable.buzz_verde_repetir_off);
				return true;
			}
		});
		
		//Listener boton rojo de repetir
		this.boton2.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boton2.setImageResource(R.drawable.buzz_rojo_repetir_on);
				// The red repeat button is right in state 4 and scores +1, or -1 otherwise. The on
				// image is set before the action is checked, so a non-down event sets it and then
				// replaces it with the off image.
				if(event.getAction() == MotionEvent.ACTION_DOWN ) { 
					if(estadoAct==4){
						puntuacion=puntuacion+1;
						puntuacionTxt.setText(puntuacion+"");
						setTValue(1);
					}else{
						playSound(errorSound, 0);
						puntuacion=puntuacion-1;
						puntuacionTxt.setText(puntuacion+"");
						setTValue(-1);
					}
				}else
					boton2.setImageResource(R.drawable.buzz_rojo_repetir_off);
				return true;
			}
		});
	}
	
	/**
	 * Reinicia el juego
	 */
	public void reset(){
		// Reshuffles the rounds and zeroes both scores. contadorEstados is not touched here
		// because endChrono already sets it back to 0 when the last round ends.
		Utils.shuffleArray(arrayBuzz);
		puntuacion=0;
		pOcu=0;
		acabado=false;
		puntuacionTxt.setText(puntuacion+"");
		comenzar.setBackgroundResource(R.drawable.transparencia);
		imagenMuestra.setImageResource(R.drawable.buzz_start);
		if(mp!=null)
			mp.start();
		// Buttons stay disabled until start is pressed again and the countdown runs.
		enable(false);
		comenzar.setEnabled(true);
	}
	
	
	
	
	//*****************************************************************************************************************************************************
			//Crear params
	//*****************************************************************************************************************************************************
	
	public void crearParams(){
		try {
			paramsJSON = new JSONObject();
			paramsJSON.put("type", "buzzpique");
			// The mark is the hidden total divided by ran. For example, with ran 7 and a score of
			// 5, pOcu is 35 and the mark is 35/7 = 5.
			paramsJSON.put("mark", getTValue(pOcu));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
		
//*****************************************************************************************************************************************************
								// PlaySounds
	//*****************************************************************************************************************************************************
	
	private void playSound(int soundId, int cuenta) {
		AudioManager mgr = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		// Plays at the music stream's current level as a fraction of its maximum. For example,
		// volume 6 of 15 gives 0.4 on both channels.
		float streamVolume = mgr.getStreamVolume(AudioManager.STREAM_MUSIC) / (float) mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Priority 1 and normal rate; cuenta is the loop count, where 0 plays once. The stream id
		// is kept so onPause can stop it.
		this.streamID = this.mSoundPool.play(soundId, streamVolume, streamVolume, 1, cuenta, 1.0f);
	}
	
//*****************************************************************************************************************************************************
										//Enabler
	//*****************************************************************************************************************************************************

	public void enable(boolean activar){
		// Toggles the five answer buttons. Android calls an OnTouchListener only on enabled views,
		// so this switches their scoring on and off. Shakes are handled by shake()'s own check
		// instead.
		imagen1.setEnabled(activar);
		imagen2.setEnabled(activar);
		imagen3.setEnabled(activar);
		boton1.setEnabled(activar);
		boton2.setEnabled(activar);
	}
	
	@Override
	public void onPause() {	
		// Pausing ends the game for good. Sounds are released, stop blocks the delayed start and
		// later rounds, the round timer and bar timer are halted, and the activity finishes.
		mSoundPool.stop(streamID);
		mSoundPool.release();
		if (this.mp!=null)
			mp.release();
		stop = true;
		if (chrono != null) {
			chrono.stopChrono();
		}
		if (mTimer != null)
			mTimer.cancel();
		finish();
		super.onPause();
	}
	
//*****************************************************************************************************************************************************
//*****************************************************************************************************************************************************
					//Animación principal
//*****************************************************************************************************************************************************
//*****************************************************************************************************************************************************
	
	private void animacion(){
		this.animation = new AnimationDrawable();
		// Four one-second frames (3, 2, 1, go) run once, for 4000 ms in total; the delayed start
		// below matches that length.
		animation.addFrame(getResources().getDrawable(R.drawable.buzz_3), 1000);
		animation.addFrame(getResources().getDrawable(R.drawable.buzz_2), 1000);
		animation.addFrame(getResources().getDrawable(R.drawable.buzz_1), 1000);
		animation.addFrame(getResources().getDrawable(R.drawable.buzz_go), 1000);

	    animation.setOneShot(true);
	    Button imageAnim = (Button) findViewById(R.id.empezar);
	    imageAnim.setBackgroundDrawable(this.animation);

		 animation.start();  

		 // After the countdown the buttons are enabled and the music starts. If the activity was
		 // not paused in the meantime, the start button is hidden and the first round begins.
		 mHandler.postDelayed(new Runnable()
			{
				  @Override
				  public void run()
				  {
					  enable(true);
						// Any exception from prepare is printed and ignored, so the game still
						// starts.
						try {
								if (mp != null && !stop)
									mp.prepare();
						}catch (IllegalStateException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					  if(!stop){
						  if(mp!=null)
							  mp.start();
						  comenzar.setVisibility(View.GONE);
						  juego();
					  }
				  }
			}, 4000);

	}
	
	class Starter implements Runnable {
	        public void run() {
	        	
	        	animation.start();
	        }     
	    }
	//*****************************************************************************************************************************************************
			//Juego
	//*****************************************************************************************************************************************************
	
	private void juego(){
		//Muestra el indice del array de buzz en el orden indicado por el numero de contadorEstados
		estadoAct=arrayBuzz[contadorEstados].getEstado();
		// Each new round plays the change sound and vibrates for 300 ms. The visor then shows
		// states 0 to 5 with their own images, and any other state with the arrow image.
		playSound(cambioSound, 0);
		v.vibrate(300);
		//Muestra la imagen indicada por el indice.
		if(estadoAct==0)
			imagenMuestra.setImageResource(R.drawable.buzz_visor_verde);
		else if(estadoAct==1)
			imagenMuestra.setImageResource(R.drawable.buzz_visor_rojo);
		else if(estadoAct==2)
			imagenMuestra.setImageResource(R.drawable.buzz_visor_azul);
		else if(estadoAct==3)
			imagenMuestra.setImageResource(R.drawable.buzz_visor_verde_repetir);
		else if(estadoAct==4)
			imagenMuestra.setImageResource(R.drawable.buzz_visor_rojo_repetir);
		else if(estadoAct==5)
			imagenMuestra.setImageResource(R.drawable.buzz_visor_repetir);
		else
			imagenMuestra.setImageResource(R.drawable.buzz_visor_flecha);
		
		// State 6 is the meter round. The bar starts moving and the meter button scores when
		// pressed with the bar near the midpoint.
		if(estadoAct==6){
			animacion=true;
			volver=false;
			transladar();
			botonMedidor.setEnabled(true);
			botonMedidor.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction() == MotionEvent.ACTION_DOWN ) { 
						
						botonMedidor.setPressed(true);
						
						medidor.setVisibility(View.INVISIBLE);
						// A hit needs the whole bar inside a window 15dp either side of mitadX.
						// For example, with mitadX 185 and 15dp equal to 15 px, the window is 170
						// to 200. A bar spanning 175 to 185 hits; one spanning 195 to 205 misses.
						if(((medidor.getLeft()>=(mitadX-Utils.DpitoPixel(15, Retobuzzpique.this))))
								&& (medidor.getRight()<=(mitadX+Utils.DpitoPixel(15, Retobuzzpique.this))))
						{
							medidorFijo.setBackgroundResource(R.drawable.buzz_aguja_acierto);
							// On a hit the needle shows its hit image for 300 ms, then goes back
							// to the normal needle.
							mHandler.postDelayed(new Runnable() {
								public void run() {
									medidorFijo.setBackgroundResource(R.drawable.buzz_aguja);
								}
							}, 300);
							// The bar is hidden on press and shown again 1 ms later through the
							// handler.
							mHandler.postDelayed(new Runnable() {
								  @Override
								  public void run()
								  {
									  medidor.setVisibility(View.VISIBLE);
								  }
							  }, 1);
							puntuacion=puntuacion+10;
							setTValue(10);
							puntuacionTxt.setText(puntuacion+"");
						}else{
							mHandler.postDelayed(new Runnable() {
								  @Override
								  public void run()
								  {
									  medidor.setVisibility(View.VISIBLE);
								  }
							  }, 1);
							playSound(errorSound, 0);
							puntuacion=puntuacion-5;
							setTValue(-5);
							puntuacionTxt.setText(puntuacion+"");
						}
					}else{
						// Any non-down event shows the bar again and returns false, so the event
						// is not consumed.
						medidor.setVisibility(View.VISIBLE);
						return false;
					}
					return true;
				}
				
			});
		}
		
		// Round time is given in seconds; for example, 2.5 becomes 2500 ms for the round timer.
		double temps=arrayBuzz[contadorEstados].getTiempo()*1000;
		countDown((long) temps);
	}
	
	
	//Timer que mueve la barra del medidor
	public void transladar(){
		int delay=0; 
		// Moves the meter bar back and forth every 15 ms on a Timer thread. View layout is handed
		// to the UI thread with runOnUiThread. The lock on the activity keeps these updates from
		// mixing with endChrono's reset of x, y and animacion.
		int period = 15; 
		mTimer = new Timer();
		mTimer.scheduleAtFixedRate(new TimerTask() {

		@Override
		public void run() {  
			// While animacion is false the task still runs but changes nothing, until endChrono
			// cancels the timer.
			synchronized (Retobuzzpique.this) {
			if(animacion){
			   if(!volver){
					
					if(!(x>finalX)){// si x no ha pasado de finalX sigue aumentando
						// Worked example with inicioX 40, finalX 330 and a 10 px step: x goes 40,
						// 50 and so on up to 320. The next step, 330, is not below 330, so x is
						// pinned to 330 and the bar turns back.
						if(!(x+anchoBarra*velocidad<finalX)){ // si el sguiente paso va a salir de la caja se limita para que coga el valor exacto
							x=finalX;
							y=(int) (finalX+anchoBarra);
							volver=true;
						}else{
							x=(int) (x+(anchoBarra*velocidad));
							y=(int) (y+(anchoBarra*velocidad));
						}
						runOnUiThread(new Runnable() {
	            	    			@Override
	            	    			public void run() {
	            	    				medidor.layout(x, medidor.getTop(), y, medidor.getBottom());
	            	    			}
	            	    		});
					}else
						cancel();
				}else{
					// Going back, the bar is pinned to exactly inicioX when the next step would
					// reach or pass it, and then it turns forward again. If x is already past a
					// bound, the task cancels itself and the bar stops.
					if(!(x<=inicioX)){// mientras no llegue al inicio sigue decreciendo
						if(!(x-anchoBarra*velocidad>inicioX)){ // si el sguiente paso va a salir de la caja se limita para que coga el valor exacto
							x=inicioX;
							y=(int) (inicioX+anchoBarra);
							volver=false;
						}else{
							x=(int) (x-(anchoBarra*velocidad));
							y=(int) (y-(anchoBarra*velocidad));
						}
						
						runOnUiThread(new Runnable() {
	            	    			@Override
	            	    			public void run() {
	            	    				medidor.layout(x, medidor.getTop(), y, medidor.getBottom());
	            	    			}
	            	    		});
					}else
						cancel();
				}
			}
			}
			
		}
		}, delay, period);  
	}

	
	//*****************************************************************************************************************************************************
			//Contador
	//*****************************************************************************************************************************************************
	
	private void countDown(long timeMiliseg){
		// Runs one round for the given time. BCTimer's per-second ticks are ignored; only the end
		// of the round matters.
		chrono.startChrono(timeMiliseg, new BCTimer.BCChronoInterface() {
			
			@Override
			public void tickChrono(int timeInSeg) {
			}
			
			@Override
			public void endChrono() {

				// After the last round the game closes. Buttons are disabled, estadoAct becomes -1
				// so no button matches, the index goes back to 0 for a replay, the bar timer and
				// music stop, and the mark is built.
				if(contadorEstados==arrayBuzz.length-1){
					enable(false);
					contadorEstados=0;
					estadoAct=-1;
					acabado=true;
					imagenMuestra.setImageResource(R.drawable.buzz_visor_vacio);
					comenzar.setBackgroundResource(R.drawable.buzz_game_over);
					comenzar.setVisibility(View.VISIBLE);
					comenzar.setEnabled(false);
					animacion=false;
					if(mTimer!=null){
						mTimer.cancel();
						mTimer=null;
					}
					if(mp!=null)
						mp.pause();	
					crearParams();
					builder.setMessage(getResources().getString(R.string.puntuacion)+ " "+ puntuacion + " "+ getResources().getString(R.string.puntos)+", "+nota);
					// The result dialog appears one second later, and only if the game is still
					// finished and the activity is not finishing.
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if(acabado){
							AlertDialog alert = builder.create();
							if(!isFinishing())
								alert.show();
							Button btn=alert.getButton(DialogInterface.BUTTON_NEGATIVE);
							// The retry button is hidden when the shared challenge has fewer than
							// one attempt left.
							if (btn!=null && Piques.piqueGeneral.getIntentos()<1)
								btn.setVisibility(View.GONE);
						}}
						}, 1000);
				}else{
					// Leaving a meter round stops the bar and puts it back at its starting edges
					// before the timer is cancelled, so the next meter round starts from the left.
					if(estadoAct==6){ //Detiene la barra del medidor y la devuelve a su posicion inicial
						synchronized (Retobuzzpique.this) {
							animacion=false;
							x=xIni;
							y=yIni;
						}
						medidor.layout(x, medidor.getTop(), y, medidor.getBottom());
						mTimer.cancel();
						mTimer.purge();
						mTimer=null;
					}
					// The next round is only started while the activity has not been paused.
					if(!stop){
						contadorEstados++;
					juego();}
				}
			}
		});
	}
	
	//*****************************************************************************************************************************************************
				// Metodo para que responda al acelerometro
	//*****************************************************************************************************************************************************
	
	@Override
	public void shake() {
		// Shakes are ignored while the game is not over and the answer buttons are disabled, as
		// during the countdown.
		if(!acabado && !imagen1.isEnabled())
			return;
		// Shaking is right only in state 5 (+1); in any other state it costs 1 and plays the error
		// sound.
		if(estadoAct==5){
			puntuacion=puntuacion+1;
			puntuacionTxt.setText(puntuacion+"");
			setTValue(1);
		}else{
			playSound(errorSound, 0);
			puntuacion=puntuacion-1;
			puntuacionTxt.setText(puntuacion+"");
			setTValue(-1);
		}
		
	}
	
	//*****************************************************************************************************************************************************
			// Metodo para que responda al acelerometro
	//*****************************************************************************************************************************************************

	/* (non-Javadoc)
	 * @see com.mibelia.tvimc.Interfaces.AccelerometerInterface#shakeCoordinates(float, float, float)
	 */
	@Override
	public void shakeCoordinates(float x, float y, float z) {
	}
	
	/**
	 * Recupera la puntuacion a partir del valor oculto, que guarda la puntuacion multiplicada por el numero aleatorio ran
	 * @param p es el valor oculto (pOcu)
	 * @return devuelve la puntuacion
	 */
	private int getTValue(int p){
		return p/ran;
	}
	
	// Suma al valor oculto la puntuacion multiplicada por el numero aleatorio
	private void setTValue(int p){
		// Worked example with ran 7: +10 gives 70, then -5 gives 35, and getTValue(35) returns 5,
		// matching puntuacion.
		pOcu+=(ran*p);
	}
//*****************************************************************************************************************************************************
	//Cambiar el estado de un Pique
//*****************************************************************************************************************************************************

	@Override
	public void changeStatusPique(boolean res, int errorCod, String error, int movimiento, String mark_opo, String my_mark) {
		// On success the shared challenge is updated: user status 3, the date set to the "now"
		// text, game status from movimiento, and both marks. The list broadcast is sent only when
		// an opponent mark is present, and then the activity finishes.
		if (res) {
			Piques.piqueGeneral
					.setUser_status(3);
			Piques.piqueGeneral
					.setFecha(getResources().getString(R.string.ahora));
			Piques.piqueGeneral
					.setGame_status(Integer.toString(movimiento));
			Piques.piqueGeneral.setUser_mark(my_mark);
			Piques.piqueGeneral.setFriend_mark(mark_opo);
			if(!mark_opo.equals("")){
				sendBroadcast(new Intent()
				.setAction("ACTUALIZA_LISTA")
				.putExtra("MD5", Piques.piqueGeneral.getMd5()).putExtra("pique", Piques.piqueGeneral));
				}
			
			finish();
		} else if (errorCod == 0) {
			AlertDialog alert = builderError.create();
			alert.setTitle(getResources().getString(R.string.atencion));
			alert.setMessage(error + " " + getResources().getString(R.string.que_quieres));
			if(!isFinishing())
				alert.show();
		} else {
			CustomDialog alert = new CustomDialog(this);
			alert.textDialogWithExit(error).show();

		}
	}
}
