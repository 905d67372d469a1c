package com.mibelia.tvimc.JuegosPiques;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mibelia.tvimc.Customs.ActivityChat;
import com.mibelia.tvimc.Customs.BCTimer;
import com.mibelia.tvimc.Customs.CustomDialog;
import com.mibelia.tvimc.Customs.RelativeMasterBrain;
import com.mibelia.tvimc.Interfaces.ChangeStatusInterfacePiques;
import com.mibelia.tvimc.Objects.Fichas;
import com.mibelia.tvimc.Objects.JuegoPique;
import com.mibelia.tvimc.Objects.Pique;
import com.mibelia.tvimc.Piques;
import com.mibelia.tvimc.R;
import com.mibelia.tvimc.TutorialesJuegos;
import com.mibelia.tvimc.Utilities.Utils;
import com.mibelia.tvimc.Utilities.UtilsSocket;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Juego mastermind de un pique
 */
public class Retomastermindpique extends ActivityChat implements
		ChangeStatusInterfacePiques {
	/**
	 * Layout que hace de padre para mostrar los resultados del juego
	 * Ademas almacenamos el tiempo total disponible
	 */
	private LinearLayout ll_general;
	private int tiempo;
	
	/**
	 * "Palabra" q muestra la maquina (y q hay que acertar)
	 * "palabra" introducida por el usuario
	 * Contador de palabras jugadas, maximo de palabras y palabras acertadas
	 */
	private String palabraMaquina, palabraUser = "";
	private int contadorPalabras, numPalabras, contPalaAcer = 0;
	
	/**
	 * pique: obj con toda la data del pique
	 * idR: id del juego del pique
	 * friend_id: id del amigo retado
	 */
	private Pique pique;
	private String idR, friend_id, nota;
	private int count, contador, intentosTotales;
	private int fallosN, fallos = 5, teclado;
	
	/**
	 * "tuto" muestra un mini tutorial explicando en q consiste el juego
	 * btn_comprbar comprueba si el contenido del edit es igual a la palabra
	 */
	private View tuto;
	private Button btn_comprbar;
	private EditText edit;
	
	/**
	 * changestatus: indica si se esta enviando la puntuacion
	 * primera: controla que el final del juego solo se muestre una vez
	 */
	private boolean changestatus, primera;
	private ProgressBar progres;
	private TextView segundos, intentos, palabrasAcertadas;

	/**
	 * Filtro de longitud del edit
	 */
	private InputFilter[] FilterArray = new InputFilter[1];
	
	/**
	 * Nuevas palabras a tener en cuenta (siguientes)
	 */
	private ArrayList<String> palabras = new ArrayList<String>();
	private JSONArray pal = new JSONArray();
	
	/**
	 * tiempo restante de la cuenta atras (en ms)
	 */
	protected long tiempoNo, tiempoPro;

	/**
	 * ancho de la pantalla y dpi
	 */
    private int anchuraPantalla, densityDpi;
    
    /**
     * paramsJSON: parametros json para enviar
     */
	private JSONObject paramsJSON;
	
	/**
	 * juego: para obtener los datos del juego
	 * accion: datos del juego en json
	 */
	private JuegoPique juego;
	private String accion;
	
	/**
	 * array de posiciones/caracteres de las letras del edit
	 * indice donde se encuentra el cursor (del edittext)
	 */
	private TextView[] arrayText;
	private int pos;
	
	private char[] makinaArray, userArray;
	
	/**
	 * BCcountDown: clase cuenta atras propia
	 * ficha: linear layout q muestra los recuadros de cada letra
	 */
	private BCTimer BCcountDown;
	private Fichas ficha;
	
	/**
	 * builder & builder1: alertas (para mostrar feedback)
	 */
	private AlertDialog.Builder builder;
	private AlertDialog.Builder builder1, builderContinue, builderOtherAlert, builderInv, builderError;
	private boolean contadorFinal = false;
	private boolean cronoActivo = false;
	
		@Override
		protected void onDestroy() {
			// Releases the word list, the image memory cache and view drawables before the
			// activity is destroyed.
			if (BCcountDown != null) BCcountDown.stopChrono();
			palabras = null;
			ImageLoader.getInstance().clearMemoryCache();
			Utils.nullViewDrawablesRecursive(findViewById(R.id.RootView));
			System.gc();
			super.onDestroy();
		}


		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
	        setContentView(R.layout.reto_mastermind);
	        
	        // Keeps a static reference to this activity while it is the current one.
	        UtilsSocket.contextActual = this;
			
			/**
			 * Datos del pique
			 */
	        pique = Piques.piqueGeneral;
			
			idR = pique.getJuego().getId();
			friend_id = pique.getAmigo().getId();
			
			/**
			 * Datos del juego
			 */
		    juego = pique.getJuego();
		    accion = juego.getData();
		    
				try {
					JSONObject json = new JSONObject(accion);

					// The JSON value is in seconds and the timer works in ms. Example: 60 becomes
					// 60000.
					tiempo = json.getInt("tiempo")*1000;	
					// The count is stored minus one and the label always shows fallos+1. Example:
					// "intentos" 5 gives fallosN 4 and a label of 5.
					fallosN = json.getInt("intentos") - 1;
					nota = json.getString("nota");
					
					pal = json.getJSONArray("palabras");
					
					for (int i = 0; i < pal.length(); i++) {
						// Words are lowercased here, and palabraUser is lowercased too, so typed
						// case never affects the comparison.
						palabras.add(pal.getString(i).toLowerCase());
					}

					// This is the index of the last word, so the check contadorPalabras <
					// numPalabras means more words remain. Example: 3 words give numPalabras 2,
					// and the game ends on the third word.
					numPalabras = palabras.size()-1;
					
				} catch (Exception e) {
				}
			
					// Appended after parsing so palabras.get(0) below always has an element, even
					// when the JSON fails to parse. numPalabras is computed before this line, so a
					// parsed game never plays this word. A failed parse leaves numPalabras at 0,
					// and only one word is played.
					palabras.add("aloha");
			
	        /**
			 * Builder general
			 */
			builder = new AlertDialog.Builder(Retomastermindpique.this);
				builder.setMessage(getResources().getString(R.string.salir))
					.setCancelable(false)
					.setPositiveButton(getResources().getString(R.string.si),
							new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								finish();
							}
						})
					.setNegativeButton(getResources().getString(R.string.no),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
			builder1 = new AlertDialog.Builder(Retomastermindpique.this);
				builder1.setMessage(
						nota)
					.setTitle(
							getResources().getString(R.string.que_quieres))
					.setCancelable(false)
					.setNegativeButton(getResources().getString(R.string.reintentar),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
									setResult(RESULT_CANCELED);
									finish();
								}
							})
					.setNeutralButton(
							getResources().getString(R.string.enviar_puntuacion),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									// Sends the score, then stops the timer and hides the keyboard
									// so play cannot continue while the request runs.
									changestatus = true;
									crearParams();
									new ChangeStatusPiques<Retomastermindpique>(
											Retomastermindpique.this,
											Retomastermindpique.this, idR,
											friend_id, paramsJSON.toString()).execute();
									BCcountDown.stopChrono();
									InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(
											edit.getWindowToken(), 0);
								}
							});

	    	builderError = new AlertDialog.Builder(Retomastermindpique.this);
			builderError.setMessage(
						getResources().getString(R.string.que_quieres))
					.setCancelable(false)
					.setNegativeButton(getResources().getString(R.string.repetir),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
									setResult(RESULT_CANCELED);
									finish();
								}
							})
					.setNeutralButton(
							getResources().getString(R.string.volver_enviar),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									// Same sending steps as the score button, offered again after
									// a failed send.
									changestatus = true;
									crearParams();
									new ChangeStatusPiques<Retomastermindpique>(
											Retomastermindpique.this,
											Retomastermindpique.this, idR,
											friend_id, paramsJSON.toString()).execute();
									BCcountDown.stopChrono();
									InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(
											edit.getWindowToken(), 0);
								}
							});
	    	
			// compruebo la anchura y dpi de la pantalla
			 WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
				Display display = wm.getDefaultDisplay();
					anchuraPantalla = display.getWidth();

		    DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
		     densityDpi = dm.densityDpi;
		     
		     //Obtengo la palabra actual, borro la primera posicion y creo un builder para mostrar el primer caracter 
		 	palabraMaquina = palabras.get(0);
		 	palabras.remove(0);
				builderInv = new AlertDialog.Builder(Retomastermindpique.this);
		        builderInv.setMessage(getResources().getString(R.string.primera_letra) + " " + palabraMaquina.charAt(0))
		        
				.setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.ok_m),
						new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							//Establezco el filtro del edit con tamaño de la longitud de la palabra, muestro la primera ficha 
							//y arranco la cuenta atras
							FilterArray[0] = new InputFilter.LengthFilter(palabraMaquina.length());
							edit.setFilters(FilterArray);
							edit.requestFocus();
							
							// Tile width is the screen width split over the letters. Example: 1080
							// px and 5 letters give 216 px per tile.
							ficha = new Fichas(getApplicationContext(), palabraMaquina.length(), anchuraPantalla/palabraMaquina.length());
							ll_general.addView(ficha);
							
							BCcountDown = new BCTimer(10);	
							countDown();	
						}});
				//sizeArray almacena el tamaño de la palabra
				int sizeArray = palabraMaquina.length();
				
				//Inicializamos el array de longitud palabra y el resto de los objetos.
				arrayText = new TextView[sizeArray];
				// Views are looked up after builderInv is built, but its OK handler only runs
				// after onCreate returns, so ll_general and edit are set by then.
				ll_general = (LinearLayout) findViewById(R.id.ll_general);
					btn_comprbar = (Button) findViewById(R.id.comprobar);
					progres = (ProgressBar) findViewById(R.id.progres);
					segundos = (TextView) findViewById(R.id.segundos);
					intentos = (TextView) findViewById(R.id.textView1);
					palabrasAcertadas = (TextView) findViewById(R.id.textView2);
					edit = (EditText) findViewById(R.id.edit);
						edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
						edit.setSingleLine();
					tuto = findViewById(R.id.tuto);
					//estado del teclado fisico
				    teclado = getResources().getConfiguration().hardKeyboardHidden;
					
				initInputField();
				
				fallos = fallosN; 
				intentos.setText((fallos+1) + " " +getResources().getString(R.string.intentos));
				palabrasAcertadas.setText(contPalaAcer + "");
					
					btn_comprbar.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View arg0) {
							comprobar();
						}
					});
					
					AlertDialog alert = builderInv.create();
						if (!isFinishing()) {
							alert.show();
						}
					
					//Al pulsar me muestra un mini tutorial explicandome como se juega
					tuto.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							startActivity( new Intent(Retomastermindpique.this, TutorialesJuegos.class).putExtra("juego", "mastermind"));
						}
					});
					
					//Cada vez que falle o acierte una palabra me muestra un aviso
				//Crear the alert-->		
					builderOtherAlert = new AlertDialog.Builder(Retomastermindpique.this);
					builderOtherAlert.setMessage(getResources().getString(R.string.siguiente_palabra))
							.setCancelable(false)
							.setPositiveButton(getResources().getString(R.string.si),
									new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										AlertDialog alert = builderContinue.create();
											if (!isFinishing()) {
												alert.show();
											}
									}
								});
						builderContinue = new AlertDialog.Builder(Retomastermindpique.this);
						builderContinue.setCancelable(false)
						.setPositiveButton(getResources().getString(R.string.si),
							new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								countDown(); //Contador de pieza
							}
						});
					
						//Cada vez que pulse enter comprobare si acierto la palabra o no.
						edit.setOnKeyListener(new View.OnKeyListener() {

							@Override
							public boolean onKey(View v, int keyCode, KeyEvent event) {
									if(keyCode == KeyEvent.KEYCODE_ENTER) {
										comprobar();
										return true;
									}
									return false;
								}
							});
						
						//Al insertar un caracter en el edit, se coloca ese caracter en un espacio y pasa a ser el siguiente el activo.
						edit.addTextChangedListener(new TextWatcher() {
							private char letra;
							
							@Override
			                public void afterTextChanged(Editable s) {
			                	// A full word leaves the cursor after the last tile, so that tile
			                	// loses its selected background.
			                	pos = edit.getSelectionStart();
			                	//Si se ha completado la palabra, el ultimo recuadro deja de estar seleccionado
			                	if(pos == palabraMaquina.length()){
			                		arrayText[pos-1].setBackgroundResource(R.drawable.mm_azul);
			                	}
			                }

			                @Override
			                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			                @Override
			                public void onTextChanged(CharSequence s, int start, int before, int count) {
			                	pos = edit.getSelectionStart();
			                	arrayText = ficha.getArray(); //Obtengo el array de los textView de la ficha actual.
			                	
			                	//Si se ha borrado un caracter se insertan vacios
			                	if(before > count){
			                		if(pos<palabraMaquina.length()-1) {
			                			//Cambio el fondo del recuadro
			                			arrayText[pos].setBackgroundResource(R.drawable.mm_azul_sel); 
				                		arrayText[pos+1].setBackgroundResource(R.drawable.mm_azul); 
				                	}else if(pos == palabraMaquina.length()-1){
				                		arrayText[pos].setBackgroundResource(R.drawable.mm_azul_sel);
				                	}
				                	arrayText[pos].setText(""); //Inserto algo vacio en el textView....
			                	}
			                	//solo si es adicion...
			                	else if(count < palabraMaquina.length()+1 && pos > 0 && pos < palabraMaquina.length()+1){
			                		letra = s.charAt(pos-1); //Obtengo el ultimo caracter que se ha insertado.
				                	arrayText[pos-1].setText("" + Character.toUpperCase(letra)); //Lo escribo en el TextView correspondiente.
				                	
				                	 //Cambio el fondo del recuadro
				                	if(pos < palabraMaquina.length()){  
				                		// The selection moves to the next tile unless the word is
				                		// now complete.
				                		arrayText[pos].setBackgroundResource(R.drawable.mm_azul_sel); 
				                		arrayText[pos-1].setBackgroundResource(R.drawable.mm_azul); 
				                	}
			                	}
			                	
			                	palabraUser = s.toString().toLowerCase();
			                }
			            });
			

		}

		/**
		 * Metodo para controlar el intro como input
		 */
		private void initInputField() {
			edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if(actionId == EditorInfo.IME_ACTION_DONE){
						comprobar();
				        return true;
				    }
				    return false;
				}
			});
			RelativeMasterBrain.setSearchActivity(Retomastermindpique.this);
		}

		@Override
		public void onBackPressed() {
			AlertDialog alert = builder.create();
				if (!this.isFinishing()) {
					alert.show();
				}
			}

		/**
		 * onConfigurationChanged: ajustar el teclado segun el estado del teclado fisico
		 */

		@Override
		public void onConfigurationChanged(Configuration newConfig) {
			super.onConfigurationChanged(newConfig);
		    teclado = getResources().getConfiguration().hardKeyboardHidden;
		    // A visible physical keyboard hides the soft one. Otherwise the soft keyboard is
		    // forced open.
		    if (teclado == Configuration.HARDKEYBOARDHIDDEN_NO) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
			}
			else {
				((InputMethodManager) getSystemService(	INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
			}
		}


		/**
		 * cuenta atras de pieza
		 */
		private void countDown() {
			cronoActivo = true;
			BCcountDown.startChrono(tiempo, new BCTimer.BCChronoInterface() {
				
				@Override
				public void tickChrono(int secondUntilFinished) {
					// This is the remaining time as a percentage of tiempo. Example: 30 s left of
					// 60000 ms gives 30*1000*100/60000 = 50.
					progres.setProgress((secondUntilFinished * 1000 * 100)/tiempo);
					tiempoNo = secondUntilFinished * 1000;
					segundos.setText(secondUntilFinished + " " + getResources().getString(R.string.seg));
				}
				
				@Override
				public void endChrono() {
					// No dialogs are shown while the activity is finishing.
					if (!isFinishing()){
						BCcountDown.stopChrono();
						generarFinishCount();
					}
				}
			});
		
	}		
			
		private void generarFinishCount() {
			// A timeout costs one try. The word is lost when the decrement reaches 0, which is
			// different from comprobar, where the check happens before the decrement.
			fallos--;
			intentos.setText((fallos+1) + " " +getResources().getString(R.string.intentos));
			
			
			if(fallos<=0){
				cronoActivo = false;
				if(contadorPalabras<numPalabras){ //Si quedan mas palabras
					BCcountDown.stopChrono();
					// The failure message must be built before palabraMaquina is replaced, or it
					// would show the next word.
					builderOtherAlert.setMessage(getResources().getString(R.string.has_fallado) + " " + palabraMaquina); // cuando fallo por tiempo
					palabraMaquina = palabras.get(0); //Obtengo la siguiente palabra
					builderContinue.setMessage(getResources().getString(R.string.primera_letra) + " " + palabraMaquina.charAt(0)); //La primera letra
					//Muestro el AlertDialog
					AlertDialog alert = builderOtherAlert.create();
					if (!isFinishing()) {
						alert.show();
					}
					// Removed only after get(0) has read the next word. The list head always holds
					// the word after the current one.
					palabras.remove(0); 
					contadorPalabras ++;
					edit.setText("");
					// The length filter must match the new word before the user types, or the
					// TextWatcher indexes past the new tile row.
					FilterArray[0] = new InputFilter.LengthFilter(palabraMaquina.length());
					edit.setFilters(FilterArray);
					// Clears every row of the previous word before the first row of the new one is
					// added.
					ll_general.removeAllViews();
					fallos = fallosN;
					intentos.setText((fallos+1) + " " +getResources().getString(R.string.intentos));
			        ficha = new Fichas(getApplicationContext(), palabraMaquina.length(), anchuraPantalla/palabraMaquina.length()); // Muestro las ficha
					ll_general.addView(ficha);
				}else{	
			//En caso de que sean todas las palabras........fin del juego
				AlertDialog alert = builder1.create();
					if(!isFinishing()){
						alert.show();
					}
				// getButton is read after show(), since AlertDialog builds its buttons when shown.
				Button btn = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
				// Hides the retry option when the pique has no retries left.
				if (Piques.piqueGeneral.getIntentos() < 1) {
					btn.setVisibility(View.GONE);
				}
			}
		} else { //Continuo jugando
			// The finished row keeps its colours and gets the used-row background, and a new empty
			// row is appended below it with a 4 px top margin.
			ficha.setBackgroundResource(R.drawable.mm_linea_activa);
			ficha = new Fichas(getApplicationContext(), palabraMaquina.length(), anchuraPantalla/palabraMaquina.length());
				LinearLayout.LayoutParams ll_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					ll_params.setMargins(0, 4, 0, 0);
						ficha.setLayoutParams(ll_params);
			ll_general.addView(ficha);
			edit.setText("");
			// The timer is stopped first so countDown restarts it with the full tiempo rather than
			// the remaining time.
			BCcountDown.stopChrono();
			countDown();
		}			

		}

		/**
		 * lo mismo que countDown pero con el tiempo que habia quedado
		 */
		//Al seguir jugando continua el contador
		@Override
		public void onResume() {
			super.onResume();
			if(BCcountDown != null){
				// Resumes with tiempoNo, the last remaining ms recorded by a tick. BCcountDown is
				// null until the first word starts, so nothing runs before that.
				if (cronoActivo) BCcountDown.startChrono(tiempoNo, new BCTimer.BCChronoInterface() {
					
					@Override
					public void tickChrono(int secondUntilFinished) {
						progres.setProgress( (secondUntilFinished*1000 * 100)/tiempo);
						tiempoNo = secondUntilFinished*1000;
						segundos.setText(secondUntilFinished + " " + getResources().getString(R.string.seg));
					}
					
					@Override
					public void endChrono() {
						if (!isFinishing()) {
							generarFinishCount();
						}
					}
				});
			// Resets the sending flag only once a timer exists.
			changestatus = false;
			((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
			}
		}
			
		/**
		 * mark is the number of words guessed and mark1 is the total of wrong guesses. If put
		 * fails, the object may be partly filled.
		 */
		public void crearParams() {
			try {
				paramsJSON = new JSONObject();
					paramsJSON.put("type", "mastermindpique");
					paramsJSON.put("mark", contPalaAcer);
					paramsJSON.put("mark1", intentosTotales);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Scores a guess in Mastermind style. It returns false and changes nothing when the typed
		 * word is shorter than the target, so an incomplete word never costs a try. A wrong
		 * full-length guess, or a word lost at zero tries, also returns true.
		 */
		private boolean comprobar(){
			contador = 0;
			if(palabraUser.length()==palabraMaquina.length()){ //Si la palabra introducido tiene el mismo tamaño que la que debe mostrar comprobamos cada caracter.
				//Creo dos arrays con las palabras introducidas y la maquina.
				userArray = palabraUser.toCharArray();
				makinaArray = palabraMaquina.toCharArray();
				//1º compruebo si el caracter existe en la palabra maquina  > si no cambio a roja
				for(int i=0; i<palabraMaquina.length(); i++){
					if(new String(makinaArray).contains(""+userArray[i])){ //si ese caracter es de la palabra > lo cambio a verde/naranja
						if(userArray[i] == makinaArray[i]){ //si es verde > borro el caracter y sumo al contador
							arrayText[i].setBackgroundResource(R.drawable.mm_verde);
							userArray[i] = '-'; 
							makinaArray[i] = '-'; 
							contador++;
						}else{
							arrayText[i].setBackgroundResource(R.drawable.mm_naranja);
						}
					}else{	//solo puede ser roja
						arrayText[i].setBackgroundResource(R.drawable.mm_roja);
					}
				}
				//2º despues de las verdes compruebo las naranjas.
				for(int i=0; i<palabraMaquina.length();i++){
					// Positions already green hold '-' in both arrays. Matching '-' against '-'
					// here only rewrites a '-', so their colour is kept.
					if(new String(makinaArray).contains(""+userArray[i])){
						//Proceso para borrar un caracter X
						int posL = new String(makinaArray).indexOf(userArray[i]);
						if(posL != -1){
							makinaArray[posL] = '-'; //Lo reescribo
						}
						userArray[i] = '-';  //Borro el introducido
					}else{
						arrayText[i].setBackgroundResource(R.drawable.mm_roja);
					}
				}
				
				
				//Si el contador es igual a la longitud de la palabra ha acertado y sino no.
				if(contador == palabraMaquina.length()){
					cronoActivo = false;
					if(contadorPalabras<numPalabras){
						BCcountDown.stopChrono();
						palabraMaquina = palabras.get(0);
						builderOtherAlert.setMessage(getResources().getString(R.string.has_acertado)); //acaba de acertar la palabra
						builderContinue.setMessage(getResources().getString(R.string.primera_letra) + " " + palabraMaquina.charAt(0)); //la primera letra de la siguiente palabra
						AlertDialog alert = builderOtherAlert.create();
							if (!isFinishing()) {
								alert.show();
							}
						palabras.remove(0);
						contadorPalabras ++;
						contPalaAcer ++; //Cont de palabras en verde (acertadas)
						palabrasAcertadas.setText(contPalaAcer + "");
						edit.setText(""); //Pongo el edit vacio
						FilterArray[0] = new InputFilter.LengthFilter(palabraMaquina.length());
						edit.setFilters(FilterArray);
						ll_general.removeAllViews();
						fallos = fallosN; 
						intentos.setText((fallos+1) + " " +getResources().getString(R.string.intentos));
						ficha = new Fichas(getApplicationContext(), palabraMaquina.length(), anchuraPantalla/palabraMaquina.length());
							ll_general.addView(ficha);
					}else{ //Si no quedan mas palabras > ha acertado todas las palabras
						// Both the Enter key and the IME done action call comprobar, so this flag
						// makes the final win dialog and the extra point happen only once.
						if(!primera){//Solo entro una vez
							primera = true;
							BCcountDown.stopChrono();
							// The last word is counted here because the branch that increments
							// contPalaAcer is not taken for it.
							contPalaAcer ++;
							palabrasAcertadas.setText(contPalaAcer + "");
							AlertDialog alert = builder1.create();//Muestra alerta de continuar/puntuar
								if(!isFinishing()){
									alert.show();
								}
							Button btn = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
							if (Piques.piqueGeneral.getIntentos() < 1) {
								btn.setVisibility(View.GONE);
							}
						}
					}
				} else if(fallos == 0){//Si quedan cero fallos
					cronoActivo = false;
					if(contadorPalabras < numPalabras){ //Si quedan palabras > las sigue preguntando
						BCcountDown.stopChrono();
							builderOtherAlert.setMessage(getResources().getString(R.string.has_fallado) + " " + palabraMaquina); //palabra fallada
								palabraMaquina = palabras.get(0);
							builderContinue.setMessage(getResources().getString(R.string.primera_letra)+ " " + palabraMaquina.charAt(0));
						AlertDialog alert = builderOtherAlert.create();
							if (!isFinishing()) {
								alert.show();
							}
						palabras.remove(0);
						contadorPalabras++;
						fallos = fallosN;
						intentos.setText((fallos+1) + " " +getResources().getString(R.string.intentos));
						FilterArray[0] = new InputFilter.LengthFilter(palabraMaquina.length());
						edit.setFilters(FilterArray);
						edit.setText("");
						ll_general.removeAllViews();
							ficha = new Fichas(getApplicationContext(), palabraMaquina.length(), anchuraPantalla/palabraMaquina.length());
								ll_general.addView(ficha);
					} else { //No quedan palabras> fin del juego
						BCcountDown.stopChrono();
						// This ensures the loss dialog for the last word is shown only once, even
						// if comprobar runs again.
						if(!contadorFinal){
							contadorFinal = true;
							if(!isFinishing()){
								new AlertDialog.Builder(this)
									.setMessage(getResources().getString(R.string.has_fallado) + " " + palabraMaquina)
									.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											dialog.dismiss();
											AlertDialog alert = builder1.create();
												if(!isFinishing()){
													alert.show();
												}
											Button btn = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
											if (Piques.piqueGeneral.getIntentos() < 1) {
												btn.setVisibility(View.GONE);
											}
										}
									})
								.show();
									
							}
						}
					}
				} else {  //No ha acertado la palabra...y continua jugando
					// Counts only wrong full-length guesses that still leave tries. This value is
					// sent as mark1.
					intentosTotales ++; // Num total de intentos
					BCcountDown.stopChrono();
					// The label shows fallos+1, so after this decrement it shows the tries still
					// left.
					fallos--;
					intentos.setText((fallos+1) + " " + getResources().getString(R.string.intentos));
					 ficha.setBackgroundResource(R.drawable.mm_linea_activa);
					    //"desactivo" la fila
					 ficha = new Fichas(getApplicationContext(), palabraMaquina.length(), anchuraPantalla/palabraMaquina.length());
					 	LinearLayout.LayoutParams ll_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					 		ll_params.setMargins(0, 4, 0, 0);
					 			ficha.setLayoutParams(ll_params);
					ll_general.addView(ficha);
					edit.setText("");
					countDown(); //Contador pieza
				}

				return true;
			}else{ 
				return false;
			}
			
		}

		/**
		 * Interfaz de cambio de estado de pique (reto)
		 * En caso de error muestro un mensaje q le permite reintentar el envio
		 */
		@Override
		public void changeStatusPique(boolean result, int typeError, String error, int resultado, String friend_mark, String user_mark) {
			// On success the shared pique is updated and the activity closes. A friend mark
			// triggers a list refresh broadcast carrying the MD5 and the pique. Without one, only
			// the date text is set.
			if (result) {
				Piques.piqueGeneral.setUser_status(3);
				Piques.piqueGeneral.setGame_status("" + resultado);
				Piques.piqueGeneral.setUser_mark(user_mark);
				Piques.piqueGeneral.setFriend_mark(friend_mark);
				
				if(!friend_mark.equals("")){
					sendBroadcast(new Intent().setAction("ACTUALIZA_LISTA").putExtra("MD5", Piques.piqueGeneral.getMd5()).putExtra("pique", Piques.piqueGeneral));		
				} else {
					Piques.piqueGeneral.setFecha(getResources().getString(R.string.ahora));
				}
				finish();
			} else {
				// Error type 0 offers a resend through builderError. Any other type shows a dialog
				// that exits.
				if (typeError == 0) {
					AlertDialog alert = builderError.create();
						alert.setTitle(getResources().getString(R.string.atencion));
						alert.setMessage(error + " " + getResources().getString(R.string.que_quieres));
						if (!isFinishing()){
						alert.show();
						}
				}
				else {
					new CustomDialog(this).textDialogWithExit(error).show();
				}
			}
		}	
}
