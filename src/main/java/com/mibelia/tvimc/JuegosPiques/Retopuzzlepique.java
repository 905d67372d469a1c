/*
 * Runs a timed sliding-tile puzzle for the challenge held in Piques.piqueGeneral and sends the
 * finishing time back through ChangeStatusPiques. onCreate parses the challenge data for an image
 * url, a grid size and a note. CargarImagenes then shows a progress dialog and defers cargarImg
 * until the tile area has been laid out, where the image is scaled square, shuffled by
 * checkInicial and a BCTimer is started. Touch or D-pad moves go to TileView. Once checkSolved
 * succeeds, the timer stops, crearParams builds the score JSON, a dialog offers to send it, and
 * changeStatusPique handles the reply.
 */
package com.mibelia.tvimc.JuegosPiques;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mibelia.tvimc.Customs.ActivityChatABS;
import com.mibelia.tvimc.Customs.BCTimer;
import com.mibelia.tvimc.Customs.CustomDialog;
import com.mibelia.tvimc.Interfaces.ChangeStatusInterfacePiques;
import com.mibelia.tvimc.Objects.JuegoPique;
import com.mibelia.tvimc.Objects.Pique;
import com.mibelia.tvimc.Piques;
import com.mibelia.tvimc.R;
import com.mibelia.tvimc.Retos.TileView;
import com.mibelia.tvimc.Utilities.Utils;
import com.mibelia.tvimc.Utilities.UtilsSocket;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the key listener of the tile view and as the callback target that ChangeStatusPiques
 * reports its result to.
 */
public class Retopuzzlepique extends ActivityChatABS implements View.OnKeyListener, ChangeStatusInterfacePiques{

	/**
	 * Shared by both solve paths (keys and touch), so the end of the "in" animation always leaves
	 * only mCompleteView on screen.
	 */
	private Animation.AnimationListener mCompleteAnimListener = new Animation.AnimationListener() {
        public void onAnimationEnd(Animation animation) {
            // The animation was done: show the full image and hide the tiles.
        	mCompleteView.setAlpha(255);
        	mTileView.setVisibility(View.GONE);
        }
        public void onAnimationRepeat(Animation animation) {
        }
        public void onAnimationStart(Animation animation) {
        }
   };
	
	private TileView mTileView;
	private ImageView mCompleteView;
	private ImageView background;
	private int mClickSound;
	private SoundPool mSoundPool;
	private int mApplauseSound;
	private Bitmap bitmapPuz;
	private String accion;
	private RelativeLayout rl_tile;
	private BCTimer BCchrono;
	private BCTimer.BCChronoInterface chronoListener;
	private TextView countDown;
	private Pique pique;
	private JuegoPique juego;
	/**
	 * Id of the last sound started by playSound, kept so onPause can stop it; 0 means nothing has
	 * played yet.
	 */
	private int streamID;
	private String nota;
	/**
	 * onCreate sets this to 0, which makes the touch solve path show the confirmation dialog
	 * instead of sending the score straight away.
	 */
	private int tiempo=0;
	private String idR;
	private LinearLayout ll_countdown;
	private LinearLayout ll_chrono;
	private AlertDialog.Builder builder;
	private JSONObject paramsJSON;
	private String friend_id;
	private AlertDialog.Builder builderError;
	/**
	 * totalMark grows by randomFactor on each timer tick, so it always holds ticks times
	 * randomFactor; getTValue divides the factor back out to recover the tick count.
	 */
	private int totalMark,randomFactor;
	/**
	 * imgPuzzle is the bitmap as loaded, bitmapPuz the square copy scaled to the tile area's width
	 * that TileView is given.
	 */
	private Bitmap imgPuzzle;
	private String url;
	private int size;
	private ProgressDialog pd;


	@Override
	protected void onDestroy() {
		mCompleteView.setImageBitmap(null);
		background.setImageBitmap(null);
		imgPuzzle = null;
		bitmapPuz = null;
		Utils.nullViewDrawablesRecursive(findViewById(R.id.RootView));
		ImageLoader.getInstance().clearMemoryCache(); 
		mSoundPool.release();
		System.gc();
		super.onDestroy();
	}
	
