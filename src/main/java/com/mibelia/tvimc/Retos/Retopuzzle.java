/*
 * Runs a timed sliding-tile puzzle. onCreate reads the image url, grid size and optional second
 * limit from the prueba data. A no-op AsyncTask then shows a progress dialog and posts cargarImg,
 * which loads the image, scales it to the square tile area and starts a TileView game. A nonzero
 * limit starts a countdown whose expiry fails the prueba; a zero or absent limit starts an upward
 * chrono whose ticks feed the mark sent by endRetoValues. Touch and d-pad input move tiles through
 * TileView, a solve reports success through endReto, and onPause/onResume stop and restart
 * whichever timer exists using tiempoPause.
 */
package com.mibelia.tvimc.Retos;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class is also the key listener of the tile view, so d-pad presses reach onKey while that
 * view has focus.
 */
public class  Retopuzzle extends RetoGenerico implements View.OnKeyListener {
    private TileView mTileView;
    private ImageView mCompleteView;
    /**
     * bitmapPuz is imgPuzzle scaled to rl_tile's width. reset rebuilds it from imgPuzzle, the
     * downloaded original kept below.
     */
    private Bitmap bitmapPuz;
    private ImageView background;
    private int mClickSound;
    private SoundPool mSoundPool;
    /**
     * Id of the last sound played, kept so onPause can stop it; 0 until a sound has played.
     */
    private int streamID;
    private int mApplauseSound;
    private RelativeLayout rl_tile;
    private Bitmap imgPuzzle;
    @Override
    protected void onDestroy() {
    	// pd is created in onPreExecute, which AsyncTask runs synchronously inside execute()
    	// during onCreate, so it exists by the time the activity is destroyed.
    	if(pd.isShowing()){pd.dismiss();}
        mCompleteView.setImageBitmap(null);
        this.background.setImageBitmap(null);
        imgPuzzle=null;
        bitmapPuz=null;
        // Frees the pool's native resources; the pool can't play sounds afterwards.
        mSoundPool.release();
        // unbind all drawables
        Utils.nullViewDrawablesRecursive(findViewById(R.id.RootView));
        ImageLoader.getInstance().clearMemoryCache();
        System.gc();
        super.onDestroy();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean resultado = false;
        int id = item.getItemId();
        switch (id) {
            // The up button leaves through the base class's back handling, the same path as the
            // hardware back key.
            case android.R.id.home:
                super.onBackPressed();
                resultado = true;
                break;

            default:
                resultado = super.onOptionsItemSelected(item);
                break;
        }
        return resultado;
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.slide_puzzle);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Stores this activity in UtilsSocket's static contextActual field.
        UtilsSocket.contextActual=this;
        File cacheDir = StorageUtils.getOwnCacheDirectory(getApplicationContext(),"/MasterChef/.nomedia/");
	    DisplayImageOptions options = new DisplayImageOptions.Builder()
	    .cacheInMemory()
	    .cacheOnDisc()
	    .showStubImage(R.drawable.placeholder).build();
	    // Memory-cached bitmaps are capped at 480x800 and held through weak references, so the
	    // garbage collector can reclaim them; the disc cache under cacheDir has no size limit.
	    ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
		.threadPoolSize(10)
		.memoryCacheExtraOptions(480, 800) // max width, max height
		.memoryCache(new WeakMemoryCache())
		// You can pass your own memory cache implementation
		.discCache(new UnlimitedDiscCache(cacheDir)) // You can pass your own disc cache implementation
		.defaultDisplayImageOptions(options)
		.build();
	    ImageLoader.getInstance().init(config);
	    //Añadir botón para volver a la activity padre
	  	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	  	getSupportActionBar().setHomeButtonEnabled(true);
	  	getSupportActionBar().setDisplayUseLogoEnabled(true);
	  	getSupportActionBar().setTitle(getResources().getString(R.string.puzzle));
	  	getSupportActionBar().setLogo(R.drawable.transparencia);
        mTileView = (TileView)this.findViewById(R.id.tile_view);
        rl_tile=(RelativeLayout) this.findViewById(R.id.rl_tile);
        this.background=(ImageView)this.findViewById(R.id.view_background);
        // Focus plus this key listener route d-pad presses to onKey.
        mTileView.requestFocus();
        mTileView.setOnKeyListener(this);
        mCompleteView = (ImageView)findViewById(R.id.complete_view);
        this.countDown =(TextView)findViewById(R.id.coutdown);
        this.ll_countdown=(LinearLayout)findViewById(R.id.ll_countDown);
        ll_chrono=(LinearLayout)findViewById(R.id.ll_chronometer);
		Random r = new Random();
		// nextInt(98) yields 0..97, so ran is 1..98. It only scales pOcu and is divided out again
		// in getTValue.
		ran = r.nextInt(98) + 1;
		prueba_id=prueba.getPrueba_id();
		// If "url" is missing, the exception is swallowed and url stays null, so cargarImg later
		// shows an error and finishes. A missing "size" leaves size at 0.
		try {
			JSONObject json=prueba.getData();
			url = json.getString("url");
			int tam=json.getInt("size");
			size=tam;
			// tipo follows segundos: absent or 0 gives "abierta" (count-up chrono, mark sent). Any
			// other value gives "cerrada", with a countdown of that many seconds.
			if(!json.isNull("segundos"))
			{
				tiempo=json.getInt("segundos");
				if(tiempo==0)
				{
					tipo="abierta";
				}
				else
				{
					tipo="cerrada";
				}
			}
			else
			{
				tipo="abierta";
			}
		} catch (Exception e) {
		}
        // The countdown TextView displays both modes, so the chronometer layout stays hidden.
        this.ll_chrono.setVisibility(View.GONE);
        // Loading is deferred through CargarImagenes so the dialog appears before the view sizes
        // are read.
        new CargarImagenes().execute();
        // Up to four simultaneous streams on the music stream. load returns the ids that playSound
        // later passes to play.
        mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        mClickSound = mSoundPool.load(this, R.raw.click, 1);
        mApplauseSound = mSoundPool.load(this, R.raw.applause, 1);
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus){
    	// Runs on every focus change, gained or lost. Both dimensions take rl_tile's current
    	// width, making the tile area square; before the first layout that width is 0.
    	LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(this.rl_tile.getWidth(), this.rl_tile.getWidth()); 
    	layoutParams.gravity=Gravity.CENTER;
    	DisplayMetrics metrics = getResources().getDisplayMetrics();
    	int densidad=metrics.densityDpi;
    	// Top margin in pixels by density bucket: 10 for low, 30 for medium, and 60 for every
    	// other density.
    	if(densidad==DisplayMetrics.DENSITY_LOW)
		{
    		layoutParams.setMargins(0, 10, 0, 0);
    	}
    	else if(densidad==DisplayMetrics.DENSITY_MEDIUM)
		{
    		layoutParams.setMargins(0, 30, 0, 0);
    	}
    	else
    	{
    		layoutParams.setMargins(0, 60, 0, 0);
    	}
        rl_tile.setLayoutParams(layoutParams);
    	super.onWindowFocusChanged(hasFocus);
    }
    @Override
    public void onResume() {
        super.onResume();
        // On the first resume after onCreate, both timers are still null because cargarImg creates
        // them only once the image arrives. Later resumes restart whichever one exists.
        if(this.BCcountDown!=null)
        {
        	// In countdown mode tiempoPause holds the remaining seconds saved by the tick
        	// callbacks, so the countdown restarts where onPause stopped it; 23 seconds left
        	// restarts at 23000 ms.
        	this.BCcountDown.startChrono(this.tiempoPause*1000, new BCTimer.BCChronoInterface(){

				@Override
				public void tickChrono(int seg) {
					tiempoPause=seg;
					// The seconds are not padded: 7 seconds left shows as "00:7".
					countDown.setText("00:"+seg);
				}

				@Override
				public void endChrono() {
					// finish is set by a solve or by the back key, so an expiry after either
					// reports no failure.
					if(!finish)
					{
						prueba.setEstado(Prueba.estadoPrueba.NO_SUPERADO);
			    		prueba.setPuntuacion(null);
			        	try {
			        		
								endReto(new RetoGenerico.RetoGenericoInterface()
								{
									@Override
									public void endRetoWithState(
											RetoGenerico.EndRetoResultState estado, Object result) {
										// FINISH closes with RESULT_OK, and FINISHNOSUPERA closes
										// with RESULT_CANCELED and salir=false. REPETIR replays
										// through reset; any other state shows result, cast to
										// String, as a toast unless the activity is finishing.
										if(estado==RetoGenerico.EndRetoResultState.FINISH)
										{
											setResult(Activity.RESULT_OK, new Intent());
											finish();
										}
										else if(estado==RetoGenerico.EndRetoResultState.FINISHNOSUPERA)
										{
											setResult(Activity.RESULT_CANCELED, new Intent().putExtra("salir", false));
											finish();
										}
										else if(estado==RetoGenerico.EndRetoResultState.REPETIR)
										{
											reset();
										}
										else 
										{
								    		if(!isFinishing())
											{
												Toast.makeText(getApplicationContext(), (String)result, Toast.LENGTH_LONG).show();
											}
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
        if(this.BCchrono!=null){
        	// Chrono mode continues the count that onPause paused. Here tiempoPause stores
        	// milliseconds, unlike the seconds saved in countdown mode.
        	this.BCchrono.startChrono(new BCTimer.BCChronoInterface(){
        		public void tickChrono(int seconds){
        			tiempoPause=seconds*1000;
        			// Build.VERSION.SDK is the API level as a string, so the formatted branch runs
        			// from level 9 up. Older levels show the raw seconds followed by R.string.seg.
        			if (Integer.valueOf(android.os.Build.VERSION.SDK) > 8) {
        				// Minutes and leftover seconds, both unpadded: 125 seconds gives "2:5".
        				countDown.setText(String.format("%d:%d",
        	    	    TimeUnit.MILLISECONDS.toMinutes(seconds*1000),
        	    	    TimeUnit.MILLISECONDS.toSeconds(seconds*1000) - 
        	    	    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(seconds*1000))));
        			}
        			else
        			{
        				countDown.setText(seconds+getResources().getString(R.string.seg));
        			}
        			// Each tick adds ran to pOcu, so pOcu stays equal to ran times the ticks
        			// counted.
        			setTValue(1);
        		}  
                public void endChrono() {
                	   
                }
        	});
        }
    }
 
    @Override
    public void onPause() {
        // Stops only the most recently played sound.
        if(this.streamID != 0) { this.mSoundPool.stop(this.streamID); }
        if(this.BCchrono!=null)
        {
        	// The chrono is paused so onResume continues its count. The countdown is stopped and
        	// rebuilt in onResume from tiempoPause.
        	BCchrono.pauseChrono();
        }
        if(this.BCcountDown!=null)
        {
        	this.BCcountDown.stopChrono();
        }
        super.onPause();
    }
    private void countDown()
    {
    	// Counts down from the prueba's segundos value; cargarImg only takes this path when that
    	// value is nonzero.
    	this.BCcountDown.startChrono(tiempo*1000,new BCTimer.BCChronoInterface()
    	{

			@Override
			public void tickChrono(int seg) {
				// (seg*1000)/1000 equals seg, so the te_quedan_x_segundos phrase receives the
				// remaining whole seconds.
				String segundos=(((seg*1000)/1000))+"";
				String[] param={segundos};
				String frase=Utils.stringFormat(getResources().getString(R.string.te_quedan_x_segundos), param);
				countDown.setText(frase);
				tiempoPause=seg;
			}

			@Override
			public void endChrono() {
				// Expiry marks the prueba NO_SUPERADO with no score, and endReto's reported state
				// decides whether to close, replay or show a message.
				prueba.setEstado(Prueba.estadoPrueba.NO_SUPERADO);
	    		prueba.setPuntuacion(null);
	        	try {
	        		
						endReto(new RetoGenerico.RetoGenericoInterface()
						{
							@Override
							public void endRetoWithState(
									RetoGenerico.EndRetoResultState estado, Object result) {
								if(estado==RetoGenerico.EndRetoResultState.FINISH)
								{
									setResult(Activity.RESULT_OK, new Intent());
									finish();
								}
								else if(estado==RetoGenerico.EndRetoResultState.REPETIR)
								{
									reset();
								}
								else if(estado==RetoGenerico.EndRetoResultState.FINISHNOSUPERA)
								{
									setResult(Activity.RESULT_CANCELED, new Intent().putExtra("salir", false));
									finish();
								}
								else 
								{
						    		if(!isFinishing())
									{
										Toast.makeText(getApplicationContext(), (String)result, Toast.LENGTH_LONG).show();
									}
						    	}
							}
						});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
    		
    	});
    }
    public void reset() {
    	// Rescales from imgPuzzle only once rl_tile has a size. Otherwise it reapplies the square
    	// layout and the new game reuses the previous bitmapPuz.
    	if(this.rl_tile.getWidth()>0 && this.rl_tile.getHeight()>0){
    		this.bitmapPuz=Bitmap.createScaledBitmap(imgPuzzle, this.rl_tile.getWidth(), this.rl_tile.getWidth(), false);
    	}
    	else
    	{
    		onWindowFocusChanged(true);
    	}
        // Reshuffles the same bitmap, and the faint preview then shows the new starting layout.
        checkInicial();
        mCompleteView.setImageBitmap(mTileView.getCurrentImage());
        // setAlpha(int) takes 0..255, so 50 leaves the preview faint until the completion
        // animation sets 255.
        mCompleteView.setAlpha(50);
        background.setVisibility(View.VISIBLE);
        // tiempo never changes after onCreate, so this restarts the same kind of timer cargarImg
        // created: the countdown from the full limit, or the chrono stopped and started again.
        if(tiempo!=0)
        {
        	countDown();
        }
        else
        {
        	BCchrono.stopChrono();
        	BCchrono.startChrono(new BCTimer.BCChronoInterface(){

				@Override
				public void tickChrono(int seconds) {
        			if (Integer.valueOf(android.os.Build.VERSION.SDK) > 8) {
        				countDown.setText(String.format("%d:%d",
        	    	    TimeUnit.MILLISECONDS.toMinutes(seconds*1000),
        	    	    TimeUnit.MILLISECONDS.toSeconds(seconds*1000) - 
        	    	    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(seconds*1000))));
        			}
        			else
        			{
        				countDown.setText(seconds+getResources().getString(R.string.seg));
        			}
        			tiempoPause=seconds*1000;
        			setTValue(1);
				}

				@Override
				public void endChrono() {
					
				}
        		
        	});
        }
        // Undoes the GONE that mCompleteAnimListener set after a previous solve.
        mTileView.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // don't accept events with the dpad when we are complete
        if (mTileView.isSolved()) {
            return false;
        }

        // Only presses move tiles. Releases of back or home fall through to the branch below.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                boolean tiles_moved = false;
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_UP: {
                        // move receives a direction index matching the key: 0 up, 1 down, 2 left,
                        // 3 right.
                        tiles_moved = mTileView.move(0);
                        break;
                    }
                    case KeyEvent.KEYCODE_DPAD_DOWN: {
                    	tiles_moved = mTileView.move(1);
                        break;
                    }
                    case KeyEvent.KEYCODE_DPAD_LEFT: {
                    	tiles_moved = mTileView.move(2);
                        break;
                    }
                    case KeyEvent.KEYCODE_DPAD_RIGHT: {
                    	tiles_moved = mTileView.move(3);
                        break;
                    }
                    default: {
                        // Unhandled keys return false so the system still processes them,
                        // including the press of back.
                        return false;
                    }
                }

                // The click plays only when move reports that tiles actually shifted; a blocked
                // direction is silent.
                if(tiles_moved) {
                    playSound(mClickSound);
                }

                // A solve by d-pad shows the camera drawable and plays the click sound, then passes
                // the prueba as a touch solve does.
                if (mTileView.checkSolved()) {
                	mCompleteView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.camera));
                	mCompleteView.setVisibility(View.VISIBLE);
                	final Animation a = AnimationUtils.loadAnimation(this, R.anim.in);
                	a.setAnimationListener(mCompleteAnimListener);
                	mCompleteView.startAnimation(a);
                    playSound(mClickSound);
                    pruebaSuperada();
                }

                return true;
        }
        else if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME)
        {
            	// Reached for back or home on any action other than ACTION_DOWN, such as the
            	// release. finish is set first so a countdown restarted in onResume reports no
            	// failure while the activity closes.
            	this.finish=true;
            	super.onBackPressed();
            	return true;
        }

        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The base handler runs first, but its return value is ignored.
        super.onTouchEvent(event);

        // don't accept touch events once the puzzle is solved
        if (mTileView.isSolved()) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {

                // Event coordinates go to TileView exactly as received, with no offset for the
                // tile view's position.
                mTileView.grabTile(event.getX(), event.getY());

                return true;
            }

            case MotionEvent.ACTION_UP: {

                // dropTile reports whether the drop moved tiles, and only then does the click
                // play.
                boolean tiles_moved = mTileView.dropTile(event.getX(), event.getY());

                if(tiles_moved) {
                    playSound(mClickSound);
                }


                if (mTileView.checkSolved()) {
                    // Touch solves show the final image with applause, while d-pad solves show the
                    // camera drawable with a click.
                    mCompleteView.setImageBitmap(mTileView.getCurrentImage());
                    mCompleteView.setVisibility(View.VISIBLE);
                    final Animation a = AnimationUtils.loadAnimation(this, R.anim.in);
                    a.setAnimationListener(mCompleteAnimListener);
                    mCompleteView.startAnimation(a);
                    playSound(mApplauseSound);
                    pruebaSuperada();
                }

                return true;
            }

            case MotionEvent.ACTION_MOVE: {

                mTileView.dragTile(event.getX(), event.getY());

                return true;
            }

            default: {
                return false;
            }
        }
    }

    /**
     * A solved puzzle, by touch or by keys, passes the prueba. Both timers stop and finish is set
     * before endReto, so no timer callback can report a failure after a success.
     */
    private void pruebaSuperada() {
        // Only one of the two timers is ever created, chosen by tiempo in cargarImg, hence the
        // null checks.
        if(this.BCchrono!=null){
            BCchrono.stopChrono();
        }
        if(this.BCcountDown!=null)
        {
            this.BCcountDown.stopChrono();
        }
        this.ll_countdown.setVisibility(View.INVISIBLE);
        finish=true;
        prueba.setEstado(Prueba.estadoPrueba.SUPERADO);
        prueba.setPuntuacion(null);
        try {
            endReto(new RetoGenerico.RetoGenericoInterface()
            {
                @Override
                public void endRetoWithState(
                        RetoGenerico.EndRetoResultState estado, Object result) {
                    if(estado==RetoGenerico.EndRetoResultState.FINISH)
                    {
                        setResult(Activity.RESULT_OK, new Intent());
                        finish();
                    }
                    else if(estado==RetoGenerico.EndRetoResultState.FINISHNOSUPERA)
                    {
                        setResult(Activity.RESULT_CANCELED, new Intent().putExtra("salir", false));
                        finish();
                    }
                    else
                    {
                        if(!isFinishing())
                        {
                            Toast.makeText(getApplicationContext(), (String)result, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private void playSound(int sound) {
        AudioManager mgr = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        // Current volume over maximum volume of the music stream: 6 of 15 gives 0.4 for both
        // channels. The sound plays at priority 1, with no loop and at normal rate.
        float streamVolume = mgr.getStreamVolume(AudioManager.STREAM_MUSIC) / (float) mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        this.streamID = mSoundPool.play(sound, streamVolume, streamVolume, 1, 0, 1.0f);
    }

    /**
     * When the R.anim.in animation on the complete view ends, the image becomes fully opaque and
     * replaces the tile grid.
     */
    private Animation.AnimationListener mCompleteAnimListener =
        new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                mCompleteView.setAlpha(255);
                mTileView.setVisibility(View.GONE);
            }
            public void onAnimationRepeat(Animation animation) {
            }
            public void onAnimationStart(Animation animation) {
            }
        };
    /**
     * Does no background work. It exists to show the progress dialog first and then start the
     * image load on the UI thread once the tile area has been laid out, since the loaded image is
     * scaled to its width.
     */
    private class CargarImagenes extends AsyncTask<Void, Void, Void>{

    	@Override
		protected void onPreExecute() 
		{
    		pd=new ProgressDialog(Retopuzzle.this);
    		// The dialog can't be cancelled. It is only dismissed when the image finishes or fails
    		// to load, or in onDestroy.
    		pd.setCancelable(false);
    		pd.setMessage(getResources().getString(R.string.cargando_imagenes));
    		// The dialog is shown only if the activity isn't finishing; onPostExecute still
    		// proceeds either way.
    		if(!isFinishing())
    		{
	    		pd.show();
		        // setContentView after show swaps in the custom layout, so its txt_progres view
		        // must be filled with the loading message by hand.
		        pd.setContentView(R.layout.custom_progressdialog);
		        TextView tv1=(TextView)pd.findViewById(R.id.txt_progres);
		        tv1.setText(getResources().getString(R.string.cargando_imagenes));
    		}
		}
    
    	@Override
		protected Void doInBackground(Void... arg) 
		{
			return null;
		}
		protected void onPostExecute(Void v) { 
			// cargarImg reads mCompleteView's size for the decode target and rl_tile's width for
			// scaling.
			rl_tile.post(new Runnable(){public void run(){cargarImg();}});
	    }
    
    }
	public void checkInicial()
	{
		mTileView.newGame(1, bitmapPuz, size);
		// A start that is already solved is discarded by calling again, so this returns only once
		// TileView reports an unsolved start; each retry adds a call frame.
		if(mTileView.checkInitialSolved())
		{
			checkInicial();
		}
	}
	public void cargarImg()
	{
		if(this.url!=null)
		{
			// The decode target is mCompleteView's current size; the image URL is url appended to
			// Utils.urlImage.
			ImageLoader.getInstance().loadImage(Utils.urlImage+url, new ImageSize(mCompleteView.getWidth(),mCompleteView.getHeight()), null, new ImageLoadingListener()
			{

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
				}

				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {
					 imgPuzzle=loadedImage;
					 // The image is forced into a square of rl_tile's width whatever its aspect
					 // ratio: 600x400 into a 720-pixel area becomes 720x720.
					 bitmapPuz=Bitmap.createScaledBitmap(imgPuzzle, rl_tile.getWidth(), rl_tile.getWidth(), false);
				        checkInicial();
				        mCompleteView.setImageBitmap(mTileView.getCurrentImage());
				        mCompleteView.setAlpha(50);
				        background.setVisibility(View.VISIBLE);
				        if(tiempo!=0)
				        {
				        	// The timers are created here, once per successful load; before this
				        	// point onResume finds them null.
				        	BCcountDown=new BCTimer();
				        	countDown();
				        }
				        else
				       {
				    		BCchrono=new BCTimer();
				    		BCchrono.startChrono(new BCTimer.BCChronoInterface(){

								@Override
								public void tickChrono(int seconds) {
				        			if (Integer.valueOf(android.os.Build.VERSION.SDK) > 8) {
				        				countDown.setText(String.format("%d:%d",
				        	    	    TimeUnit.MILLISECONDS.toMinutes(seconds*1000),
				        	    	    TimeUnit.MILLISECONDS.toSeconds(seconds*1000) - 
				        	    	    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(seconds*1000))));
				        			}
				        			else
				        			{
				        				countDown.setText(seconds+getResources().getString(R.string.seg));
				        			}
				        			tiempoPause=seconds*1000;
				        			setTValue(1);
								}

								@Override
								public void endChrono() {
									
								}
				    			
				    		});
				        }
				        // The dialog is dismissed only after the game and timer are set up. On
				        // failure it is handed to errorCarga instead.
				        pd.dismiss();
				}

				@Override
				public void onLoadingFailed(String imageUri, View view,
						FailReason failReason) {
					errorCarga(pd);
				}

				@Override
				public void onLoadingStarted(String imageUri, View view) {
					
				}
				
			});
		}
		else
		{
			// Reached when onCreate found no url in the prueba data.
			if(!isFinishing()){Toast.makeText(getApplicationContext(), getResources().getString(R.string.producido_error), Toast.LENGTH_LONG).show();}
			finish();
		}
	}
	/**
	 * ran scales pOcu, which accumulates per tick. tiempo is the second limit (0 means open),
	 * tiempoPause the saved timer position, and size the value passed to newGame.
	 */
	private int ran,pOcu,prueba_id,tiempo,tiempoPause,size;
	private String url,tipo;
	private ProgressDialog pd;
	private TextView countDown;
    private LinearLayout ll_countdown,ll_chrono;
	private BCTimer BCcountDown,BCchrono;
	private boolean finish=false;
	private int getTValue(int tValue)
	{
		// Integer division undoes setTValue's scaling: with ran 37 and 45 ticks, pOcu is 1665 and
		// 1665/37 gives 45.
		return(tValue/ran);
	}
	private void setTValue(int tiempo)
	{
		pOcu=pOcu+(ran*tiempo);
	}
	private JSONObject paramsJSON;
	@Override
	public JSONObject endRetoValues() {
		try
		{
			JSONObject data=new JSONObject();
			paramsJSON=new JSONObject();
			paramsJSON.put("type", "puzzle-"+tipo);
			paramsJSON.put("id_prueba",this.prueba_id);
			if(this.tipo.equals("abierta"))
			{
				int puntos=getTValue(pOcu);
				data.put("mark", puntos);
			}
			paramsJSON.put("data", data);
			return paramsJSON;
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		return null;
	}
}
