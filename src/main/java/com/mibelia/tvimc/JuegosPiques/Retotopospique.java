/*
 * Runs one timed whack-a-mole round for the shared Piques.piqueGeneral entry and then sends the
 * player's accuracy. onCreate reads the round settings from the entry's JSON data and gets four
 * mole bitmaps, either downloaded or bundled. The first window focus caches the nine grid cells
 * and starts both the countdown and the spawn ticks. Each tick goes from generaTopos to delayTopos
 * to animacion to raise and lower moles, and onTouch maps each tap to a cell and scores it. When
 * the timer ends, a dialog shows the accuracy and can send it through ChangeStatusPiques, whose
 * answer arrives in changeStatusPique; onPause and onResume stop and restart the timer and the
 * ticks.
 */
package com.mibelia.tvimc.JuegosPiques;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mibelia.tvimc.Adapters.GridAdapterTopo;
import com.mibelia.tvimc.Customs.ActivityChatABS;
import com.mibelia.tvimc.Customs.BCTimer;
import com.mibelia.tvimc.Customs.CustomDialog;
import com.mibelia.tvimc.Interfaces.ChangeStatusInterfacePiques;
import com.mibelia.tvimc.Interfaces.TopoInterface;
import com.mibelia.tvimc.Objects.JuegoPique;
import com.mibelia.tvimc.Objects.Pique;
import com.mibelia.tvimc.Objects.TopoCell;
import com.mibelia.tvimc.Piques;
import com.mibelia.tvimc.R;
import com.mibelia.tvimc.Utilities.Utils;
import com.mibelia.tvimc.Utilities.UtilsSocket;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class Retotopospique extends ActivityChatABS implements View.OnTouchListener,ChangeStatusInterfacePiques,TopoInterface {

	/**
	 * One flag per cell; true blocks scoring there. It is set when a good mole is hit and when any
	 * mole finishes going down, and cleared when a mole rises.
	 */
	private boolean tocado[]=new boolean[9];
	/**
	 * puntuacion is the score on screen: +1 for each good hit, -1 for each bad hit. pOcu holds the
	 * hit tally multiplied by ran, so read it only through getTValue.
	 */
	private int puntuacion=0,pOcu=0;
	private JSONObject paramsJSON;
	private TextView puntuacionTxt;
	/**
	 * Keyed by grid child index and filled at the first window focus; registerLetter hit-tests
	 * against these cells.
	 */
	private Hashtable<Integer, TopoCell> cells=new Hashtable<Integer, TopoCell>();
	private ImageView [] imageTopo = new ImageView[9];

	private boolean acabado=false;
	private Handler mHandler = new Handler();
	private Handler toposHandler = new Handler();
	private boolean finis=false;
	private boolean primeraVez = true;
	/**
	 * True while a cell has a mole scheduled, rising, up or going down. generaTopos only starts a
	 * mole in a cell where this is false.
	 */
	public boolean[] posTopos= new boolean[9];
	private String urlTB, urlTBM, urlTM, urlTMM,img,nota;
	/**
	 * tiempoTopo is how many milliseconds a mole stays up. tiempoPausa is the seconds left,
	 * written on every timer tick and used to restart the timer on resume.
	 */
	private long tiempoTopo, tiempoPausa,tiempoAle;
	/**
	 * Round length in milliseconds, from "segundos" times 1000; for example 30 becomes 30000.
	 */
	public int tiempoTotal;
	private BCTimer BCcountDown;
	/**
	 * Seconds between spawn ticks, read from "dificultad"; tiempoTopo is this value in
	 * milliseconds.
	 */
	private double tiempoTo;
	/**
	 * probTopoMalo sets the bad-mole odds in delayTopos. ran is a random factor from 1 to 98 that
	 * scales pOcu.
	 */
	private int aciertoSou,falloSou, streamID, probTopoMalo,ran;
	private GridAdapterTopo adaptador;
	private SoundPool mSoundPool;
	private DisplayImageOptions defaultOptions;
	private AlertDialog.Builder builder, builderError;
	private String idR,friend_id,accion;
	private JuegoPique juego;
	private boolean pause=false,bajar;
	private Pique pique;
	private DisplayMetrics dm;
	private int densityDpi;
	private ProgressDialog pd;
	private Bitmap imgTB,imgTBM,imgTM,imgTMM;
	private int lastPositionLetter;
	private GridView topos;
	private String precisi;
	private float preci;
	private TextView totalTopos;
	private ImageView imgBaner;
	private TextView txtTiempo;
	/**
	 * Number of good moles shown this round; it is the divisor of the accuracy.
	 */
	private int numeroTopos=0;
	
	@Override
	protected void onDestroy() {
		for (int i = 0; i < 9; i++) {
			if(imageTopo[i]!=null){
				imageTopo[i].setImageBitmap(null);
			}
		}
		// finis stops any spawn runnable that is already running. The removeCallbacks calls then
		// drop the queued ticks, the pending pop-downs and the delayed result dialog.
		finis = true;
		mHandler.removeCallbacksAndMessages(null);
		toposHandler.removeCallbacksAndMessages(null);
		mSoundPool.release();
		imgBaner.setImageBitmap(null);
		imgTB = null;
		imgTBM = null;
		imgTM = null;
		imgTMM = null;
		Utils.nullViewDrawablesRecursive(findViewById(R.id.RootView));
		ImageLoader.getInstance().clearMemoryCache();
		System.gc();
		super.onDestroy();
	}
		
    @Override
  	public void onCreate(Bundle savedInstanceState) {
  		super.onCreate(savedInstanceState);
  		setContentView(R.layout.retotopo);
  		UtilsSocket.contextActual=this;
  		defaultOptions = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc().showStubImage(R.drawable.transparencia).build();

  		// End-of-round dialog. Its negative button finishes with RESULT_CANCELED. Its neutral
  		// button rebuilds the params and sends the mark, and changeStatusPique handles the reply.
  		builder = new AlertDialog.Builder(this);
  		builder.setTitle(getResources().getString(R.string.que_quieres)).setCancelable(false)
  		.setNegativeButton(getResources().getString(R.string.reintentar),new DialogInterface.OnClickListener() {
  			public void onClick(DialogInterface dialog, int id) {
  				dialog.cancel();
  				setResult(Activity.RESULT_CANCELED);
  				finish();
  			}
  		}).setNeutralButton(getResources().getString(R.string.enviar_puntuacion),new DialogInterface.OnClickListener() {
  			public void onClick(DialogInterface dialog, int id) {
  				crearParams();
  				new ChangeStatusPiques<>(Retotopospique.this,Retotopospique.this, idR,friend_id,paramsJSON.toString()).execute();
  			}
  		});
  		
  		// Shown by changeStatusPique when a send fails with type 0; it offers quitting or sending
  		// again.
  		builderError = new AlertDialog.Builder(this);
		builderError.setTitle(getResources().getString(R.string.que_quieres)).setCancelable(false)
		.setNegativeButton(getResources().getString(R.string.sal),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		}).setNeutralButton(getResources().getString(R.string.volver_enviar),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				crearParams();
				new ChangeStatusPiques<>(Retotopospique.this,Retotopospique.this, idR,friend_id,paramsJSON.toString()).execute();
			}
		});
		
  		
  		// The entry is read from the static Piques.piqueGeneral, which must be set before this
  		// activity starts, or these calls throw a NullPointerException.
  		pique=Piques.piqueGeneral;

		idR=pique.getJuego().getId();
		friend_id=pique.getAmigo().getId();
		juego=pique.getJuego();
		accion=juego.getData();
		
		// isNull is true for a missing key or a JSON null, and any missing image key sets bajar so
		// that all four bundled images are used. A parse error is swallowed, so the fields from
		// the failing key onward keep their default zero or null.
		try {
			JSONObject json=new JSONObject(accion);
			if(!json.isNull("bueno")){
				urlTB=json.getString("bueno");
			}else{
				bajar=true;
			}
			
			if(!json.isNull("abueno")){
				urlTBM=json.getString("abueno");
			}else{
				bajar=true;
			}
			
			if(!json.isNull("malo")){
				urlTM=json.getString("malo");
			}else{
				bajar=true;
			}
			
			if(!json.isNull("amalo")){
				urlTMM=json.getString("amalo");
			}else{
				bajar=true;
			}
			
			tiempoTotal=json.getInt("segundos")*1000;
			probTopoMalo=json.getInt("malos");
			tiempoTo=json.getDouble("dificultad");
			tiempoTopo=(long) (tiempoTo*1000);
			img=json.getString("img");
			nota=json.getString("nota");
		} catch (Exception e) {

		}
		
		// With bajar set, the bundled drawables are decoded at once; otherwise CargarImagenes
		// shows a progress dialog and then downloads the four URLs.
		if(bajar){
			usarImagenesLocales();
		}else{
			new CargarImagenes().execute();
		}
		
		topos = (GridView) this.findViewById(R.id.grid_topos);
		puntuacionTxt=(TextView) this.findViewById(R.id.puntuacion);
		imgBaner=(ImageView) this.findViewById(R.id.imageBaner);
		txtTiempo=(TextView) this.findViewById(R.id.countdown);
		
		ImageLoader.getInstance().displayImage(img, imgBaner, defaultOptions);
		
		totalTopos=(TextView) this.findViewById(R.id.totaltopos);
				
		adaptador = new GridAdapterTopo(this,0,R.drawable.icon,(int) tiempoAle,false);
		topos.setAdapter(adaptador);
		topos.setOnTouchListener(this);
		
		// Up to four sounds can play at once on the music stream.
		mSoundPool=new SoundPool(4,AudioManager.STREAM_MUSIC,0);
		falloSou=mSoundPool.load(this, R.raw.topos_malo, 1);
		aciertoSou=mSoundPool.load(this, R.raw.topos_bueno, 1);
		
		Random r=new Random();
		// nextInt(98)+1 gives 1 to 98, so ran is never zero, and getTValue can safely divide by
		// it.
		ran=r.nextInt(98)+1;
		
	  	Arrays.fill(tocado, false);
  	}
  	
	
	/**
	 * Puts all round state back to its start values and runs a new countdown. BCcountDown must
	 * already exist, which means the first window focus has happened.
	 */
	public void reset(){
		Arrays.fill(tocado, false);
		puntuacion=0;
		pOcu=0;
  	 	puntuacionTxt.setText(puntuacion+"");
		finis=false;
		preci=0;
		numeroTopos=0;
		acabado = false;
		pause = false;
		countDown();
	}
	
	/**
	 * Builds the payload that the send dialogs post. Its mark is the percentage of good moles hit,
	 * with two decimals; for example, 3 hits out of 4 good moles gives 75.00. If no good mole was
	 * shown, the float division by zero gives NaN or an infinity instead of an exception.
	 */
	public void crearParams(){
		try {
			paramsJSON=new JSONObject();
			paramsJSON.put("type","topospique");
			precisi= String.format("%.2f", (((getTValue(pOcu))/(float) numeroTopos)*(float)100) * 100/(float)100);
			// String.format uses the default locale, which may write "75,00". The replace turns
			// that into "75.00".
			precisi=precisi.replace(",", ".");
			paramsJSON.put("mark",precisi);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The volume follows the current media volume as a ratio; for example, 6 of 15 plays at 0.4 on
	 * both channels.
	 */
	private void playSound(int sound){
        float streamVolume;
		AudioManager audioManager;
		audioManager=(AudioManager) getSystemService(Context.AUDIO_SERVICE);
        streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);           
		// The last stream id is kept so onPause can stop a sound that is still playing.
		streamID=mSoundPool.play(sound, streamVolume, streamVolume, 1, 0, 1f);
	}
	
	/**
	 * Ticks are posted on toposHandler, so onPause and onDestroy can drop every pending tick with
	 * one call.
	 */
	private void recursiveGeneraTopos(){
			Handler handler = toposHandler;
			// Every call starts its own chain of ticks every tiempoTo seconds. A chain stops once
			// finis is true or when the activity pauses.
			handler.postDelayed(new Runnable() {
				public void run() {
					if(!finis){
						generaTopos();
						recursiveGeneraTopos();
					}
				}
			}, (long) (tiempoTo*1000));
	}

	public void onResume() {
		super.onResume();
		// BCcountDown is created only at the first window focus, so the first resume starts
		// nothing. Later resumes restart the timer from the seconds left, which tickChrono stores
		// in tiempoPausa, unless the round has ended and its result been shown.
		if(BCcountDown!=null && (!finis || pause)){
			pause=false;
			recursiveGeneraTopos();
			// tiempoPausa holds whole seconds from the last tick. A pause at 12 restarts the timer
			// with 12000 ms.
			BCcountDown.startChrono(tiempoPausa * (long) 1000, new BCTimer.BCChronoInterface() {
				@Override
				public void tickChrono(int seconds) {
					txtTiempo.setText(""+seconds);
					tiempoPausa=seconds;
				}
				
				@Override
				public void endChrono() {
					finis=true;
					acabado=true;
					mHandler.postDelayed(new Runnable() {
						public void run() {
							if(acabado && !pause){
								acabado=false;
								preci = ((float) Math.round((((float) getTValue(pOcu)/(float)numeroTopos)*(float)100) * 100) / 100);
								builder.setMessage(getResources().getString(R.string.precision_topos) + " "+ preci + " %, "+nota);
								crearParams();
								AlertDialog alert = builder.create();
								if(!isFinishing()){
									alert.show();
								}
								
								Button btn= alert.getButton(DialogInterface.BUTTON_NEGATIVE);
								if(Piques.piqueGeneral.getIntentos()<1){
									btn.setVisibility(View.GONE);
								}
							}
						}
					}, 1000);
				}
			});
		}
	}

	public void onPause() {
		// streamID stays 0 until the first sound plays.
		if(streamID!=0){
			mSoundPool.stop(streamID);
		}
		// If the round has ended, setting pause keeps the delayed result dialog from showing while
		// paused; the resume then shows it.
		if(acabado && finis){
			acabado=false;
			pause=true;
		}
		if(BCcountDown!=null){
			BCcountDown.stopChrono();
		}
		// This drops only the spawn ticks. Pop-downs queued on mHandler still run, so moles that
		// are already up still go down.
		toposHandler.removeCallbacksAndMessages(null);
		super.onPause();
	}
    
    /**
     * Grid children exist only after layout, so the first focus is the earliest point at which the
     * cells can be cached. primeraVez makes this setup and the first countdown run once.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
    	if(!acabado){
	        if(primeraVez){
	        	for (int i = 0; i < topos.getChildCount(); i++) {
	        		cells.put(i, new TopoCell((RelativeLayout)topos.getChildAt(i)));
	        		imageTopo[i] =(ImageView)topos.getChildAt(i).findViewById(R.id.topo); 
		        }
	        	BCcountDown=new BCTimer();
	        	primeraVez=false;	
	        	countDown();
	        }
    	}
        super.onWindowFocusChanged(hasFocus);
    }

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only ACTION_DOWN scores; the method returns true for every event so that the grid
		// consumes the whole gesture.
		switch (event.getAction()){
			case MotionEvent.ACTION_DOWN:
				int index=registerLetter(event);
				// A cell's tag stays null until a mole has risen there. After that, tag 0 means a
				// good mole and tag 1 means a bad one.
				if(index!=-1 && !tocado[index] && imageTopo[index].getTag()!=null){
					if((int) imageTopo[index].getTag() == 0){
						playSound(aciertoSou);
						puntuacion++;
				  	 	puntuacionTxt.setText(puntuacion+"");
						// Adds ran to pOcu, which is one hit.
						setTValue(1);
						imageTopo[index].setImageBitmap(imgTBM);
						tocado[index]=true;
					}else if((int) imageTopo[index].getTag() == 1){
						playSound(falloSou);
						puntuacion--;
				  	 	puntuacionTxt.setText(puntuacion+"");
						setTValue(-11);
						imageTopo[index].setImageBitmap(imgTMM);
					}
				}
			break;
		}
		return true;
	}
	
	/**
	 * Takes the first cell whose location array contains the touch: x is checked against entries 0
	 * and 2, y against entries 1 and 3, with the edges included. The touch coordinates are
	 * relative to the grid. It returns -1 when the touch falls on no cell.
	 */
	private int registerLetter(MotionEvent event) {
		for (int i = 0; i < topos.getChildCount(); i++) {
			if ((int) event.getX()>=cells.get(i).getLocation()[0] && (int) event.getX()<=cells.get(i).getLocation()[2]
					&& (int) event.getY()>=cells.get(i).getLocation()[1] && (int) event.getY()<=cells.get(i).getLocation()[3]) {
				lastPositionLetter = i;
				return lastPositionLetter;
			}
		}
		lastPositionLetter = -1;
		return lastPositionLetter;
	}
	
	public void generaTopos() {
		Random r = new Random();
		int i;
		// Each loop body runs exactly once, because after either branch posTopos[i] is true and
		// the condition fails. A tick therefore starts at most two moles, and a pick that lands on
		// a busy cell is skipped.
		do {
			i = r.nextInt(9);
			if (!posTopos[i]) {
				posTopos[i] = true;
				delayTopos(i);
			}
		} while (!posTopos[i]);
		
		do {
			i = r.nextInt(9);
			if (!posTopos[i]) {
				posTopos[i] = true;
				delayTopos(i);
			}
		} while (!posTopos[i]);
	}

	public void delayTopos(final int pos) {
		// Waits a random 0 to 999 ms before rising so the two moles of a tick do not rise
		// together. The Handler is local, so the removeCallbacks calls in onPause and onDestroy do
		// not cancel this delay.
		Handler mHandler = new Handler();
		Random r=new Random();
		int randTiempo1 =r.nextInt(1000);

		mHandler.postDelayed(new Runnable() {
			public void run() {
				Random r=new Random();
				// probTopoMalo must be positive, or nextInt throws. Only a draw of 1 makes a bad
				// mole, so the chance is 1 in probTopoMalo; with "malos" at 4 that is 25%, and
				// with 1 no bad mole ever appears.
				int randTopoMalo=r.nextInt(probTopoMalo);
 				if(randTopoMalo==1){
 					animacion(pos,true);
 				}else{
 					// Only good moles are counted, since the accuracy is measured against them.
 					numeroTopos++;
					totalTopos.setText(numeroTopos+"");
 					animacion(pos,false);
 				}
			}
		}, randTiempo1);
	}

	private void animacion(final int pos, boolean malo) {
		TranslateAnimation mAnimation;
		
        dm = getResources().getDisplayMetrics();
        densityDpi = dm.densityDpi;

        // Rise offsets are in pixels and picked by density bucket; the drop animation uses the
        // same values in reverse.
        if (densityDpi==120){
			//ldpi 120
			mAnimation = new TranslateAnimation(0, 0, 0, -20);
		}else if (densityDpi==160){
			//mdpi 160
			mAnimation = new TranslateAnimation(0, 0, 0, -30);
		}else if (densityDpi==320){
			//xhdpi 320
			mAnimation = new TranslateAnimation(0, 0, 0, -70);
		}else if (densityDpi==240){
			//hdpi 240
			mAnimation = new TranslateAnimation(0, 0, 0, -52);
		}else{
			//other densities
			mAnimation = new TranslateAnimation(0, 0, 0, -92);
		}
		mAnimation.setDuration(250);
		mAnimation.setFillEnabled(true);
		// Fill-after keeps the mole at its raised position until the drop animation replaces it.
		mAnimation.setFillAfter(true);
		// Marks the cell busy and makes it scorable again for the new mole.
		posTopos[pos] = true;
		tocado[pos] = false;
		
		if(malo){
			imageTopo[pos].setImageBitmap(imgTM);
			imageTopo[pos].setTag(1);
		}else{
			imageTopo[pos].setImageBitmap(imgTB);
			imageTopo[pos].setTag(0);
		}
		
		imageTopo[pos].setAnimation(mAnimation);
		
		mAnimation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
				
			}
			public void onAnimationRepeat(Animation animation) {
				
			}
			public void onAnimationEnd(Animation animation) {
				// Uses the activity's mHandler, so onDestroy can cancel the drop. The mole stays
				// up for tiempoTopo ms before it goes down.
				mHandler.postDelayed(new Runnable() {
					public void run() {
						TranslateAnimation mAnimationdown ;
						if (densityDpi==120){
							//ldpi 120
							mAnimationdown = new TranslateAnimation(0, 0, -20, 0);
						}else if (densityDpi==160){
							//mdpi 160
							mAnimationdown = new TranslateAnimation(0, 0, -30, 0);
						}else if (densityDpi==320){
							//xhdpi 320
							mAnimationdown = new TranslateAnimation(0, 0, -70, 0);
						}else if (densityDpi==240){
							//hdpi 240
							mAnimationdown = new TranslateAnimation(0, 0, -52, 0);
						}else{
							//other densities
							mAnimationdown = new TranslateAnimation(0, 0, -92, 0);
						}
						mAnimationdown.setDuration(250);
						mAnimationdown.setFillEnabled(true);
						mAnimationdown.setFillAfter(true);
						mAnimationdown.setAnimationListener(new Animation.AnimationListener() {
							public void onAnimationStart(Animation animation) {
							}
							public void onAnimationRepeat(Animation animation) {
								
							}
							public void onAnimationEnd(Animation animation) {
				        		// Frees the cell for generaTopos and blocks scoring while the mole
				        		// is hidden.
				        		posTopos[pos] = false;
				        		tocado[pos] = true;
							}
						});
						imageTopo[pos].setAnimation(mAnimationdown);
						imageTopo[pos].startAnimation(mAnimationdown);
					}
				}, tiempoTopo);
			}
		});
	}

	/**
	 * Starts the spawn ticks and a timer for the full tiempoTotal. When the timer ends, finis
	 * stops the spawn chains, and the result dialog appears one second later unless the activity
	 * has paused.
	 */
	private void countDown(){
		recursiveGeneraTopos();
		BCcountDown.startChrono(tiempoTotal, new BCTimer.BCChronoInterface() {
			@Override
			public void tickChrono(int seconds) {
				txtTiempo.setText(""+seconds);
				tiempoPausa=seconds;
			}
			
			@Override
			public void endChrono() {
				finis=true;
				acabado=true;
				mHandler.postDelayed(new Runnable() {
					public void run() {
						if(acabado && !pause){
							acabado=false;
							// Rounds the accuracy to two decimals; with ran 7, pOcu 21 and 4 good
							// moles shown, the result is 21/7 = 3, then 3/4 = 75.0. Math.round
							// turns NaN into 0.
							preci = ((float) Math.round((((float) getTValue(pOcu)/(float)numeroTopos)*(float)100) * 100) / 100);
							builder.setMessage(getResources().getString(R.string.precision_topos) + " "+ preci + " %, "+nota);
							crearParams();
							AlertDialog alert = builder.create();
							if(!isFinishing()){
								alert.show();
							}
							Button btn= alert.getButton(DialogInterface.BUTTON_NEGATIVE);
							// Hides the retry button when the entry has no attempts left.
							if(Piques.piqueGeneral.getIntentos()<1){
								btn.setVisibility(View.GONE);
							}
						}
					}
				}, 1000);
				
			}
		});
	}

	public void cargarImg(){
		// The four images load one after another. A failure at any step switches to the four
		// bundled drawables and closes the progress dialog; otherwise it closes after the fourth.
		ImageLoader.getInstance().loadImage(urlTB, null, defaultOptions, new ImageLoadingListener() {
			
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				
			}
			
			@Override
			public void onLoadingFailed(String imageUri, View view,FailReason failReason) {
				usarImagenesLocales();
				
			}
			
			@Override
			public void onLoadingComplete(String imageUri, View view,Bitmap loadedImage) {
				// Each download starts only inside the previous completion callback, so the
				// bitmaps arrive in the order TB, TBM, TM, TMM.
				imgTB = loadedImage;
				
				ImageLoader.getInstance().loadImage(urlTBM, null, defaultOptions, new ImageLoadingListener() {
					
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						
					}
					
					@Override
					public void onLoadingFailed(String imageUri, View view,FailReason failReason) {
						usarImagenesLocales();
						
					}
					
					@Override
					public void onLoadingComplete(String imageUri, View view,Bitmap loadedImage) {
						imgTBM = loadedImage;

						ImageLoader.getInstance().loadImage(urlTM, null, defaultOptions, new ImageLoadingListener() {
							
							@Override
							public void onLoadingStarted(String imageUri, View view) {
								
							}
							
							@Override
							public void onLoadingFailed(String imageUri, View view,FailReason failReason) {
								usarImagenesLocales();
								
							}
							
							@Override
							public void onLoadingComplete(String imageUri, View view,Bitmap loadedImage) {
								imgTM = loadedImage;

								ImageLoader.getInstance().loadImage(urlTMM, null, defaultOptions, new ImageLoadingListener() {
									
									@Override
									public void onLoadingStarted(String imageUri, View view) {
										
									}
									
									@Override
									public void onLoadingFailed(String imageUri, View view,FailReason failReason) {
										usarImagenesLocales();
										
									}
									
									@Override
									public void onLoadingComplete(String imageUri, View view,Bitmap loadedImage) {
										imgTMM = loadedImage;
										pd.dismiss();
									}
									
									@Override
									public void onLoadingCancelled(String imageUri, View view) {
										
									}
								});								
							}
							
							@Override
							public void onLoadingCancelled(String imageUri, View view) {
								
							}
						});								
					}
					
					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						
					}
				});								
			}
			
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				
			}
		});
	}

	/**
	 * Replaces all four bitmaps, including any that were already downloaded, so the set always
	 * matches. pd is null on the path from onCreate, where no dialog was ever made.
	 */
	private void usarImagenesLocales(){
		imgTB=BitmapFactory.decodeResource(this.getResources(),  R.drawable.topo_bueno);
		imgTBM=BitmapFactory.decodeResource(this.getResources(),  R.drawable.topo_bueno_muerto);
		imgTM=BitmapFactory.decodeResource(this.getResources(),  R.drawable.topo_malo);
		imgTMM=BitmapFactory.decodeResource(this.getResources(),  R.drawable.topo_malo_muerto);
		if(pd!=null && !isFinishing()){
			pd.dismiss();
		}
	}

	@Override
	public void puntuacionTopo(int puntuacion) {

	}
	
	 /**
	  * doInBackground does nothing. onPreExecute and onPostExecute run on the main thread, so the
	  * progress dialog is showing before cargarImg starts the downloads.
	  */
	 private class CargarImagenes extends AsyncTask<Void, Void, Void> {
			 @Override
			 protected void onPreExecute() {
				 pd = new ProgressDialog(Retotopospique.this);
				 pd.setCancelable(false);
				 pd.setMessage(getResources().getString(R.string.cargando_imagenes));
				 if(!isFinishing()) {
					 pd.show();
				 }
			}
			 
			@Override
			protected Void doInBackground(Void... params) {
				return null;
				
			}
			
			@Override
			protected void onPostExecute(Void data) {
					cargarImg();
			}
	}

	@Override
	public void changeStatusPique(boolean correto, int type, String dataError,
			int statusP, String marca, String marca_friend) {
		// On success the shared entry is updated: marca_friend goes to the user mark and marca to
		// the friend mark. The list update is broadcast only when marca is not empty, and the
		// activity then finishes.
		if(correto){
			Piques.piqueGeneral.setUser_status(3);
			Piques.piqueGeneral.setFecha(getResources().getString(R.string.ahora));
			Piques.piqueGeneral.setGame_status(statusP+"");
			Piques.piqueGeneral.setUser_mark(marca_friend);
			Piques.piqueGeneral.setFriend_mark(marca);
			if(!marca.equals("")){
		    	sendBroadcast(new Intent().setAction("ACTUALIZA_LISTA").putExtra("MD5", Piques.piqueGeneral.getMd5()).putExtra("pique", Piques.piqueGeneral));
			}else{
				Piques.piqueGeneral.setFecha(getResources().getString(R.string.ahora));
			}
			finish();
		}else{
			// Type 0 offers quitting or resending through builderError; any other type shows a
			// CustomDialog built by textDialogWithExit.
			if(type==0){
				AlertDialog alert = builderError.create();
				alert.setTitle(getResources().getString(R.string.atencion));
				alert.setMessage(dataError+" "+getResources().getString(R.string.que_quieres));
				if(!isFinishing()){
					alert.show();
				}
			}else{
				CustomDialog alert=new CustomDialog(this);
				alert.textDialogWithExit(dataError).show();
			}
		}
	}

	@Override
	public void updateImagen(ImageView img) {
		img.setImageResource(R.drawable.camera);		
	}


	// The hit count is kept multiplied by the random factor ran
	private int getTValue(int i) {
		// Integer division undoes the scaling; for example, pOcu 21 with ran 7 gives 3 hits.
		return i/ran;
	}
	
    private void setTValue(int i) {
    	// Each good hit adds ran and each bad hit subtracts 11 times ran; with ran 7, two good
    	// hits and then one bad hit give 14 - 77 = -63, which getTValue reads as -9.
    	pOcu=pOcu+(ran*i);
    }
}
