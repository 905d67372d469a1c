/*
 * Runs a counting challenge in which groups of figures walk into or out of a house in random
 * waves, and the player types how many are left inside before a timer runs out. Four images, two
 * figures, a house and a background, are downloaded one after another using names from the
 * challenge data, and the first wave starts only once all four have loaded. Each wave's
 * animation-end callback either starts the next wave or opens the keypad and starts a nine-second
 * timer, and the fields count, nivel, nOcu and numPerEntran carry the round's state between these
 * callbacks. A correct answer moves up a level and starts a new round, while a wrong answer or a
 * timeout ends the challenge through endReto; "cerrada" data also ends in success once the
 * configured number of levels is reached.
 */
package com.mibelia.tvimc.Retos;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mibelia.tvimc.Customs.BCTimer;
import com.mibelia.tvimc.Customs.BCTimer.BCChronoInterface;
import com.mibelia.tvimc.Objects.Prueba;
import com.mibelia.tvimc.R;
import com.mibelia.tvimc.RetoGenerico;
import com.mibelia.tvimc.Retodetails;
import com.mibelia.tvimc.TutorialesJuegos;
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
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The round's state lives in fields that are read and written by chained animation callbacks, the
 * keypad listeners and the timer, so a round is a sequence of callbacks rather than one method
 * call.
 */
public class Retocontarpersonas extends RetoGenerico {
	private ImageView 	 		fondo, casa;
	private LinearLayout 		ll, ll2, ll_result;
	private TextView 			personasCasa, contadorText, ganar, nivelTxt;
	private TranslateAnimation 	anim;
	private TranslateAnimation 	anim2;
	/**
	 * Length in milliseconds of the last wave animation, recomputed by both wave methods before
	 * each animation starts.
	 */
	private double 				duration;
	/**
	 * numPerEntran is the running number of figures inside the house and is the value the typed
	 * answer is compared against; numPerSalen adds up the figures that left during the round.
	 */
	private int 				numPerEntran, numPerSalen;
	/**
	 * count is the number of waves shown after a round's first wave and is reset to 0 for each
	 * round; ran is a divisor from 1 to 98 chosen once in onCreate.
	 */
	private int 				count,ran;
	/**
	 * nivel starts at 1 and grows by one per correct answer; nOcu starts at 1 and grows by ran per
	 * correct answer, so nOcu / ran gives back the number of correct answers when ran is 2 or
	 * more.
	 */
	private int					nivel = 1, nOcu = 1;
	private Display 			display;
	private Random 				randomPersonas;
	private Bitmap 				personajeServer;
	private Bitmap 				personaje2Server;
	private Bitmap				imgCa, imgFo;
	private Button 				num0, num1, num2, num3, num4, num5, num6, num7, num8, num9, borrar, comprobar;
	private EditText 			edit;
	private JSONObject 			paramsJSON;
	private String 				personaIma, persona2Ima, casaImg, fondoImg;
	private ProgressDialog 		pd;
	private int 				densityDpi;
	private DisplayMetrics		dm;
	/**
	 * Number of levels to pass in "cerrada" mode; a value of 0 selects "abierta" mode.
	 */
	private int 				nivelJson;
	private BCTimer 			chrono;
	/**
	 * Last value passed to tickChrono, kept so onResume can restart the timer where it stopped.
	 */
	private long 				contadorTiempo;
	/**
	 * Random choice of 0 or 1 for the next wave; 0 always means figures enter.
	 */
	private int					salenOentran;
	private int					num;
	private String 				tipo;
	private int 				prueba_id;
	
