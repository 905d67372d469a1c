/*
 * Shows one question taken from the Prueba passed in the intent, optionally over a background
 * image, takes a typed answer and finishes with a result code. loadQuiz reads the type,
 * background, question, accepted answers and time limit from the prueba's data. Once the
 * background has loaded, failed or been cancelled, animPreg fades the question in and fills the
 * wheel over two seconds. If there is a time limit, countDown then starts a BCTimer for the
 * deadline and a CountDownTimer for the wheel. Pressing Done or reaching the deadline calls
 * enviarQuiz, which compares the answer with each accepted answer and finishes. onPause and
 * onResume stop both timers and restart them from the time last reported by tickChrono, and
 * endRetoValues builds the JSON that reports the answer.
 */
package com.mibelia.tvimc.Retos;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.mibelia.tvimc.Customs.BCTimer;
import com.mibelia.tvimc.Customs.BCTimer.BCChronoInterface;
import com.mibelia.tvimc.Customs.RelativeMasterBrain;
import com.mibelia.tvimc.Objects.Prueba;
import com.mibelia.tvimc.R;
import com.mibelia.tvimc.RetoGenerico;
import com.mibelia.tvimc.Utilities.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.todddavies.components.progressbar.ProgressWheel;

import java.text.Collator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreguntaVideo extends RetoGenerico{
 
	/**
	 * Holds the real deadline; its endChrono submits the answer when time runs out.
	 */
	private BCTimer BCcountDown;
	/**
	 * Only animates the wheel and its seconds label; it never submits anything.
	 */
	private CountDownTimer BCcountDownBonito;
	private TextView pregunta;
	private EditText respuesta;
	/**
	 * tiempo is the limit in seconds from the data, 0 meaning no limit; tiempoSeg is the time left
	 * in milliseconds as last reported by tickChrono.
	 */
	private int tiempo = 0, num_preguntas, prueba_id, tiempoSeg;
	private LinearLayout ll_pw;
	private JSONObject paramsJSON;
    private JSONArray respuestas_m, preguntas;
	private String[] resArray;
	private Collator compareOperator;
	private ImageView rootView;
	/**
	 * pause is true between onPause and onResume, and endChrono skips submitting while it is set;
	 * validate keeps the last comparison result for endRetoValues.
	 */
	private boolean pause, validate;
	private String tipo, fondo;
	private ProgressBar progres;
	private ProgressWheel pw;
	private Builder builder;
	/**
	 * Milliseconds left when the activity was paused, used as the duration when both timers
	 * restart.
	 */
	private int segundosPause;
	
	
	@Override
	protected void onDestroy(){
		// Releases view drawables and the image loader's memory cache before the activity is
		// destroyed.
		Utils.nullViewDrawablesRecursive(findViewById(R.id.RootView));
		ImageLoader.getInstance().clearMemoryCache();
		System.gc();
		super.onDestroy();
	}

	
	private void animPreg() {
		Animation anim_pregunta = AnimationUtils.loadAnimation(this, R.anim.fade_quiz);
		anim_pregunta.setAnimationListener(new AnimationListener() {
				@Override			
			public void onAnimationStart(Animation animation) {}			
			@Override public void onAnimationRepeat(Animation animation) {}			
			@Override
			public void onAnimationEnd(Animation animation) {
				pregunta.setVisibility(View.VISIBLE);
					
				InputMethodManager imm1 = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);			    					    
		        // Forces the keyboard open as soon as the question becomes visible.
		        imm1.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
		        
				CountDownTimer c = new CountDownTimer(2000, 1) {
					public void onTick(long millisUntilFinished) {
						// Fills the wheel from 0 to 360 degrees over 2000 ms; with 500 ms left, v
						// is 0.75 and the wheel shows 270.
						float v = (float)(2000 - millisUntilFinished)/(float)2000;
						pw.setProgress((int)(360*v));
					}
					public void onFinish() {
						// Without a time limit no timer is created, so BCcountDown stays null and
						// the pause, resume and submit code skips the timers.
						if (tiempo != 0){
							BCcountDown = new BCTimer();
							countDown();
						}
					}
				}.start();	
			}
		});
		pregunta.startAnimation(anim_pregunta);
	}
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reto_pregunta);
        Bundle bundle = getIntent().getExtras();
		if (bundle!=null){
			// prueba is inherited from RetoGenerico and must be set here, because prueba_id and
			// loadQuiz both read it.
			prueba = (Prueba) bundle.get("prueba");
		}
		
		//Evitar que se apague la pantalla
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
        compareOperator = Collator.getInstance(java.util.Locale.getDefault());
        // Primary strength ignores case and accent differences, so "cafe" matches "Café".
        compareOperator.setStrength(Collator.PRIMARY);
        builder = new AlertDialog.Builder(this);
    	// Back-button confirmation: yes hides the keyboard and finishes without setting a result,
    	// so the caller gets RESULT_CANCELED; no reopens the keyboard.
    	builder.setMessage(getResources().getString(R.string.salir))
    		   .setCancelable(false)
    		   .setPositiveButton(getResources().getString(R.string.si), new DialogInterface.OnClickListener() {
    	           public void onClick(DialogInterface dialog, int id) {
    	        	   InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);							
    				   imm.hideSoftInputFromWindow(respuesta.getWindowToken(), 0);
    	        	   finish();
    	           }
    	       })
    	       .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
    	           public void onClick(DialogInterface dialog, int id) {
    	                dialog.cancel();
    	                InputMethodManager imm1 = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);			    					    
    		            imm1.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
    	           }
    	       });
    	
		respuesta = (EditText)findViewById(R.id.respuesta);
		// The visible-password variation together with no-suggestions stops the keyboard from
		// predicting or autocorrecting the typed answer.
		respuesta.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		respuesta.setSingleLine();
		respuesta.setImeOptions(EditorInfo.IME_ACTION_DONE);
		respuesta.setImeActionLabel("Enviar", EditorInfo.IME_ACTION_DONE);
		pw = (ProgressWheel)findViewById(R.id.pw_spinner);
		ll_pw = (LinearLayout)findViewById(R.id.ll_pw);
		pregunta = (TextView)findViewById(R.id.pregunta);		
		pregunta.setVisibility(View.INVISIBLE);
		rootView = (ImageView)findViewById(R.id.img_RootView);
		Collator.getInstance(Locale.getDefault());
		prueba_id = prueba.getPrueba_id();
		
		initInputField();
		loadQuiz();
	}
	
	private void initInputField() {
    	respuesta.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,KeyEvent event) {
				boolean consumed = false;
				if (actionId == EditorInfo.IME_ACTION_DONE){
					// Done on the keyboard submits as a normal attempt, so an empty answer is
					// refused there.
					enviarQuiz(false);
					consumed = true;
				}
				return consumed;
			}
		});
		RelativeMasterBrain.setSearchActivity(this);
    }
	
	@Override
    public void onBackPressed() {
	    AlertDialog alert = builder.create();
	    // The dialog is not shown once the activity is already finishing.
	    if(!this.isFinishing()){
		    alert.show(); 
	    }
	}
	
	/**
	 * acabaTiempo is true only when called from the timer's end, and in that case an empty answer
	 * is accepted and judged like any other.
	 */
	private void enviarQuiz(boolean acabaTiempo){
		boolean acierto = false;
		// The typed text and each accepted answer are trimmed and stripped of apostrophes, so "
		// O'Neil " is compared as "ONeil".
		String resU = respuesta.getText().toString().trim().replace("'", "");
		// An empty answer before time runs out only shows a toast and leaves the question open.
		if (resU.equals("") && !acabaTiempo){
			if(!isFinishing()){			
				Toast.makeText(this, getResources().getString(R.string.dejado_blanco_introduce), Toast.LENGTH_SHORT).show();
			}
		} else {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);			    					    
	        imm.hideSoftInputFromWindow(respuesta.getWindowToken(), 0);
	        try {
				// Stops at the first accepted answer that matches; an empty answer list leaves
				// acierto false.
				for (int j = 0; j < respuestas_m.length(); j++) {
					String res1 = respuestas_m.get(j).toString().trim().replace("'", "");
					if (compareOperator.compare(resU, res1) == 0) {
						acierto = true;
						break;
					}
					acierto = false;
				}
	        }catch (JSONException e) {e.printStackTrace();}
	        validate = acierto;
				
			// Both timers exist only when a time limit started them, so a null BCTimer means
			// neither needs stopping.
			if (BCcountDown != null){
				BCcountDown.stopChrono();
				BCcountDownBonito.cancel();
			}
			if(acierto){
				setResult(RESULT_OK, new Intent().putExtra("verified", true));
				PreguntaVideo.this.finish();					
			} else {
				// Even a wrong answer is returned as verified for "cuestionario", "validacion" or
				// any type containing "abiert"; every other type returns result code 3. validate
				// still stays false in those cases.
				if (tipo.equals("cuestionario") || tipo.equals("validacion") || tipo.contains("abiert")){
					setResult(RESULT_OK, new Intent().putExtra("verified", true));
					PreguntaVideo.this.finish();
				} else {
					setResult(3, new Intent());
					PreguntaVideo.this.finish();					
				}	
			}
		}
	}
	
	private void reset(){	
		// Reopens the keyboard and focus on the answer field and, when there is a time limit,
		// starts another wheel timer and a fresh BCTimer through countDown.
		InputMethodManager imm1 = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);			    					    
		imm1.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);	
		respuesta.requestFocus();
		if (tiempo != 0){
			CountDownTimer c = new CountDownTimer(tiempo, 10) {
				public void onTick(long millisUntilFinished) {
					float v = (float)millisUntilFinished/(float)tiempo;
					pw.setProgress((int)(360*v));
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
	
	public void onResume(){
		super.onResume();
		pause = false;
		// On the first resume no timer exists yet, so nothing starts. After a pause with 12000 ms
		// left of a 30-second limit, the wheel restarts at 12000/30000 = 0.4, that is 144 degrees.
		if (BCcountDown != null){
			BCcountDownBonito = new CountDownTimer(segundosPause, 10) {
				public void onTick(long millisUntilFinished) {
					float v = (float)millisUntilFinished / (float)(tiempo*1000);
					pw.setProgress((int)(360*v));
					pw.setText(String.valueOf(millisUntilFinished / 1000 + 1));
				}
				public void onFinish() {
					pw.setProgress(0);
					pw.setText("0");
				}
			}.start();

			BCcountDown.startChrono(segundosPause, new BCChronoInterface() {
				@Override
				public void tickChrono(int leftSeconds) {
					tiempoSeg = leftSeconds*1000;
				}
				@Override
				public void endChrono() {
					if (!pause)
						enviarQuiz(true);
				}
			});
		}
	}
	
	public void onPause(){
		super.onPause();
		if (BCcountDown != null){
			BCcountDown.stopChrono();
			BCcountDownBonito.cancel();
		}		
		// Snapshot of the last tickChrono value, so the restart resolution is whole seconds as
		// reported by BCTimer.
		segundosPause = tiempoSeg;
		pause = true;
	}
	
	private void countDown(){
		BCcountDownBonito = new CountDownTimer(tiempo*1000, 10) {
			public void onTick(long millisUntilFinished) {
				// With tiempo 20 and 4500 ms left, v is 0.225, so the wheel shows 81 degrees and
				// the label shows 4500/1000+1 = 5.
				float v = (float)millisUntilFinished/(float)(tiempo*1000);
				pw.setProgress((int)(360*v));
				pw.setText(String.valueOf(millisUntilFinished / 1000 + 1));
			}
			public void onFinish() {
				pw.setProgress(0);
				pw.setText("0");
			}
		}.start();

		// The BCTimer runs for the same tiempo*1000 ms; at its end the answer is submitted with
		// acabaTiempo true unless the activity is paused.
		BCcountDown.startChrono(tiempo*1000, new BCChronoInterface() {
			@Override
			public void tickChrono(int leftSeconds) {
				tiempoSeg = leftSeconds*1000;
			}
			@Override
			public void endChrono() {
				if (!pause)
					enviarQuiz(true);
			}
		});
	}
	
	public void loadQuiz(){
		try{
			JSONObject json = prueba.getData();
			// A missing "type", "pregunta" or malformed "tiempo" throws into the outer catch, so
			// animPreg never runs and the question stays hidden.
			tipo = json.getString("type");
			if (!json.isNull("fondo")){
				fondo = json.getString("fondo");
			} else {
				fondo = "";
			}
			pregunta.setText(json.getString("pregunta"));
			num_preguntas = 0;
			try{
				// A missing or non-array "respuestas" becomes an empty list, so no typed answer
				// can match.
				respuestas_m = json.getJSONArray("respuestas");
			}catch (Exception e){
				respuestas_m = new JSONArray();
				
			}
			
			if (! json.isNull("tiempo")){
				// A missing or null "tiempo" gives 0, which hides the wheel and disables every
				// timer.
				tiempo = json.getInt("tiempo"); // en segundos
				ll_pw.setVisibility(View.VISIBLE);
			}else{
				tiempo = 0;
				ll_pw.setVisibility(View.GONE);
			}
			
			if (tiempo != 0){
				ll_pw.setVisibility(View.VISIBLE);
			} else {
				ll_pw.setVisibility(View.GONE);
			}
			
			resArray = new String[num_preguntas];
			// With a background URL, the question animation waits until the load completes, fails
			// or is cancelled; each of these paths calls animPreg once.
			if (!fondo.equals("")){
					ImageLoader loader = ImageLoader.getInstance();				
					loader.loadImage(fondo, new SimpleImageLoadingListener(){
						@Override
				        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							        
							DisplayImageOptions options = new DisplayImageOptions.Builder()				
								.displayer(new FadeInBitmapDisplayer(2000))
								.build();				
							ImageLoader.getInstance().displayImage(fondo, rootView, options);
							animPreg();
							
				        }
						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							animPreg();
						}
						@Override
						public void onLoadingCancelled(String imageUri, View view) {
							animPreg();
						}
					});
			} else {
				animPreg();
			}
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public JSONObject endRetoValues() {
		try{
			JSONObject dataJSON = new JSONObject();
			JSONArray array = new JSONArray();
			array.put(respuesta.getText().toString());
			dataJSON.put("respuestas", array);
			if (!tipo.equals("cuestionario"))
				dataJSON.put("verified", validate);
			paramsJSON = new JSONObject();
			paramsJSON.put("type", "pregunta-"+ tipo);
			paramsJSON.put("id_prueba", prueba_id);
			paramsJSON.put("data", dataJSON);
		} catch (JSONException e) {
			paramsJSON = null;
			e.printStackTrace();
		} 
		return paramsJSON;			
	}
}
