/*
 * Runs a counting game for a pique challenge. It reads a note and four image URLs from the
 * challenge's JSON data and loads those images one after another. It then animates groups of
 * figures walking into or out of a house, keeping the net number inside in numPerEntran. Each
 * group's animation-end listener either sends another group or, after nivel+1 groups beyond the
 * first, enables the keypad and starts a nine-second countdown. A correct answer raises the level
 * and the score and begins a new round. A wrong answer or a timeout shows a dialog that either
 * leaves or submits the score through ChangeStatusPiques, whose result is handled in
 * changeStatusPique.
 */
package com.mibelia.tvimc.JuegosPiques;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mibelia.tvimc.Customs.ActivityChatABS;
import com.mibelia.tvimc.Customs.CustomDialog;
import com.mibelia.tvimc.Interfaces.ChangeStatusInterfacePiques;
import com.mibelia.tvimc.Objects.JuegoPique;
import com.mibelia.tvimc.Objects.Pique;
import com.mibelia.tvimc.Piques;
import com.mibelia.tvimc.R;
import com.mibelia.tvimc.TutorialesJuegos;
import com.mibelia.tvimc.Utilities.UtilsSocket;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class Retocontarpersonaspique extends ActivityChatABS implements ChangeStatusInterfacePiques {
	/**
	 * densityDpi is read once in onCreate and picks the pixel size of each figure in
	 * generaPersonasEntran and generaPersonasSalen.
	 */
	private DisplayMetrics dm;
	private int densityDpi;

	private ImageView casa, fondo;
	private LinearLayout ll, ll2, ll_result;
	private Button num0, num1, num2, num3, num4, num5, num6, num7, num8, num9, borrar, comprobar;
	private EditText edit;
	private TextView personasCasa, ganar, contadorText, nivelTxt;

	private Random randomPersonas;

	/**
	 * count is how many groups have been sent after the first group of the current round. nivel
	 * starts at 1. numPerEntran is the net number of people inside the house. num is the size of
	 * the latest group. salenOentran holds the 0/1 draw that chooses between entering and leaving.
	 */
	private int count, nivel=1, numPerEntran, salenOentran, numPerSalen, num;
	
	private CountDownTimer timer;
	/**
	 * Milliseconds left at the last countdown tick, so onResume can rebuild the timer from where
	 * it stopped.
	 */
	private long contadorTiempo;

	/**
	 * builder is the end-of-round dialog for a wrong answer or a timeout. builderError is shown by
	 * changeStatusPique when submitting fails with typeError 0.
	 */
	private AlertDialog.Builder builder;
	private AlertDialog.Builder builderError;

	private Pique pique;
	private JuegoPique juego;

	private String accion, casaImg, personaIma, persona2Ima, fondoImg, nota, idR, friend_id;
	private Bitmap personajeServer, personaje2Server, imgCa, imgFo;


	private ProgressDialog pd;

	private Display display;
	private TranslateAnimation anim, anim2;
	private double duration;

	private JSONObject paramsJSON;


	/**
	 * Drops the bitmap and view references and clears ImageLoader's memory cache so the loaded
	 * images can be reclaimed.
	 */
	@Override
	protected void onDestroy() {
		casa.setImageBitmap(null);
		fondo.setImageBitmap(null);
		anim = null;
		anim2 = null;
		imgCa = null;
		imgFo = null;
		personaje2Server = null;
		personajeServer = null;
		builder = null;
		builderError = null;
		ll = null;
		ll2 = null;
		ll_result = null;
		ImageLoader.getInstance().clearMemoryCache();
		System.gc();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// menu.add with only a title gives the item id 0 (Menu.NONE), which case 0 in
		// onOptionsItemSelected matches to open the tutorial.
		MenuItem item = menu.add(R.string.ok);
		item.setIcon(getResources().getDrawable(R.drawable.boton_tuto));
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			super.onBackPressed();
			return true;
		case 0:
			startActivity(new Intent(this, TutorialesJuegos.class).putExtra("juego", "contarpersonas"));
			return true;

		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cuenta_personas);

		// Registers this activity as the current context in UtilsSocket.
		UtilsSocket.contextActual = Retocontarpersonaspique.this;

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayUseLogoEnabled(true);
		getSupportActionBar().setTitle(getResources().getString(R.string.contar_personas));
		getSupportActionBar().setLogo(R.drawable.transparencia);
		display = getWindowManager().getDefaultDisplay();	

		ll = (LinearLayout)findViewById(R.id.ll);
		ll2 = (LinearLayout)findViewById(R.id.ll2);
		ganar = (TextView)findViewById(R.id.ganar);
		personasCasa = (TextView)findViewById(R.id.personasCasa);
		ll_result = (LinearLayout)findViewById(R.id.ll_result);

		num0 = (Button)findViewById(R.id.button0);
		num1 = (Button)findViewById(R.id.button1);
		num2 = (Button)findViewById(R.id.button2);
		num3 = (Button)findViewById(R.id.button3);
		num4 = (Button)findViewById(R.id.button4);
		num5 = (Button)findViewById(R.id.button5);
		num6 = (Button)findViewById(R.id.button6);
		num7 = (Button)findViewById(R.id.button7);
		num8 = (Button)findViewById(R.id.button8);
		num9 = (Button)findViewById(R.id.button9);
		borrar = (Button)findViewById(R.id.borrar);


		casa = (ImageView)findViewById(R.id.casa);
		fondo = (ImageView)findViewById(R.id.imageFondo);
		comprobar = (Button)findViewById(R.id.comprobar);

		contadorText = (TextView)findViewById(R.id.contador);

		nivelTxt = (TextView)findViewById(R.id.nivel);
		nivelTxt.setText(getResources().getString(R.string.nivel)+": "+nivel);

		edit = (EditText) findViewById(R.id.edit);

		// Piques.piqueGeneral must already hold the challenge before this activity starts, or the
		// getJuego call below throws.
		pique = Piques.piqueGeneral;

		idR = pique.getJuego().getId();
		friend_id = pique.getAmigo().getId();

		juego = pique.getJuego();
		accion  = juego.getData();

		//CARGAR LOS TEXTOS Y LAS IMAGENES DE LOS DATOS DEL SERVER
		try {

			// If the JSON is malformed or a key is missing, the exception is swallowed. Fields
			// assigned before the failure keep their values, and the rest stay null.
			JSONObject json = new JSONObject(accion);
			nota = json.getString("nota");
			casaImg = json.getString("casa");
			personaIma = json.getString("persona");
			persona2Ima = json.getString("persona2");
			fondoImg = json.getString("fondo");
			
		} catch (Exception e) {
		}
		dm = getApplicationContext().getResources().getDisplayMetrics();
		densityDpi = dm.densityDpi;

		// The negative button finishes with RESULT_CANCELED. Wherever this dialog is shown, that
		// button is hidden when no attempts remain, so the player can only send the score.
		builder = new AlertDialog.Builder(this);
		// Añade el mensaje
		builder.setMessage(nota);
		builder.setTitle(getResources().getString(R.string.que_quieres))
		.setCancelable(false)
		.setNegativeButton(getResources().getString(R.string.reintentar),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		})
		.setNeutralButton(
				getResources().getString(R.string.enviar_puntuacion),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// crearParams must run first so that paramsJSON holds the current score.
						// This activity is passed as the ChangeStatusInterfacePiques callback.
						crearParams();
						ChangeStatusPiques<Retocontarpersonaspique> args = new ChangeStatusPiques<Retocontarpersonaspique>(
								Retocontarpersonaspique.this,
								Retocontarpersonaspique.this, idR,
								friend_id, paramsJSON.toString());
						args.execute();

					}
				});
		// The neutral button rebuilds the same score payload and submits it again.
		builderError = new AlertDialog.Builder(this);
		builderError.setMessage(
				getResources().getString(R.string.que_quieres)).setCancelable(false)
				.setNegativeButton(
						getResources().getString(R.string.sal),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						setResult(Activity.RESULT_CANCELED);
						finish();
					}
				})
				.setNeutralButton(
						getResources().getString(R.string.volver_enviar),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								crearParams();
								ChangeStatusPiques<Retocontarpersonaspique> args = new ChangeStatusPiques<Retocontarpersonaspique>(
										Retocontarpersonaspique.this,
										Retocontarpersonaspique.this, idR,
										friend_id, paramsJSON.toString());
								args.execute();
							}
						});
		// Shows the progress dialog and then starts the sequential image loading in cargarImg.
		new CargarImagenes().execute();
		borrar.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// The cursor is taken as the text length, so the last character is always the one
				// removed. Example: "42" has length 2, so index 1 is removed, leaving "4" with the
				// cursor at 1.
				int cursorPosition = edit.getText().toString().length();
				char[] textResp = edit.getText().toString().toCharArray();

				if (cursorPosition>0) {
					char[] resp = remove(textResp, cursorPosition);
					edit.setText(String.valueOf(resp));
					edit.setSelection(cursorPosition - 1);
				}
			}
		});
		// Each digit button appends its digit to the end of the text, whatever the cursor
		// position.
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

				
				// Half the screen height is how far the house slides up and back in both result
				// animations.
				Display display = getWindowManager().getDefaultDisplay();
				int height = display.getHeight();
				// The countdown is stopped so its timeout dialog cannot appear after an answer.
				// Setting the field to null also stops onResume from recreating it.
				if (timer!=null) {
					timer.cancel();
				}
				timer = null;
				contadorText.setVisibility(View.GONE);

				// With empty input, the only effect is that the countdown stops and is hidden.
				if (!(edit.getText().toString().equals(""))) {

					if (Integer.parseInt(edit.getText().toString())==numPerEntran) {
						
						
						// Correct answer: the keypad is locked, count is reset for the new round,
						// and the level goes up.
						enable(false);
						edit.setVisibility(View.GONE);
						edit.setText("");
						count = 0;
						nivel++;
						// setTValue(1) adds ran to nOcu. getTValue later divides by ran, which
						// yields the number of correct answers.
						setTValue(1);
						personasCasa.setText(numPerEntran+"");
						ganar.setText(getResources().getString(R.string._has_acertado_));
						// The tallies are cleared now. The next round only starts once both house
						// animations have finished.
						numPerEntran = 0;
						numPerSalen = 0;
						// The house slides up over 2 s while the result panel fades in. When that
						// ends, a second animation slides the house back down.
						TranslateAnimation animaCasa = new TranslateAnimation(0, 0, 0, -(height/2));
						animaCasa.setDuration(2000);
						animaCasa.setInterpolator(getApplicationContext(), R.anim.accelerator_interpolator);
						casa.setAnimation(animaCasa);

						animaCasa.setAnimationListener(new AnimationListener() {
							
							@Override
							public void onAnimationStart(Animation animation) {
								
								AlphaAnimation animAlpha = new AlphaAnimation(0, 1);
								animAlpha.setDuration(2000);
								ll_result.setAnimation(animAlpha);
								
							}
							
							@Override
							public void onAnimationRepeat(Animation animation) {
								
							}
							
							@Override
							public void onAnimationEnd(Animation animation) {
								
								TranslateAnimation animaCasa = new TranslateAnimation(0, 0, -(height/2), 0);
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
										nivelTxt.setText(getResources().getString(R.string.nivel)+": "+nivel);
										// Each new round opens with 1 to 6 people entering.
										numPerEntran = randomPersonas.nextInt(6)+1;
										generaPersonasEntran(numPerEntran);									
										
									}
								});
							}
						});

					} else {

						// Wrong answer: the same house animation runs, but it ends by showing the
						// end-of-round dialog instead of starting a new round.
						enable(false);
						personasCasa.setText(numPerEntran+"");
						ganar.setText(getResources().getString(R.string._has_fallado_));
						TranslateAnimation animaCasa = new TranslateAnimation(0, 0, 0, -(height/2));
						animaCasa.setDuration(2000);
						animaCasa.setInterpolator(getApplicationContext(), R.anim.accelerator_interpolator);
						casa.setAnimation(animaCasa);

						animaCasa.setAnimationListener(new AnimationListener() {
							
							@Override
							public void onAnimationStart(Animation animation) {
								
								AlphaAnimation animAlpha = new AlphaAnimation(0, 1);
								animAlpha.setDuration(2000);
								ll_result.setAnimation(animAlpha);
								
							}
							
							@Override
							public void onAnimationRepeat(Animation animation) {
								
							}
							
							@Override
							public void onAnimationEnd(Animation animation) {
								
								TranslateAnimation animaCasa = new TranslateAnimation(0, 0, -(height/2), 0);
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
										
										runOnUiThread(new Runnable() {
											
											@Override
											public void run() {
												
												AlertDialog alert = builder.create();
												if (!isFinishing()) {
													alert.show();
												}
												// The button is looked up after show(), when the
												// dialog's buttons exist.
												Button btn = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
												if (Piques.piqueGeneral.getIntentos()<1) {
													btn.setVisibility(View.GONE);
												}
												
											}
										});
										
									}
								});
							}
						});

					}
				}
			}
		});

		// ran is drawn once per activity in the range 1 to 98 and used only as the score divisor.
		int limite = 98;
		int desde = 1;
		
		Random aleatorio = new Random();
		ran = aleatorio.nextInt(limite) + desde; 
	}

	/**
	 * Counts 9 s down in 1 s ticks and shows the whole seconds left. Each tick stores the
	 * remaining milliseconds in contadorTiempo.
	 */
	private void countDown() {
		timer = new CountDownTimer(9000, 1000) {
			
			@Override
			public void onTick(long millisUntilFinished) {
				
				contadorText.setText(""+ (int)(millisUntilFinished/1000));
				
				contadorTiempo = millisUntilFinished;

			}
			
			@Override
			public void onFinish() {			
			
				// A timeout shows the end-of-round dialog. The timer is set to null so onResume
				// will not restart it.
				AlertDialog alert = builder.create();
				if (!isFinishing()) {
					alert.show();
				}
				timer = null;
				Button btn = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
				if (Piques.piqueGeneral.getIntentos()<1) {
					btn.setVisibility(View.GONE);
				}
			
			}
		}.start();
	}

	/**
	 * Fills ll with entran figures that alternate between the two loaded images, then slides the
	 * row in from the left. The animation-end listener decides what comes next.
	 */
	private void generaPersonasEntran(final int entran) {

		// The right padding grows by 20 px per figure.
		ll.setPadding(0, 0, entran*20, 0);
		for (int i = 0; i < entran; i++) {
			ImageView persona = new ImageView(this);
			if (i%2==0) {
				persona.setImageBitmap(personajeServer);
			} else {
				persona.setImageBitmap(personaje2Server);
			}
			// Only exact densities 120, 160 and 320 get their own width and height in pixels.
			// Every other density uses 28 by 74.
			if (densityDpi == 120) {
				ll.addView(persona, 14, 48);
			} else if (densityDpi == 160) {
				ll.addView(persona, 24, 68);
			} else if (densityDpi == 320) {
				ll.addView(persona, 38, 100);
			} else {
				ll.addView(persona, 28, 74);
			}
		}
		// The row starts entran*20 px left of its position and moves to half the screen width
		// minus entran*10.
		anim = new TranslateAnimation(-entran*20, (display.getWidth()/2)-(entran*10), 0, 0);
		// The duration grows with the log of the group size and shrinks by 10 % per level up to
		// level 10. Example: 6 people at level 1 gives 2250*(1+0.778-0.1) ≈ 3775 ms. Level 11 and
		// above use the level-10 value. Math.log10(10) is 1, so the division has no effect.
		if (nivel<11) {
			duration = 2250*(1+Math.log10(entran)/Math.log10(10) - 0.1*nivel);
		} else {
			duration = 2250*(1+Math.log10(entran)/Math.log10(10) - 1.0);
		}
		// A single figure gets 250 ms more. At level 10, 1 person would otherwise get 0 ms.
		if (entran==1) {
			duration = duration + 250;
		}
		//Aqui ponemos la relación con el número de personajes y con el nivel
		anim.setDuration((long) duration);
		ll.setAnimation(anim);
		anim.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				
				ll.removeAllViews();
				// Example at level 1: the first group ends with count 0 and a second group is sent
				// (count 1). That ends and a third is sent (count 2). After the third, 2 < 2 fails
				// and the question is asked. A round therefore shows nivel+2 groups.
				if (count<nivel+1) {
					

					//0 entran, 1 salen si hay suficientes en la casa
					salenOentran = randomPersonas.nextInt(2);

					//Cuántas personas entran o salen
					num = randomPersonas.nextInt(6)+1;

					if (salenOentran==0) {
						//Los que entran se suman
						numPerEntran = numPerEntran + num;
						generaPersonasEntran(num);
						count++;
					} else {

						//Si es menor numPerEntran que num, entran, sino salen.
						if (numPerEntran<num) {
							numPerEntran = numPerEntran + num;
							generaPersonasEntran(num);
							count++;
						} else {
							numPerSalen = numPerSalen + num;
							numPerEntran = numPerEntran - num;
							generaPersonasSalen(num);
							count++;
						}			
					}

				} else {
					// After the last group, the keypad is unlocked and the countdown starts.
					enable(true);
					edit.setVisibility(View.VISIBLE);
					nivelTxt.setText(getResources().getString(R.string.cuantas_personas));
					//countDown
					contadorText.setVisibility(View.VISIBLE);
					countDown();
				}

			}
		});

	}

	/**
	 * Mirrors generaPersonasEntran for a leaving group. ll2 slides right from its place by half
	 * the screen width plus salen*12 px, with the same duration formula.
	 */
	private void generaPersonasSalen(final int salen) {

		ll2.setPadding(0, 0, 0, 0);
		for (int i = 0; i < salen; i++) {
			ImageView persona = new ImageView(this);
			if (i%2==0) {
				persona.setImageBitmap(personajeServer);
			} else {
				persona.setImageBitmap(personaje2Server);
			}
			if (densityDpi == 120) {
				ll2.addView(persona, 14, 48);
			} else if (densityDpi == 160) {
				ll2.addView(persona, 24, 68);
			} else if (densityDpi == 320) {
				ll2.addView(persona, 38, 100);
			} else {
				ll2.addView(persona, 28, 74);
			}
		}
		anim2 = new TranslateAnimation(0, (display.getWidth()/2)+(salen*12), 0, 0);

		if (nivel<11) {
			duration = 2250*(1+Math.log10(salen)/Math.log10(10) - 0.1*nivel);
		} else {
			duration = 2250*(1+Math.log10(salen)/Math.log10(10) - 1.0);
		}
		if (salen==1) {
			duration = duration + 250;
		}
		anim2.setDuration((long) duration);
		ll2.setAnimation(anim2);
		// startAnimation runs the animation at once, in addition to attaching it with
		// setAnimation.
		ll2.startAnimation(anim2);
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
				// Uses the same decision logic as the entering listener, so entering and leaving
				// groups can follow each other in any order within a round.
				if (count<nivel+1) {
					

					//0 entran, 1 salen si hay suficientes en la casa
					salenOentran = randomPersonas.nextInt(2);

					//Cuántas personas entran o salen
					num = randomPersonas.nextInt(6)+1;

					if (salenOentran==0) {
						//Los que entran se suman
						numPerEntran = numPerEntran + num;
						generaPersonasEntran(num);
						count++;
					} else {

						//Si es menor numPerEntran que num, entran, sino salen.
						if (numPerEntran<num) {
							numPerEntran = numPerEntran + num;
							generaPersonasEntran(num);
							count++;
						} else {
							numPerSalen = numPerSalen + num;
							numPerEntran = numPerEntran - num;
							generaPersonasSalen(num);
							count++;
						}			
					}

				} else {
					enable(true);
					edit.setVisibility(View.VISIBLE);
					nivelTxt.setText(getResources().getString(R.string.cuantas_personas));
					//countDown
					contadorText.setVisibility(View.VISIBLE);
					countDown();
				}
			}
		});

	}
	
	/**
	 * The timer is cancelled but its reference is kept, which tells onResume that a countdown was
	 * running.
	 */
	@Override
	public void onPause() {
		
		super.onPause();
		if (timer!=null) {
			timer.cancel();
		}
		
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
		if (timer!=null) {
			// Rebuilds the countdown from the remaining time recorded at the last tick. The onTick
			// and onFinish behaviour is the same as in countDown.
			timer = new CountDownTimer(contadorTiempo, 1000) {
				
				@Override
				public void onTick(long millisUntilFinished) {
					
					contadorText.setText(""+ (int)(millisUntilFinished/1000));
					
					contadorTiempo = millisUntilFinished;

				}
				
				@Override
				public void onFinish() {			
				
					AlertDialog alert = builder.create();
					if (!isFinishing()) {
						alert.show();
					}
					timer = null;
					Button btn = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
					if (Piques.piqueGeneral.getIntentos()<1) {
						btn.setVisibility(View.GONE);
					}
				
				}
			}.start();
		}
		
	}

	/**
	 * Builds the submission payload. Example: with ran 5 and three correct answers, nOcu is
	 * 1+15=16, and 16/5 gives a mark of 3.
	 */
	public void crearParams() {

		paramsJSON = new JSONObject();
		try {
			paramsJSON.put("type", "contarpersonaspique");
			paramsJSON.put("mark", getTValue(nOcu));

		} catch (JSONException e) {
			// If a put fails, paramsJSON is sent without the missing field.
			e.printStackTrace();
		}

	}
	/**
	 * Returns a copy without the character at 1-based position c (index c-1). If c is outside 1 to
	 * the array length, the original array is returned unchanged.
	 */
	public char[] remove(char[] symbols, int c) {

		char[] dest = symbols;
		for (int i = 0; i < symbols.length ; i++) {
			if(i==c-1){
				dest= new char[symbols.length-1];
				System.arraycopy( symbols, 0, dest, 0, i);
				System.arraycopy( symbols, i+1, dest, i, symbols.length-i-1);
				break;
			}
		}
		return dest;

	}

	/**
	 * Loads persona, persona2, casa and fondo one after another. A failure at any step closes the
	 * dialog and lets the player retry from the first image or leave. Only after all four succeed is the dialog
	 * closed and the first group started.
	 */
	public void cargarImg() {

		// Each completion callback starts the next load, so the images arrive strictly in order.
		// The cancellation callbacks do nothing.
		ImageLoader.getInstance().loadImage(personaIma, null, null, new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) {

			}
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				
				errorCargarImg();
		
			}
			@Override
			public void onLoadingCancelled(String imageUri, View view) {

			}
			@Override
			public void onLoadingComplete(String imageUri, View view,
					final Bitmap loadedImage) {


				personajeServer = loadedImage;

				ImageLoader.getInstance().loadImage(persona2Ima, null, null, new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {

					}
					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						
						errorCargarImg();
					
					}
					@Override
					public void onLoadingCancelled(String imageUri, View view) {

					}
					@Override
					public void onLoadingComplete(String imageUri, View view,
							final Bitmap loadedImage) {

						personaje2Server = loadedImage;

						ImageLoader.getInstance().loadImage(casaImg, null, null, new ImageLoadingListener() {
							@Override
							public void onLoadingStarted(String imageUri, View view) {

							}
							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
								
								errorCargarImg();
							
							}
							@Override
							public void onLoadingCancelled(String imageUri, View view) {

							}
							@Override
							public void onLoadingComplete(String imageUri, View view,
									final Bitmap loadedImage) {
								
								imgCa = loadedImage;
								
								ImageLoader.getInstance().loadImage(fondoImg, null, null, new ImageLoadingListener() {
									@Override
									public void onLoadingStarted(String imageUri, View view) {

									}
									@Override
									public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
										
										errorCargarImg();
									
									}
									@Override
									public void onLoadingCancelled(String imageUri, View view) {

									}
									@Override
									public void onLoadingComplete(String imageUri, View view,
											final Bitmap loadedImage) {
										
										imgFo = loadedImage;

										// The house and background are shown only once all four
										// bitmaps have been obtained.
										casa.setImageBitmap(imgCa);
										fondo.setImageBitmap(imgFo);

										pd.dismiss();
										
										enable(false);
										// randomPersonas is created only here, and every later
										// draw depends on it. The game therefore cannot start
										// before loading succeeds.
										randomPersonas = new Random();
										numPerEntran = randomPersonas.nextInt(6)+1;
										generaPersonasEntran(numPerEntran);
										ll_result.setVisibility(View.VISIBLE);

									}
								});
							}
						});
					}
				});

			}
		});
	}
	/**
	 * Any of the four load failures comes here. Retry shows the progress dialog again and reloads
	 * every image from the first.
	 */
	private void errorCargarImg() {
		pd.dismiss();
		// No dialog is built if the activity is already closing.
		if (isFinishing()) {
			return;
		}
		new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.atencion))
		.setMessage(getResources().getString(R.string.que_quieres)).setCancelable(false)
		.setNegativeButton(getResources().getString(R.string.sal),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		})
		.setNeutralButton(getResources().getString(R.string.reintentar),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (!isFinishing()) {
					pd.show();
				}
				cargarImg();
			}
		}).show();
	}
	/**
	 * Locks or unlocks all ten digit keys, delete and check together. They stay locked while
	 * figures move and while the result animates.
	 */
	public void enable(boolean c){
		num0.setEnabled(c);
		num1.setEnabled(c);
		num2.setEnabled(c);
		num3.setEnabled(c);
		num4.setEnabled(c);
		num5.setEnabled(c);
		num6.setEnabled(c);
		num7.setEnabled(c);
		num8.setEnabled(c);
		num9.setEnabled(c);
		borrar.setEnabled(c);
		comprobar.setEnabled(c);
	}
	


	
	/**
	 * nOcu starts at 1 and gains ran for each correct answer.
	 */
	private int nOcu = 1;
	private int ran;
	/**
	 * Integer division. For any ran of 2 or more, the leftover starting 1 is dropped, so the
	 * result equals the number of correct answers.
	 */
	private int getTValue(int i){
		return i / ran;
	}
	private void setTValue(int i){
		nOcu = nOcu + (ran * i);
	}
	/**
	 * doInBackground does nothing. The task only creates and shows the progress dialog in
	 * onPreExecute and then calls cargarImg from onPostExecute, so pd exists before any load
	 * callback dismisses it.
	 */
	private class CargarImagenes extends AsyncTask<Void, Void, Void>{

		@Override
		protected void onPreExecute() {

			pd = new ProgressDialog(Retocontarpersonaspique.this);
			pd.setCancelable(false);
			pd.setMessage(getResources().getString(R.string.cargando_imagenes));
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
	 * On success, the shared challenge is marked with user status 3 and stores the result and both
	 * marks before the activity closes.
	 */
	@Override
	public void changeStatusPique(boolean result, int typeError, String error, int resultado, String friend_mark, String user_mark) {
		if (result) {
			Piques.piqueGeneral.setUser_status(3);
			Piques.piqueGeneral.setGame_status(resultado+"");
			Piques.piqueGeneral.setUser_mark(user_mark);
			Piques.piqueGeneral.setFriend_mark(friend_mark);
			// When the friend already has a mark, an ACTUALIZA_LISTA broadcast carries the
			// challenge and its MD5. Otherwise only the date text is set to the "now" string.
			if (!friend_mark.equals("")) {
				sendBroadcast(new Intent().setAction("ACTUALIZA_LISTA").putExtra("MD5", Piques.piqueGeneral.getMd5()).putExtra("pique", Piques.piqueGeneral));
			} else {
				Piques.piqueGeneral.setFecha(getResources().getString(R.string.ahora));
			}
			finish();
		} else {
			// typeError 0 offers a retry through builderError, with the server's error prefixed to
			// the message. Any other type shows a CustomDialog built with textDialogWithExit.
			if (typeError == 0) {
				//TIENE REINTENTOS
				AlertDialog alert = builderError.create();
				alert.setTitle(getResources().getString(R.string.atencion));
				alert.setMessage(error+ " " +getResources().getString(R.string.que_quieres));
				if (!isFinishing()) {
					alert.show();
				}
			}
			else {
				new CustomDialog(Retocontarpersonaspique.this).textDialogWithExit(error).show();
			}
		}
	}
}