	@Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.slide_puzzle);
        // Registers this activity as the current context in the static field of UtilsSocket.
        UtilsSocket.contextActual = this;
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.puzzle));
        getSupportActionBar().setLogo(R.drawable.transparencia);
        
        // nextInt(98) gives 0 to 97, so the factor lies between 1 and 98 and is never zero, which
        // keeps the division in getTValue defined.
        randomFactor = new Random().nextInt(98)+1;
        
        mTileView = (TileView) findViewById(R.id.tile_view);
        rl_tile = (RelativeLayout) findViewById(R.id.rl_tile);
        background = (ImageView) findViewById(R.id.view_background);
        mTileView.requestFocus();
        mTileView.setOnKeyListener(this);
        mCompleteView = (ImageView) findViewById(R.id.complete_view);
        countDown = (TextView) this.findViewById(R.id.coutdown);
        ll_countdown = (LinearLayout) findViewById(R.id.ll_countDown);
        ll_chrono = (LinearLayout) findViewById(R.id.ll_chronometer);
        // Up to 4 sounds can play at once on the music stream; the click and applause sample ids
        // are kept for playSound.
        mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        mClickSound = mSoundPool.load(this, R.raw.click, 1);
        mApplauseSound = mSoundPool.load(this, R.raw.applause, 1);
        // Dialog shown after solving. The negative button ends with RESULT_CANCELED so the caller
        // can offer another try, and the neutral button sends paramsJSON, which crearParams must
        // have filled before this dialog is shown.
        builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.que_quieres)).setCancelable(false)
    	.setNegativeButton(getResources().getString(R.string.reintentar), new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int id) {
    			dialog.cancel();
    			Retopuzzlepique.this.setResult(RESULT_CANCELED);
    			Retopuzzlepique.this.finish();
    		}
    	})
    	.setNeutralButton(getResources().getString(R.string.enviar_puntuacion), new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int id) {
    			new ChangeStatusPiques<Retopuzzlepique>(Retopuzzlepique.this, Retopuzzlepique.this, idR, friend_id, paramsJSON.toString()).execute();
    		}
    	});
        
        // Dialog shown by changeStatusPique when sending fails with typeError 0; it lets the user
        // leave or resend the same paramsJSON.
        builderError = new AlertDialog.Builder(this);
        builderError.setMessage(getResources().getString(R.string.que_quieres)).setCancelable(false)
    	.setNegativeButton(getResources().getString(R.string.sal), new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int id) {
    			dialog.cancel();
    			Retopuzzlepique.this.setResult(RESULT_CANCELED);
    			Retopuzzlepique.this.finish();
    		}
    	})
		.setNeutralButton(getResources().getString(R.string.volver_enviar), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				new ChangeStatusPiques<Retopuzzlepique>(Retopuzzlepique.this, Retopuzzlepique.this, idR, friend_id, paramsJSON.toString()).execute();
			}
		});
		
		
        pique = Piques.piqueGeneral;
        
        // A missing challenge, a missing game or friend, malformed JSON or a missing url, size or
        // nota key all land in the catch, which shows an error toast and closes the activity.
        try{
   							
        	idR = pique.getJuego().getId();
        	friend_id =  pique.getAmigo().getId();
        	juego = pique.getJuego();
        	accion = juego.getData();
        	JSONObject json = new JSONObject(accion);
        	url = json.getString("url");
        	size = json.getInt("size");
   			nota = json.getString("nota");
   			tiempo = 0;
   			nota = json.getString("nota");
   			ll_chrono.setVisibility(View.GONE);
   			
			// The image load starts only after all fields above are set, because cargarImg needs
			// url and size.
			new CargarImagenes().execute();
   			
   						                		
   		}catch(Exception e){
   			e.printStackTrace();
   			if (!isFinishing()){
   				Toast.makeText(getApplicationContext(), getResources().getString(R.string.producido_error),Toast.LENGTH_LONG).show();
   			}
   			finish();
   		}
        
        
	}

	
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(rl_tile.getWidth(), rl_tile.getWidth());
        params.gravity = android.view.Gravity.CENTER;
        
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int densityDpi = dm.densityDpi;
        if(densityDpi==120){
        	params.setMargins(0, 10, 0, 0);
        }else if(densityDpi==160){
        	params.setMargins(0, 30, 0, 0);
        }else{
        	params.setMargins(0, 60, 0, 0);
        }
        rl_tile.setLayoutParams(params);
		super.onWindowFocusChanged(hasFocus);
	}



	@Override
    public void onResume() {

        super.onResume();
        // chronoListener is the listener stored by cargarImg; the timer only exists after the
        // image has loaded, and a solved puzzle is not timed again.
        if(BCchrono!=null && !mTileView.isSolved()){
        	BCchrono.startChrono(chronoListener);
        }
    }

    @Override
    public void onPause() {
    	if(streamID!=0){
    		mSoundPool.stop(streamID);
    	}
    	if(BCchrono!=null){
    		BCchrono.pauseChrono();
    	}
        super.onPause();
    }

  

    /**
     * Shows the tiles again, restarts the timer and starts a new game on the same bitmap with a
     * faint preview. totalMark is not cleared, and the new listener is not stored in
     * chronoListener, so onResume still restarts with the listener from cargarImg.
     */
    public void reset() {
    	mTileView.setVisibility(View.VISIBLE);
    	BCchrono.stopChrono();
		BCchrono.startChrono(new  BCTimer.BCChronoInterface() {
			
			@Override
			public void tickChrono(int mSeconds) {

				// Build.VERSION.SDK is the API level as a string. Above 8 the time is shown as
				// minutes:seconds, otherwise as plain seconds plus a suffix.
				if (Integer.valueOf(Build.VERSION.SDK) > 8) {			
					countDown.setText(String.format("%d:%d", 
										TimeUnit.MILLISECONDS.toMinutes(mSeconds*1000),
										TimeUnit.MILLISECONDS.toSeconds(mSeconds*1000) - 
										TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(mSeconds*1000))));         						        
								
				}else{
					countDown.setText(mSeconds+ getResources().getString(R.string.seg));
				}
				setTValue(1);
			}
			
			@Override
			public void endChrono() {
				
			}
		});
    	mTileView.newGame(1,bitmapPuz,size);
        mCompleteView.setImageBitmap(mTileView.getCurrentImage());
    	mCompleteView.setAlpha(50);
    	
    }
    
    @Override 
    public boolean onKey(View v,int keyCode, KeyEvent event) {

        boolean k = false;

        // Tiles can only move when the puzzle isn't solved
        if (!mTileView.isSolved()) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {

                boolean moved = false;

                // Move directions: 0 up, 1 down, 2 left, 3 right
                switch(keyCode) {

                case KeyEvent.KEYCODE_DPAD_UP:
                    moved = mTileView.move(0);
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    moved = mTileView.move(1);
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    moved = mTileView.move(2);
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    moved = mTileView.move(3);
                    break;
                default:
                    // Non-D-pad key presses return false so the system can still handle them.
                    return k;

                }

                if (moved) {

                    playSound(mClickSound);

                }

                // If the game is solved, show the completion image and play a sound.
                if (mTileView.checkSolved()) {

                    mCompleteView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.camera));
                    mCompleteView.setVisibility(View.VISIBLE);

                    Animation animation = AnimationUtils.loadAnimation(this,
                            R.anim.in);

                    animation.setAnimationListener(mCompleteAnimListener);

                    mCompleteView.startAnimation(animation);
                    playSound(mClickSound);
                    BCchrono.stopChrono();
                    crearParams();
                    // getTValue(totalMark) is the number of timer ticks, for example totalMark
                    // 1665 with randomFactor 37 gives 45.
                    builder.setMessage(getResources().getString(R.string.has_completado_reto)+ ": " + getTValue(totalMark) + " " + getResources().getString(R.string.segundos) +  ", " +  nota);
                    AlertDialog alert = builder.create();
                    if (!isFinishing()){alert.show();}
                    // With no attempts left, the retry button is hidden so the only choice is to
                    // send the score.
                    if(Piques.piqueGeneral.getIntentos() < 1){
                        alert.getButton(AlertDialog.BUTTON_NEGATIVE).setVisibility(View.GONE);
                    }


                }

                k = true;

            } else if (keyCode == KeyEvent.KEYCODE_BACK | keyCode == KeyEvent.KEYCODE_HOME) {
            	finish();
            	k = true;
            }

        }
        return k;

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);

        boolean k = false;

        if (mTileView.isSolved()) {
            k = false;
        } else {

            int action = event.getAction();

            switch(action) {
                case MotionEvent.ACTION_DOWN:
                	mTileView.grabTile(event.getX(), event.getY());
                    k = true;
                    break;
                case MotionEvent.ACTION_MOVE:
                	mTileView.dragTile(event.getX(), event.getY());
                    k = true;
                    break;
                case MotionEvent.ACTION_UP:
                	boolean moved = mTileView.dropTile(event.getX(), event.getY());
                    if (moved) {
                        playSound(mClickSound);

                    }

                    if (mTileView.checkSolved()) {
                    	

                        // Unlike the key path, the solved puzzle image itself is faded in here,
                        // and the applause sound plays instead of the click.
                        mCompleteView.setImageBitmap(mTileView.getCurrentImage());
                        mCompleteView.setVisibility(View.VISIBLE);

                        Animation animation = AnimationUtils.loadAnimation(this,
                                R.anim.in);

                        animation.setAnimationListener(mCompleteAnimListener);

                        mCompleteView.startAnimation(animation);
                        BCchrono.stopChrono();
                        playSound(mApplauseSound);
                        
                        if(tiempo==0){
                        	crearParams();
                			builder.setMessage(getResources().getString(R.string.has_completado_reto)+ ": " + getTValue(totalMark) + " " + getResources().getString(R.string.segundos) +  ", " +  nota);
                			// This replaces the neutral button set in onCreate with a "finish"
                			// label; both versions send the same paramsJSON.
                			builder.setNeutralButton(getResources().getString(R.string.terminar), new DialogInterface.OnClickListener() {
                        		public void onClick(DialogInterface dialog, int id) {
                        			new ChangeStatusPiques<Retopuzzlepique>(Retopuzzlepique.this, Retopuzzlepique.this, idR, friend_id, paramsJSON.toString()).execute();
                        		}
                        	});

                			AlertDialog alert = builder.create();
                			if (!isFinishing()){alert.show();}
                			// The button is fetched after show, since an AlertDialog creates its
                			// buttons when it is shown.
                			Button btn = alert.getButton(AlertDialog.BUTTON_NEGATIVE);

                			if(Piques.piqueGeneral.getIntentos() < 1){
                				btn.setVisibility(View.GONE);
                			}
                        }else{
                        	// Sends the score without asking, hiding the countdown while the
                        	// request runs.
                        	crearParams();
                        	ll_countdown.setVisibility(View.INVISIBLE);
                        	new ChangeStatusPiques<Retopuzzlepique>(this, this, idR, friend_id, paramsJSON.toString()).execute();
                        }

                    }

                    k = true;

                    break;
            }

        }

        return k;
    }
    
    /**
     * Builds the score sent to the server as a fresh object: type "puzzlepique" and mark equal to
     * the tick count. A JSONException is only printed and leaves whatever keys were added.
     */
    public void crearParams(){
    	try{
    		paramsJSON = new JSONObject();
   			paramsJSON.put("type", "puzzlepique");
   			paramsJSON.put("mark", getTValue(totalMark));
   		}catch(JSONException e){e.printStackTrace();}
    }
    
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}
    private void playSound(int sound) {

        AudioManager mgr = (AudioManager) getSystemService(AUDIO_SERVICE);
        float streamVolume = mgr.getStreamVolume(AudioManager.STREAM_MUSIC) / (float) mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The current music-stream volume, as a fraction of its maximum, is both the left and the right volume.
        streamID = mSoundPool.play(sound, streamVolume, streamVolume, 1, 0, 1f);

    }
    
    /**
     * Starts a new game and, while the result is already solved, recurses to start another, so
     * play never begins on a finished board.
     */
    public void checkInicial(){
    	mTileView.newGame(1,bitmapPuz,size);
    	if(mTileView.checkInitialSolved()){
    		checkInicial();
    	}
    	
    }

	@Override
	public void changeStatusPique(boolean result, int typeError, String error,
			int resultado, String friend_mark, String user_mark) {
		if(result){
			
			Piques.piqueGeneral.setUser_status(3); //Cambio el estado del pique
			Piques.piqueGeneral.setGame_status(resultado+""); // Cambio el estado del juego
			Piques.piqueGeneral.setUser_mark(user_mark); //Pongo la nota del usuario
			Piques.piqueGeneral.setFriend_mark(friend_mark); //Pongo la nota del amigo
			// With the friend's mark present, the updated challenge is broadcast with its MD5
			// under ACTUALIZA_LISTA. Otherwise only its date text is set to the "now" string.
			if(!friend_mark.equals("")){
				sendBroadcast(new Intent().setAction("ACTUALIZA_LISTA").putExtra("MD5", Piques.piqueGeneral.getMd5()).putExtra("pique", Piques.piqueGeneral));
			}else{
				Piques.piqueGeneral.setFecha(getResources().getString(R.string.ahora));
			}
			
			finish();
		}else{
			if(typeError==0){
				AlertDialog alert = builderError.create();
	    		alert.setTitle(getResources().getString(R.string.atencion));
	    		alert.setMessage(error + " " + getResources().getString(R.string.que_quieres));
	    		if (!isFinishing()){alert.show();}
			}else{
				new CustomDialog(this).textDialogWithExit(error).show();
			}
		}
		
	}
	
	/**
	 * Reverses setTValue by integer division; totalMark is always a multiple of randomFactor, so
	 * no remainder is lost.
	 */
	private int getTValue(int value){
    	return value/randomFactor;
    }
    private void setTValue(int value){
    	totalMark+=(randomFactor*value);
    }
    
    /**
     * Runs on the UI thread after the tile area has its size, because the loaded image is scaled
     * to rl_tile's width. A null url shows an error toast and finishes at once.
     */
    public void cargarImg() {
		
		if(url != null){
			
			// The target size is taken from mCompleteView's current width and height, and no
			// display options are passed.
			ImageLoader.getInstance().loadImage(url, new ImageSize(mCompleteView.getWidth(), mCompleteView.getHeight()), null, new ImageLoadingListener() {

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
				}

				@Override
				public void onLoadingComplete(String imageUri, View view,Bitmap loadedImage) {
					imgPuzzle = loadedImage;
					// Scaled without filtering to a square of the tile area's width, matching the
					// square that onWindowFocusChanged gives rl_tile.
					bitmapPuz = Bitmap.createScaledBitmap(imgPuzzle,rl_tile.getWidth(),rl_tile.getWidth(),false);
					checkInicial();
        			mCompleteView.setImageBitmap(mTileView.getCurrentImage());
					mCompleteView.setAlpha(50);
					background.setVisibility(View.VISIBLE);
					BCchrono = new BCTimer();
					// The listener is kept in chronoListener so onResume can restart the same
					// timer after a pause; each tick adds one randomFactor to totalMark.
					BCchrono.startChrono(chronoListener = new  BCTimer.BCChronoInterface() {
						
						@Override
						public void tickChrono(int mSeconds) {

							if (Integer.valueOf(Build.VERSION.SDK) > 8) {			
								// mSeconds times 1000 is treated as milliseconds. For example, 125
								// gives 2 minutes and 125 minus 120 = 5 seconds, shown as "2:5"
								// without zero padding.
								countDown.setText(String.format("%d:%d", 
													TimeUnit.MILLISECONDS.toMinutes(mSeconds*1000),
													TimeUnit.MILLISECONDS.toSeconds(mSeconds*1000) - 
													TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(mSeconds*1000))));         						        
											
							}else{
								countDown.setText(mSeconds+ getResources().getString(R.string.seg));
							}
							setTValue(1);
						}
						
						@Override
						public void endChrono() {
							
						}
					});	
					
					// The progress dialog opened in CargarImagenes closes here, after the
					// image has arrived, or when the load fails.
					pd.dismiss();
				}

				@Override
				public void onLoadingFailed(String imageUri, View view,FailReason failReason) {
					// A failed load closes the progress dialog and ends the activity with an error toast.
					pd.dismiss();
					if (!isFinishing()){Toast.makeText(getApplicationContext(), getResources().getString(R.string.producido_error),Toast.LENGTH_LONG).show();}
					finish();
				}

				@Override
				public void onLoadingStarted(String imageUri, View view) {
				}
			});
									
			
		}else{
			if (!isFinishing()){Toast.makeText(getApplicationContext(), getResources().getString(R.string.producido_error),Toast.LENGTH_LONG).show();}
			finish();
		}
		
	}
	
	/**
	 * doInBackground does no work. The task only shows the progress dialog before cargarImg runs
	 * on the UI thread, once the tile area has been laid out, since the loaded image is scaled to
	 * its width.
	 */
	private class CargarImagenes extends AsyncTask<Void, Void, Void>{

		@Override
		protected void onPreExecute() {
			// The dialog is stored in pd so cargarImg's loading callbacks can dismiss it.
			pd = new ProgressDialog(Retopuzzlepique.this);
			pd.setMessage(getResources().getString(R.string.cargando_imagenes));
			if (!isFinishing()){pd.show();}
		}

		@Override
		protected Void doInBackground(Void... params) {

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// post queues cargarImg until after the pending layout pass, so rl_tile and
			// mCompleteView have real sizes when it runs.
			rl_tile.post(new Runnable(){public void run(){cargarImg();}});
		}
	}


}
