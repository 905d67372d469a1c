/*
 * Runs a timed memory game in which sixteen covered cells hold eight pairs of pictures, built from
 * the current prueba's data. onCreate reads the cover image, the time limit and the picture URLs,
 * then CargarImagenes shows a progress dialog and hands off to imageTask. imageTask downloads the
 * eight pictures one after another, then the cover, and then shuffles solutionArray and fills the
 * grid. Touches are mapped to cells by registerParejas, and cells flip through the shared fields
 * before, posAnt, count and pres. With a time limit, a BCTimer countdown calls endReto as failed
 * when it runs out. Without one, a chronometer counts up and its tick count becomes the mark sent
 * by endRetoValues.
 */
package com.mibelia.tvimc.Retos;

import android.annotation.SuppressLint;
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
import android.widget.TextView;
import android.widget.Toast;

import com.mibelia.tvimc.Adapters.GridAdapterParejas;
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
import java.util.Hashtable;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Retoparejas extends RetoGenerico{

	private GridView parejas;
	private TextView countDown;
	private LinearLayout ll_countdown, ll_chrono;
	private JSONArray urls;
	private String tapa;
	private ArrayList<String> listUrls = new ArrayList<String>();
	/**
	 * Pictures in download order, so index k holds the picture from the k-th URL; a cell's tag is
	 * read as an index into this list.
	 */
	private ArrayList<Bitmap> images;
	private Bitmap tapaBit;
	/**
	 * Index of the next URL that imageTask downloads; it rises from 0 to 8, and reaching 8
	 * switches imageTask to the cover.
	 */
	private int var;
	/**
	 * View of the first cell picked in the current turn, or null when no cell is waiting for its
	 * partner.
	 */
	private ImageView before = null;
	/**
	 * nParejas counts matched pairs, and the game is won when it reaches 8; posAnt is the grid
	 * index of before.
	 */
	private int nParejas = 0, posAnt;
	/**
	 * Taps accepted in the current turn; while it is 2, further taps are ignored, so a mismatched
	 * pair stays visible until the delayed cover sets it back to 0.
	 */
	private int count = 0;
	private Handler mHandler = new Handler();
	private GridAdapterParejas adaptador;
	/**
	 * False until registerParejas has captured the grid's child views; it is cleared whenever a
	 * new adapter is set, so the new views get captured.
	 */
	private boolean primera;
	// Indices into images, each one twice (one pair per image)
	private Integer[] solutionArray = new Integer[] {
			0, 0, 1, 2, 3, 4, 5, 6, 7, 1, 2, 3, 4, 5, 6, 7 };
	/**
	 * Per-cell flag, true while a cell is picked or matched, so tapping it again does not count as
	 * a new pick.
	 */
	private boolean[] pres = new boolean[solutionArray.length];
	/**
	 * pOcu grows by ran on each chronometer tick, and getTValue divides it by ran to get the tick
	 * count back.
	 */
	private int pOcu;
	private int ran;
	private ProgressDialog pd;
	/**
	 * Time limit in seconds from the data; 0 means no limit, which selects the counting-up
	 * chronometer and the abierta type.
	 */
	private int tiempo;
	private BCTimer BCchrono;	
	private BCTimer BCcountDown;
	private Matrix matrix = new Matrix();
	/**
	 * Milliseconds the countdown last reported, used by onResume to restart it where onPause
	 * stopped it.
	 */
	private long tiempoPause;
	/**
	 * Hit-test areas of the grid cells by position, filled together with imagePareja on the first
	 * touch after a new adapter is set.
	 */
	private Hashtable<Integer, TopoCell> cells = new Hashtable<Integer, TopoCell>();
	private ImageView[] imagePareja = new ImageView[solutionArray.length];
	/**
	 * Set when the user leaves with the back or home key, so a countdown that ends afterwards does
	 * not report a failure.
	 */
	private boolean finish = false;
	/**
	 * Con esto sacas la referencia de pulsación a la cual se puede acceder desde cualquier lugar
	 */
	private int lastPositionLetter;
	private JSONObject paramsJSON;
	
	private int prueba_id;
	private String tipo;
	
	
	@Override
	protected void onDestroy() {
		// pd is created in CargarImagenes.onPreExecute, which runs when onCreate calls execute, so
		// it is set before the activity can be destroyed.
		if (pd.isShowing()){
			pd.dismiss();
		}
		for (int i = 0; i < imagePareja.length; i++) {
			if (imagePareja[i]!=null) imagePareja[i].setImageBitmap(null);
		}
		// Drops pending reveal and cover runnables so they do not run after images and the views
		// are released.
		mHandler.removeCallbacksAndMessages(null);
		images = null;
		parejas = null;
		adaptador = null;
		tapaBit = null;
		Utils.nullViewDrawablesRecursive(findViewById(R.id.RootView));
		ImageLoader.getInstance().clearMemoryCache();
		System.gc();
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean out = false;
        switch (item.getItemId()) {
        case android.R.id.home:
			super.onBackPressed();
			out = true;
        	break;
		default:
			out = super.onOptionsItemSelected(item);
        }
        return out;
	}
			
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.retoparejas);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		UtilsSocket.contextActual = this;
		
		// Pictures are cached on disc in this app-owned folder with no size limit, and in memory
		// through weak references, decoded at most 480 by 800 pixels.
		File cacheDir = StorageUtils.getOwnCacheDirectory(
				getApplicationContext(), "/MasterChef/.nomedia/");
		
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
		.cacheInMemory().cacheOnDisc()
		.showStubImage(R.drawable.placeholder).build();
		
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext())
				.threadPoolSize(10)
				.memoryCacheExtraOptions(480, 800).memoryCache(new WeakMemoryCache())
				.discCache(new UnlimitedDiscCache(cacheDir))
				.defaultDisplayImageOptions(defaultOptions).build();

		ImageLoader.getInstance().init(config);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayUseLogoEnabled(true);
		getSupportActionBar().setTitle(getResources().getString(R.string.parejas));
		getSupportActionBar().setLogo(R.drawable.transparencia);
		
		ll_countdown = (LinearLayout) findViewById(R.id.ll_countDown);
		ll_chrono = (LinearLayout) findViewById(R.id.ll_chronometer);
		
		countDown = (TextView) findViewById(R.id.coutdown);

		parejas = (GridView) findViewById(R.id.grid_parejas);
		matrix.setScale(-1, 1);
		prueba_id = prueba.getPrueba_id();
		
		// A missing key or malformed data is swallowed here, leaving the remaining fields at their
		// defaults; urls then stays null, which the loop below allows for.
		try {
			JSONObject json = prueba.getData();
			tapa = json.getString("tapa");
			tiempo = json.getInt("segundos");
			// A limit of 0 seconds marks the open variant, scored by elapsed time; any other value
			// is the closed countdown variant.
			if (tiempo==0) tipo = "abierta"; else tipo = "cerrada"; 
			urls = json.getJSONArray("urls");
		} catch (Exception e) {
		}
		if (urls!=null)
		for (int i = 0; i < urls.length(); i++) {
			try {
				listUrls.add(urls.get(i).toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// The countdown area is shown for both variants, since the chronometer also writes its
		// time into countDown.
		ll_countdown.setVisibility(View.VISIBLE);
		ll_chrono.setVisibility(View.INVISIBLE);
		// The grid stays empty until the chained downloads reach the cover and set the adapter.
		new CargarImagenes().execute();

		parejas.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, final MotionEvent event) {

				// Only the press is handled, and the listener returns true for every event, so the
				// grid gets no other touch handling.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					final int position = registerParejas(event);
					// A turn accepts at most two taps; touches outside every cell give -1 and are
					// ignored.
					if (position != -1 && count < 2) {
						count++;
						// The picture is revealed 200 ms later, looked up through the cell's tag;
						// a cell that is already picked or matched is not redrawn.
						if (!pres[position]) {
							mHandler.postDelayed(new Runnable() {

								@Override
								public void run() {
									imagePareja[position]
											.setImageBitmap(images.get((int) imagePareja[position]
													.getTag()));
								}
							}, 200);
						}
						// First pick of the turn: remember the cell and mark it picked; tapping an
						// already revealed cell restarts the turn with count 0.
						if (before == null) {
							if (!pres[position]) {
								before = imagePareja[position];
								pres[position] = true;
								posAnt = position;
							} else
								count = 0;
						} else {
							if (!pres[position]) {
								// The two cells are compared by their tags with ==, that is, as
								// references.
								if (before.getTag() == imagePareja[position]
										.getTag()) {
									nParejas++;
									count = 0;
									pres[posAnt] = true;
									pres[position] = true;
									before = null;
									// Eight pairs cover all sixteen cells, so the game is won: the
									// prueba is marked SUPERADO with a null score, and both timers
									// are stopped.
									if (nParejas == 8) {
										prueba.setPuntuacion(null);
										prueba.setEstado(Prueba.estadoPrueba.SUPERADO);
										try {
											endReto(new RetoGenericoInterface() {
												
												@Override
												public void endRetoWithState(
														EndRetoResultState estado,
														Object result) {
													countDown.setText("");
													if (estado == EndRetoResultState.FINISH){
														Retoparejas.this.setResult(RESULT_OK,
																new Intent());
														Retoparejas.this.finish();
													} else if (!isFinishing()) Toast.makeText(
															getApplicationContext(),
															(String) result, Toast.LENGTH_LONG)
															.show();
												}
											});
										} catch (Exception e) {
											e.printStackTrace();
										}
										if (BCchrono != null) BCchrono.stopChrono();
										if (BCcountDown != null) BCcountDown.stopChrono();
									}
								} else {
									// Mismatch: both cells stay visible for 500 ms and are then
									// covered again; count stays at 2 until then, which blocks
									// other taps.
									mHandler.postDelayed(new Runnable() {

										@Override
										public void run() {
											before.setImageBitmap(tapaBit);
											imagePareja[position]
													.setImageBitmap(tapaBit);
											count = 0;
											before = null;
										}
									}, 500);
									// The pick flags are cleared at once, before the delayed cover
									// runs.
									pres[posAnt] = false;
									pres[position] = false;

								}
							} else {
								// Tapping the first pick again counts only as that first pick, so
								// the turn still waits for a second cell.
								count = 1;
							}
						}
					}
				}
				return true;
			}
		});
		// ran falls in 1 to 98, since nextInt(98) yields 0 to 97.
		ran = new Random().nextInt(98)+1;
	}
	
	/**
	 * Recovers the tick count: after 12 ticks with ran 37, pOcu is 444, and 444 / 37 gives 12.
	 */
	private int getTValue(int pOcu){
		return pOcu/ran;
	}
	
	/**
	 * Each chronometer callback passes 1, moving pOcu forward by one tick.
	 */
	private void setTValue(int sign){
		pOcu = pOcu+(ran*sign);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	    super.onWindowFocusChanged(hasFocus);

	  
	}
	/***********************************************************************************************
	 Returns the index of the grid cell under the touch, or -1 if none
	*/
	private int registerParejas(MotionEvent event) {
		// The grid's child views exist only after the adapter has laid them out, so they are
		// captured on the first touch rather than when the adapter is set.
		if (!primera){
			for (int i = 0; i < parejas.getChildCount(); i++) {
				cells.put(i, new TopoCell((ImageView) parejas.getChildAt(i)));
				imagePareja[i] = (ImageView) parejas.getChildAt(i);
			}
			primera = true;
		}
		
		if (parejas != null && cells != null) {	
			for (int i = 0; i < parejas.getChildCount(); i++) {
				// Indices 0 and 2 of a cell's location are read as its left and right bounds and 1
				// and 3 as top and bottom, compared with the touch point relative to the grid; the
				// first containing cell wins, so a point on a shared edge goes to the lower index.
				if (((int)event.getX()) >= cells.get(i).getLocation()[0]
						&& ((int)event.getX()) <= cells.get(i).getLocation()[2]
						&& ((int)event.getY()) >= cells.get(i).getLocation()[1]
						&& ((int)event.getY()) <= cells.get(i).getLocation()[3]) {
					lastPositionLetter = i;
					return lastPositionLetter;
				}
			}
		}
		return -1;
	}

	/**
	 * Restarts the game when endReto answers REPETIR: a fresh countdown or chronometer, a new
	 * shuffle, a new adapter and cleared turn state; primera goes false so the next touch captures
	 * the new cell views.
	 */
	public void reset() {
		
		if (tiempo!=0){
			// The countdown restarts from the full limit, not from tiempoPause.
			BCcountDown.stopChrono();
			countDown.setText("");
			countDown();
		} else {
			BCchrono.startChrono(new BCTimer.BCChronoInterface() {
				
				@SuppressLint("NewApi")
				@SuppressWarnings("deprecation")
				@Override
				public void tickChrono(int time) {
									
					if (Integer.valueOf(android.os.Build.VERSION.SDK) > 8) {
						
						// Obtenemos los minutos y segundos de los milisegundos
					    long seconds = TimeUnit.MILLISECONDS.toMinutes(time*1000);
					    long min = TimeUnit.MILLISECONDS.toSeconds(time*1000)- TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(time*1000));
	
					    // The value named seconds holds whole minutes and min the leftover
					    // seconds, printed without padding, so 65 seconds shows as 1:5.
					    countDown.setText(String.format("%d:%d", seconds, min));
					    
					} else {
						countDown.setText(time + getResources().getString(R.string.seg));
					}
					// Each tick adds one step of ran to pOcu, which becomes the mark for the open
					// variant.
					setTValue(1);
				}
				
				@Override
				public void endChrono() {}
			});
		}
		count = 0;
		Utils.shuffleArray(solutionArray);
		adaptador = new GridAdapterParejas(this, solutionArray,
				tapaBit);
		parejas.setAdapter(adaptador);
		nParejas = 0;
		pres = new boolean[solutionArray.length];
		primera = false;
		before = null;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The countdown is restarted from tiempoPause unless the game is already won; before the
		// pictures finish loading, BCcountDown is still null and nothing starts.
		if (BCcountDown != null && nParejas < 8) {
			BCcountDown.startChrono(tiempoPause, new BCTimer.BCChronoInterface() {

				@Override
				public void tickChrono(int time) {
					tiempoPause = time*1000;
					if (time > 9) {
						countDown.setText("00:" + time);
					} else {
						countDown.setText("00:0" + time);
					}

				}

				@Override
				public void endChrono() {
					// Outcomes are handled as in countDown.
					if (!finish) {
						prueba.setEstado(Prueba.estadoPrueba.NO_SUPERADO);
						prueba.setPuntuacion(null);
						try {
							endReto(new RetoGenericoInterface() {

								@Override
								public void endRetoWithState(
										EndRetoResultState estado, Object result) {
									if (estado == EndRetoResultState.FINISH) {
										Retoparejas.this.setResult(RESULT_OK,
												new Intent());
										Retoparejas.this.finish();
									} else if (estado == EndRetoResultState.FINISHNOSUPERA){
										Retoparejas.this.setResult(RESULT_CANCELED, new Intent().putExtra("salir", false));
										Retoparejas.this.finish();
									} else if (estado == EndRetoResultState.REPETIR) {
										Retoparejas.this.reset();
									} else if (!isFinishing()) {
										Toast.makeText(getApplicationContext(),
												(String) result,
												Toast.LENGTH_LONG).show();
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
		// The chronometer restarts without a starting time, since onPause only paused it.
		if (BCchrono != null) {
			BCchrono.startChrono(new BCTimer.BCChronoInterface() {
				
				@SuppressLint("NewApi")
				@SuppressWarnings("deprecation")
				@Override
				public void tickChrono(int time) {			
					tiempoPause = time*1000;
					
					if (Integer.valueOf(android.os.Build.VERSION.SDK) > 8) {
						
						// Obtenemos los minutos y segundos de los milisegundos
					    long seconds = TimeUnit.MILLISECONDS.toMinutes(time*1000);
					    long min = TimeUnit.MILLISECONDS.toSeconds(time*1000)- TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(time*1000));
	
					    countDown.setText(String.format("%d:%d", seconds, min));
					    
					} else {
						countDown.setText(time + getResources().getString(R.string.seg));
					}
					setTValue(1);
				}
				
				@Override
				public void endChrono() {}
			});
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (BCchrono != null)
		BCchrono.pauseChrono();
		// The countdown is stopped rather than paused; tiempoPause keeps its last remaining time
		// for onResume.
		if (BCcountDown != null) BCcountDown.stopChrono();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back and home both leave the screen and set finish; other keys get the default handling.
		boolean salir = true;
		if(keyCode == KeyEvent.KEYCODE_BACK){
			super.onBackPressed();
			finish = true;
		} else if (keyCode == KeyEvent.KEYCODE_HOME){
			finish();
			finish = true;
		} else {
			salir = super.onKeyDown(keyCode, event);
		}
		return salir;
	}
	
	@SuppressLint("NewApi") @Override
    public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Does no background work: it shows the progress dialog on the UI thread and then starts
	 * loadImages in onPostExecute.
	 */
	private class CargarImagenes extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(Retoparejas.this);
			pd.setMessage(getResources().getString(R.string.cargando_imagenes));
			if (!isFinishing()){
				pd.show();
				pd.setContentView(R.layout.custom_progressdialog);
				TextView tv1 = (TextView) pd.findViewById(R.id.txt_progres);
				tv1.setText(getResources().getString(R.string.cargando_imagenes));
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

	public void imageTask() {
		if (var < 8) {
			// Needs at least eight URLs; each request starts only after the previous picture has
			// arrived, which keeps images in URL order.
			ImageLoader.getInstance().loadImage(Utils.urlImage+listUrls.get(var),
					null, null, new ImageLoadingListener() {

						@Override
						public void onLoadingStarted(String imageUri, View view) {

						}

						@Override
						public void onLoadingFailed(String imageUri,
								View view, FailReason failReason) {
							// A face that cannot be loaded shows an error and closes the screen.
							errorCarga(pd);
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							// Once the activity is finishing, the chain stops and no further
							// request is made.
							if (!Retoparejas.this.isFinishing()){
								images.add(loadedImage);
								var++;
								imageTask();
							}
						}

						@Override
						public void onLoadingCancelled(String imageUri,
								View view) {

						}
					});
		} else {

			// After the eighth picture the cover is requested at 80 by 80, and its arrival starts
			// the game.
			ImageLoader.getInstance().loadImage(Utils.urlImage+tapa,
					new ImageSize(80, 80), null, new ImageLoadingListener() {

						@Override
						public void onLoadingStarted(String imageUri, View view) {

						}

						@Override
						public void onLoadingFailed(String imageUri,
								View view, FailReason failReason) {
							errorCarga(pd);
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							// The activity may have been destroyed while loading, which nulls
							// parejas.
							if (parejas == null || Retoparejas.this.isFinishing()) return;
							tapaBit = loadedImage;
							primera = false;
							
							// A nonzero limit starts the countdown; otherwise a chronometer counts
							// up and feeds pOcu.
							if (tiempo!=0) {
								BCcountDown = new BCTimer();
								countDown();
							} else {
								BCchrono = new BCTimer();
								BCchrono.startChrono(new BCTimer.BCChronoInterface() {
									
									@SuppressLint("NewApi")
									@SuppressWarnings("deprecation")
									@Override
									public void tickChrono(int time) {
										tiempoPause = time*1000;
										
										if (Integer.valueOf(android.os.Build.VERSION.SDK) > 8) {
											
											// Obtenemos los minutos y segundos de los milisegundos
										    long seconds = TimeUnit.MILLISECONDS.toMinutes(time*1000);
										    long min = TimeUnit.MILLISECONDS.toSeconds(time*1000)- TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(time*1000));
	
										    countDown.setText(String.format("%d:%d", seconds, min));
										    
										} else {
											countDown.setText(time + getResources().getString(R.string.seg));
										}
										setTValue(1);
									}
									
									@Override
									public void endChrono() {}
								});
							}
							// Shuffles the sixteen indices so each game places the pairs in
							// different cells; the adapter receives the array and the cover.
							Utils.shuffleArray(solutionArray);
							adaptador = new GridAdapterParejas(Retoparejas.this,
									solutionArray, tapaBit);
							parejas.setAdapter(adaptador);
							// Closes the loading dialog shown by CargarImagenes.
							pd.dismiss();
						}

						@Override
						public void onLoadingCancelled(String imageUri,
								View view) {

						}
					});
		}
	}

	private void loadImages(){
		// images starts empty, so imageTask fills it from index 0.
		images = new ArrayList<Bitmap>();
		imageTask();
	}
	
	private void countDown(){
		// Starts from the full limit in milliseconds; each tick stores the remaining time so
		// onResume can resume from it.
		BCcountDown.startChrono(tiempo*1000, new BCTimer.BCChronoInterface() {

			@Override
			public void tickChrono(int time) {
				tiempoPause = time*1000;
				// Remaining seconds get a leading zero below ten, so 7 shows as 00:07 and 45 as
				// 00:45.
				if (time > 9) {
					countDown.setText("00:" + time);
				} else {
					countDown.setText("00:0" + time);
				}

			}

			@Override
			public void endChrono() {
				// On expiry the prueba is marked NO_SUPERADO: FINISH closes with RESULT_OK,
				// FINISHNOSUPERA closes with RESULT_CANCELED and salir false, REPETIR calls reset,
				// and any other state shows result as a message.
				if (!finish) {
					prueba.setEstado(Prueba.estadoPrueba.NO_SUPERADO);
					prueba.setPuntuacion(null);
					try {
						endReto(new RetoGenericoInterface() {

							@Override
							public void endRetoWithState(
									EndRetoResultState estado, Object result) {
								if (estado == EndRetoResultState.FINISH) {
									Retoparejas.this.setResult(RESULT_OK,
											new Intent());
									Retoparejas.this.finish();
								} else if (estado == EndRetoResultState.FINISHNOSUPERA){
									Retoparejas.this.setResult(RESULT_CANCELED,
											new Intent().putExtra("salir", false));
									Retoparejas.this.finish();
								} else if (estado == EndRetoResultState.REPETIR) {
									Retoparejas.this.reset();
								} else if (!isFinishing()) {
									Toast.makeText(getApplicationContext(),
											(String) result,
											Toast.LENGTH_LONG).show();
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
	
	@Override
	public JSONObject endRetoValues() {
		try {
			JSONObject dataJSON = new JSONObject();
			paramsJSON = new JSONObject();
			paramsJSON.put("type", "parejas-"+tipo);
			paramsJSON.put("id_prueba", prueba_id);
			if (tipo.equals("abierta")) dataJSON.put("mark", getTValue(pOcu));
			paramsJSON.put("data", dataJSON);
		} catch (JSONException e) {
			e.printStackTrace();
			paramsJSON = null;
		}
		return paramsJSON;
	}
}
