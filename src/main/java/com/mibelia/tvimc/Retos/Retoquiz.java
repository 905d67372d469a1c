/*
 * Runs a single timed or untimed multiple-choice question for one challenge. onCreate reads the
 * challenge data, and loadQuiz fills the question and up to four answer buttons from the first
 * question, loads an optional background and starts the reveal animations. With a time limit, a
 * BCTimer fires the timeout and records the time left, while a CountDownTimer only draws the
 * progress wheel; onPause and onResume stop and restart both. A tap or a timeout reaches
 * enviarQuiz, which stores the answer, sets the Prueba state and calls endReto. The endReto result
 * decides whether the activity finishes, shows a message or resets for another try, and
 * endRetoValues builds the payload from the stored answer.
 */
package com.mibelia.tvimc.Retos;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mibelia.tvimc.Customs.BCTimer;
import com.mibelia.tvimc.Objects.Prueba;
import com.mibelia.tvimc.R;
import com.mibelia.tvimc.RetoGenerico;
import com.mibelia.tvimc.Utilities.Utils;
import com.mibelia.tvimc.VVS.Fragments.VVProgressFragmentDialog;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.todddavies.components.progressbar.ProgressWheel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Retoquiz extends RetoGenerico
{

	//Variables JSON
	private JSONArray array;
	/**
	 * Challenge id read in onCreate and sent as "id_prueba".
	 */
	private int prueba_id;
	private JSONObject json;
	private String type;
	private String fondo;
	private int tiempo;
	/**
	 * Time left in milliseconds, as last reported by the BCTimer tick (seconds times 1000);
	 * onPause copies it into segundosPause.
	 */
	private int tiempoSeg;
	/**
	 * Holds milliseconds, not seconds, and is used as the timer length when onResume restarts a
	 * paused countdown.
	 */
	private int segundosPause;
	/**
	 * Set in onPause so that a timer end arriving while paused does not submit a timeout answer.
	 */
	private boolean pause;
	/**
	 * Set true only when the chosen button matches respuesta_correcta.
	 */
	private boolean verified;
	private int num_preguntas;
	private int num_respuestas;
	/**
	 * 1-based index of the right button, taken from the first question.
	 */
	private int respuesta_correcta;

	//Controlador JSON
	private JSONObject paramsJSON;

	//Preguntas contestadas
	private int num_pregun = 0;
	/**
	 * Sized by num_preguntas; holds each answer as text, with "-1" meaning the time ran out.
	 */
	private String[] respuestas;


	//------------------------------ J S O N ----------------------------------------------------------------------------------------------------------------------
	@Override
	public JSONObject endRetoValues() {
		// Payload shape: type "quiz-<type>", id_prueba, and data with verified plus, for
		// cuestionario and validacion, a one-element respuestas array; returns null if a
		// JSONException occurs.
		try 
		{
			JSONObject dataJSON = new JSONObject();
			
			paramsJSON = new JSONObject();
			paramsJSON.put("type", "quiz-" + type);
			paramsJSON.put("id_prueba", prueba_id);
			dataJSON.put("verified", verified);
			
			if(type.equals("cuestionario") || type.equals("validacion"))
			{
				JSONArray array = new JSONArray();
				// Converts the stored 1-based button number to 0-based, e.g. button 3 is stored as
				// "3" and sent as 2; a timeout's "-1" becomes -2.
				int respuesta = Integer.parseInt(respuestas[0])-1;
				array.put(respuesta);
				dataJSON.put("respuestas", array);
			}
			paramsJSON.put("data", dataJSON);
			
			return paramsJSON;

		}catch (JSONException e)
		{
			e.printStackTrace();

		}
		return null;
	}	

	private VVProgressFragmentDialog pd;
	private Target fondoTarget;

	//Vista
	private TextView pregunta;
	private Button boton1;
	private Button boton2;
	private Button boton3;
	private Button boton4;
	private LinearLayout ll_btn;
	private ImageView rootView;
	private LinearLayout ll_pw;
	
	
	
	// ------------------------------------- D E S T R O Y ------------------------------------------------------------------
	@Override
	protected void onDestroy() 
	{
		// Clears the background bitmap and, through Utils, the drawables under R.id.RootView
		// before the superclass teardown.
		rootView.setImageBitmap(null);
		Utils.nullViewDrawablesRecursive(findViewById(R.id.RootView));
		System.gc();
		super.onDestroy();
	}

	//----------------------- B A C K --------------------------------------------------------------
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// The action bar home arrow acts like back; any other item goes to the superclass.
		if (item.getItemId() == android.R.id.home) 
		{
			// salir
			super.onBackPressed();
		} else
			return super.onOptionsItemSelected(item);
		return true;
	}

	//------------------------ A N I M A C I O N E S ----------------------------------------------
	private void animPreg()
	{
		//Animacion pregunta
		Animation anim_pregunta = AnimationUtils.loadAnimation(this, R.anim.fade_quiz);
		anim_pregunta.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}

			@Override
			public void onAnimationEnd(Animation animation) {

				// The question stays visible after the fade ends; both branches below then wait 2
				// seconds before the answers appear.
				pregunta.setVisibility(View.VISIBLE);

				// Without a time limit there is no wheel, so the buttons simply appear after a
				// 2000 ms delay; tiempo is 0 on this path, so no timer starts.
				if(tiempo == 0)
				{
					new Handler().postDelayed(new Runnable(){
						@Override   
						public void run() {

							ll_btn.setVisibility(View.VISIBLE);

							int localTime = tiempo * 1000;
							if(tiempo != 0){
								BCcountDown = new BCTimer();
								countDown();
							}
						}  
					}, 2000); 
				}else
				{
					// Fills the wheel over 2 seconds from elapsed time, e.g. 1500 ms left gives
					// (2000-1500)/2000 = 0.25, so 90 degrees.
					new CountDownTimer(2000, 1) {

						@Override
						public void onTick(long millisUntilFinished) {
							float porcentaje = (float) (2000 - millisUntilFinished) / 2000f;
							float parcial = 360f * porcentaje;
							pw.setProgress((int) (parcial));
						}

						@Override
						public void onFinish() {

							// The answer buttons fade in only once the wheel is full.
							animBoton();
						}
					}.start();
				}

			}
		});

			pregunta.setVisibility(View.VISIBLE);
			pregunta.startAnimation(anim_pregunta);
	}

	/**
	 * Fades in the row of answer buttons and, if there is a time limit, starts the countdown when
	 * the fade ends.
	 */
	private void animBoton()
	{

		Animation anim_btnes = AnimationUtils.loadAnimation(this, R.anim.fade_quiz_corto);
		anim_btnes.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}

			@Override
			public void onAnimationEnd(Animation animation) {

				ll_btn.setVisibility(View.VISIBLE);

				int localTime = tiempo * 1000;
				if(tiempo != 0){
					// countDown calls startChrono on BCcountDown, so the BCTimer must exist first.
					BCcountDown = new BCTimer();
					countDown();
				}
			}
		});

		ll_btn.startAnimation(anim_btnes);

	}
	//-------------------------------- C R E A R ----------------------------------------------------
	@Override 
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.reto_quiz);
		// Keeps the screen on so it does not sleep during a timed question.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		//Reloj
		pw = (ProgressWheel) findViewById(R.id.pw_spinner);
		ll_pw = ((LinearLayout)findViewById(R.id.ll_pw));
		pregunta = (TextView) findViewById(R.id.pregunta);
		// The question and the buttons start hidden; the animations reveal them.
		pregunta.setVisibility(View.INVISIBLE);

		ll_btn = ((LinearLayout) findViewById(R.id.ll_btn));
		ll_btn.setVisibility(View.INVISIBLE);
		
		rootView = (ImageView) findViewById(R.id.img_RootView);

		//Botones
		boton1 = (Button)findViewById(R.id.btn1);
		// Each button disables all four at once to block a second tap, then after 300 ms colours
		// itself and submits its 1-based number. cuestionario always shows the ok look and
		// validacion the pressed look; other types show ok or error by comparing with
		// respuesta_correcta.
		boton1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				//No tocar botones despues de contestar pregunta
				enable(false);

				new Handler().postDelayed(new Runnable(){
					@Override   
					public void run() {
						// Do something UI related       
						runOnUiThread(new Runnable()
						{
							@Override
							public void run() {

								//Color correcto
								if(type.equals("cuestionario"))
								{
									boton1.setBackgroundResource(R.drawable.boton_quiz_ok);
								}else if(type.equals("validacion"))
								{
									boton1.setBackgroundResource(R.drawable.boton_quiz_press);
								}else
								{
									if(respuesta_correcta == 1)
									{
										boton1.setBackgroundResource(R.drawable.boton_quiz_ok);
									}else
									{
										boton1.setBackgroundResource(R.drawable.boton_quiz_error);
									}
								}

								enviarQuiz(false, 1);
							}
						});

					}  
				}, 300); 
			}
		});


		// Same flow as the first button, with answer number 2.
		boton2 = (Button)findViewById(R.id.btn2);
		boton2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				//No tocar botones despues de contestar pregunta
				enable(false);

				new Handler().postDelayed(new Runnable(){
					@Override   
					public void run() {
						// Do something UI related       
						runOnUiThread(new Runnable()
						{
							@Override
							public void run() {

								//Color correcto
								if(type.equals("cuestionario"))
								{
									boton2.setBackgroundResource(R.drawable.boton_quiz_ok);
								}else if(type.equals("validacion"))
								{
									boton2.setBackgroundResource(R.drawable.boton_quiz_press);
								}else
								{
									if(respuesta_correcta == 2)
									{
										boton2.setBackgroundResource(R.drawable.boton_quiz_ok);
									}else
									{
										boton2.setBackgroundResource(R.drawable.boton_quiz_error);
									}
								}

								enviarQuiz(false, 2);
							}
						});

					}  
				}, 300); 
			}
		});

		// Same flow, with answer number 3.
		boton3 = (Button)findViewById(R.id.btn3);
		boton3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				//No tocar botones despues de contestar pregunta
				enable(false);

				new Handler().postDelayed(new Runnable(){
					@Override   
					public void run() {
						// Do something UI related       
						runOnUiThread(new Runnable()
						{
							@Override
							public void run() {


								//Color correcto
								if(type.equals("cuestionario"))
								{
									boton3.setBackgroundResource(R.drawable.boton_quiz_ok);
								}else if(type.equals("validacion"))
								{
									boton3.setBackgroundResource(R.drawable.boton_quiz_press);
								}else
								{
									if(respuesta_correcta == 3)
									{
										boton3.setBackgroundResource(R.drawable.boton_quiz_ok);
									}else
									{
										boton3.setBackgroundResource(R.drawable.boton_quiz_error);
									}
								}

								enviarQuiz(false, 3);
							}
						});

					}  
				}, 300); 
			}
		});

		// Same flow, with answer number 4.
		boton4 = (Button)findViewById(R.id.btn4);
		boton4.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				//No tocar botones despues de contestar pregunta
				enable(false);

				new Handler().postDelayed(new Runnable(){
					@Override   
					public void run() {
						// Do something UI related       
						runOnUiThread(new Runnable()
						{
							@Override
							public void run() {

								//Color correcto
								if(type.equals("cuestionario"))
								{
									boton4.setBackgroundResource(R.drawable.boton_quiz_ok);
								}else if(type.equals("validacion"))
								{
									boton4.setBackgroundResource(R.drawable.boton_quiz_press);
								}else
								{
									if(respuesta_correcta == 4)
									{
										boton4.setBackgroundResource(R.drawable.boton_quiz_ok);
									}else
									{
										boton4.setBackgroundResource(R.drawable.boton_quiz_error);
									}
								}

								enviarQuiz(false, 4);
							}
						});

					}  
				}, 300); 
			}
		});

		prueba_id = prueba.getPrueba_id();
		json = prueba.getData();

		try 
		{
			type = json.getString("type");
			// A missing or null background becomes "", which makes loadQuiz skip the image
			// download.
			if(!json.isNull("fondo"))
			{
				fondo = json.getString("fondo");
			}else
			{
				fondo = "";
			}

			num_preguntas = json.getInt("num_preguntas");

			// "preguntas" is read as a string holding JSON array text and parsed into an array.
			array = new JSONArray(json.getString("preguntas"));

			respuestas = new String[num_preguntas];

		} catch (Exception e) 
		{

		}

		loadQuiz();

	}

	/**
	 * Shows a loading dialog and fills the screen from the first question. The dialog is dismissed
	 * and animPreg started once the background loads or fails, or at once when there is none.
	 */
	public void loadQuiz() {
		
		//Cargando
		runOnUiThread(new Runnable(){
			public void run() {
				pd = new VVProgressFragmentDialog();
				pd.setText(R.string.cargando);
				pd.show(getSupportFragmentManager(), "pd");
			}
		});


		try {
			// Only the first question is shown, whatever num_preguntas says.
			JSONObject json1 = array.getJSONObject(0);
			//Si hay cuenta atras
			if(!json.isNull("tiempo"))
			{
				// The time limit, in seconds, comes from the top-level data, not from the
				// question.
				tiempo = json.getInt("tiempo");
				ll_pw.setVisibility(View.VISIBLE);
			}else
			{
				tiempo = 0;
				ll_pw.setVisibility(View.GONE);
			}

			if(tiempo != 0)
			{
				ll_pw.setVisibility(View.VISIBLE);
			}else
			{
				ll_pw.setVisibility(View.GONE);
			}

			num_respuestas = json1.getInt("num_respuestas");

			pregunta.setText(json1.getString("pregunta"));

			boton1.setText(json1.getString("respuesta_1"));
			boton2.setText(json1.getString("respuesta_2"));

			// 2 hides buttons 3 and 4, and 3 hides button 4. Any other count fills all four, so
			// respuesta_3 and respuesta_4 must exist or getString throws and the rest of the setup
			// is skipped.
			if(num_respuestas == 2)
			{
				boton1.setVisibility(View.VISIBLE);
				boton2.setVisibility(View.VISIBLE);
				boton3.setVisibility(View.GONE);
				boton4.setVisibility(View.GONE);
			}else if(num_respuestas == 3)
			{
				boton3.setText(json1.getString("respuesta_3"));

				boton1.setVisibility(View.VISIBLE);
				boton2.setVisibility(View.VISIBLE);
				boton3.setVisibility(View.VISIBLE);
				boton4.setVisibility(View.GONE);
			}else
			{
				boton3.setText(json1.getString("respuesta_3"));
				boton4.setText(json1.getString("respuesta_4"));

				boton1.setVisibility(View.VISIBLE);
				boton2.setVisibility(View.VISIBLE);
				boton3.setVisibility(View.VISIBLE);
				boton4.setVisibility(View.VISIBLE);
			}

			// The right answer is stored as a string and parsed to an int for the comparisons in
			// enviarQuiz and the button listeners.
			respuesta_correcta = Integer.parseInt(json1.getString("respuesta_correcta"));

			if(!fondo.equals(""))
			{
				Picasso.with(this)
				.load(fondo)
				.into(fondoTarget = new Target() {
					@Override public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
						pd.dismiss();
						animPreg();
						rootView.setImageBitmap(bitmap);
					}

					@Override public void onBitmapFailed(Drawable errorDrawable) {
						// A failed download still ends loading and starts the question, just
						// without a background.
						pd.dismiss();
						animPreg();
					}

					@Override public void onPrepareLoad(Drawable placeHolderDrawable) { }
				});
			}else
			{
				pd.dismiss();
				animPreg();
			}

		} catch (Exception e) 
		{
			e.printStackTrace();
		}

	}
	
	private BCTimer BCcountDown;
	private CountDownTimer BCcountDownBonito;
	private ProgressWheel pw;

	/**
	 * Turns all four answer buttons on or off together.
	 */
	private void enable(boolean b) {
		
		//Enable botones si falla
		if(b)
		{
			boton1.setEnabled(true);
			boton2.setEnabled(true);
			boton3.setEnabled(true);
			boton4.setEnabled(true);

		}else
		{
			boton1.setEnabled(false);
			boton2.setEnabled(false);
			boton3.setEnabled(false);
			boton4.setEnabled(false);
			
		}
	}

	/**
	 * Called with (false, 1 to 4) from taps and (true, -1) from a timer end. It stores the answer,
	 * waits 700 ms, stops the timers and picks the state: a match is SUPERADO; a miss is
	 * SUPERADO_ABIERTO for types containing "abiert" and NO_SUPERADO for other types, except
	 * cuestionario and validacion, where any answer counts as SUPERADO.
	 */
	private void enviarQuiz(final boolean acabaTiempo, final int resp_user) {
		
		// A timeout after a tapped answer is dropped, so the answer is sent only once.
		if(acabaTiempo && !boton1.isEnabled())
			return;
		enable(false);
		// num_pregun is 0 here, so this fills respuestas[0], the slot endRetoValues reads.
		respuestas[num_pregun] = ""+resp_user;

		new Handler().postDelayed(new Runnable(){
			@Override   
			public void run() {
				// Do something UI related       
				runOnUiThread(new Runnable(){
					public void run() {
						//Parada el crono
						if(BCcountDown != null)
						{
							BCcountDown.stopChrono();
							BCcountDownBonito.cancel();
							BCcountDown = null;
						}

						if(resp_user == respuesta_correcta)
						{
							verified = true;
							prueba.setEstado(Prueba.estadoPrueba.SUPERADO);
							
							//Hemos ganado
							try 
							{
								endReto(new RetoGenericoInterface() {
									
									@Override
									public void endRetoWithState(EndRetoResultState estado, Object result) {
										// Buttons are enabled again once endReto replies, so a
										// message or a reset leaves them usable.
										enable(true);
										if(estado == EndRetoResultState.FINISH)
										{
											setResult(RESULT_OK, new Intent());
											finish();
										} else
										{
											if(!isFinishing())
												Toast.makeText(getApplicationContext(), (String)result, Toast.LENGTH_LONG).show();
										}
									}
								});
								
							} catch (Exception e) 
							{
								e.printStackTrace();
							}
						}else
						{
							//No es validacion o cuetionario
							if(!type.equals("cuestionario") && !type.equals("validacion"))
							{
								//Abierta
								if(type.contains("abiert"))
								{
									prueba.setEstado(Prueba.estadoPrueba.SUPERADO_ABIERTO);
									
									try 
									{
										endReto(new RetoGenericoInterface() {
											
											@Override
											public void endRetoWithState(EndRetoResultState estado, Object result) {
												enable(true);
												if(estado == EndRetoResultState.FINISH)
												{
													setResult(RESULT_OK, new Intent());
													finish();
												} else
												{
													if(!isFinishing())
														Toast.makeText(getApplicationContext(), (String)result, Toast.LENGTH_LONG).show();
												}
											}
										});
										
									} catch (Exception e) 
									{
										e.printStackTrace();
									}
											
								}else // Cerrada
								{
									prueba.setEstado(Prueba.estadoPrueba.NO_SUPERADO);
									
									try 
									{
										endReto(new RetoGenericoInterface() {
											
											@Override
											public void endRetoWithState(EndRetoResultState estado, Object result) {
												enable(true);
												if(estado == EndRetoResultState.FINISH)
												{
													setResult(RESULT_OK, new Intent());
													finish();
												} else if (estado == EndRetoResultState.FINISHNOSUPERA)
												{
													// A failed closed question returns RESULT_CANCELED
													// with "salir" set to false.
													setResult(RESULT_CANCELED, new Intent().putExtra("salir", false)); //No salir
													finish();
												} else if (estado == EndRetoResultState.REPETIR)
												{
													// REPETIR keeps the activity open and starts the
													// same question again.
													reset();
												} else
												{
													if(!isFinishing())
														Toast.makeText(getApplicationContext(), (String)result, Toast.LENGTH_LONG).show();
												}
											}
										});
										
									} catch (Exception e) 
									{
									}
								}
							}else
							{
								// For cuestionario and validacion a non-matching answer still
								// passes, while verified stays false in the payload.
								prueba.setEstado(Prueba.estadoPrueba.SUPERADO);
								
								//Hemos ganado
								try 
								{
									endReto(new RetoGenericoInterface() {
										
										@Override
										public void endRetoWithState(EndRetoResultState estado, Object result) {
											enable(true);
											if(estado == EndRetoResultState.FINISH)
											{
												setResult(RESULT_OK, new Intent());
												finish();
											} else
											{
												if(!isFinishing())
													Toast.makeText(getApplicationContext(), (String)result, Toast.LENGTH_LONG).show();
											}
										}
									});
									
								} catch (Exception e) 
								{
									e.printStackTrace();
								}
							}
						}
					}});
			}
		}, 700);

	}

	@Override
	public void onResume()
	{
		super.onResume();
		pause = false;

		// BCcountDown is non-null only while a countdown is under way. On the first resume after
		// onCreate it is still null, because timing starts only after the animations end.
		if(BCcountDown != null)
		{

			BCcountDownBonito = new CountDownTimer(segundosPause, 10) {

				public void onTick(long millisUntilFinished) {
					// Progress is a fraction of the full limit, e.g. tiempo 20 and 4500 ms left
					// gives 0.225, about 81 degrees, and the label shows 4500/1000+1 = 5.
					float porcentaje = (float) millisUntilFinished / (tiempo * 1000);
					float parcial = 360f * porcentaje;
					pw.setProgress((int) (parcial));
					pw.setText(String.valueOf(millisUntilFinished / 1000 + 1));

				}

				public void onFinish() {
					pw.setProgress(0);
					pw.setText("0");
				}
			}.start();

			BCcountDown.startChrono(segundosPause, new BCTimer.BCChronoInterface() {

				public void tickChrono(int leftSeconds) {

					// Saves the time left in milliseconds so onPause can keep it.
					tiempoSeg = leftSeconds*1000;

				}

				public void endChrono()
				{
					// Skips the timeout answer if the activity was paused when the timer ended.
					if(!pause)
					{
						enviarQuiz(true, -1);
					}
				}
			});
		}

	}

	/**
	 * Restores the buttons and, with a time limit, restarts both timers for the full time, as
	 * after a REPETIR result.
	 */
	private void reset() {

		//Enable botones si falla
		enable(true);

		//Reset botones
		boton1.setBackgroundResource(R.drawable.boton_quiz_general);
		boton2.setBackgroundResource(R.drawable.boton_quiz_general);
		boton3.setBackgroundResource(R.drawable.boton_quiz_general);
		boton4.setBackgroundResource(R.drawable.boton_quiz_general);

		//Pausa a false
		pause = false;

		//Reinicio
		if(tiempo != 0)
		{
			BCcountDownBonito = new CountDownTimer(tiempo * 1000, 10) {

				public void onTick(long millisUntilFinished) {
					float porcentaje = (float) millisUntilFinished / (tiempo * 1000);
					float parcial = 360f * porcentaje;
					pw.setProgress((int) (parcial));
					pw.setText(String.valueOf(millisUntilFinished / 1000 + 1));

				}

				public void onFinish() {
					pw.setProgress(0);
					pw.setText("0");
				}
			}.start();

			BCcountDown = new BCTimer();
			countDown();
		}

	}

	@Override
	public void onPause()
	{
		super.onPause();

		// BCcountDown is stopped but not nulled, which tells onResume that a countdown must be
		// restarted.
		if(BCcountDown != null)
		{
			BCcountDown.stopChrono();
			BCcountDownBonito.cancel();
		}

		// tiempoSeg changes only on BCTimer ticks, so resuming starts from the last reported
		// second.
		segundosPause = tiempoSeg;
		pause = true; //No hay tiempo eliminado entonces
	}

	private void countDown() {
		// Cancels any wheel timer still running, such as the one reset just started, so only one
		// CountDownTimer draws the wheel.
		if(BCcountDownBonito != null)
			BCcountDownBonito.cancel();
		BCcountDownBonito = new CountDownTimer(tiempo * 1000, 10) {

			public void onTick(long millisUntilFinished) {
				float porcentaje = (float) millisUntilFinished / (tiempo * 1000);
				float parcial = 360f * porcentaje;
				pw.setProgress((int) (parcial));
				pw.setText(String.valueOf(millisUntilFinished / 1000 + 1));

			}

			public void onFinish() {
				pw.setProgress(0);
				pw.setText("0");
			}
		}.start();

		// Requires BCcountDown to have been created by the caller; the full limit is passed in
		// milliseconds, e.g. tiempo 15 gives 15000.
		BCcountDown.startChrono(tiempo * 1000, new BCTimer.BCChronoInterface() {

			public void tickChrono(int leftSeconds) {
				tiempoSeg = leftSeconds*1000;

			}

			public void endChrono()
			{
				if(!pause)
				{
					enviarQuiz(true, -1);
				}
			}
		});
	}
}
