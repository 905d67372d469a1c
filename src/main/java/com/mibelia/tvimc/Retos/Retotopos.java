/*
 * Runs a timed whack-a-mole challenge on a grid of up to nine holes, scoring taps on good and bad
 * moles and reporting the accuracy as the challenge result. onCreate reads the settings from the
 * challenge data and gets the four mole pictures, either by a chain of remote loads behind a
 * progress dialog or from bundled drawables. The first window focus maps each grid child to a
 * TopoCell and an ImageView, then countDown starts the chrono and a Handler chain that spawns
 * moles at a fixed interval; each mole rises, waits, sinks and frees its hole. When the chrono
 * ends, one second later the accuracy is compared with the required precision and endReto decides
 * whether to finish or repeat. onPause and onResume stop and restart spawning and the chrono, and
 * the acabado, finis and pause flags pass pending scoring from one to the other.
 */
package com.mibelia.tvimc.Retos;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mibelia.tvimc.Adapters.GridAdapterTopo;
import com.mibelia.tvimc.Customs.BCTimer;
import com.mibelia.tvimc.Interfaces.TopoInterface;
import com.mibelia.tvimc.Objects.Prueba;
import com.mibelia.tvimc.Objects.TopoCell;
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
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class Retotopos extends RetoGenerico implements View.OnTouchListener,  TopoInterface{
	private GridAdapterTopo adaptador;
	private TextView totalTopos;
	private TextView  puntuacionTxt;
	private GridView topos;
	private TextView txtTiempo;
	/**
	 * Last whole second reported by the chrono; onResume multiplies it by 1000 to restart from
	 * where the pause left off.
	 */
	private long tiempoPausa;
	private BCTimer BCcountDown;
	private ImageView imgBaner;


	
	/**
	 * Game length in milliseconds, from the "segundos" key times 1000.
	 */
	public int tiempoTotal;
	/**
	 * Exclusive bound for the roll in delayTopos; only a roll of exactly 1 makes a bad mole.
	 */
	private int probTopoMalo;
	/**
	 * Seconds from "dificultad"; used both as the spawn interval and, converted to milliseconds in
	 * tiempoTopo, as the time a mole stays up.
	 */
	private double tiempoTo;
	private long tiempoTopo;
	private long tiempoAle;

	
	/**
	 * Set when any of the four image URL keys is null, which switches all four pictures to the
	 * bundled drawables.
	 */
	private boolean bajar;
	/**
	 * Good mole, hit good mole, bad mole and hit bad mole pictures, in that order of fields.
	 */
	private Bitmap imgTB;
	private Bitmap imgTBM;
	private Bitmap imgTM;
	private Bitmap imgTMM;
	private DisplayImageOptions defaultOptions;
	private ProgressDialog pd;
	private String urlTB;
	private String urlTBM;
	private String urlTM;
	private String urlTMM;
	private JSONObject paramsJSON;
	private SoundPool mSoundPool;
	private int streamID;
	private int aciertoSou;
	private int falloSou;
	private int prueba_id;
	/**
	 * Required accuracy in percent; 0 means the challenge is passed whatever the score.
	 */
	private double precision;
	
	/**
	 * Net score: +1 per good mole hit, -1 per bad mole hit, so it can go negative.
	 */
	private int puntuacion=0;
	
	private int pOcu=0;
	private int ran;
	/**
	 * Keyed by grid child index; registerLetter tests each cell's bounds in index order.
	 */
	private Hashtable<Integer, TopoCell> cells = new Hashtable<Integer, TopoCell>();
	/**
	 * Counts only good moles that appeared; it is the denominator of the accuracy.
	 */
	private int numeroTopos=0;
	private ImageView[] imageTopo=new ImageView[9];
	/**
	 * Set with finis when the chrono ends; the delayed scoring runs only while it is still true,
	 * and onPause clears it.
	 */
	private boolean acabado=false;
	private Handler mHandler=new Handler();
	private Handler toposHandler=new Handler();
	/**
	 * True once the chrono ends; it stops the spawn chain and, with pause, decides whether
	 * onResume restarts the game.
	 */
	private boolean finis=false;
	private int densityDpi;
	private DisplayMetrics dm;

	
	private float preci;

	private String precisi;

	private String img;

	/**
	 * Makes onWindowFocusChanged set up the cells and start the game once only.
	 */
	private boolean primeraVez=true;
	/**
	 * Occupancy per hole: true from spawn until the sinking animation ends, so generaTopos never
	 * starts a second mole in a busy hole.
	 */
	public  boolean posTopos[]=new boolean[9];
	
	private boolean pause=false;
	private int lastPositionLetter;
	/**
	 * Taps only count on a hole whose flag is false: animacion clears it on rise, a good hit or
	 * the end of the sink sets it.
	 */
	private boolean[] tocado=new boolean[9];
	@Override
	protected void onDestroy() {	
		// Drops the bitmaps and drawables, releases the sound pool and clears the image loader's
		// memory cache before the activity goes away.
		if (pd != null && pd.isShowing()) 
			pd.dismiss();
		
		for(int i=0;i<9;i++){
			if (imageTopo[i] != null)  
				imageTopo[i].setImageBitmap(null);
  		}
        imgBaner.setImageBitmap(null);
		imgTB = null;
		imgTBM = null;
		imgTM = null;
		imgTMM = null;
		mSoundPool.release();
		
		// Clears drawables of the whole view tree under RootView, not only the mole images.
		Utils.nullViewDrawablesRecursive(this.findViewById(R.id.RootView));
		
		ImageLoader.getInstance().clearMemoryCache();

		System.gc();
		super.onDestroy();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) { 
		case android.R.id.home:
			super.onBackPressed();			
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.retotopo);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		UtilsSocket.contextActual=Retotopos.this;
        
		
		// Remote images are cached on disk in the app's own cache directory, with no size limit
		// set.
		File cacheDir = StorageUtils.getOwnCacheDirectory(getApplicationContext(), "/Juega13/.nomedia/");       
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
			.cacheInMemory()
			.cacheOnDisc() 
			.showStubImage(R.drawable.placeholder) 
			.build();
	    // Global image loader setup: ten threads, weak references in memory and the unlimited disk
	    // cache above.
	    ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
			getApplicationContext())
			.threadPoolSize(10)	         
			.memoryCacheExtraOptions(480, 800)
			.memoryCache(new WeakMemoryCache())
			.discCache(new UnlimitedDiscCache(cacheDir))
			.defaultDisplayImageOptions(defaultOptions)
			.build();   
	    ImageLoader.getInstance().init(config);
	    
	    // These options, with a transparent stub, are the ones the banner at the end of onCreate
	    // uses.
	    defaultOptions = new DisplayImageOptions.Builder()
				.cacheInMemory()
				.cacheOnDisc()
				.showStubImage(R.drawable.transparencia) 
				.build();
	    
	    prueba_id=prueba.getPrueba_id();
	    try {
			final JSONObject json=prueba.getData();
			// Each of the four URL keys is optional; a single missing one is enough to use the
			// bundled images for all four.
			if(!json.isNull("bueno"))
				urlTB=json.getString("bueno");
			else
				bajar=true;
			if(!json.isNull("abueno"))
				urlTBM=json.getString("abueno");
			else
				bajar=true;
			if(!json.isNull("malo"))
				urlTM=json.getString("malo");
			else
				bajar=true;
			if(!json.isNull("amalo"))
				urlTMM=json.getString("amalo");
			else
				bajar=true;
			// Example: "segundos" 30 gives 30000 ms of play.
			tiempoTotal=json.getInt("segundos")*1000;
			probTopoMalo=json.getInt("malos");
			
			// Example: "dificultad" 1.5 gives a spawn every 1500 ms and 1500 ms above ground per
			// mole.
			tiempoTo=json.getDouble("dificultad");
			tiempoTopo = (long) (tiempoTo*1000);
			img=json.getString("img");			
			if(!json.isNull("precision"))
				precision=json.getDouble("precision");
			else
				precision=0;
		} catch (Exception e) {
			e.printStackTrace();
			
		}
		
	    // Remote loading goes through CargarImagenes so the progress dialog shows before the load
	    // chain starts.
	    if(bajar){
	    	usarImagenesLocales();
	    }else{
	    	
			new CargarImagenes().execute();
	    }
		
	   
		topos = (GridView)findViewById(R.id.grid_topos);
		puntuacionTxt=(TextView)findViewById(R.id.puntuacion);
	
		imgBaner=(ImageView)findViewById(R.id.imageBaner);
		txtTiempo=(TextView) findViewById(R.id.countdown);
		ImageLoader.getInstance().displayImage(Utils.urlImage + img, imgBaner, defaultOptions);
		totalTopos=(TextView)findViewById(R.id.totaltopos);
	    adaptador = new GridAdapterTopo(Retotopos.this, 0, R.drawable.icon, (int)tiempoAle,false);
		topos.setAdapter(adaptador);
		// Hits come from touches on the whole grid, mapped to a hole by coordinates, not from
		// per-cell click listeners.
		topos.setOnTouchListener(this);
		// Up to four sounds can play at once; load returns the IDs that playSound later passes to
		// play.
		mSoundPool = new SoundPool(4,AudioManager.STREAM_MUSIC,0);
		falloSou = mSoundPool.load(this, R.raw.topos_malo,1);
		aciertoSou = mSoundPool.load(this, R.raw.topos_bueno,1);
		Random x=new Random();
		// Random factor between 1 and 98 inclusive, never 0, so the division in getTValue is
		// always defined.
		ran=x.nextInt((98 - 1) + 1) + 1;
		Arrays.fill(tocado, false);
	 }
	public void reset(){
		// Clears every counter and flag and starts a new full-length round; endChrono calls it
		// when the result handler answers REPETIR.
		Arrays.fill(tocado, false);
		puntuacion=0;
		pOcu=0;
		puntuacionTxt.setText(""+puntuacion);
		finis=false;
		preci=0;
		numeroTopos=0;
		acabado=false;
		pause=false;
		countDown();
	}
	private void playSound(int sound){
		AudioManager mgr = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		// Plays at the current music volume relative to its maximum, e.g. 10 of 15 gives 0.667 on
		// both channels.
		float streamVolume = mgr.getStreamVolume(AudioManager.STREAM_MUSIC) / (float) mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		streamID=mSoundPool.play(sound, streamVolume, streamVolume, 1, 0, 1f);
		
	}
	
	/**
	 * The first spawn comes one interval after the call. The chain stops once finis is true or
	 * when the activity pauses.
	 */
	private void recursiveGeneraTopos(){
		// Posts on the shared toposHandler so onPause can cancel the chain with
		// removeCallbacksAndMessages.
		Handler handler=toposHandler;
		handler.postDelayed(new Runnable(){
			public void run(){
				if(finis==false){
					generaTopos();
					recursiveGeneraTopos();
				}
				}
		}, (long)(tiempoTo*1000));	
	}
	@Override
	public void onResume() {
		super.onResume();
		// BCcountDown is null on the first resume; the game then starts from onWindowFocusChanged
		// once the grid has children. Later resumes restart generation and continue the chrono
		// from the last ticked second, unless the game has ended and been scored.
		if(BCcountDown!=null && (finis==false || pause)){	
			pause=false;
			recursiveGeneraTopos();
			BCcountDown.startChrono(tiempoPausa * 1000, new BCTimer.BCChronoInterface() {
				public void tickChrono(int seconds) {	
					txtTiempo.setText("" + seconds);
					tiempoPausa = seconds;
				}
				
				// Same end-of-game scoring as in countDown, used when the game was resumed rather
				// than started.
				public void endChrono() {
					finis=true;
					acabado = true;
					mHandler.postDelayed(new Runnable() {
						
						public void run() {
							if (acabado && pause==false) {
								acabado = false;
								runOnUiThread(new Runnable() {
									
									public void run() {
										preci = (float) Math.round((float)puntuacion/numeroTopos *100*100)/100;
										 if(precision==0){
											 prueba.setEstado(Prueba.estadoPrueba.SUPERADO);
											prueba.setPuntuacion(null);
											try{
												endReto(new RetoGenericoInterface() {
													
													public void endRetoWithState(EndRetoResultState estado,
															Object result) {
														if(estado==EndRetoResultState.FINISH){
															setResult(Activity.RESULT_OK,new Intent() );
															finish();
														}else if(estado==EndRetoResultState.FINISHNOSUPERA){
															setResult(Activity.RESULT_CANCELED,new Intent().putExtra("salir",false));
															finish();
														}else if(!isFinishing()){
															Toast.makeText(getApplicationContext(), (String)result, Toast.LENGTH_LONG).show();
														}
														
													}
												});
											} catch (Exception e) {e.printStackTrace();}
										 }else if(precision>=preci){
											prueba.setEstado(Prueba.estadoPrueba.NO_SUPERADO);
											prueba.setPuntuacion(getResources().getString(R.string.precision_topos)+" "+preci+" %, ");
											try{
												endReto(new RetoGenericoInterface() {
													
													public void endRetoWithState(EndRetoResultState estado,
															Object result) {
														if(estado==EndRetoResultState.FINISH){
															setResult(Activity.RESULT_OK,new Intent() );
															finish();
														}else if(estado==EndRetoResultState.FINISHNOSUPERA){
															setResult(Activity.RESULT_CANCELED,new Intent().putExtra("salir",false));
															finish();
														}else if(estado==EndRetoResultState.REPETIR){
															reset();
														}else if(!isFinishing()){
															Toast.makeText(getApplicationContext(), (String)result, Toast.LENGTH_LONG).show();
														}												
													}
												});
											} catch (Exception e) {e.printStackTrace();}
										}else{											
											prueba.setEstado(Prueba.estadoPrueba.SUPERADO);
											prueba.setPuntuacion(null);
											try{
												endReto(new RetoGenericoInterface() {
													
													public void endRetoWithState(EndRetoResultState estado,
															Object result) {
														if(estado==EndRetoResultState.FINISH){
															setResult(Activity.RESULT_OK,new Intent() );
															finish();
														}else if(estado==EndRetoResultState.FINISHNOSUPERA){
															setResult(Activity.RESULT_CANCELED,new Intent().putExtra("salir",false));
															finish();
														}else if(!isFinishing()){
															Toast.makeText(getApplicationContext(), (String)result, Toast.LENGTH_LONG).show();
														}
														
													}
												});
											} catch (Exception e) {e.printStackTrace();}
										}
										
									}
								});
							}
						}
					}, 1000);
					
				}
			});
		}
	}

	@Override
	public void onPause() {
		// streamID is the last sound played; stopping it keeps a hit sound from running on after
		// leaving.
		if(streamID != 0)
			mSoundPool.stop(streamID);		
		if(BCcountDown != null)		
			BCcountDown.pauseChrono();
		// This clears acabado and flags pause, so the scoring runnable posted by endChrono does
		// nothing if the activity leaves during its one-second delay; the resume then scores.
		if(acabado && finis==true){
			acabado = false;
			pause=true;
		}
		// Only the spawn chain is cancelled here; moles already scheduled on other handlers still
		// rise and sink.
		toposHandler.removeCallbacksAndMessages(null);
		super.onPause();
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Relies on the grid already holding its laid-out children when focus first arrives; their
		// count sets how many cells exist.
		if(acabado==false && primeraVez){
			for (int i = 0; i < topos.getChildCount(); i++) {
				// Child index i is the hole index used by posTopos, tocado and imageTopo, so the
				// grid must have at most nine children.
				cells.put(i, new TopoCell((RelativeLayout)topos.getChildAt(i)));
				imageTopo[i]=(ImageView)topos.getChildAt(i).findViewById(R.id.topo);
			}
			primeraVez=false;
			BCcountDown = new BCTimer();
			countDown();
		}
		super.onWindowFocusChanged(hasFocus);
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		switch (event.getAction()) {
		// Only the press counts, so a drag or release over a hole does not score again.
		case MotionEvent.ACTION_DOWN:
			int cellIndex = registerLetter(event);
			// -1 means the touch fell outside every cell; the tocado check ignores holes already
			// hit or with no mole up.
			if(cellIndex!=-1 && tocado[cellIndex]==false){
				// Tag 0 marks a good mole and 1 a bad one, set by animacion; a hole never risen
				// has no tag.
				if(imageTopo[cellIndex].getTag()!=null){
					if(((Integer) imageTopo[cellIndex].getTag()).intValue()==0){
						playSound(aciertoSou);
						puntuacion= puntuacion+1;
						puntuacionTxt.setText(""+puntuacion);
						// Mirrors the score change into pOcu, which endRetoValues reports.
						setTValue(1);
						imageTopo[cellIndex].setImageBitmap(imgTBM);
						tocado[cellIndex]=true;
					}else if(((Integer) imageTopo[cellIndex].getTag()).intValue()==1){
						playSound(falloSou);
						puntuacion=puntuacion-1;
						puntuacionTxt.setText(""+puntuacion);
						setTValue(-1);
						imageTopo[cellIndex].setImageBitmap(imgTMM);
					}
				}
			}
			break;
		}
		
		// Consumes every event so the grid does not scroll or select items.
		return true;
	}
		
	/**
	 * Finds the first cell whose bounds hold the touch; indices 0 and 2 of getLocation bound x, 1
	 * and 3 bound y, inclusive.
	 */
	private int registerLetter(MotionEvent event) {
		for(int i=0; i < topos.getChildCount(); i++){
			if ((int)event.getX() >= cells.get(i).getLocation()[0] && (int)event.getX() <= cells.get(i).getLocation()[2] && (int)event.getY() >= cells.get(i).getLocation()[1] && (int)event.getY() <= cells.get(i).getLocation()[3]) {
				lastPositionLetter = i;
				return lastPositionLetter;
			}
		}
		return -1;	
	}
	public void generaTopos(){
		// Each loop body runs once, because posTopos[rand] is true after it in both branches; a
		// call thus tries two random holes and skips any busy one, giving zero, one or two moles.
		Random r = new Random();
		int rand;
		do {
			rand = r.nextInt(9);
			if(posTopos[rand]==false){
				posTopos[rand]=true;
				delayTopos(rand);
			}			
		} while (posTopos[rand]==false);
		do {
			rand = r.nextInt(9);
			if(posTopos[rand]==false){
				posTopos[rand]=true;
				delayTopos(rand);
			}			
		} while (posTopos[rand]==false);	
	}
	public void delayTopos(final int topoPos){
		Handler mHandler=new Handler();
		Random randomTiempo = new Random();
		// Each mole waits a random 0 to 999 ms before rising, so the two moles of one tick do not
		// rise together.
		int randTiempo1 = randomTiempo.nextInt(1000);
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Random r = new Random();
				// nextInt yields 0 to probTopoMalo-1 and only 1 is bad: "malos" 5 makes one mole
				// in five bad, 1 never makes a bad one, and 0 or less makes nextInt throw.
				int randTopoMalo = r.nextInt(probTopoMalo);
				if(randTopoMalo==1){
					animacion(topoPos,true);
				}else{
					// Bad moles are not counted, so dodging them does not change the accuracy
					// denominator.
					numeroTopos = numeroTopos+1;
					totalTopos.setText(""+numeroTopos);
					animacion(topoPos,false);
				}
			}
		}, randTiempo1);
	}
	private void animacion(final int pos, boolean malo){
		TranslateAnimation mAnimation = null;
		// Density is read on every spawn and kept in the field, which the sinking branch below
		// reads to pick the matching offset.
		dm= getResources().getDisplayMetrics();
		densityDpi=dm.densityDpi;
		if(Utils.isTablet(this)){
			if(Utils.isTablet10(this)){
				mAnimation = new TranslateAnimation(0, 0, 0, -102);
			}else{
				mAnimation = new TranslateAnimation(0, 0, 0, -80);
			}
		}else{
			// The offsets are absolute pixels picked per device class. A phone reporting a value
			// other than 120, 160, 240 or 320 dpi gets -92, as in Retotopospique. The down offsets
			// below must mirror these.
			if(densityDpi==120){
				mAnimation = new TranslateAnimation(0, 0, 0, -20);
			}else if(densityDpi==160){
				mAnimation = new TranslateAnimation(0, 0, 0, -30);
			}else if(densityDpi==320){
				mAnimation = new TranslateAnimation(0, 0, 0, -70);
			}else if(densityDpi==240){
				mAnimation = new TranslateAnimation(0, 0, 0, -52);
			}else{
				mAnimation = new TranslateAnimation(0, 0, 0, -92);
			}
		}
		// Fill after keeps the mole at its raised position until the sinking animation replaces
		// it.
		mAnimation.setDuration(250);
		mAnimation.setFillEnabled(true);
		mAnimation.setFillAfter(true);
		// Set again here because delayTopos can start a mole outside generaTopos; tocado cleared
		// so the new mole can be hit.
		posTopos[pos]=true;
		tocado[pos]=false;
		if(malo==true){
			imageTopo[pos].setImageBitmap(imgTM);
			imageTopo[pos].setTag(1);

		}else{
			imageTopo[pos].setImageBitmap(imgTB);
			imageTopo[pos].setTag(0);
		}
		// A mole occupies its hole for 250 ms up, tiempoTopo ms raised and 250 ms down, e.g. 2000
		// ms with "dificultad" 1.5.
		imageTopo[pos].startAnimation(mAnimation);
		mAnimation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {}
			public void onAnimationRepeat(Animation animation) {}
			public void onAnimationEnd(Animation animation) {
				// The wait runs on the field mHandler, which onPause does not clear.
				mHandler.postDelayed(new Runnable() {	
					public void run() {
						TranslateAnimation mAnimationdown = null;
						if(Utils.isTablet(Retotopos.this)){
							if(Utils.isTablet10(Retotopos.this)){
								mAnimationdown = new TranslateAnimation(0, 0, -102, 0);
							}else{
								mAnimationdown = new TranslateAnimation(0, 0, -80, 0);
							}
						}else{
							if(densityDpi==120){
								mAnimationdown = new TranslateAnimation(0, 0, -20, 0);
							}else if(densityDpi==160){
								mAnimationdown = new TranslateAnimation(0, 0, -30, 0);
							}else if(densityDpi==320){
								mAnimationdown = new TranslateAnimation(0, 0, -70, 0);
							}else if(densityDpi==240){
								mAnimationdown = new TranslateAnimation(0, 0, -52, 0);
							}else{
								mAnimationdown = new TranslateAnimation(0, 0, -92, 0);
							}
						}
						mAnimationdown.setDuration(250);
						mAnimationdown.setFillEnabled(true);
						mAnimationdown.setFillAfter(true);
						mAnimationdown.setAnimationListener(new Animation.AnimationListener() {
							public void onAnimationStart(Animation animation) {}
							public void onAnimationRepeat(Animation animation) {}
							public void onAnimationEnd(Animation animation) {
								// Freeing the hole only after the sink ends keeps a new mole from
								// starting mid-animation; tocado true blocks taps on the empty
								// hole.
								posTopos[pos]=false;
								tocado[pos]=true;
							}
						});
						imageTopo[pos].startAnimation(mAnimationdown);
					}
				}, tiempoTopo);
			}
		});
	}
	private void countDown() {
		// Spawning starts together with the chrono; the first mole is scheduled one interval
		// later.
		recursiveGeneraTopos();
		// Starts the full game length; onResume restarts from tiempoPausa instead.
		BCcountDown.startChrono(tiempoTotal, new BCTimer.BCChronoInterface() {
			public void tickChrono(int seconds) {
				txtTiempo.setText("" + seconds);
				tiempoPausa=seconds;
			}
			public void endChrono() {
				// Both flags go up first, so the spawn chain stops and onPause can see that
				// scoring is pending.
				finis=true;
				acabado = true;
				mHandler.postDelayed(new Runnable() {				
					public void run() {
						// The one-second delay lets the last hits land; a pause in between leaves
						// acabado false and pause true, and onResume scores instead.
						if (acabado && pause==false) {
							acabado = false;
							runOnUiThread(new Runnable() {
								
								public void run() {
									// Accuracy in percent to two decimals: 7 net points over 9
									// good moles gives 0.7778*10000=7777.8, rounded to 7778, then
									// 77.78.
									preci = (float) Math.round((float)puntuacion/numeroTopos *100*100)/100;
									 if(precision==0){
										 prueba.setEstado(Prueba.estadoPrueba.SUPERADO);
										prueba.setPuntuacion(null);
										try{
											endReto(new RetoGenericoInterface() {
												
												public void endRetoWithState(EndRetoResultState estado,
														Object result) {
													if(estado==EndRetoResultState.FINISH){
														setResult(Activity.RESULT_OK,new Intent() );
														finish();
													}else if(estado==EndRetoResultState.FINISHNOSUPERA){
														setResult(Activity.RESULT_CANCELED,new Intent().putExtra("salir",false));
														finish();
													}else if(!isFinishing()){
														Toast.makeText(getApplicationContext(), (String)result, Toast.LENGTH_LONG).show();
													}
													
												}
											});
										} catch (Exception e) {e.printStackTrace();}
									 }else if(precision>=preci){
										// Reached when precision is not 0 and at least preci, so
										// an exact match fails: precision 80 with 77.78 fails,
										// with 85 it passes.
										prueba.setEstado(Prueba.estadoPrueba.NO_SUPERADO);
										prueba.setPuntuacion(getResources().getString(R.string.precision_topos)+" "+preci+" %, ");
										try{
											endReto(new RetoGenericoInterface() {
												
												public void endRetoWithState(EndRetoResultState estado,
														Object result) {
													// FINISH closes with RESULT_OK, FINISHNOSUPERA
													// closes with RESULT_CANCELED and salir false, any
													// other state shows the result as a toast unless
													// already finishing.
													if(estado==EndRetoResultState.FINISH){
														setResult(Activity.RESULT_OK,new Intent() );
														finish();
													}else if(estado==EndRetoResultState.FINISHNOSUPERA){
														setResult(Activity.RESULT_CANCELED,new Intent().putExtra("salir",false));
														finish();
													}else if(estado==EndRetoResultState.REPETIR){
														// Only the failing branch restarts on REPETIR; the
														// passing branches have no such case.
														reset();
														
													}else if(!isFinishing()){
														Toast.makeText(getApplicationContext(), (String)result, Toast.LENGTH_LONG).show();
													}										
												}
											});
											
										} catch (Exception e) {e.printStackTrace();}
									}else{										
										// Accuracy above the threshold passes and no score text is
										// stored.
										prueba.setEstado(Prueba.estadoPrueba.SUPERADO);
										prueba.setPuntuacion(null);
										try{
											endReto(new RetoGenericoInterface() {
												
												public void endRetoWithState(EndRetoResultState estado,
														Object result) {
													if(estado==EndRetoResultState.FINISH){
														setResult(Activity.RESULT_OK,new Intent() );
														finish();
													}else if(estado==EndRetoResultState.FINISHNOSUPERA){
														setResult(Activity.RESULT_CANCELED,new Intent().putExtra("salir",false));
														finish();
													}else if(!isFinishing()){
														Toast.makeText(getApplicationContext(), (String)result, Toast.LENGTH_LONG).show();
													}
													
												}
											});
										} catch (Exception e) {e.printStackTrace();}
									}
									
								}
							});
						}
					}
				}, 1000);
				
			}
		});		
    }
	@Override
	public void puntuacionTopo(int puntuacion) {}
	@Override
	public void updateImagen(ImageView img) {
		// Every image handed over through the interface gets the camera drawable.
		img.setImageResource(R.drawable.camera);	
	}
	/**
	 * The background step does nothing; the task exists to show the dialog first and then start
	 * the load chain on the UI thread.
	 */
	private class CargarImagenes extends AsyncTask<Void, Void, Void>{
		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(Retotopos.this);
			pd.setMessage(getResources().getString(R.string.cargando_imagenes));
			if(!isFinishing())
				pd.show();
		}
		@Override
		protected Void doInBackground(Void... arg0) {
			// No work off the UI thread; ImageLoader does the downloading itself.
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			cargarImg();
		}	
	}
	/**
	 * The four images load one after another, each started in the previous completion callback.
	 * Any failure switches to the four bundled drawables and closes the dialog. Otherwise the
	 * dialog closes after the fourth image arrives.
	 */
	public void cargarImg(){
		ImageLoader.getInstance().loadImage(Utils.urlImage + urlTB, null,defaultOptions, new ImageLoadingListener() {
			
			public void onLoadingStarted(String imageUri, View view) {}
			
			public void onLoadingFailed(String imageUri, View view,
					FailReason failReason) {
				usarImagenesLocales();
			}
			
			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage) {
				imgTB=loadedImage;
				ImageLoader.getInstance().loadImage(Utils.urlImage + urlTBM, null,defaultOptions, new ImageLoadingListener() {
					
					public void onLoadingStarted(String imageUri, View view) {}
					
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						usarImagenesLocales();
					}
					
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						imgTBM=loadedImage;
						ImageLoader.getInstance().loadImage(Utils.urlImage + urlTM, null,defaultOptions, new ImageLoadingListener() {
							
							public void onLoadingStarted(String imageUri, View view) {}
							
							public void onLoadingFailed(String imageUri, View view,
									FailReason failReason) {
								usarImagenesLocales();
							}
							
							public void onLoadingComplete(String imageUri, View view,
									Bitmap loadedImage) {
								imgTM=loadedImage;
								ImageLoader.getInstance().loadImage(Utils.urlImage + urlTMM, null,defaultOptions, new ImageLoadingListener() {
									
									public void onLoadingStarted(String imageUri, View view) {}
									
									public void onLoadingFailed(String imageUri, View view,
											FailReason failReason) {
										usarImagenesLocales();
									}
									
									public void onLoadingComplete(String imageUri, View view,
											Bitmap loadedImage) {
										imgTMM=loadedImage;
										// The dialog closes only here, after the last of the four
										// pictures, or in usarImagenesLocales on any failure.
										if(!isFinishing())
										pd.dismiss();
									}
									
									public void onLoadingCancelled(String imageUri, View view) {}
								});
							}
							
							public void onLoadingCancelled(String imageUri, View view) {}
						});
					}
					
					public void onLoadingCancelled(String imageUri, View view) {}
				});
			}
			
			public void onLoadingCancelled(String imageUri, View view) {}
		});
	}
	
	private void usarImagenesLocales(){
		// Replaces all four pictures, even those a remote load had already filled.
		imgTB = BitmapFactory.decodeResource(getResources(), R.drawable.topo_bueno);
		imgTBM = BitmapFactory.decodeResource(getResources(), R.drawable.topo_bueno_muerto);
		imgTM = BitmapFactory.decodeResource(getResources(), R.drawable.topo_malo);
		imgTMM = BitmapFactory.decodeResource(getResources(), R.drawable.topo_malo_muerto);
		if(pd != null && !isFinishing())
			pd.dismiss();
	}
	
	// pOcu holds the hit count scaled by the random factor ran
	private int getTValue(int i) {
		// Integer division is exact because pOcu only changes in multiples of ran; it gives back
		// the net score.
		return i / ran ;
	}
	private void setTValue(int i) {
		// Example: ran 37 with five good hits and one bad gives 148, and getTValue returns 4.
		pOcu+=ran*i;	
	}
	@Override
	public JSONObject endRetoValues() {
		// Stays null, and null is returned, if building the JSON throws.
		JSONObject result = null;
		JSONObject dataJSON = null;
		try{
			dataJSON = new JSONObject();
			paramsJSON = new JSONObject();			
			paramsJSON.put("type", "topos");
			paramsJSON.put("id_prueba",prueba_id);
			// Accuracy in percent with two decimals: 4 net points over 8 good moles gives
			// 0.5*100*100/100 = 50, formatted "50.00".
			precisi = String.format("%.2f", (float) getTValue(pOcu)/numeroTopos *100*100/100);
			// String.format follows the default locale, which may give "50,00"; the replace keeps
			// a dot in the mark.
			precisi= precisi.replace(",", ".");
			dataJSON.put("mark", precisi);
			paramsJSON.put("data",dataJSON);
			result = paramsJSON;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Example result: {"type":"topos","id_prueba":<id>,"data":{"mark":"50.00"}}.
		return result;
	}
}