	@Override
	protected void onDestroy() {
		// pd is created in CargarImagenes.onPreExecute, which AsyncTask runs synchronously inside
		// execute() in onCreate, so it is already set when this runs.
		if (pd.isShowing()) {
			pd.dismiss();
		}
		// Removes the bitmaps from the views and drops the fields, the layouts and the animations
		// before clearing the image loader's memory cache.
		casa.setImageBitmap(null);
		fondo.setImageBitmap(null);
		anim = null;
		anim2 = null;
		imgCa = null;
		imgFo = null;
		personaje2Server = null;
		personajeServer = null;
		ll = null;
		ll2 = null;
		ll_result = null;
		
		Utils.nullViewDrawablesRecursive(findViewById(R.id.RootView));
		ImageLoader.getInstance().clearMemoryCache();
		System.gc();
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Menu.add with only a title gives the item id 0, which onOptionsItemSelected matches to
	    // open the tutorial.
	    menu.add(R.string.ok).setIcon(getResources().getDrawable(R.drawable.boton_tuto)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		int itemId = item.getItemId();
		// The home (up) button behaves like back, item 0 opens the "contarpersonas" tutorial, and
		// any other item goes to the superclass; the items handled here return true.
		if (itemId == android.R.id.home) {
			super.onBackPressed();
		} else if (itemId == 0) {
			startActivity(new Intent(this,TutorialesJuegos.class).putExtra("juego", "contarpersonas"));
	    } else {
	    	return super.onOptionsItemSelected(item);
	    }
	    return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cuenta_personas);
		// Guardamos que estamos en el juego
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		UtilsSocket.contextActual = this;
		Retodetails.retoDetail = true;
		// Configures the shared image loader with a disc cache in the app's own cache directory,
		// up to 10 loading threads, in-memory images limited to 480x800, a weak memory cache and a
		// placeholder image.
		File cacheDir = StorageUtils.getOwnCacheDirectory(getApplicationContext(), "/MasterChef/.nomedia/");
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
		.cacheInMemory().cacheOnDisc()
		.showStubImage(R.drawable.placeholder).build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
		    .threadPoolSize(10)
		    .memoryCacheExtraOptions(480, 800)
		    .memoryCache(new WeakMemoryCache())
		    .discCache(new UnlimitedDiscCache(cacheDir))
		    .defaultDisplayImageOptions(defaultOptions)
		    .build();
		ImageLoader.getInstance().init(config);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayUseLogoEnabled(true);
		getSupportActionBar().setTitle(getResources().getString(R.string.contar_personas));
		getSupportActionBar().setLogo(R.drawable.transparencia);
		
		display = getWindowManager().getDefaultDisplay();
		
		ll = (LinearLayout) findViewById(R.id.ll);
		ll2 = (LinearLayout) findViewById(R.id.ll2);
		ganar = (TextView) findViewById(R.id.ganar);
		personasCasa = (TextView) findViewById(R.id.personasCasa);
		ll_result = (LinearLayout) findViewById(R.id.ll_result);
		
		num0 = (Button) findViewById(R.id.button0);
		num1 = (Button) findViewById(R.id.button1);
		num2 = (Button) findViewById(R.id.button2);
		num3 = (Button) findViewById(R.id.button3);
		num4 = (Button) findViewById(R.id.button4);
		num5 = (Button) findViewById(R.id.button5);
		num6 = (Button) findViewById(R.id.button6);
		num7 = (Button) findViewById(R.id.button7);
		num8 = (Button) findViewById(R.id.button8);
		num9 = (Button) findViewById(R.id.button9);
		borrar = (Button) findViewById(R.id.borrar);
		
		casa = (ImageView) findViewById(R.id.casa);
		fondo = (ImageView) findViewById(R.id.imageFondo);
		comprobar = (Button) findViewById(R.id.comprobar);
		contadorText = (TextView) findViewById(R.id.contador);
		nivelTxt = (TextView) findViewById(R.id.nivel);
		nivelTxt.setText(getResources().getString(R.string.nivel) + ": " + nivel);
		edit = (EditText) findViewById(R.id.edit);
		
		// prueba is inherited from RetoGenerico and supplies both the challenge id and its JSON
		// data.
		prueba_id = this.prueba.getPrueba_id();
		
		// The data must hold the four image names and "nivel"; if a key is missing the exception
		// is only printed, and the fields read after that key keep their defaults.
		try {
			JSONObject json = this.prueba.getData();
			casaImg = json.getString("casa");
			personaIma = json.getString("persona");
			persona2Ima = json.getString("persona2");
			fondoImg = json.getString("fondo");
			nivelJson = json.getInt("nivel");
			// With "nivel" 0 the game keeps running until a mistake or a timeout, and any other
			// value sets how many correct answers are needed to pass.
			if (nivelJson == 0){
				tipo = "abierta";
			} else {
				tipo = "cerrada";
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		dm = getApplicationContext().getResources().getDisplayMetrics();
		densityDpi = dm.densityDpi;
		// The task only shows the progress dialog and then calls cargarImg on the UI thread; the
		// downloads themselves run on the image loader's threads.
		new CargarImagenes().execute();
		
		borrar.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The cursor position is taken to be the text length, so remove deletes the last
				// character, for example "125" becomes "12"; on empty text nothing happens.
				int cursorPosition = edit.getText().toString().length();
			    char [] textResp = edit.getText().toString().toCharArray();
			    
			    if (cursorPosition > 0) {
			        char [] resp = remove(textResp, cursorPosition);
			        edit.setText(String.valueOf(resp));
			        edit.setSelection(cursorPosition - 1);
			    }
			}
		});
		
