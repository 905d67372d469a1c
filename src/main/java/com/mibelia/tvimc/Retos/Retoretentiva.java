/*
 * A number-memory challenge screen. After two card images are loaded one after the other, a 3x3
 * grid is built showing some cards with numbers drawn from a shuffled pool of 0–49. A countdown
 * gives the player time to memorise them, then the cards flip face-down and must be tapped in
 * ascending order. Each tap is checked against a sorted copy of the shown numbers, and a complete
 * round adds a card and 500 ms of viewing time. A wrong tap or reaching the target level ends the
 * challenge through the inherited `endReto`, whose callback either finishes the activity, shows a
 * message, or (in closed mode) restarts.
 */
package com.mibelia.tvimc.Retos;

import android.app.ProgressDialog;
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
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mibelia.tvimc.Objects.Prueba;
import com.mibelia.tvimc.R;
import com.mibelia.tvimc.RetoGenerico;
import com.mibelia.tvimc.Utilities.AnimacionFlip;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on the inherited `prueba` for its input data and result state, and on `endReto` plus the
 * `endRetoValues` override to report the outcome.
 */
public class Retoretentiva extends RetoGenerico {

	/**
	 * `count` indexes the visible cards while the board is built and is reset to 0 afterwards;
	 * `maxNum` is the size of the number pool, so every card shows a value from 0 to 49.
	 */
	private int count = 0, maxNum = 50;
	private int numCuadFila;
	/**
	 * One flag per cell of the 3x3 grid, filled by `loadGrid`, telling `generaTablero` which cells
	 * hold a card.
	 */
	private boolean[] config;
	/**
	 * `arrayTag` is the shuffled pool, and each board takes its first `numCuadros` entries.
	 * `arrayTagOrdenado` holds those same numbers sorted, which is the order the player must tap
	 * them in.
	 */
	private Integer[] arrayTag,arrayTagOrdenado;
	private TextView[] arrayText;
	private TextView contadorText;
	/**
	 * `contador` walks all 9 grid cells during board building. `contadorAciertos` counts correct
	 * taps in the current round and doubles as the index of the next expected number.
	 */
	private int contador,contadorAciertos;
	private LinearLayout ll,ll_general;
	/**
	 * Milliseconds the numbers stay visible before flipping; it starts at 4000 and grows by 500
	 * per level.
	 */
	private long tiempoRetener = 4000;
	/**
	 * Runs the delayed reveal after each tap's flip animation; `onDestroy` clears its pending
	 * callbacks.
	 */
	private Handler mHandler = new Handler();
	private CountDownTimer timer;
	private View.OnClickListener click;
	private String reverso, dorso;
	/**
	 * `imgReverso` is the face shown with a number, `imgDorso` the face-down back; both must be
	 * loaded before any board is built.
	 */
	public Bitmap imgReverso, imgDorso;
	int densityDpi;
	private ProgressDialog pd;
	private String tipo;
	private JSONObject paramsJSON;
	/**
	 * `nivelJson` is the target level from the challenge data, where 0 means open mode with no
	 * last level.
	 */
	private int nivel = 1, nivelJson, prueba_id;
	private AnimacionFlip rotation;
	private TextView nivelTxt;
	private Typeface tf;

	/**
	 * Cards on the board, from 4 up to a cap of 9; it must match the number of true flags
	 * `loadGrid` sets, because `arrayText` and `arrayTagOrdenado` are sized from it.
	 */
	private int numCuadros = 4;
	
	@Override
	protected void onDestroy() {
		
		// Stops the countdown and drops any pending reveal so neither touches views after the
		// activity is gone.
		if (timer != null)
			timer.cancel();
		mHandler.removeCallbacksAndMessages(null);
		rotation=null;
		imgDorso=null;
		imgReverso=null;

		Utils.nullViewDrawablesRecursive(findViewById(R.id.RootView));

		ImageLoader.getInstance().clearMemoryCache();
		System.gc();
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reto_retentiva);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		UtilsSocket.contextActual = this;

		// Images are cached in memory with weak references and on disk without a size limit, in
		// the app's own cache directory.
		File cacheDir = StorageUtils.getOwnCacheDirectory(getApplicationContext(), "/MasterChef/.nomedia/");
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
				.cacheInMemory().cacheOnDisc()
				.showStubImage(R.drawable.placeholder)
				.build();
		ImageLoaderConfiguration config1 = new ImageLoaderConfiguration.Builder(
				getApplicationContext()).threadPoolSize(10)
				.memoryCacheExtraOptions(480, 800) // width, height
				.memoryCache(new WeakMemoryCache())
				.discCache(new UnlimitedDiscCache(cacheDir))
				.defaultDisplayImageOptions(defaultOptions).build();

