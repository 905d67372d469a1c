/*
 * Runs a timed memory-pairs game for the challenge held in Piques.piqueGeneral, whose data is JSON
 * with a note, a cover image URL and a list of face URLs. While a progress dialog shows, the eight
 * face images are loaded one after another and then the cover, after which the timer starts and
 * the 16-cell grid is filled. Touches are hit-tested against the cached bounds of the grid
 * children, and the shared fields pres, before, count and nParejas track which cards are open and
 * how many pairs are found. After eight pairs the elapsed seconds are sent through
 * ChangeStatusPiques, and its outcome comes back through changeStatusPique.
 */
package com.mibelia.tvimc.JuegosPiques;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mibelia.tvimc.Adapters.GridAdapterParejas;
import com.mibelia.tvimc.Customs.ActivityChatABS;
import com.mibelia.tvimc.Customs.BCTimer;
import com.mibelia.tvimc.Customs.CustomDialog;
import com.mibelia.tvimc.Interfaces.ChangeStatusInterfacePiques;
import com.mibelia.tvimc.Objects.JuegoPique;
import com.mibelia.tvimc.Objects.Pique;
import com.mibelia.tvimc.Objects.TopoCell;
import com.mibelia.tvimc.Piques;
import com.mibelia.tvimc.R;
import com.mibelia.tvimc.Utilities.Utils;
import com.mibelia.tvimc.Utilities.UtilsSocket;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Retoparejaspique extends ActivityChatABS implements ChangeStatusInterfacePiques{

	private GridView parejas;
	private ArrayList<String> listUrls = new ArrayList<String>();
	private JSONArray urls;
	/**
	 * Set when the challenge JSON cannot be read; onCreate then closes the activity without
	 * loading any image.
	 */
	private boolean fallo;
	private AlertDialog.Builder builder;
	private ArrayList<Bitmap> images;
	private TextView countDown;
	private GridAdapterParejas adaptador;
	private String tapa;
	private Bitmap tapaBit;
	private BCTimer BCchrono;
	/**
	 * Random factor from 1 to 98, since nextInt(98) returns 0 to 97 and one is added.
	 */
	private int ran;
	private boolean primera;
	private int tiempo;
	private String nota;
	private String idR;
	private String friend_id;
	private String accion;
	private JSONObject paramsJSON;
	/**
	 * Running tick total kept as seconds times ran; getTValue divides it back into seconds.
	 */
	private int pOcu;
	private LinearLayout ll_countdown;
	private LinearLayout ll_chrono;
	private ProgressDialog pd;
	private Pique pique;
	private JuegoPique juego;
	private AlertDialog.Builder builderError;



    @Override
    protected void onDestroy() {
        // Drops the bitmaps from all 16 cached cells; cells not yet cached by registerParejas are
        // still null and are skipped.
        for (int i=0; i<16; i++) {
            if (imagePareja[i] != null) {
                imagePareja[i].setImageBitmap(null);
            }
        }


        // Pending reveal and re-cover Runnables are dropped here so they never run against the
        // fields nulled just below.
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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.retoparejas);
		UtilsSocket.contextActual = Retoparejaspique.this;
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


		builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.que_quieres))
				.setCancelable(false)
				.setNegativeButton(getResources().getString(R.string.reintentar), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						finish();
					}
				});

		// On a failed send, the neutral button resends the same paramsJSON that crearParams built
		// for the finished game.
		builderError = new AlertDialog.Builder(this);
		builderError.setMessage(getResources().getString(R.string.que_quieres))
				.setCancelable(false)
				.setNegativeButton(getResources().getString(R.string.sal), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						finish();
					}
				})
				.setNeutralButton(getResources().getString(R.string.volver_enviar), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						new ChangeStatusPiques<Retoparejaspique>(Retoparejaspique.this, Retoparejaspique.this, idR, friend_id, paramsJSON.toString()).execute();

					}
				});
			// Needs the keys nota, tapa and urls; if any is missing, or piqueGeneral has no game
			// or friend, fallo is set.
			try {
				pique = Piques.piqueGeneral;
				idR = pique.getJuego().getId();
				friend_id = pique.getAmigo().getId();
				juego = pique.getJuego();
				accion = juego.getData();

				JSONObject json = new JSONObject(accion);
				nota = json.getString("nota");
				tapa = json.getString("tapa");
				tiempo = 0;
				urls = json.getJSONArray("urls");
			} catch (Exception e) {
				e.printStackTrace();
				fallo = true;

			}

			// Each URL is copied separately, so one unreadable entry is logged and skipped while
			// the rest are kept.
			if (urls != null){
				for (int i = 0; i < urls.length(); i++) {
					try {
						listUrls.add(urls.get(i).toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}


		ll_countdown.setVisibility(View.VISIBLE);
		ll_chrono.setVisibility(View.INVISIBLE);
		if (!fallo) {
			new CargarImagenes().execute();
		}else{
			finish();
		}

		// Drives one game turn per finger-down; every event is consumed, because the listener
		// always returns true.
		parejas.setOnTouchListener(new View.OnTouchListener() {


			
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				if (event.getAction() == MotionEvent.ACTION_DOWN){
				
				final int position = registerParejas(event);

				if (position != -1){

					// At most two cards are open in one turn; count goes back to zero after a
					// match or once the 500 ms re-cover runs.
					if (count<2){
					count++;
					// The face is shown 200 ms after the tap, and the cell's tag is used as an
					// index into images, so tags must lie between 0 and 7.
					if (!pres[position]){
						mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                imagePareja[position].setImageBitmap(images.get((Integer) imagePareja[position].getTag()));
                            }
                        }, 200);
					}
					// First card of the turn: it is remembered along with its position. Tapping a
					// card that is already open resets count instead.
					if (before == null) {

			
							if (!pres[position]) {
								before = imagePareja[position];
								pres[position] = true;
								posAnt=position;
							} else {
								count = 0;
							}
						
					}else{
						if (!pres[position]){
					// Tags are compared with == (the same object), not by equals.
					if(before.getTag()==imagePareja[position].getTag()){
			
						nParejas++;
						count=0;
						pres[posAnt]=true;
						pres[position]=true;
						before = null;
						
						
						
						
						

						
						// Eight pairs clear all 16 cells. For example, with ran = 7 and 45 ticks,
						// pOcu is 315 and the score is 315 / 7 = 45 seconds.
						if (nParejas == 8){
							if (tiempo!=0){	
							
							crearParams();
							BCchrono.stopChrono();
							countDown.setText("");
							
						
							new ChangeStatusPiques<Retoparejaspique>(Retoparejaspique.this, Retoparejaspique.this, idR, friend_id, paramsJSON.toString()).execute();
						}
							else{
							
							
							
								 BCchrono.stopChrono();
								 crearParams();
								builder.setMessage(getResources().getString(R.string.has_completado_reto) + ": "
										+ getTValue(pOcu) + " " + getResources().getString(R.string.segundos) + ", " + nota);
								builder.setNeutralButton(getResources().getString(R.string.enviar_puntuacion), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										new ChangeStatusPiques<Retoparejaspique>(Retoparejaspique.this, Retoparejaspique.this, idR, friend_id, paramsJSON.toString()).execute();
									}
								});


								AlertDialog alert = builder.create();
								if (!isFinishing()){
									alert.show();
								}
								// The negative button closes the activity; it is hidden when the
								// challenge has fewer than one attempt left.
								Button btn = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
								if(Piques.piqueGeneral.getIntentos()<1){
									btn.setVisibility(View.GONE);
								}
							}
						}
					}else{
						// A mismatch stays visible for 500 ms and then both cards show the cover
						// again. Their pres flags are cleared at once, below, not when the
						// Runnable runs.
						mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                before.setImageBitmap(tapaBit);
                                imagePareja[position].setImageBitmap(tapaBit);
                                count = 0;
                                before = null;
                            }
                        }, 500);
						pres[posAnt]=false;
						pres[position]=false;
						
					}
					}else{
						// A tap while two cards are already open only sets count to 1; nothing is
						// revealed.
						count=1;
					}
				}
			}
				
				}
				
				}
				return true;
			}

			
	

		});
		
		
		ran = new Random().nextInt(98) + 1;

	}
	
	


	private int lastPositionLetter;
	/**
	 * Sixteen cells holding each value from 0 to 7 twice; the values index the eight loaded face
	 * images.
	 */
	private Integer[] solutionArray = new Integer[] { 0, 0, 1, 2, 3, 4, 5, 6,7,1,2,3,4,5,6,7};
	private int var;

	/**
	 * pres[i] is true while cell i is face-up, either as the open first card or as part of a found
	 * pair.
	 */
	private boolean[] pres = new boolean[16];

	/**
	 * First card of the current turn and its position; null while no card is waiting for a
	 * partner.
	 */
	private ImageView before = null;
	private int posAnt;
	private int nParejas = 0;
	private int count = 0;
    private Handler mHandler = new Handler();


	private Matrix matrix = new Matrix();
	/**
	 * Grid children keyed by position, filled by registerParejas on the first touch after the
	 * adapter is set.
	 */
	private Hashtable<Integer, TopoCell> cells = new Hashtable<Integer, TopoCell>();
	
	private ImageView[] imagePareja = new ImageView[16];
	
	
	/**
	 * Returns the index of the first grid child whose cached bounds contain the touch point, or -1
	 * when the touch lands between or outside cells. Bounds are read as left, top, right and
	 * bottom at indices 0 to 3, and the edges count as inside.
	 */
	private int registerParejas(MotionEvent event) {
			

		// The children are cached only once. The cover-load callback sets primera back to false,
		// so they are read again after a new adapter is set.
		if (primera == false) {
			
			for (int i = 0; i < parejas.getChildCount(); i++) {
				
				cells.put(i, new TopoCell(
						(ImageView) parejas.getChildAt(i)));
			
				imagePareja[i] =(ImageView) parejas.getChildAt(i);
			}
			primera = true;
			
		}


		
		for (int i = 0; i < parejas.getChildCount(); i++) {
			if ((int) event.getX() >= cells.get(i).getLocation()[0]
					&& (int) event.getX() <= cells.get(i).getLocation()[2]
					&& (int) event.getY()+0 >= cells.get(i).getLocation()[1]-0
			&& (int) event.getY()+0 <= cells.get(i).getLocation()[3]+0) {
				
				lastPositionLetter = i;
				return lastPositionLetter;
			}
		
	}
		return -1;
	}

	/**
	 * Builds the score payload, for example {"type":"parejaspique","mark":45}. It must run before
	 * any ChangeStatusPiques call, which reads paramsJSON.
	 */
	public void crearParams(){
		
		try {
			paramsJSON = new JSONObject();
			
		
			paramsJSON.put("type","parejaspique");
			paramsJSON.put("mark",getTValue(pOcu));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	

  

	/**
	 * Restarts the timer and deals a new grid with zero pairs found and no open cards. This does
	 * nothing until the cover has loaded, because BCchrono is created only then.
	 */
	public void reset() {

        if (BCchrono != null) {
            BCchrono.startChrono(new BCTimer.BCChronoInterface() {
                @Override
                public void tickChrono(int sec) {
                    // Build.VERSION.SDK is a string that is parsed to compare the API level. For
                    // sec = 75, the milliseconds give 1 minute, and 75 - 60 leaves 15, shown as
                    // "1:15".
                    if (Integer.valueOf(android.os.Build.VERSION.SDK) > 8) {
                        countDown
                                .setText(String.format(
                                        "%d:%d",
                                        TimeUnit.MILLISECONDS.toMinutes((sec * 1000)),
                                        TimeUnit.MILLISECONDS.toSeconds((sec * 1000))
                                                - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS
                                                .toMinutes((sec * 1000)))));
                    } else {

                        countDown.setText(sec + getResources().getString(R.string.seg));
                    }
                    // Every tick adds one second, scaled by ran, to pOcu.
                    setTValue(1);
                }

                @Override
                public void endChrono() {

                }
            });
            count = 0;
            Utils.shuffleArray(solutionArray);

            adaptador = new GridAdapterParejas(this, solutionArray, tapaBit);

            parejas.setAdapter(adaptador);

            nParejas = 0;

            pres = new boolean[16];
        }
    }

    /**
     * Back and Home both reset the game and then close the activity, instead of using the default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                || keyCode == KeyEvent.KEYCODE_HOME) {
            reset();
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Restarts the timer with the same tick handler after a pause. On the first resume, BCchrono
     * is still null.
     */
    @Override
	public void onResume(){
		super.onResume();
		if (BCchrono != null) {
            BCchrono.startChrono(new BCTimer.BCChronoInterface() {
                @Override
                public void tickChrono(int sec) {
                    if (Integer.valueOf(android.os.Build.VERSION.SDK) > 8) {
                        countDown
                                .setText(String.format(
                                        "%d:%d",
                                        TimeUnit.MILLISECONDS.toMinutes((sec * 1000)),
                                        TimeUnit.MILLISECONDS.toSeconds((sec * 1000))
                                                - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS
                                                .toMinutes((sec * 1000)))));
                    } else {

                        countDown.setText(sec + getResources().getString(R.string.seg));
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
	public void onPause(){
		super.onPause();
		if (BCchrono != null) {
			BCchrono.pauseChrono();
		}
	}

    /**
     * Loads the eight face images one after another, then the cover. It expects at least eight
     * URLs; a failed load closes the activity.
     */
    public void imageTask() {
        // var counts the faces loaded so far. Each success adds its bitmap and calls this method
        // again, so images keeps the order of listUrls.
        if (var < 8) {

            ImageLoader.getInstance().loadImage(listUrls.get(var), null, null, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    if (!isFinishing()) {
                        pd.dismiss();
                        finish();
                    }
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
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

        } else {
            // The cover is requested at 80x80; its failure also closes the activity.
            ImageLoader.getInstance().loadImage(tapa, new ImageSize(80, 80), null, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    if (!isFinishing()) {
                        pd.dismiss();
                        finish();
                    }
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // parejas is nulled in onDestroy, so a cover arriving after destruction is
                    // ignored.
                    if (parejas == null) {
                        return;
                    }
                    tapaBit = loadedImage;
                    // Forces registerParejas to cache the children of the new adapter.
                    primera = false;
                    BCchrono = new BCTimer();
                    BCchrono.startChrono(new BCTimer.BCChronoInterface() {
                        @Override
                        public void tickChrono(int sec) {
                            if (Integer.valueOf(Build.VERSION.SDK) > 8) {
                                countDown
                                        .setText(String.format(
                                                "%d:%d",
                                                TimeUnit.MILLISECONDS.toMinutes((sec * 1000)),
                                                TimeUnit.MILLISECONDS.toSeconds((sec * 1000))
                                                        - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS
                                                        .toMinutes((sec * 1000)))));
                            } else {

                                countDown.setText(sec + getResources().getString(R.string.seg));
                            }
                            setTValue(1);
                        }

                        @Override
                        public void endChrono() {

                        }
                    });

                    Utils.shuffleArray(solutionArray);

                    adaptador = new GridAdapterParejas(Retoparejaspique.this, solutionArray, tapaBit);

                    parejas.setAdapter(adaptador);
                    pd.dismiss();
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });
        }


    }

    private void loadImages() {
        images = new ArrayList<Bitmap>();

        imageTask();
    }

	/**
	 * Shows the progress dialog before work starts. doInBackground does nothing, so onPostExecute
	 * starts the image chain on the main thread right away.
	 */
	private class CargarImagenes extends AsyncTask<Void, Void, Void> {

	
		protected void onPreExecute() {
			pd = new ProgressDialog(Retoparejaspique.this);
			pd.setMessage(getResources().getString(R.string.cargando_imagenes));
			if (!isFinishing()){
			pd.show();
			}

		}

		
		protected Void doInBackground(Void... unused) {
			
			return null;
		}

		protected void onPostExecute(Void unused) {

			loadImages();

		
		}
	}

	/**
	 * Turns the scaled total back into seconds using integer division by ran.
	 */
	private int getTValue(int t){
		return t/ran;
	}
	
	// The elapsed seconds are kept multiplied by a random factor
	private void setTValue(int t){
		pOcu += t*ran;
	}


    /**
     * Called with the server's answer to ChangeStatusPiques. On success it stores the new status,
     * result and both marks on piqueGeneral and then closes.
     */
    @Override
    public void changeStatusPique(boolean result, int typeError, String error, int resultado, String friend_mark, String user_mark) {
        if (result) {
            Piques.piqueGeneral.setUser_status(3);
            Piques.piqueGeneral.setGame_status(String.valueOf(resultado));
            Piques.piqueGeneral.setUser_mark(user_mark);
            Piques.piqueGeneral.setFriend_mark(friend_mark);

            // A non-empty friend mark triggers the ACTUALIZA_LISTA broadcast carrying the MD5 and
            // the pique. Otherwise only the date is set to the "now" string.
            if (!friend_mark.equals("")) {
                sendBroadcast(new Intent().setAction("ACTUALIZA_LISTA").putExtra("MD5", Piques.piqueGeneral.getMd5()).putExtra("pique", Piques.piqueGeneral));
            }else{
                Piques.piqueGeneral.setFecha(getResources().getString(R.string.ahora));
            }
            finish();


        } else {
            // Error type 0 offers a resend through builderError. Any other type shows a dialog
            // with exit instead.
            if (typeError == 0) {

                AlertDialog alert = builderError.create();
                alert.setTitle(getResources().getString(R.string.atencion));
                alert.setMessage(error + " " + getResources().getString(R.string.que_quieres));
                if (!isFinishing()){
                alert.show();
                }

            } else {
                new CustomDialog(this).textDialogWithExit(error).show();
            }
        }
    }

}
