/*
 * Runs a memory challenge in which numbered tiles appear on a 3x3 grid during a countdown, are
 * then turned face down, and must be tapped in ascending order. onCreate reads the challenge data
 * from Piques.piqueGeneral. CargarImagenes and cargarImg then load the reverso image (numbers
 * showing) and the dorso image (numbers hidden) one after the other, and only then do
 * generaTablero and countDown start the first level. When the countdown ends, ocultarTexto hides
 * the numbers and attaches the shared click listener. That listener checks each tap against the
 * sorted values and calls comprobar to advance the level. A wrong tap offers to send the level
 * reached through ChangeStatusPiques, whose outcome arrives in changeStatusPique.
 */
package com.mibelia.tvimc.JuegosPiques;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mibelia.tvimc.Customs.ActivityChat;
import com.mibelia.tvimc.Customs.CustomDialog;
import com.mibelia.tvimc.Interfaces.ChangeStatusInterfacePiques;
import com.mibelia.tvimc.Objects.JuegoPique;
import com.mibelia.tvimc.Objects.Pique;
import com.mibelia.tvimc.Piques;
import com.mibelia.tvimc.R;
import com.mibelia.tvimc.Utilities.AnimacionFlip;
import com.mibelia.tvimc.Utilities.Utils;
import com.mibelia.tvimc.Utilities.UtilsSocket;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class Retoretentivapique extends ActivityChat implements
		ChangeStatusInterfacePiques {
	private Handler mHandler = new Handler();
	/**
	 * Number of tiles on the board; it starts at 4, grows by one per level up to 9, and sizes
	 * arrayText and arrayTagOrdenado.
	 */
	private int numCuadros = 4;
	private LinearLayout ll, ll_general;
	private TextView[] arrayText;
	private TextView contadorText, nivelTxt;
	private AnimacionFlip rotation;
	/**
	 * arrayTag holds 0 to maxNum-1 in shuffled order, and its first numCuadros entries are the
	 * current board's numbers; arrayTagOrdenado holds those same numbers sorted, which is the
	 * order taps must follow.
	 */
	private Integer[] arrayTag, arrayTagOrdenado;
	/**
	 * count indexes tiles and contador indexes grid cells while generaTablero runs, and both are
	 * reset afterwards; contadorAciertos counts correct taps in this level and is the next index
	 * into arrayTagOrdenado.
	 */
	private int count = 0, contador, numCuadFila, contadorAciertos,densityDpi;
	private int maxNum = 50, nivel = 1;
	private AlertDialog.Builder builder, builderError;
	private String idR, reverso, dorso, friend_id, nota;
	private ProgressDialog pd;
	private Typeface tf;
	private JuegoPique juego;
	private Pique pique;
	/**
	 * One flag per grid cell, row by row, filled by loadGrid; true means the cell holds a tile.
	 */
	private boolean config[];
	public Bitmap imgDorso, imgReverso;
	private String accion;
	private JSONObject paramsJSON;
	private ImageView tuto;
	private View.OnClickListener click;
	/**
	 * Milliseconds the numbers stay visible; comprobar adds 500 per level, so level 3 shows them
	 * for 5000 ms.
	 */
	private long tiempoRetener = 4000;
	private CountDownTimer timer;
	
	/**
	 * Cancels the timer and drops every pending handler runnable so the delayed flip and
	 * result-dialog steps cannot run on a destroyed screen, then releases both bitmaps and
	 * ImageLoader's memory cache.
	 */
	protected void onDestroy() {

		
		rotation = null;
		if (timer != null) {
			timer.cancel();
		}
		mHandler.removeCallbacksAndMessages(null);
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
		
		imgDorso = null;
		imgReverso = null;
		ImageLoader.getInstance().clearMemoryCache();
		System.gc();
		super.onDestroy();
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reto_retentiva);
		UtilsSocket.contextActual = this;
		tf = Typeface.createFromAsset(getApplicationContext().getAssets(),
				"fonts/dido.otf");
		final DisplayMetrics dm = getResources().getDisplayMetrics();
		densityDpi = dm.densityDpi;
		// The third AnimacionFlip argument is picked by exact screen density; any density other
		// than 120, 160 and 320 uses 50.
		if (densityDpi==120) {
			rotation = new AnimacionFlip(0, 180, 25, 0);
		} else if (densityDpi==160) {
			rotation = new AnimacionFlip(0, 180, 32, 0);
		} else if (densityDpi==320) {
			rotation = new AnimacionFlip(0, 180, 70, 0);
		} else {
			rotation = new AnimacionFlip(0, 180, 50, 0);
		}
        // The click handler waits 220 ms, just past this 200 ms flip, before changing the tile's
        // face.
        rotation.setDuration(200);
        rotation.setInterpolator(new AccelerateInterpolator());
        rotation.setFillEnabled(true);
		// Game-over dialog, whose negative button closes the screen; its message and neutral send
		// button are set again on each wrong tap.
		builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.que_quieres))
				.setCancelable(false)
				.setNegativeButton(getResources().getString(R.string.reintentar),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();

								finish();
							}
						});
		// Shown when sending the score fails with typeError 0; the neutral button rebuilds
		// paramsJSON and resends, and the negative button closes the screen.
		builderError = new AlertDialog.Builder(this);
		builderError.setMessage(getResources().getString(R.string.que_quieres))
				.setCancelable(false)
				.setNegativeButton(getResources().getString(R.string.sal),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();

								finish();

							}
						})
				.setNeutralButton(
						getResources().getString(R.string.volver_enviar),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								crearParams();
								new ChangeStatusPiques<Retoretentivapique>(
										Retoretentivapique.this,
										Retoretentivapique.this, idR, friend_id,
										paramsJSON.toString()).execute();
							}
						});

		// Piques.piqueGeneral must be set before this screen opens, since the ids, the attempts
		// left and the result all go through it.
		pique = Piques.piqueGeneral;

		idR = pique.getJuego().getId();
		friend_id = pique.getAmigo().getId();
		juego = pique.getJuego();
		accion = juego.getData();
		// The data is JSON with reverso and dorso, which are handed to ImageLoader, and nota,
		// which is appended to the game-over message; a parse error is swallowed and leaves these
		// fields null.
		try {
			JSONObject json = new JSONObject(accion);
			reverso = json.getString("reverso");
			dorso = json.getString("dorso");
			nota = json.getString("nota");
		} catch (Exception e) {
		}

		contadorText = (TextView) findViewById(R.id.contador);
		nivelTxt = (TextView) findViewById(R.id.nivel);
		nivelTxt.setText(getResources().getString(R.string.nivel)+": " + nivel);
		ll_general = (LinearLayout) findViewById(R.id.ll_general);
		ll_general.setGravity(Gravity.CENTER);
		// The values 0 to 49 are distinct, so no two tiles on a board share a number.
		arrayTag = new Integer[maxNum];
		arrayText = new TextView[numCuadros];
		arrayTagOrdenado = new Integer[numCuadros];
		config = new boolean[9];
		for (int i = 0; i < maxNum; i++) {
			arrayTag[i] = i;
		}
		Utils.shuffleArray(arrayTag);
		// Tiles get this listener only from ocultarTexto, so taps count only after the numbers are
		// hidden.
		click = new View.OnClickListener() {
			public void onClick(final View v) {
				if (v != null) {
					v.startAnimation(rotation);
				}
				// Runs after the flip ends; the tapped tile shows its number again before the tap
				// is judged.
				mHandler.postDelayed(new Runnable() {
					public void run() {
						if (v != null) {
							v.setBackgroundDrawable(new BitmapDrawable(
									imgReverso));
							((TextView) v).setText(""+v.getTag());
							
						}
						// Tiles have to be turned in ascending order of their numbers
						if (arrayTagOrdenado[contadorAciertos] == Integer
								.parseInt(""+v.getTag())) {

							// Example: tiles 37, 5, 21 and 12 give arrayTagOrdenado [5, 12, 21,
							// 37]; tapping 5 and then 12 brings contadorAciertos to 2, and
							// comprobar moves on only at 4.
							contadorAciertos++;
							comprobar();

						} else {
							
							// The message reports the level on which the wrong tap happened,
							// followed by nota.
							builder.setMessage(getResources().getString(R.string.llegado_nivel)+" "+nivel+", "+nota);
							builder.setNeutralButton(getResources().getString(R.string.enviar_puntuacion), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									crearParams();
									new ChangeStatusPiques<Retoretentivapique>(
											Retoretentivapique.this,
											Retoretentivapique.this, idR, friend_id,
											paramsJSON.toString()).execute();
								}
							});
							pd.setMessage(getResources().getString(R.string.cargando));
			                pd.show();
			                // The progress dialog stays for 320 ms before the result dialog.
			                // getButton is read after show, and the negative button is hidden when
			                // piqueGeneral has fewer than 1 intentos.
			                mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									pd.dismiss();
									AlertDialog alert = builder.create();
									if (!isFinishing()) {
										alert.show();
									}
									Button btn = alert
											.getButton(DialogInterface.BUTTON_NEGATIVE);
									if (btn != null && Piques.piqueGeneral.getIntentos() < 1) {
										btn.setVisibility(View.GONE);
									}
								}
							}, 320);
						}
					}
				}, 220);
			}

		};
		// The board is built only once both images have loaded.
		new CargarImagenes().execute();
	}

	/**
	 * doInBackground does nothing, so the task's effect is to create and show pd on the UI thread
	 * before cargarImg runs; the wrong-tap path reuses this same pd.
	 */
	private class CargarImagenes extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(Retoretentivapique.this);
			pd.setMessage(getResources()
					.getString(R.string.cargando_imagenes));
			if (!isFinishing()) {
				pd.show();
			}
		}

		@Override
		protected Void doInBackground(Void... arg0) {

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			cargarImg();
		}

	}

	/**
	 * Runs after each correct tap and acts only once all numCuadros tiles are found. It then
	 * reshuffles, raises the level, grows the board up to 9 tiles and reallocates the arrays to
	 * the new size before generaTablero fills them. It also swaps the level label for the counter,
	 * lengthens the viewing time and restarts the countdown.
	 */
	private void comprobar() {
		if (contadorAciertos == numCuadros) {
			Utils.shuffleArray(arrayTag);
			nivel = nivel + 1;
			if (numCuadros < 9) {
				numCuadros = numCuadros + 1;
			}
			contadorAciertos = 0;
			arrayText = new TextView[numCuadros];
			arrayTagOrdenado = new Integer[numCuadros];
			ll_general.removeAllViews();
			nivelTxt.setVisibility(View.GONE);
			contadorText.setVisibility(View.VISIBLE);
			tiempoRetener = tiempoRetener + 500;
			generaTablero();
			countDown();
		}

	}

	/**
	 * Calls loadGrid and then walks the 9 cells row by row. Cells flagged in config take the next
	 * shuffled number; the others are invisible TextViews that keep the grid shape. Finally it
	 * sorts the numbers into tap order.
	 */
	private void generaTablero() {
		loadGrid();
		for (int j = 0; j < 3; j++) {

			numCuadFila = 3;
			ll = new LinearLayout(getApplicationContext());
			ll.setGravity(Gravity.CENTER);
			LinearLayout.LayoutParams llPar = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

			// Row margins and, below, tile sizes in pixels are picked by exact density, with other
			// densities falling back to the last branch.
			if (densityDpi==120) {
				llPar.setMargins(10, 3, 0, 0);
			} else if (densityDpi==160) {
				llPar.setMargins(10, 7, 0, 0);
			} else if (densityDpi==320) {
				llPar.setMargins(10, 20, 0, 0);
			} else {
				llPar.setMargins(10, 30, 0, 0);
			}
			ll.setLayoutParams(llPar);
			for (int i = 0; i < numCuadFila; i++) {
				TextView tx = new TextView(getApplicationContext());
				LinearLayout.LayoutParams llTxtPar = null;
				if (densityDpi==120) {
					llTxtPar = new LinearLayout.LayoutParams(55,55);
				} else if (densityDpi==160) {
					llTxtPar = new LinearLayout.LayoutParams(90,90);
				} else if (densityDpi==320) {
					llTxtPar = new LinearLayout.LayoutParams(160,160);
				} else {
					llTxtPar = new LinearLayout.LayoutParams(130,130);
				}
				
				llTxtPar.setMargins(0, 0, 10, 0);
				tx.setLayoutParams(llTxtPar);
				tx.setGravity(Gravity.CENTER);
				tx.setTextSize(34);
			    // With 4 tiles, cells 0, 2, 6 and 8 (the corners) take arrayTag[0] to arrayTag[3];
			    // the other five cells stay invisible.
			    if(config[contador]){
				tx.setTag(arrayTag[count]);
				arrayTagOrdenado[count] = arrayTag[count];
				tx.setTypeface(tf);
				tx.setText(arrayTag[count] + "");
				tx.setBackgroundDrawable(new BitmapDrawable(imgReverso));
				arrayText[count] = tx;
				count++;
				}else{
					tx.setVisibility(View.INVISIBLE);
				}

				ll.addView(tx);
				contador++;
			}
			ll_general.addView(ll);
		}
		if (arrayTagOrdenado!=null) {
			// Sorting gives the ascending order the click handler expects.
			Arrays.sort(arrayTagOrdenado);
		} else {
			generaTablero();
		}
		
		// Resetting both indexes makes the next board start at cell 0 and at the first shuffled
		// number.
		count = 0;
		contador = 0;
	}

	// Marks which cells of the 3x3 grid hold a tile for the current number of tiles
	private void loadGrid(){
		// For each case from 4 to 9, the count of true flags equals numCuadros, which keeps count
		// inside arrays sized numCuadros; case 7, for example, leaves out only cells 0 and 2.
		switch (numCuadros) {
		case 4:
			config[0]=true;
		    config[1]=false;
		    config[2]=true;
		    config[3]=false;
		    config[4]=false;
		    config[5]=false;
		    config[6]=true;
		    config[7]=false;
		    config[8]=true;
			break;
		case 5:
			config[0]=true;
		    config[1]=false;
		    config[2]=true;
		    config[3]=false;
		    config[4]=true;
		    config[5]=false;
		    config[6]=true;
		    config[7]=false;
		    config[8]=true;
			break;
		case 6:
			config[0]=true;
		    config[1]=true;
		    config[2]=true;
		    config[3]=true;
		    config[4]=true;
		    config[5]=true;
		    config[6]=false;
		    config[7]=false;
		    config[8]=false;
			break;
		case 7:
			config[0]=false;
		    config[1]=true;
		    config[2]=false;
		    config[3]=true;
		    config[4]=true;
		    config[5]=true;
		    config[6]=true;
		    config[7]=true;
		    config[8]=true;
			break;
		case 8:
			config[0]=true;
		    config[1]=true;
		    config[2]=true;
		    config[3]=true;
		    config[4]=false;
		    config[5]=true;
		    config[6]=true;
		    config[7]=true;
		    config[8]=true;
			break;
		case 9:
			config[0]=true;
		    config[1]=true;
		    config[2]=true;
		    config[3]=true;
		    config[4]=true;
		    config[5]=true;
		    config[6]=true;
		    config[7]=true;
		    config[8]=true;
			break;

		default:
			config[0]=true;
		    config[1]=true;
		    config[2]=true;
		    config[3]=true;
		    config[4]=true;
		    config[5]=true;
		    config[6]=true;
		    config[7]=true;
		    config[8]=true;
			break;
		}
	}
	/**
	 * Builds the score payload sent by ChangeStatusPiques, with mark being the level on which the
	 * wrong tap happened; it is rebuilt before every send.
	 */
	public void crearParams() {
		try {
			paramsJSON = new JSONObject();
			paramsJSON.put("type", "retentivapique");

			paramsJSON.put("mark", nivel);

		} catch (JSONException e) {

			e.printStackTrace();
		}
	}
	private void countDown() {
		// Ticks every second and shows the whole seconds left, truncated; at level 2 the first
		// tick shows 4500 / 1000 = 4.
		timer = new CountDownTimer(tiempoRetener, 1000) {

	           public void onTick(long millisUntilFinished) {
	               contadorText.setText(""+(int)(millisUntilFinished/1000));
	           }

	           // When time runs out, the counter gives way to the level label and the tiles are
	           // turned face down and made tappable.
	           public void onFinish() {
	        	   contadorText.setVisibility(View.GONE);
	        	   nivelTxt.setVisibility(View.VISIBLE);
	   				nivelTxt.setText(getResources().getString(R.string.nivel)+": " + nivel);
	               ocultarTexto(arrayText, 0);
	           }
	        }.start();
	}

	/**
	 * With ocultar 0, each tile is blanked, gets the click listener and shows the dorso image.
	 */
	private void ocultarTexto(TextView[] txt, int ocultar) {

		if (ocultar == 0) {
			for (int i = 0; i < txt.length; i++) {
				arrayText[i].setText("");
				arrayText[i].setOnClickListener(click);
				arrayText[i].setBackgroundDrawable(new BitmapDrawable(imgDorso));
			}

		} else {
			for (int i = 0; i < txt.length; i++) {
				arrayText[i].setText(arrayTag[i].intValue());
				arrayText[i].setBackgroundDrawable(new BitmapDrawable(
						imgReverso));
			}
		}
	}
	
	/**
	 * Leaving the screen ends the game by finishing the activity, and onDestroy then cleans up.
	 */
	@Override
	public void onPause(){
		super.onPause();
		finish();
	}

	/**
	 * Loads reverso first and requests dorso only after reverso has arrived, so both bitmaps exist
	 * before the board is built. A failure of either load dismisses pd and closes the screen.
	 */
	public void cargarImg() {
		ImageLoader.getInstance()
				.loadImage(reverso, null, null, new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {

					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						// A failed load closes the screen.
						if (!isFinishing()) {
							pd.dismiss();
							finish();
						}
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						imgReverso = loadedImage;
						
						ImageLoader.getInstance().loadImage(dorso, null, null,
								new ImageLoadingListener() {

									@Override
									public void onLoadingStarted(
											String imageUri, View view) {

									}

									@Override
									public void onLoadingFailed(
											String imageUri, View view,
											FailReason failReason) {
										if (!isFinishing()) {
											pd.dismiss();
											finish();
										}
									}

									@Override
									public void onLoadingComplete(
											String imageUri, View view,
											Bitmap loadedImage) {
										// Both images are now ready, so the first board and its
										// countdown start here.
										imgDorso = loadedImage;
										generaTablero();
										contadorText.setVisibility(View.VISIBLE);
										countDown();
										if (!isFinishing()) {
											pd.dismiss();
										}
									}

									@Override
									public void onLoadingCancelled(
											String imageUri, View view) {

									}

								});

					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {

					}

				});
	}

	/**
	 * Receives the outcome of ChangeStatusPiques. On success it records status 3, "now" as the
	 * date, the game status and both marks on piqueGeneral, then closes the screen. On failure it
	 * either offers a resend or shows an exit dialog.
	 */
	public void changeStatusPique(boolean result, int typeError,
			String error, int resultado, String friend_mark, String user_mark) {
		if (result) {
			Piques.piqueGeneral.setUser_status(3);
			Piques.piqueGeneral.setFecha(getResources().getString(R.string.ahora));

			Piques.piqueGeneral.setGame_status(resultado + "");
			Piques.piqueGeneral.setUser_mark(user_mark);
			Piques.piqueGeneral.setFriend_mark(friend_mark);

			// The list-update broadcast goes out only when the friend has a mark; friend_mark must
			// not be null here.
			if (!friend_mark.equals("")) {
				sendBroadcast(new Intent()
						.setAction("ACTUALIZA_LISTA")
						.putExtra("MD5",
								Piques.piqueGeneral.getMd5())
						.putExtra("pique", Piques.piqueGeneral));

			} else {
				Piques.piqueGeneral.setFecha(getResources().getString(R.string.ahora));
			}
			finish();

		} else {
			// typeError 0 shows builderError with the server's error text, offering a resend; any
			// other type shows a dialog that exits.
			if (typeError == 0) {
				AlertDialog alert = builderError.create();
				alert.setTitle(getResources().getString(R.string.atencion));
				alert.setMessage(error+" "+getResources().getString(R.string.que_quieres));
				if (!isFinishing()) {
					alert.show();
				}

			} else {
				new CustomDialog(this).textDialogWithExit(error).show();
			}

		}

	}
	
}