		ImageLoader.getInstance().init(config1);

		tf = Typeface.createFromAsset(
				getApplicationContext().getAssets(),
				"fonts/dido.otf");

		
		
		DisplayMetrics dm = getResources().getDisplayMetrics();
		densityDpi = dm.densityDpi;
		
		// The third flip-animation argument is picked by screen density: 120, 160 and 320 dpi get
		// their own values, and every other density uses 50.
		if(densityDpi == 120)
		rotation = new AnimacionFlip(0, 180, 25,0);
		else if(densityDpi == 160)		
		rotation = new AnimacionFlip(0, 180, 32,0);
		else if(densityDpi == 320)		
		rotation = new AnimacionFlip(0, 180, 70,0);		
		else
		rotation = new AnimacionFlip(0, 180, 50,0);		
		
		// A 200 ms flip; the 220 ms delay in the click handler is set just past it so the face
		// changes after the turn.
		rotation.setDuration(200);
		rotation.setInterpolator(new AccelerateInterpolator());
		rotation.setFillEnabled(true);
		
		prueba_id = prueba.getPrueba_id();
		// If any field is missing, the exception is swallowed and `tipo`, `reverso` and `dorso`
		// keep whatever values they already had.
		try {
			JSONObject json = prueba.getData();
			nivelJson = json.getInt("nivel");
			// A level of 0 selects open mode (endless levels, scored by level reached); any other
			// value is a closed challenge with that many levels.
			if (nivelJson == 0)
				tipo = "abierta";
			else
				tipo = "cerrada";
			reverso = json.getString("reverso");
			dorso = json.getString("dorso");
		} catch (Exception e) {
		}

		contadorText = (TextView) findViewById(R.id.contador);
		nivelTxt = (TextView) findViewById(R.id.nivel);
		nivelTxt.setText(getResources().getString(R.string.nivel)+": " + nivel);
		ll_general = (LinearLayout) findViewById(R.id.ll_general);
		ll_general.setGravity(Gravity.CENTER);
		arrayTag = new Integer[maxNum];
		arrayText = new TextView[numCuadros];
		arrayTagOrdenado = new Integer[numCuadros];
		config = new boolean[9];
		// Fills the pool with 0..49 before shuffling, so the numbers on one board are always
		// distinct.
		for (int i = 0; i < maxNum; i++) {
			arrayTag[i] = i;
		}

		Utils.shuffleArray(arrayTag);

		click = new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// Disabling the card stops a second tap on it from counting again in the same
				// round.
				v.startAnimation(rotation);
				v.setEnabled(false);
				
				mHandler.postDelayed(new Runnable() {

					public void run() {
						v.setBackgroundDrawable(new BitmapDrawable(imgReverso));
						((TextView) v).setText("" + v.getTag());

						// The tapped number must equal the smallest not-yet-found number. For
						// example, with cards 7, 23, 41 and 12, the sorted order is 7, 12, 23, 41,
						// so the first tap must be 7.
						if (arrayTagOrdenado[contadorAciertos] == Integer
								.parseInt(v.getTag() + "")) {
							contadorAciertos++;
							comprobar();
						} else {
							// In open mode a mistake still counts as passed, with no score string;
							// the level reached is sent as `mark` by `endRetoValues`.
							if (tipo.contains("abiert")) {
								prueba.setEstado(Prueba.estadoPrueba.SUPERADO);
								prueba.setPuntuacion(null);
								try {
									endReto(new RetoGenericoInterface() {

										@Override
										public void endRetoWithState(
												EndRetoResultState estado,
												Object result) {
											if (estado == EndRetoResultState.FINISH) {
												setResult(RESULT_OK,
														new Intent());
												finish();
											} else if (estado==EndRetoResultState.FINISHNOSUPERA) {
												setResult(RESULT_CANCELED,new Intent().putExtra("salir", false));
												finish();										
											}else if (!isFinishing())
												Toast.makeText(
														getApplicationContext(),
														(String) result,
														Toast.LENGTH_LONG).show();
										}
									});
								} catch (Exception e) {
									e.printStackTrace();
								}

							} else {
								// In closed mode a mistake fails the challenge, and the score text
								// records the level reached.
								prueba.setEstado(Prueba.estadoPrueba.NO_SUPERADO);
								prueba.setPuntuacion(getResources().getString(R.string.llegado_nivel)+ " " + nivel
										+ " ");
								try {
									endReto(new RetoGenericoInterface() {

										@Override
										public void endRetoWithState(
												EndRetoResultState estado,
												Object result) {
											if (estado == EndRetoResultState.FINISH) {
												setResult(RESULT_OK,
														new Intent());
												finish();
											} else if (estado==EndRetoResultState.FINISHNOSUPERA) {
												setResult(RESULT_CANCELED,new Intent().putExtra("salir", false));
												finish();										
											}else if (estado==EndRetoResultState.REPETIR) {
												reset();									
											}else if (!isFinishing())
												Toast.makeText(
														getApplicationContext(),
														(String) result,
														Toast.LENGTH_LONG).show();	
										}
									});
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

						}

					}
				}, 220);

			}

		};

