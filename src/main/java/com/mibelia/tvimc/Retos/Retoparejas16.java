/*
 * Runs a timed memory-pairs challenge on a 16-cell grid. onCreate reads the cover image, the time
 * limit and pairs of image URLs from prueba's data. CargarImagenes then shows a progress dialog,
 * and imageTask loads the 16 faces one after another and finally the cover. Once the cover
 * arrives, a timer starts, the faces and the pair ids in solutionArray are shuffled with one
 * shared seed, and the grid adapter is built. The touch listener reveals cells, compares them two
 * at a time and calls endReto when all eight pairs match. A countdown reaching zero reports
 * failure instead, while a zero time limit switches to an open mode whose elapsed ticks become the
 * mark in endRetoValues.
 */
package com.mibelia.tvimc.Retos;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mibelia.tvimc.Adapters.GridAdapterParejas16;
import com.mibelia.tvimc.Customs.BCTimer;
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
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Retoparejas16 extends RetoGenerico{
	
	private ProgressDialog pd;
	private int prueba_id;
	private String tapa;
	private String tipo;
	/**
	 * Time limit in seconds; 0 selects the open mode, which uses a count-up chronometer instead of
	 * a countdown.
	 */
	private int tiempo;
	private JSONArray urls;
	private LinearLayout ll_countdown, ll_chrono;
	private ArrayList<String> listUrls = new ArrayList<String>();
	private GridView parejas;
	private GridAdapterParejas16 adaptador;
	private TextView countDown;
	private JSONObject paramsJSON;
	/**
	 * Index of the next face to load in imageTask; it only advances on a successful load, so it
	 * also equals the number of faces loaded.
	 */
	private int var;
	/**
	 * Loaded face bitmaps, kept in the same order as solutionArray because both lists are shuffled
	 * with the same seed.
	 */
	private ArrayList<Bitmap> images;
	private Bitmap tapaBit;
	private int lastPositionLetter;
	private BCTimer BCchrono;
	private BCTimer BCcountDown;
	private ImageView before = null;
	private int nParejas = 0;
	/**
	 * Cells revealed in the current turn; presses are ignored while it is 2, which covers the 500
	 * ms before a mismatched pair is hidden.
	 */
	private int count = 0;
	/**
	 * False until the cell map has been built from the grid's children; reset clears it so the new
	 * adapter's views get mapped again.
	 */
	private boolean primera;
	private int posAnt;
	private Handler mHandler = new Handler();
	/**
	 * Two Random instances built from the same seed permute two 16-element lists identically, so
	 * face i and pair id i stay together after both shuffles.
	 */
	private long seed;
	private RelativeLayout rl2;
	/**
	 * Random factor between 1 and 98 that scales each elapsed tick into pOcu; getTValue divides it
	 * back out.
	 */
	private int ran;
	private int pOcu;
	/**
	 * Pair id of each cell, two cells per id from 0 to 7, handed to the grid adapter after
	 * shuffling.
	 */
	private ArrayList<Integer> solutionArray = new ArrayList<Integer>();
	/**
	 * Milliseconds recorded on the last tick, which onResume uses to restart the countdown where
	 * it stopped.
	 */
	private long tiempoPause;
	/**
	 * Per-cell face-up flag: set for the first pick of a turn and for matched pairs, and cleared
	 * when a pair does not match.
	 */
	private boolean pres[] = new boolean[16];
	private Matrix matrix = new Matrix();
	/**
	 * Maps a grid position to its TopoCell; registerParejas reads getLocation as left, top, right,
	 * bottom.
	 */
	private Hashtable<Integer,TopoCell> cells = new Hashtable<Integer,TopoCell>();
	private ImageView imagePareja [] = new ImageView [16];
	
	/**
	 * Set when the user leaves with back or home, so that a later countdown end does not report a
	 * failure.
	 */
	private boolean finish = false;
	
	
	@Override
	protected void onDestroy(){
		// pd is created in CargarImagenes.onPreExecute, which runs when onCreate executes the
		// task.
		if (pd.isShowing())
			pd.dismiss();
		for(int j = 0; j < 16; j++){
			if(imagePareja [j] != null)
				imagePareja[j].setImageBitmap(null);
		}
		// Drops the pending reveal and hide runnables so they cannot run against released bitmaps
		// after destruction.
		mHandler.removeCallbacksAndMessages(null);
		this.images = null;
		this.parejas = null;
		this.adaptador = null;
		this.tapaBit = null;
				Utils.nullViewDrawablesRecursive( this.findViewById( R.id.RootView ) );
		ImageLoader.getInstance().clearMemoryCache();
		System.gc();
		super.onDestroy();
	}
	/*
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar's up button behaves like back.
		if (item.getItemId() == android.R.id.home) {
			super.onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.retoparejas);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		UtilsSocket.contextActual = this;
		// The image loader writes its disc cache to the app's own cache directory, keeps decoded
		// bitmaps in a weak memory cache limited to 480x800, and uses ten threads.
		File cacheDir = StorageUtils.getOwnCacheDirectory(this.getApplicationContext(),"/MasterChef/.nomedia/");
		DisplayImageOptions opcImageLoader = new DisplayImageOptions.Builder()
			.cacheInMemory()
			.cacheOnDisc()
			.showStubImage(R.drawable.placeholder)
			.build();
		ImageLoaderConfiguration configImageLoader = new ImageLoaderConfiguration.Builder(this.getApplicationContext())
				.threadPoolSize(10)
				.memoryCacheExtraOptions(480, 800)
				.memoryCache(new WeakMemoryCache())
				.discCache(new UnlimitedDiscCache(cacheDir))
				.defaultDisplayImageOptions(opcImageLoader)
				.build();
		ImageLoader.getInstance().init(configImageLoader);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayUseLogoEnabled(true);
		getSupportActionBar().setTitle(getResources().getString(R.string.parejas));
		getSupportActionBar().setLogo(R.drawable.transparencia);
		rl2 = (RelativeLayout) findViewById(R.id.rl2);
		rl2.setBackgroundResource(R.drawable.patern_parejas16);
		ll_countdown = (LinearLayout) findViewById(R.id.ll_countDown);
		ll_countdown.setBackgroundResource(R.drawable.barra_parejas16_);
		ll_chrono= (LinearLayout) findViewById(R.id.ll_chronometer);
		ll_chrono.setBackgroundResource(R.drawable.barra_parejas16_);
		countDown = (TextView) findViewById(R.id.coutdown);
		parejas = (GridView) findViewById(R.id.grid_parejas);
		matrix.setScale(-1, 1);
		prueba_id = prueba.getPrueba_id();
		try {
			JSONObject json = prueba.getData();
			tapa = json.getString("tapa");
			tiempo = json.getInt("segundos");
			if(tiempo == 0){
				tipo = "abierta";
			}else{
				tipo = "cerrada";	
			}
			urls = json.getJSONArray("urls");
		} catch (Exception e) {}
		if(urls != null){
			// Each entry of urls is read as a two-item array, so the two faces of entry k land at
			// listUrls indexes 2k and 2k+1.
			for (int i = 0; i < urls.length(); i++) {
				JSONArray array;
				try {
					array = urls.getJSONArray(i);
					for (int j = 0; j < 2; j++) {
						try {
							listUrls.add(array.get(j).toString());
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		seed = System.nanoTime();
		// Before shuffling, indexes 2k and 2k+1 both hold pair id k, matching where listUrls puts
		// the two faces of urls entry k.
		solutionArray.add(0,0);
		solutionArray.add(1,0);
		solutionArray.add(2,1);
		solutionArray.add(3,1);
		solutionArray.add(4,2);
		solutionArray.add(5,2);
		solutionArray.add(6,3);
		solutionArray.add(7,3);
		solutionArray.add(8,4);
		solutionArray.add(9,4);
		solutionArray.add(10,5);
		solutionArray.add(11,5);
		solutionArray.add(12,6);
		solutionArray.add(13,6);
		solutionArray.add(14,7);
		solutionArray.add(15,7);
		ll_countdown.setVisibility(View.VISIBLE);
		ll_chrono.setVisibility(View.INVISIBLE);
		// The grid has no adapter until the cover image is loaded.
		new CargarImagenes().execute();
		parejas.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only the press is handled, and returning true consumes every touch event before
				// the grid handles it.
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					final int a;
					a = registerParejas(event);
					// -1 means the press fell outside every cell.
					if(a != -1 && count < 2){
						count ++;
						// The face appears 200 ms later; a cell that is already face up is not
						// redrawn.
						if(!pres[a])
							mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									imagePareja[a].setImageBitmap(images.get(a));	
								}
							},200);
						if(before == null){
							// Pressing a solved cell as the first pick ends the turn with count
							// back at 0.
							if(!pres[a]){
								before = imagePareja[a];
								pres[a] = true;
								posAnt = a;
							}else{
								count = 0;
							}	
						}else{
							if(!pres[a]){
								// Tags are compared by reference, so whether two cells match
								// depends on the tag objects the adapter sets on them.
								if(before.getTag() == imagePareja[a].getTag()){
									nParejas ++;
									count = 0;
									pres[posAnt] = true;
									pres[a] = true;
									before = null;
									// Eight matches clear the 16-cell board: the challenge is
									// marked passed and both timers stop.
									if(nParejas == 8){
										prueba.setPuntuacion(null);
										prueba.setEstado(Prueba.estadoPrueba.SUPERADO);
										try {
											endReto(new RetoGenericoInterface() {
												@Override
												public void endRetoWithState(
														EndRetoResultState estado,
														Object result) {
													countDown.setText("");
													if(estado == EndRetoResultState.FINISH){
														setResult(RESULT_OK, new Intent());
														finish();
													}else{
														if(!isFinishing())
														Toast.makeText(getApplicationContext(),(String) result, Toast.LENGTH_LONG).show();
													}
												}
											});
										} catch (Exception e) {
											e.printStackTrace();
										}
										if(BCchrono != null)
											BCchrono.stopChrono();
										if(BCcountDown != null)
											BCcountDown.stopChrono();
									}
								}else{
									// Both cells flip back to the cover after 500 ms, and count
									// stays 2 until then, so other presses are ignored. pres is
									// cleared at once.
									mHandler.postDelayed(new Runnable() {
										
										@Override
										public void run() {
											before.setImageBitmap(tapaBit);
											imagePareja[a].setImageBitmap(tapaBit);
											count = 0;
											before = null;
										}
									}, 500);
									pres[posAnt] = false;
									pres[a] = false;
								}
							}else{
								// Pressing the first pick again, or a solved cell, keeps the turn
								// open and waits for a second cell.
								count = 1;
							}
						}
					}
				}
				return true;
			}
		});
		Random r = new Random();
		ran = r.nextInt(98) + 1;
	}
	/**
	 * Reverses setTValue: with ran 37 and 45 ticks, pOcu is 1665, and 1665/37 gives back 45.
	 */
	private int getTValue(int t){
		return (t/ran);
	}
	private void setTValue(int t){
		pOcu += t*ran;
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}
	/**
	 * The cell map is built on the first press after an adapter is set, since the grid's child
	 * views exist by then; later presses reuse it. Returns the first cell whose rectangle contains
	 * the press, or -1.
	 */
	private int registerParejas(MotionEvent event){
		if(!primera){
			for(int i = 0; i < parejas.getChildCount(); i++){
				cells.put(i, new TopoCell((ImageView) parejas.getChildAt(i)));
				imagePareja [i] = (ImageView) parejas.getChildAt(i);
			}
			primera = true;
		}
		if(parejas!=null && cells != null){
			for(int i = 0; i < parejas.getChildCount(); i++){
				if ((int)event.getX() >= cells.get(i).getLocation()[0] && (int)event.getX() <= cells.get(i).getLocation()[2] && (int)event.getY() >= cells.get(i).getLocation()[1] && (int)event.getY() <= cells.get(i).getLocation()[3]){
					lastPositionLetter = i;
					return lastPositionLetter;
				}
			}
		}
		return -1;
	}
	/**
	 * Restarts the board when endReto answers REPETIR. The countdown restarts from the full time,
	 * while the chronometer is started again with a new callback. Shuffling both lists again with
	 * the same seed applies one permutation to each, so faces and pair ids stay aligned.
	 */
	public void reset(){
		if(tiempo != 0){
			BCcountDown.stopChrono();
			countDown.setText("");
			countDown();
		}else{
			BCchrono.startChrono(new BCTimer.BCChronoInterface() {
				@Override
				public void tickChrono(int seconds) {
					// Build.VERSION.SDK is parsed as the API level. Above 8 the time shows as
					// minutes and seconds, so 75 ticks give 1:15; otherwise it shows a second
					// count followed by the seg string.
					if (Integer.valueOf(android.os.Build.VERSION.SDK) > 8) {
						countDown.setText(String.format(
								"%d:%d",
								TimeUnit.MILLISECONDS.toMinutes(seconds * 1000),
								TimeUnit.MILLISECONDS.toSeconds(seconds * 1000)
										- TimeUnit.MINUTES
												.toSeconds(TimeUnit.MILLISECONDS
														.toMinutes(seconds * 1000))));
					} else {
						countDown.setText(seconds+ getResources().getString(R.string.seg));
					}
					// Each tick adds ran to pOcu, so the mark ends up counting ticks.
					setTValue(1);
					
				}
				@Override
				public void endChrono() {
					
				}
			});
		}
		count = 0;
		Collections.shuffle(images,new Random(seed));
		Collections.shuffle(solutionArray,new Random(seed));
		adaptador = new GridAdapterParejas16(this, solutionArray,tapaBit);
		parejas.setAdapter(adaptador);
		nParejas = 0;
		// A new array clears every face-up flag, and primera set to false makes the next press
		// remap the new adapter's cells.
		pres = new boolean [16];
		primera = false;
		before = null;
	}
	@Override
	public void onResume(){
		super.onResume();
		// Both timers are null until the cover loads, so nothing starts before then. The countdown
		// was stopped in onPause, so it restarts from tiempoPause; once all pairs are found it is
		// not restarted.
		if (BCcountDown != null && nParejas < 8){
			BCcountDown.startChrono(tiempoPause, new BCTimer.BCChronoInterface() {
       				@Override
       				public void tickChrono(int leftSeconds) {
      					tiempoPause = leftSeconds*1000;
       					if(leftSeconds > 9){
       						countDown.setText("00:"+leftSeconds);
       					}else{
       						countDown.setText("00:0"+leftSeconds);
       					}
       				}
       				@Override
       				public void endChrono() {
       					// Same outcome handling as the endChrono in countDown.
       					if(!finish){
       						prueba.setEstado(Prueba.estadoPrueba.NO_SUPERADO);
       						prueba.setPuntuacion(null);
       						try {
								endReto(new RetoGenericoInterface() {
										
										@Override
										public void endRetoWithState(EndRetoResultState estado, Object result) {
											if(estado == EndRetoResultState.FINISH){
												setResult(RESULT_OK, new Intent());
					    						finish();
					    					}else if(estado == EndRetoResultState.FINISHNOSUPERA){
												setResult(RESULT_CANCELED, new Intent().putExtra("salir", false));
					    						finish();
					    					}else if(estado == EndRetoResultState.REPETIR){
					    						reset();
					    					}else{
					    						if(!isFinishing())
					    						Toast.makeText(getApplicationContext(),(String) result, Toast.LENGTH_LONG).show();	
					    					}
					    				}
								});
							} catch (Exception e) {
								e.printStackTrace();
							}
       					}
       				}
       			});
			}
				// In open mode the chronometer gets a new callback on each resume, which keeps
				// storing ticks in tiempoPause and adding to pOcu.
				if (BCchrono != null){
					BCchrono.startChrono(new BCTimer.BCChronoInterface() {
						@Override
						public void tickChrono(int seconds) {
							tiempoPause = seconds*1000;
							if (Integer.valueOf(android.os.Build.VERSION.SDK) > 8) {
								countDown.setText(String.format("%d:%d",TimeUnit.MILLISECONDS.toMinutes(seconds * 1000),TimeUnit.MILLISECONDS.toSeconds(seconds * 1000)- TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(seconds * 1000))));
							} else {
								countDown.setText(seconds
										+ getResources().getString(R.string.seg));
							}
							setTValue(1);
						}
						@Override
						public void endChrono() {
						}
					});
				}
		}
	@Override
	public void onPause() {
		super.onPause();
		// The chronometer is paused but the countdown is stopped; onResume restarts the countdown
		// from tiempoPause.
		if (BCchrono != null)
			BCchrono.pauseChrono();
		if (BCcountDown != null)
			BCcountDown.stopChrono();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Setting finish keeps the countdown from reporting a failure after the user has left.
		if(keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME){
			finish();
			finish = true;
		}else{
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}
	
	/****
	 * Asynctask para la descarga de imagenes
	 */
	private class CargarImagenes extends AsyncTask<Void, Void, Void>{

		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(Retoparejas16.this);
			pd.setMessage(getResources().getString(R.string.cargando_imagenes));
			if(!isFinishing()){
			pd.show();
			pd.setContentView(R.layout.custom_progressdialog);
			TextView tv = (TextView) pd.findViewById(R.id.txt_progres);
			tv.setText(getResources().getString(R.string.cargando_imagenes));
			}
		}
		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			loadImages();
		}
		
	}

	public void imageTask(){
		if(var < 16){
			// Loads the 16 faces one at a time. var advances only on success; a failed URL shows
			// an error and closes the screen, and a finishing activity stops the chain.
			ImageLoader.getInstance().loadImage(Utils.urlImage+listUrls.get(var), null,null, new ImageLoadingListener() {
				
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					
				}
				
				@Override
				public void onLoadingFailed(String imageUri, View view,
						FailReason failReason) {
					errorCarga(pd);
				}
				
				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {
					// A finishing activity drops the image, which ends the chain.
					if(!isFinishing()){
					images.add(loadedImage);
						var++;
						imageTask();
					}
				}
				
				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					
				}
			});
		}else{
			// After the 16 faces the cover is loaded at 80x80. A failure shows an error and closes
			// the screen. The timer, the shuffle and the adapter wait for tapaBit because the
			// adapter is built with it.
			ImageLoader.getInstance().loadImage(Utils.urlImage+tapa, new ImageSize(80, 80), null, new ImageLoadingListener() {
				
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					
				}
				
				@Override
				public void onLoadingFailed(String imageUri, View view,
						FailReason failReason) {
					errorCarga(pd);
				}
				
				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {
					// Ignores a result that arrives after onDestroy has released the images and
					// the grid.
					if(images == null || parejas == null)
						return;
					tapaBit = loadedImage;
					primera = false;
					// A nonzero limit gets a countdown; zero gets a count-up chronometer whose
					// ticks feed pOcu.
					if(tiempo != 0){
						BCcountDown = new BCTimer();
						countDown();
					}else{
						BCchrono = new BCTimer();
						BCchrono.startChrono(new BCTimer.BCChronoInterface() {
							@Override
							public void tickChrono(int seconds) {
								tiempoPause = seconds*1000;
								if (Integer.valueOf(android.os.Build.VERSION.SDK) > 8) {
									countDown.setText(String.format("%d:%d",TimeUnit.MILLISECONDS.toMinutes(seconds * 1000),TimeUnit.MILLISECONDS.toSeconds(seconds * 1000)- TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(seconds * 1000))));
								} else {
									countDown.setText(seconds
											+ getResources().getString(R.string.seg));
								}
								setTValue(1);
							}
							@Override
							public void endChrono() {
							}
						});
					}
					Collections.shuffle(images,new Random(seed));
					Collections.shuffle(solutionArray,new Random(seed));
					adaptador = new GridAdapterParejas16(Retoparejas16.this, solutionArray,tapaBit);
					parejas.setAdapter(adaptador);
					
					// The progress dialog stays up until the board is ready.
					pd.dismiss();
				}
				
				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					
				}
			});
		}
		
	}
	/**
	 * Starts the sequential chain at index var, which starts at 0.
	 */
	private void loadImages(){
		images = new ArrayList<Bitmap>();
		
		imageTask();
	
	}
	/**
	 * Counts down from tiempo seconds. Each tick stores the time left in tiempoPause and shows it
	 * padded to two digits, so 7 seconds shows as 00:07.
	 */
	private void countDown(){
		BCcountDown.startChrono(tiempo*1000, new BCTimer.BCChronoInterface() {
			
			@Override
			public void tickChrono(int leftSeconds) {
				tiempoPause = leftSeconds*1000; 
				if(leftSeconds > 9){
					countDown.setText("00:"+leftSeconds);
				}else{
					countDown.setText("00:0"+leftSeconds);
				}
			}
			
			@Override
			public void endChrono() {
				// When time runs out, and the user has not already left, the challenge fails and
				// endReto's answer decides the result. FINISH closes with RESULT_OK,
				// FINISHNOSUPERA closes with RESULT_CANCELED and salir false, REPETIR calls reset,
				// and any other answer shows result as a toast.
				if(!finish){
					prueba.setEstado(Prueba.estadoPrueba.NO_SUPERADO);
					prueba.setPuntuacion(null);
					try {
						endReto(new RetoGenericoInterface() {
								
								@Override
								public void endRetoWithState(EndRetoResultState estado, Object result) {
									if(estado == EndRetoResultState.FINISH){
										setResult(RESULT_OK, new Intent());
			    						finish();
			    					}else if(estado == EndRetoResultState.FINISHNOSUPERA){
										setResult(RESULT_CANCELED, new Intent().putExtra("salir", false));
			    						finish();
			    					}else if(estado == EndRetoResultState.REPETIR){
			    						reset();
			    					}else{
			    						if(!isFinishing())
			    						Toast.makeText(getApplicationContext(),(String) result, Toast.LENGTH_LONG).show();	
			    					}
			    				}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	/**
	 * Builds the payload: type is parejas-abierta or parejas-cerrada, and id_prueba is the
	 * challenge id. data holds mark, the tick count, only in open mode, and stays empty otherwise.
	 */
	@Override
	public JSONObject endRetoValues() {
		try {
			JSONObject dataJSON = new JSONObject();
			paramsJSON = new JSONObject();
			paramsJSON.put("type", "parejas-"+tipo);
			paramsJSON.put("id_prueba",prueba_id);
			if(tipo.equals("abierta"))
				dataJSON.put("mark", getTValue(pOcu));
			paramsJSON.put("data", dataJSON);
			return paramsJSON;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
	
}