		// Each digit button appends its digit to the end of the answer text.
		num0.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				edit.setText(edit.getText()+"0");
				
			}
		});
		num1.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				edit.setText(edit.getText()+"1");
				
			}
		});
		num2.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				edit.setText(edit.getText()+"2");
				
			}
		});
		num3.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				edit.setText(edit.getText()+"3");
				
			}
		});
		num4.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				edit.setText(edit.getText()+"4");
				
			}
		});
		num5.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				edit.setText(edit.getText()+"5");
				
			}
		});
		num6.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				edit.setText(edit.getText()+"6");
				
			}
		});
		num7.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				edit.setText(edit.getText()+"7");
				
			}
		});
		num8.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				edit.setText(edit.getText()+"8");
				
			}
		});
		num9.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				edit.setText(edit.getText()+"9");
				
			}
		});
		comprobar.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The screen height sets how far the house moves up when the result is shown.
				Display display = getWindowManager().getDefaultDisplay();
				final int height = display.getHeight(); 
				// An empty answer is ignored and the timer keeps running; otherwise the timer is
				// stopped and cleared first, so onResume will not restart it during the result
				// animation.
				if (!edit.getText().toString().equals("")){
					chrono.stopChrono();
					chrono = null;
					contadorText.setVisibility(View.GONE);
					// numPerEntran holds the true number of figures inside at this point.
					if (Integer.parseInt(edit.getText().toString()) == numPerEntran) {
						 
								enable(false);
								edit.setVisibility(View.GONE);
								edit.setText("");
								// A correct answer resets the per-round counters, raises the level
								// and adds ran to nOcu through setTValue.
								count = 0;
								nivel ++;
								setTValue(1);
								// The true count is shown in the result panel before numPerEntran
								// is set back to 0.
								personasCasa.setText(""+numPerEntran);
								ganar.setText(getResources().getString(R.string._has_acertado_));
								numPerEntran = 0;
								numPerSalen = 0;
								
					            // The house rises by half the screen height over 2 seconds while
					            // the result panel fades in, then drops back, and the next step
					            // runs only after this second animation ends.
					            TranslateAnimation animaCasa = new TranslateAnimation(0, 0, 0, -height / 2);
								animaCasa.setDuration(2000);
								animaCasa.setInterpolator(getApplicationContext(), R.anim.accelerator_interpolator);
								casa.setAnimation(animaCasa);
								animaCasa.setAnimationListener(new AnimationListener() {
									
									@Override
									public void onAnimationStart(Animation animation) {
										AlphaAnimation animAlpha = new AlphaAnimation(0.0f , 1.0f);
										animAlpha.setDuration(2000);
										ll_result.setAnimation(animAlpha);
										
									}
									
									@Override
									public void onAnimationRepeat(Animation animation) {
										
									}
									
									@Override
									public void onAnimationEnd(Animation animation) {
										
										TranslateAnimation animaCasa = new TranslateAnimation(0, 0, - height / 2 , 0);
										animaCasa.setDuration(2000);
										animaCasa.setInterpolator(getApplicationContext(), R.anim.accelerator_interpolator);
										casa.setAnimation(animaCasa);
										animaCasa.setAnimationListener(new AnimationListener() {
											
											@Override
											public void onAnimationStart(Animation animation) {
												
											}
											
											@Override
											public void onAnimationRepeat(Animation animation) {
												
											}
											
											@Override
											public void onAnimationEnd(Animation animation) {
												nivelTxt.setText(getResources().getString(R.string.nivel) + ": " + nivel);
												// Each new round starts with a first group of 1 to 6
												// figures.
												numPerEntran = randomPersonas.nextInt(6) + 1;
										    	// Example: in "cerrada" mode with nivelJson 3, after
										    	// the third correct answer nivel is 4, 3 < 3 fails
										    	// and the challenge is marked as passed; in
										    	// "abierta" mode nivelJson is 0, so this test never
										    	// holds and the last branch starts another round.
										    	if (nivel-1 < nivelJson) {
										    		generaPersonasEntran(numPerEntran);
										    	} else if(tipo.equals("cerrada")){
											    	prueba.setEstado(Prueba.estadoPrueba.SUPERADO);
													prueba.setPuntuacion(null);
													try {
														// FINISH returns RESULT_OK and closes,
														// FINISHNOSUPERA returns RESULT_CANCELED with
														// "salir" set to false, and any other state shows
														// the result as a toast if the activity is still
														// running.
														endReto(new RetoGenericoInterface() {
															
															@Override
															public void endRetoWithState(EndRetoResultState estado,
																	Object result) {
																if (estado==EndRetoResultState.FINISH) {
																	
																	setResult(RESULT_OK, new Intent());
																	finish();
																} else if(estado==EndRetoResultState.FINISHNOSUPERA){
																	setResult(RESULT_CANCELED, new Intent().putExtra("salir", false));
																	finish();
																} else {
																	if (!isFinishing()) {
																		Toast.makeText(getApplicationContext(),
																				(String)result, Toast.LENGTH_LONG).show();
																	}
																	
																}
															}
														});
													} catch (Exception e) {
														e.printStackTrace();
													}
												} else {
													generaPersonasEntran(numPerEntran);
												}	
												
											}
										});
									}
								});
							} else {
								
								// A wrong answer disables the keypad, shows the true count, plays
								// the same up-and-down house animation and then ends the game
								// through finalizaJuego.
								enable(false);
								personasCasa.setText(""+numPerEntran);
								ganar.setText(getResources().getString(R.string._has_fallado_));
								
				            TranslateAnimation animaCasa = new TranslateAnimation(0, 0, 0, -height / 2);
					animaCasa.setDuration(2000);
					animaCasa.setInterpolator(getApplicationContext(), R.anim.accelerator_interpolator);
					casa.setAnimation(animaCasa);
					animaCasa.setAnimationListener(new AnimationListener() {
						
						@Override
						public void onAnimationStart(Animation animation) {
							AlphaAnimation animAlpha = new AlphaAnimation(0.0f , 1.0f);
							animAlpha.setDuration(2000);
							ll_result.setAnimation(animAlpha);
						}
						
						@Override
						public void onAnimationRepeat(Animation animation) {
							
						}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							
							TranslateAnimation animaCasa = new TranslateAnimation(0, 0, -height / 2 , 0);
							animaCasa.setDuration(2000);
							animaCasa.setInterpolator(getApplicationContext(), R.anim.accelerator_interpolator);
							casa.setAnimation(animaCasa);
							animaCasa.setAnimationListener(new AnimationListener() {
								
								@Override
								public void onAnimationStart(Animation animation) {
									
								}
								
								@Override
								public void onAnimationRepeat(Animation animation) {
									
								}
								
								@Override
								public void onAnimationEnd(Animation animation) {
									
									finalizaJuego();
									
								}
							});
						}
					});
				    
							}
				}
			}
		});
		
		ran = new Random().nextInt(98) + 1;
		
	}
	
	/**
	 * Only stops the timer; the object is kept so onResume can start it again.
	 */
	public void onPause() {
		super.onPause();
		if (chrono != null) {
			chrono.stopChrono();
		}
	}
	
	public void onResume() {
		super.onResume();
		if (chrono!=null) {
			// Restarts from the last ticked value times 1000, the same scale as the 9000 used when
			// the timer first starts, so a last tick of 4 restarts at 4000.
			chrono.startChrono(((int)contadorTiempo*1000), new BCChronoInterface() {
				
				@Override
				public void tickChrono(int time) {
					contadorText.setText(""+time);
					contadorTiempo = time;
				}
				
				@Override
				public void endChrono() {
					finalizaJuego();
				}
			});
		}
		
	}
	
	/**
	 * Reached on a wrong answer and when the timer runs out; clearing chrono stops onResume from
	 * starting it again.
	 */
	private void finalizaJuego(){
		enable(false);
		chrono = null;
		// In "cerrada" mode the score text records the level reached and the challenge is marked
		// as not passed; a REPETIR result calls reset for a fresh try from level 1.
		if(tipo.equals("cerrada")){
			prueba.setPuntuacion(getResources().getString(R.string.llegado_nivel)+" "+nivel+", ");
			prueba.setEstado(Prueba.estadoPrueba.NO_SUPERADO);
			
			
			//Finalizar reto
			try {
				endReto(new RetoGenericoInterface() {
					
					@Override
					public void endRetoWithState(EndRetoResultState estado,
							Object result) {
						if(estado==EndRetoResultState.FINISH){
							
							setResult(RESULT_OK,new Intent());
							finish();
						}else if(estado==EndRetoResultState.FINISHNOSUPERA){
							setResult(RESULT_CANCELED, new Intent().putExtra("salir", false));
							finish();
						}else if(estado==EndRetoResultState.REPETIR){
							reset();
						}else{
							if (!isFinishing()) {
								Toast.makeText(getApplicationContext(), (String)result, Toast.LENGTH_LONG).show();
							}
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		} else {
			
			// In "abierta" mode the challenge is always marked as passed, and the result is sent
			// as the "mark" value built in endRetoValues.
			prueba.setEstado(Prueba.estadoPrueba.SUPERADO);
			prueba.setPuntuacion(null);
			try {
				endReto(new RetoGenericoInterface() {
					
					@Override
					public void endRetoWithState(EndRetoResultState estado,
							Object result) {
						if(estado==EndRetoResultState.FINISH){
							
							setResult(RESULT_OK,new Intent());
							finish();
						}else{
							if (!isFinishing()) {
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
	
	/**
	 * Puts the game back to level 1 with a new Random and starts a round right away; ran is kept,
	 * so nOcu keeps using the same scale.
	 */
	private void reset(){
		enable(false);
		edit.setVisibility(View.GONE);
		contadorText.setVisibility(View.GONE);
		edit.setText("");
		count = 0;
		nivel = 1;
		nOcu = 1;
		personasCasa.setText(""+numPerEntran);
		ganar.setText(getResources().getString(R.string._has_acertado_));
		numPerEntran = 0;
		numPerSalen = 0;
		nivelTxt.setText(getResources().getString(R.string.nivel) + ": " + nivel);
		randomPersonas = new Random();
		numPerEntran = randomPersonas.nextInt(6) + 1;
		generaPersonasEntran(numPerEntran);
		ll_result.setVisibility(View.VISIBLE);
		
	}
	
	/**
	 * onPreExecute shows a progress dialog that cannot be cancelled, with a custom layout, unless
	 * the activity is finishing; doInBackground does nothing, and onPostExecute starts the image
	 * chain.
	 */
	private class CargarImagenes extends AsyncTask<Void, Void,Void> {

		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(Retocontarpersonas.this);
			pd.setCancelable(false);
			pd.setMessage(getResources().getString(R.string.cargando_imagenes));
			if (!isFinishing()) {
				pd.show();
				pd.setContentView(R.layout.custom_progressdialog);
				TextView tv1 = (TextView) pd.findViewById(R.id.txt_progres);
				tv1.setText(getResources().getString(R.string.cargando_imagenes));
			}
		}
		@Override
		protected Void doInBackground(Void... arg0) {
			return null;
		}
		
		@Override
         protected void onPostExecute(final Void result) {
			cargarImg();
			
		}
    }
	
	/**
	 * Adds one view per figure to ll, using the first figure image for even indexes and the second
	 * for odd ones, sized by tablet or screen density; the right padding grows by 20 per figure.
	 */
	private void generaPersonasEntran(final int entran) {
		for(int i=0; i<entran; i++){
			ImageView persona = new ImageView(Retocontarpersonas.this);
			if (i % 2 == 0) {
				persona.setImageBitmap(personajeServer);
			} else {
				persona.setImageBitmap(personaje2Server);
			}
			if (Utils.isTablet(Retocontarpersonas.this)) {
				ll.setPadding(0, 0, entran*20, 20);
				ll.addView(persona,54, 100);
			} else {
				if (densityDpi == DisplayMetrics.DENSITY_LOW) {
					ll.setPadding(0, 6, entran*20, 0);
					ll.addView(persona,14, 48);
				} else if (densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
					ll.setPadding(0, 0, entran*20, 0);
					ll.addView(persona,20, 62);
				} else if (densityDpi == DisplayMetrics.DENSITY_XHIGH) {
					ll.setPadding(0, 0, entran*20, 0);
					ll.addView(persona,32, 90);
				} else {
					ll.setPadding(0, 0, entran*20, 0);
					ll.addView(persona,24, 70);
				}
			}
		}
		// The row slides from -entran*20 to half the screen width minus entran*10, so 3 figures on
		// a 1080-pixel-wide screen move from -60 to 510.
		anim = new TranslateAnimation(( - entran*20), (display.getWidth() / 2) - entran*10, 0, 0);
		if (nivel < 11) {
			// log10(x)/log10(10) equals log10(x); for 3 figures at level 1 this gives (0.477 + 1 -
			// 0.1) * 2250, about 3098 ms, and at level 5 about 2198 ms; from level 11 on, only
			// log10(entran) * 2250 remains.
			duration = (((Math.log10(entran)/Math.log10(10))+1) - (0.1 * nivel)) * 2250;
		} else {
			duration = (((Math.log10(entran)/Math.log10(10))+1) - 1) * 2250;
		}
		// A single figure gets 250 ms more, since log10(1) is 0; from level 11 on, that figure's
		// wave lasts just 250 ms.
		if (entran == 1) {
			duration = duration + 250;
		}
		anim.setDuration((long)duration);
		ll.setAnimation(anim);
		anim.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			// The row is cleared and, while count < nivel + 1, another wave is drawn; at level 1
			// with only entering waves, count goes 0, 1, 2, so two waves follow the first before
			// the keypad opens.
			@Override
			public void onAnimationEnd(Animation animation) {
				ll.removeAllViews();
				if (count < nivel + 1) {
					salenOentran = randomPersonas.nextInt(2);
					num = randomPersonas.nextInt(6) + 1;
					// Figures leave only when enough are inside; otherwise the wave enters
					// instead, so with 2 inside and 5 drawn, 5 enter and the count becomes 7
					// rather than going below 0.
					if  (salenOentran == 0) {
						
						numPerEntran = numPerEntran + num;
						generaPersonasEntran(num);
						count++;
					} else if (numPerEntran < num) {
						
						numPerEntran = numPerEntran + num;
						generaPersonasEntran(num);
						count++;
					} else {
						
						numPerSalen = numPerSalen + num;
						numPerEntran = numPerEntran - num;
						generaPersonasSalen(num);
						count++;
					}
				} else {
					
					// After the last wave the keypad is enabled and a 9000 timer starts; each tick
					// shows the remaining time, and the end is treated like a wrong answer.
					enable(true);
					edit.setVisibility(View.VISIBLE);
					nivelTxt.setText(getResources().getString(R.string.cuantas_personas));
					contadorText.setVisibility(View.VISIBLE);
					chrono = new BCTimer();
					chrono.startChrono(9000L,new BCChronoInterface() {
						
						@Override
						public void tickChrono(int time) {
							contadorText.setText(""+time);
							contadorTiempo = time;
						}
						
						@Override
						public void endChrono() {
							finalizaJuego();
						}
					});
					
				}
			}
		});
	
		
		
	}
	
	/**
	 * Same as generaPersonasEntran but builds the leaving row in ll2, with fixed padding that only
	 * some densities set.
	 */
	private void generaPersonasSalen (final int salen) {
		for(int i=0; i<salen; i++){
			ImageView persona = new ImageView(Retocontarpersonas.this);
			if (i % 2 == 0) {
				persona.setImageBitmap(personajeServer);
			} else {
				persona.setImageBitmap(personaje2Server);
			}
			if (Utils.isTablet(Retocontarpersonas.this)) {
				ll2.addView(persona,54, 100);
				ll2.setPadding(0, 0, 0, 20);
			} else {
				if (densityDpi == DisplayMetrics.DENSITY_LOW) {
					ll2.addView(persona,14,48);
					ll2.setPadding(0, 6, 0, 0);
				} else if (densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
					ll2.addView(persona,20,62);
				} else if (densityDpi == DisplayMetrics.DENSITY_XHIGH) {
					ll2.addView(persona,32,90);
				} else {
					ll2.addView(persona,24,70);
				}
			}
		}
		// The leaving row slides from 0 to half the screen width plus salen*12; its duration uses
		// the same formula as entering waves.
		anim2 = new TranslateAnimation(0, (display.getWidth() / 2) + salen*12, 0, 0);
		if (nivel < 11) {
			duration = (((Math.log10(salen)/Math.log10(10))+1) - (0.1 * nivel)) * 2250;
		} else {
			duration = (((Math.log10(salen)/Math.log10(10))+1) - 1) * 2250;
		}
		if (salen == 1) {
			duration = duration + 250;
		}
		anim2.setDuration((long)duration);
		ll2.setAnimation(anim2);
		anim2.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				ll2.removeAllViews();
				// Here the limit is getTValue(nOcu) + 1 instead of nivel + 1; for ran 7 after 2
				// correct answers, nOcu is 15, 15 / 7 is 2, and waves continue while count < 3.
				if (count < getTValue(nOcu) + 1) {
					salenOentran = randomPersonas.nextInt(2);
					num = randomPersonas.nextInt(6) + 1;
					if  (salenOentran == 0) {
						
						numPerEntran = numPerEntran + num;
						generaPersonasEntran(num);
						count++;
					} else if (numPerEntran < num) {
						
						numPerEntran = numPerEntran + num;
						generaPersonasEntran(num);
						count++;
					} else {
						
						numPerSalen = numPerSalen + num;
						numPerEntran = numPerEntran - num;
						generaPersonasSalen(num);
						count++;
					}
				} else {
					
					enable(true);
					edit.setVisibility(View.VISIBLE);
					nivelTxt.setText(getResources().getString(R.string.cuantas_personas));
					contadorText.setVisibility(View.VISIBLE);
					chrono = new BCTimer();
					chrono.startChrono(9000L,new BCChronoInterface() {
						
						@Override
						public void tickChrono(int time) {
							contadorText.setText(""+time);
							contadorTiempo = time;
						}
						
						@Override
						public void endChrono() {
							finalizaJuego();
						}
					});
				}
			}
		});
	}
	
	/**
	 * Returns a new array without the character at position - 1, built with two copies of the
	 * parts before and after it; "123" with position 3 gives "12", and a position outside 1 to
	 * length returns the original array unchanged.
	 */
	public char[] remove(char [] symbols, int position) {
	    char [] cs = symbols;
	    for (int i = 0; i < symbols.length; i++) {
	        if (i == position - 1) {
	            cs = new char [symbols.length - 1];
	            System.arraycopy(symbols, 0, cs, 0, i);
	            System.arraycopy(symbols, i+1, cs, i, symbols.length - i-1);
	            break;
	        }
	    }
	    return cs;
	}
	
	/**
	 * The four loads are chained so each starts only in the previous one's success callback, in
	 * the order first figure, second figure, house, background; any failure calls errorCarga(pd).
	 */
	public void cargarImg() {
		ImageLoader.getInstance().loadImage(Utils.urlImage+ personaIma, null, null, new ImageLoadingListener() {
			
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				
				
			}
			
			@Override
			public void onLoadingFailed(String imageUri, View view,
					FailReason failReason) {
				// Any failure shows an error and closes the screen.
				errorCarga(pd);
				
			}
			
			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage) {
				personajeServer = loadedImage;
				ImageLoader.getInstance().loadImage(Utils.urlImage+ persona2Ima, null, null, new ImageLoadingListener() {
					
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
						personaje2Server = loadedImage;
						ImageLoader.getInstance().loadImage(Utils.urlImage+ casaImg, null, null, new ImageLoadingListener() {
							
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
								imgCa = loadedImage;
								ImageLoader.getInstance().loadImage(Utils.urlImage+ fondoImg, null, null, new ImageLoadingListener() {
									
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
										// The images are applied and the first round of 1 to 6
										// figures starts only if the activity is not finishing.
										if (!isFinishing())  {
											imgFo = loadedImage;
											casa.setImageBitmap(imgCa);
									        fondo.setImageBitmap(imgFo);
									        pd.dismiss();
									        enable(false);
									        randomPersonas = new Random();
									        numPerEntran = randomPersonas.nextInt(6) + 1;
									        generaPersonasEntran(numPerEntran);
									        ll_result.setVisibility(View.VISIBLE);
										}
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
	 * Turns all ten digit buttons, the delete button and the check button on or off together.
	 */
	public void enable(boolean enable){
		num0.setEnabled(enable);
		num1.setEnabled(enable);
		num2.setEnabled(enable);
		num3.setEnabled(enable);
		num4.setEnabled(enable);
		num5.setEnabled(enable);
		num6.setEnabled(enable);
		num7.setEnabled(enable);
		num8.setEnabled(enable);
		num9.setEnabled(enable);
		borrar.setEnabled(enable);
		comprobar.setEnabled(enable);
	}
	
	//Funcion para calcular con t
	private int getTValue(int i){
		// Integer division by ran; for ran 7 and nOcu 15 it returns 2.
		return i/ran;
	}
	
	private void setTValue(int i){
		// Called with 1 on each correct answer, so after k correct answers nOcu is 1 + ran * k.
		nOcu = nOcu + (ran*i);
	}
	
	@Override
	public JSONObject endRetoValues() {
		try {
			JSONObject dataJSON = new JSONObject();
			paramsJSON= new JSONObject();
			paramsJSON.put("type", "contarpersonas-"+tipo);
			paramsJSON.put("id_prueba", prueba_id);
			
			if(tipo.equals("abierta")){
				dataJSON.put("mark", getTValue(nOcu));
				paramsJSON.put("data",dataJSON);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			paramsJSON = null;
		}
		return paramsJSON;
	}

	
}