		// The background step is empty, so this only shows the progress dialog and then starts
		// `cargarImg` on the UI thread.
		CargarImagenes t = new CargarImagenes();
		t.execute();
	}

	/**
	 * Restores the level-1 state (4 cards, 4000 ms, new shuffle), rebuilds the board and restarts
	 * the countdown.
	 */
	private void reset(){
		Utils.shuffleArray(arrayTag);
		nivel = 1;
		numCuadros = 4;
		contadorAciertos=0;
		arrayText= new TextView[numCuadros];
		arrayTagOrdenado= new Integer[numCuadros];
		ll_general.removeAllViews();
		nivelTxt.setVisibility(View.GONE);
		contadorText.setVisibility(View.VISIBLE);
		tiempoRetener=4000;
		generaTablero();
		countDown();
		
	}
	
	/**
	 * Called after every correct tap, and acts only once all cards of the round are found.
	 */
	private void comprobar(){
		if (nivelJson == 0) {
			if (contadorAciertos == numCuadros) {
				// si ha acertado
				Utils.shuffleArray(arrayTag);
				nivel++;
				// The card count stops at 9, but the level and viewing time keep rising. For
				// example, level 6 has 9 cards and 6500 ms, and level 7 still has 9 cards with
				// 7000 ms.
				if (numCuadros < 9) {
					numCuadros++;
				}
				contadorAciertos = 0;
				arrayText = new TextView[numCuadros];
				arrayTagOrdenado = new Integer[numCuadros];
				ll_general.removeAllViews();
				nivelTxt.setVisibility(View.GONE);
				contadorText.setVisibility(View.VISIBLE);
				tiempoRetener += 500;
				generaTablero();
				countDown();
			}
	
		} else {
			if (contadorAciertos == numCuadros) {
				// A closed challenge advances until `nivel` equals `nivelJson`; finishing that
				// level's round passes the challenge.
				if (nivel < nivelJson) {
					Utils.shuffleArray(arrayTag);
					nivel++;
					if (numCuadros < 9) {
						numCuadros++;
					}
					contadorAciertos = 0;
					arrayText = new TextView[numCuadros];
					arrayTagOrdenado = new Integer[numCuadros];
					ll_general.removeAllViews();

					nivelTxt.setVisibility(View.GONE);
					contadorText.setVisibility(View.VISIBLE);
					tiempoRetener += 500;
					generaTablero();
					countDown();
				} else {
					prueba.setEstado(Prueba.estadoPrueba.SUPERADO);
					prueba.setPuntuacion(null);
					try {
						endReto(new RetoGenericoInterface() {
	
							@Override
							public void endRetoWithState(
									EndRetoResultState estado, Object result) {
								if (estado == EndRetoResultState.FINISH) {
									setResult(RESULT_OK, new Intent());
									finish();
								} else if (estado==EndRetoResultState.FINISHNOSUPERA) {
										setResult(RESULT_CANCELED,new Intent().putExtra("salir", false));
										finish();										
									}else if (!isFinishing())
									Toast.makeText(getApplicationContext(),
											(String) result, Toast.LENGTH_LONG)
											.show();
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
	
			}
		}
	}
	
	/**
	 * Builds 3 rows of 3 cells. Cells flagged in `config` become numbered face-up cards; the rest
	 * stay invisible but keep their space, so the grid shape holds.
	 */
	private void generaTablero() {
		loadGrid();
		for (int j = 0; j < 3; j++) {
			numCuadFila = 3;
			ll = new LinearLayout(getApplicationContext());
			ll.setGravity(Gravity.CENTER);
			LinearLayout.LayoutParams llPar = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);

			// Row spacing depends on screen density, with a 30-pixel top margin as the fallback.
			if (densityDpi == 120)
				llPar.setMargins(10, 3, 0, 0);
			else if (densityDpi == 160)
				llPar.setMargins(10, 7, 0, 0);
			else if (densityDpi == 320)
				llPar.setMargins(10, 20, 0, 0);
			else
				llPar.setMargins(10, 30, 0, 0);
			ll.setLayoutParams(llPar);

			for (int i = 0; i < numCuadFila; i++) {

				TextView tx = new TextView(getApplicationContext());
				LinearLayout.LayoutParams llTxtPar;
				// Card size is fixed per device class: two tablet sizes, or phone sizes chosen by
				// density.
				if (Utils.isTablet(this)) {
					if (Utils.isTablet10(this))
						llTxtPar = new LinearLayout.LayoutParams(400, 400);
					else
						llTxtPar = new LinearLayout.LayoutParams(240, 240);
				} else {

					if (densityDpi == 120)
						llTxtPar = new LinearLayout.LayoutParams(45, 45);
					else if (densityDpi == 160)
						llTxtPar = new LinearLayout.LayoutParams(80, 80);
					else if (densityDpi == 320)
						llTxtPar = new LinearLayout.LayoutParams(160, 160);
					else
						llTxtPar = new LinearLayout.LayoutParams(130, 130);

				}

				llTxtPar.setMargins(0, 0, 10, 0);
				tx.setLayoutParams(llTxtPar);
				tx.setGravity(Gravity.CENTER);
				tx.setTextSize(34);
				// `contador` walks all cells, while `count` advances only on visible cards and
				// picks the next pool number.
				if (config[contador]) {
					arrayTagOrdenado[count] = arrayTag[count];
					tx.setTypeface(tf);
					tx.setTag(arrayTag[count]);
					tx.setText(arrayTag[count] + "");
					tx.setBackgroundDrawable(new BitmapDrawable(imgReverso));

					arrayText[count] = tx;
					count++;
				} else {
					tx.setVisibility(View.INVISIBLE);
				}
				ll.addView(tx);
				contador++;
			}
			ll_general.addView(ll);
		}

		// Sorting works only because every slot was filled, which holds when the true flags equal
		// `numCuadros`; an empty slot would be null here.
		Arrays.sort(arrayTagOrdenado);
		// Both counters are reset so the next build starts at the first cell and the first pool
		// entry.
		count = 0;
		contador = 0;
	}

	// Marks which cells of the 3x3 grid hold a card for the current number of cards
	private void loadGrid() {
		// Each case sets exactly as many true flags as its card count: 4 uses the corners, 5 adds
		// the centre, 6 the top two rows, 7 drops the two top corners, 8 leaves the centre empty,
		// and 9 fills all.
		switch (numCuadros) {
		case 4:
			config[0] = true;
			config[1] = false;
			config[2] = true;
			config[3] = false;
			config[4] = false;
			config[5] = false;
			config[6] = true;
			config[7] = false;
			config[8] = true;
			break;
		case 5:
			config[0] = true;
			config[1] = false;
			config[2] = true;
			config[3] = false;
			config[4] = true;
			config[5] = false;
			config[6] = true;
			config[7] = false;
			config[8] = true;
			break;
		case 6:
			config[0] = true;
			config[1] = true;
			config[2] = true;
			config[3] = true;
			config[4] = true;
			config[5] = true;
			config[6] = false;
			config[7] = false;
			config[8] = false;
			break;
		case 7:
			config[0] = false;
			config[1] = true;
			config[2] = false;
			config[3] = true;
			config[4] = true;
			config[5] = true;
			config[6] = true;
			config[7] = true;
			config[8] = true;

			break;
		case 8:
			config[0] = true;
			config[1] = true;
			config[2] = true;
			config[3] = true;
			config[4] = false;
			config[5] = true;
			config[6] = true;
			config[7] = true;
			config[8] = true;
			break;
		case 9:
			config[0] = true;
			config[1] = true;
			config[2] = true;
			config[3] = true;
			config[4] = true;
			config[5] = true;
			config[6] = true;
			config[7] = true;
			config[8] = true;
			break;
		default:
			config[0] = true;
			config[1] = true;
			config[2] = true;
			config[3] = true;
			config[4] = true;
			config[5] = true;
			config[6] = true;
			config[7] = true;
			config[8] = true;
		}
	}

	private void countDown() {
		// Ticks every second for the memorisation time, showing the whole seconds left.
		timer = new CountDownTimer(tiempoRetener, 1000) {

			public void onTick(long millisUntilFinished) {
				// Integer division truncates, so 3999 ms remaining is shown as 3.
				contadorText.setText((int)(millisUntilFinished / 1000) + "");
			}

			// When time runs out, the countdown is swapped for the level label and every card is
			// turned face-down and made tappable.
			public void onFinish() {
				contadorText.setVisibility(View.GONE);
				nivelTxt.setVisibility(View.VISIBLE);
				nivelTxt.setText(getResources().getString(R.string.nivel)+": " + nivel);
				ocultarTexto(arrayText, 0);
			}
		}.start();
	}

	private void ocultarTexto(TextView[] txt, int ocultar) {
		// Mode 0 blanks each number, shows the back image and attaches the tap handler.
		if (ocultar == 0) {
			for (int i = 0; i < txt.length; i++) {
				arrayText[i].setText("");
				arrayText[i].setOnClickListener(click);
				arrayText[i].setBackgroundDrawable(new BitmapDrawable(imgDorso));

			}
		} else {
			for (int i = 0; i < txt.length; i++) {
				arrayText[i].setText(arrayTag[i].intValue());
				arrayText[i].setBackgroundDrawable(new BitmapDrawable(imgReverso));
			}
		}

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	private class CargarImagenes extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(Retoretentiva.this);
			pd.setCancelable(false);
			pd.setMessage(getResources().getString(R.string.cargando_imagenes));

			if (!isFinishing()) {
				pd.show();
				pd.setContentView(R.layout.custom_progressdialog);
				TextView tv1 = (TextView) pd.findViewById(R.id.txt_progres);
				tv1.setText(getResources().getString(R.string.cargando_imagenes));
			}

		}

		/**
		 * No background work is done; the images are fetched by the loader's own threads in
		 * `cargarImg`.
		 */
		@Override
		protected Void doInBackground(Void... params) {

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			cargarImg();

		}
	}

	/**
	 * Loads the front image (reverso), then the back image (dorso), and builds the board only when
	 * both are in. A failure at either step shows an error and closes the screen.
	 */
	public void cargarImg() {
		ImageLoader.getInstance().loadImage(
				Utils.urlImage + reverso, null, null,
				new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {

					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						errorCarga(pd);
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						
						// The back image is requested only after the front image arrives, so both
						// bitmaps are set before the board is built.
						imgReverso = loadedImage;
						ImageLoader.getInstance().loadImage(
								Utils.urlImage + dorso, null, null,
								new ImageLoadingListener() {

									@Override
									public void onLoadingStarted(
											String imageUri, View view) {
									}

									@Override
									public void onLoadingFailed(
											String imageUri, View view,
											FailReason failReason) {
										errorCarga(pd);
									}

									@Override
									public void onLoadingComplete(
											String imageUri, View view, Bitmap loadedImage) {
										imgDorso = loadedImage;
										// The first board and countdown start here, after both
										// images are in.
										generaTablero();
										contadorText.setVisibility(View.VISIBLE);
										countDown();
										// On success the dialog is dismissed here; a failure
										// dismisses it in errorCarga.
										if (!isFinishing())
											pd.dismiss();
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

	@Override
	public JSONObject endRetoValues() {
		try {
			JSONObject dataJSON = new JSONObject();
			paramsJSON = new JSONObject();

			// The type is `retentiva-abierta` or `retentiva-cerrada`, following the mode read in
			// `onCreate`.
			paramsJSON.put("type", "retentiva-"+tipo);
			paramsJSON.put("id_prueba", prueba_id);

			// Only open mode reports a mark, namely the level reached; closed mode sends an empty
			// `data` object.
			if (tipo.equals("abierta"))
				dataJSON.put("mark", nivel);

			paramsJSON.put("data", dataJSON);

			return paramsJSON;
		} catch (JSONException e) {
			e.printStackTrace();
			// If building the JSON fails, the stack trace is printed and the method returns null.
			return null;
		}
	}
}
