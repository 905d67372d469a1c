/*
 * A word-guessing Mastermind challenge. It reads the number of attempts, the time per attempt, the
 * hints and the words from the test data. A hint dialog opens the first word; its OK button builds
 * the first row of letter tiles (Fichas) and starts a BCTimer countdown. A hidden EditText,
 * limited to the target's length, feeds a TextWatcher that copies each typed letter onto the
 * current row. comprobar, run from the button or the keyboard's done action, colours each tile and
 * then moves on to the next word, adds a new row, or ends the challenge through endReto. When the
 * timer runs out, generarFinishCount spends an attempt the same way a wrong guess does. All of
 * these share palabraMaquina, palabras, pistas, fallos, ficha, arrayText, cronoActivo and
 * changestatus.
 */
package com.mibelia.tvimc.Retos;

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
import android.widget.Toast;

import com.mibelia.tvimc.Customs.BCTimer;
import com.mibelia.tvimc.Customs.RelativeMasterBrain;
import com.mibelia.tvimc.Objects.Fichas;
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
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Retomastermind extends RetoGenerico {
	
	/**
	 * Stays null until the first hint dialog is confirmed, so onResume and onPause check for null
	 * before using it.
	 */
	private BCTimer BCcountDown;
	/**
	 * Remaining time of the running attempt in milliseconds, updated on every tick; onResume
	 * restarts the timer from this value instead of the full time.
	 */
	protected long tiempoNo;
	protected long tiempoPro;
	private int count;
	/**
	 * Cursor position read from the EditText on each text change; it selects which tile is written
	 * or highlighted.
	 */
	private int pos;
	/**
	 * Number of letters in the right position found by the last call to comprobar; the word is
	 * solved when it equals the target length.
	 */
	private int contador;
	private int prueba_id;
	private AlertDialog.Builder builder;
	private AlertDialog.Builder builderInv;
	private AlertDialog.Builder builderContinue;
	private AlertDialog.Builder builderOtherAlert;
	private EditText edit;
	private Button btn_comprbar;
	private TextView segundos;
	private TextView intentos;
	private TextView palabrasAcertadas;
	private ProgressBar progres;
	private LinearLayout ll_general;
	/**
	 * Working copies of the guess and the target; comprobar overwrites matched letters with '-' so
	 * each target letter is counted at most once.
	 */
	private char [] userArray;
	private char [] makinaArray;
	private String palabraUser = "";
	/**
	 * Current word to guess, already lowercased to match palabraUser.
	 */
	private String palabraMaquina;
	private int anchuraPantalla;
	private int densityDpi;
	/**
	 * Tiles of the current row. The TextWatcher replaces it with ficha.getArray() on each change,
	 * so comprobar colours the tiles last fetched this way.
	 */
	private TextView [] arrayText;
	private int contPalaAcer = 0;
	/**
	 * Attempts left minus one; the label always shows fallos+1. The initial 5 is overwritten with
	 * fallosN in onCreate.
	 */
	private int fallos = 5;
	/**
	 * Attempts from the test data minus one, restored for every new word. For example, intentos 3
	 * gives 2.
	 */
	private int fallosN;
	private Fichas ficha;
	private AlertDialog alert;
	/**
	 * Set when the activity pauses during a countdown and after a win or loss has been reported;
	 * while true, the win and loss branches skip endReto, so a repeated check does not report
	 * twice.
	 */
	private boolean changestatus;
	/**
	 * True while an attempt's countdown runs; onPause and onResume act only when it is set.
	 */
	private boolean cronoActivo;
	private int teclado;
	/**
	 * Time per attempt in milliseconds, from the data's "tiempo" in seconds. For example, 30 gives
	 * 30000.
	 */
	private int tiempo;
	private ArrayList<String> palabras = new ArrayList<String>();
	private ArrayList<String> pistas = new ArrayList<String>();
	/**
	 * Number of words left after the first one. For example, three words give 2.
	 */
	private int numPalabras;
	/**
	 * Words solved so far, not counting the final one; comprobar compares it with numPalabras to
	 * decide whether another word follows.
	 */
	private int contadorPalabras;
	private JSONArray pal = new JSONArray();
	/**
	 * Single-slot filter array, reused to cap input at the current word's length.
	 */
	private InputFilter[] FilterArray = new InputFilter[1];
	private JSONObject paramsJSON;
	
	
	/**
	 * Destruimos la actividad y sus componentes vinculados a imc
	 */
	@Override
	protected void onDestroy() {
		// alert holds the hint dialog last created in onCreate or reset; dismissing it before the
		// window goes away keeps the dialog from leaking.
		if(alert.isShowing()) alert.dismiss();
		
		// Drops drawables under the root view and the image loader's memory cache to release
		// bitmap memory when the challenge closes.
		Utils.nullViewDrawablesRecursive(findViewById(R.id.RootView));
		ImageLoader.getInstance().clearMemoryCache();
		System.gc();
		super.onDestroy();
	}
	
	
	/**
	 * Salimos del reto
	 */
	private void onBack() {
		super.onBackPressed();
	}
	
	
	/**
	 * Clase onCreate() que se ejecutara al inicializar la actividad
	 * @param savedInstanceState
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reto_mastermind);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        UtilsSocket.contextActual = this;
        
        // configuramos el UniversalImageLoader
        File cacheDir = StorageUtils.getOwnCacheDirectory(getApplicationContext(),"/MasterChef/.nomedia/");        
        // Default image options cache in memory and on disc and show the placeholder while
        // loading; the loader uses 10 threads, weak memory references and an unlimited disc cache
        // in the app's own cache directory.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
		.cacheInMemory()
		.cacheOnDisc()
		.showStubImage(R.drawable.placeholder)
        .build();
        
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())            
             .threadPoolSize(10)
             .memoryCacheExtraOptions(480, 800) // width, height
             .memoryCache(new WeakMemoryCache())
             .discCache(new UnlimitedDiscCache(cacheDir)) 
             .defaultDisplayImageOptions(defaultOptions)    
             .build();
        ImageLoader.getInstance().init(config);
        
        // inicializamos variables
        prueba_id = prueba.getPrueba_id();
        try {            		         
            // Expected keys are "intentos", "tiempo", "pistas" and "palabras". A missing key stops
            // parsing at that point, and the exception is only printed.
            JSONObject json = prueba.getData();
            fallosN = json.getInt("intentos")-1;
            tiempo = json.getInt("tiempo")*1000;
            JSONArray pis = json.getJSONArray("pistas");
            for (int i = 0; i < pis.length(); i++) {
            	pistas.add(pis.getString(i));
			}
            pal = json.getJSONArray("palabras");
            for (int i = 0; i < pal.length(); i++) {
            	// Words are lowercased so the check matches the lowercased input without regard to
            	// case.
            	palabras.add(pal.getString(i).toLowerCase());
			}
            numPalabras = palabras.size()-1;
		} catch (Exception e) {
		e.printStackTrace();
		}
	        
        
        // dialog para salir
        builder = new AlertDialog.Builder(this);
        // Yes calls onBack, which goes to the superclass's back handling; calling this class's
        // onBackPressed would only show this dialog again. No reopens the soft keyboard.
        builder.setMessage(getResources().getString(R.string.salir)).setCancelable(false).setPositiveButton(getResources().getString(R.string.si), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
            onBack();
        }
        }).setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
              dialog.cancel();
              ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
        });
        
        // dialog de aviso
        builderInv = new AlertDialog.Builder(this);
        // The message uses the first hint as soon as the dialog is built, so the data needs at
        // least one hint. The click handler runs later, once palabraMaquina and the views below
        // have been set.
        builderInv.setMessage(getResources().getString(R.string.pista)+" "+pistas.get(0)).setCancelable(false).setPositiveButton(getResources().getString(R.string.ok_m), new DialogInterface.OnClickListener() {
        
        @Override
        public void onClick(DialogInterface dialog, int id) {
        	dialog.cancel();
        	// Removes the hint just shown, so the next word's hint is at index 0 again.
        	pistas.remove(0);
        	
        	// Capping the length keeps the cursor within the row, so the TextWatcher's tile
        	// indexes stay in range.
        	FilterArray[0] = new InputFilter.LengthFilter(palabraMaquina.length());
    		edit.setFilters(FilterArray);
			edit.requestFocus();
			// Each tile is the screen width divided by the letter count. For example, 480 px and 6
			// letters give 80 px tiles.
			ficha = new Fichas(getApplicationContext(), palabraMaquina.length(), anchuraPantalla / palabraMaquina.length());
       		ll_general.addView(ficha);
        	((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        	// The timer exists from here on; countDown must follow this line because it uses
        	// BCcountDown.
        	BCcountDown=new BCTimer(10);
        	countDown();
        }
        });
        
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		anchuraPantalla = display.getWidth();
        
        // inicializamos variables
        palabraMaquina = palabras.get(0);
        // The first word becomes the target and is removed, so palabras.get(0) is always the next
        // word.
        palabras.remove(0); // eliminamos la primera que ya hemos cogido y no la usaremos mas
        // A placeholder array sized to the word. It only needs to be non-null for the
        // TextWatcher's check; the real tiles come from ficha.getArray().
        arrayText = new TextView[palabraMaquina.length()];
        ll_general = (LinearLayout) findViewById(R.id.ll_general);
        btn_comprbar = (Button) findViewById(R.id.comprobar);
        progres = (ProgressBar) findViewById(R.id.progres);
        segundos = (TextView) findViewById(R.id.segundos);
        intentos = (TextView) findViewById(R.id.textView1);
        palabrasAcertadas = (TextView) findViewById(R.id.textView2);
        edit = (EditText) findViewById(R.id.edit);
        edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        edit.setSingleLine();
        
        teclado = getResources().getConfiguration().hardKeyboardHidden;
        DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
        densityDpi = dm.densityDpi;
        initInputField();
     
        // With intentos 6, fallos is 5 and the label reads "6".
        fallos = fallosN;
        intentos.setText((fallos+1)+" "+getResources().getString(R.string.intentos));
        palabrasAcertadas.setText(contPalaAcer+"");
        
        // onclickListener del boton comprobar
        btn_comprbar.setOnClickListener(new View.OnClickListener() { 
			
			@Override
			public void onClick(View v) {
				comprobar(); // comprobamos si es correcta
			}
		});
       
        // mostramos el alertdialog para las instrucción (LAS PISTAS!!)
        alert = builderInv.create();
        if(!isFinishing()) alert.show();
        
        // dialog para informar que pasamos a la siguiente palabra (ACERTO LA ANTERIOR!!)
        builderOtherAlert = new AlertDialog.Builder(this);
        // After a solved word, its Yes opens builderContinue with the next hint, and that dialog's
        // Yes restarts the countdown. builderContinue is built below, but both are clicked only
        // later, so it is set by then.
        builderOtherAlert.setMessage(getResources().getString(R.string.siguiente_palabra)).setCancelable(false).setPositiveButton(getResources().getString(R.string.si), new DialogInterface.OnClickListener() {
        
        @Override
        public void onClick(DialogInterface dialog, int id) {
         		AlertDialog alert = builderContinue.create();
                if(!isFinishing()) alert.show();
        }
        });
        
        // dialog para informar que pasamos a la siguiente palabra (PISTA!!!)
        builderContinue = new AlertDialog.Builder(this);
        // The message is filled in by comprobar right before the dialog is shown.
        builderContinue.setCancelable(false).setPositiveButton(getResources().getString(R.string.si), new DialogInterface.OnClickListener() {
        
        @Override
        public void onClick(DialogInterface dialog, int id) {
        	countDown();
        }
        });
        
        
        /** TextWatcher del EditText **/
        edit.addTextChangedListener(new TextWatcher() {
        	private char letra;
        	
			@Override
			public void afterTextChanged(Editable s) {
				// obtenemos la posicion del cursor
				pos = edit.getSelectionStart();
				
				// Once the cursor reaches the end, the last tile goes back to the plain background
				// because no next tile is left to highlight.
				if(pos == palabraMaquina.length()){
					arrayText[pos -1].setBackgroundResource(R.drawable.mm_azul);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// obtenemos la posicion del cursor
				pos = edit.getSelectionStart();
				
				// Before the first row exists (ficha null), keystrokes change nothing on screen.
				if(arrayText != null){
					if(ficha != null){
						// Fetched on every change, so after a new row is added, letters go to that
						// row.
						arrayText = ficha.getArray();
						// si salta el evento al borrar, borramos el caracter del textview que corresponda
						if (before > count) {
							
							if(pos<palabraMaquina.length()-1){
								arrayText[pos].setBackgroundResource(R.drawable.mm_azul_sel); // marcamos la posicion anterior
								arrayText[pos+1].setBackgroundResource(R.drawable.mm_azul); // eliminamos el marcado en la posicion cursor(actual)
							} else if(pos == palabraMaquina.length()-1){
								arrayText[pos].setBackgroundResource(R.drawable.mm_azul_sel); // marcamos la posicion anterior
							}
							
							arrayText[pos].setText(""); // vaciamos el textview
						} else { 
							// al escribir, marcamos posicione y metemos caracter
							if(count < palabraMaquina.length() + 1) {
									if ((pos > 0) && (pos < palabraMaquina.length() + 1)) {
										letra = s.charAt(pos - 1); // letra a añadir al textview
										arrayText[pos - 1].setText("" + Character.toUpperCase(letra));
										if(pos<palabraMaquina.length()){
											arrayText[pos].setBackgroundResource(R.drawable.mm_azul_sel); // marcamos la posicion siguiente
											arrayText[pos - 1].setBackgroundResource(R.drawable.mm_azul); // eliminamos el marcado en la posicion anterior
										}
									} 
							}
						}
						// Mirrors the whole field in lowercase; comprobar only acts once its
						// length equals the target's.
						palabraUser = s.toString().toLowerCase(); // seteamos la palabura introducida por el usuario
					}
				}
			}
		});
    }
	
	
	/**
	 * Funcion listener al presionar el boton de finalizar del teclado para comprobar palabra
	 */
	private void initInputField() {
		// The keyboard's done action runs the same check as the button; returning true only for
		// that action leaves other actions to the default handling.
		edit.setOnEditorActionListener(new TextView.OnEditorActionListener()  {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					comprobar();
					handled = true;
				} 
				return handled;
			}
		});
		RelativeMasterBrain.setSearchActivity(this);
	}
    
    
    /**
     * Metodo para salir del reto y mostramos alertDialog
     */
	@Override
	public void onBackPressed() {
		// Asks for confirmation instead of leaving right away.
		AlertDialog alert = builder.create();
        if(!isFinishing()) alert.show();
	}
    
	
	/**
	 * Metodo para cuando el usuario gira el teclado
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// When a hardware keyboard is exposed, the soft keyboard is hidden; otherwise it is forced
		// open.
		teclado = getResources().getConfiguration().hardKeyboardHidden;
		// A hardware keyboard is exposed, so the soft keyboard is hidden.
		if(teclado == Configuration.HARDKEYBOARDHIDDEN_NO){
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
		} else {
			((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
		
	}
	
	/**
	 * Metodo reset del reto
	 */
	private void reset() {
		
		// reiniciamos todas las variables de todos los ambitos
		try {
			
			// Runs when endReto reports REPETIR. It reloads the data like onCreate does, clearing
			// the lists first so entries are not added twice.
			pistas.clear();
			palabras.clear();
			contadorPalabras = 0;
			 
			JSONObject json = prueba.getData();
            fallosN = json.getInt("intentos")-1;
            tiempo = json.getInt("tiempo")*1000;
            JSONArray pis = json.getJSONArray("pistas");
            for (int i = 0; i < pis.length(); i++) {
            	pistas.add(pis.getString(i));
			}
            pal = json.getJSONArray("palabras");
            for (int i = 0; i < pal.length(); i++) {
            	palabras.add(pal.getString(i).toLowerCase());
			}
            numPalabras = palabras.size()-1;
            // Takes and removes the first word again, so the game restarts from the beginning of
            // the list.
            palabraMaquina = palabras.get(0);
            palabras.remove(0);
            
            palabraUser = ""; 
            arrayText = new TextView[palabraMaquina.length()];
            fallos = fallosN;
            intentos.setText((fallos+1)+" "+getResources().getString(R.string.intentos));
            contPalaAcer = 0;
            palabrasAcertadas.setText("0");
            // Removes every row; the hint dialog's OK then builds a new first row, a new timer and
            // the length filter.
            ll_general.removeAllViews();
            edit.setText("");
            edit.clearFocus();
            btn_comprbar.requestFocus();
            // Cleared so the next win or loss can report through endReto again.
            changestatus = false;
            
            // mostramos el alertdialog para las instrucción (LAS PISTAS!!)
            alert = builderInv.create();
            if(!isFinishing()) alert.show();
            
		} catch (Exception e) { e.printStackTrace(); }
	}
	
	/**
	 * Metodo para generar el contador para cuando se acaba el tiempo, volver a generar el FInishCount o acabar el reto
	 */
	private void generarFinishCount() {
		// A timeout spends an attempt. With fallos at 0 it drops to -1, the label reads 0 and the
		// challenge ends as not passed.
		fallos --;
		intentos.setText((fallos+1)+" "+getResources().getString(R.string.intentos));
		if(fallos < 0)
		{
			BCcountDown.stopChrono();
			cronoActivo = false;
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
			prueba.setEstado(Prueba.estadoPrueba.NO_SUPERADO);
			prueba.setPuntuacion(null);
			try {
				// FINISH closes with RESULT_OK, REPETIR restarts through reset, FINISHNOSUPERA
				// closes as cancelled with "salir" false, and any other state shows result as a
				// toast.
				endReto(new RetoGenericoInterface() {
					@Override
					public void endRetoWithState(EndRetoResultState estado, Object result) {
						if(estado==EndRetoResultState.FINISH){
							setResult(RESULT_OK, new Intent());
							finish();
						}else if(estado==EndRetoResultState.REPETIR){
							reset();
						}else if( estado==EndRetoResultState.FINISHNOSUPERA){
							setResult(RESULT_CANCELED, new Intent().putExtra("salir", false));
							finish();
						}else if (!isFinishing()) Toast.makeText(getApplicationContext(), (String)result, Toast.LENGTH_LONG).show();
					}
				  });	
			} catch (Exception e) { e.printStackTrace(); }
		} else {
			// ponemos la nueva linea borrosa marcando que es el valor q hemos jugado
			ficha.setBackgroundResource(R.drawable.mm_linea_activa);

			// marcamos la nuva linea
      		ficha = new Fichas(getApplicationContext(), palabraMaquina.length(), anchuraPantalla / palabraMaquina.length());
      		// The old row gets the played background and a new row is added below it with a 4 px
      		// top margin; then the field is cleared and a full countdown starts for the next
      		// attempt.
      		LinearLayout.LayoutParams ll_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      		ll_params.setMargins(0, 4, 0, 0);
      		ficha.setLayoutParams(ll_params);
      		ll_general.addView(ficha);
      		
      		edit.setText("");
      		BCcountDown.stopChrono();
			countDown(); // generamos otra vez countDown
		}
	}
	
	/**
	 * Metodo para el correcto funcionamiento de los temporizadores
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Resumes only an attempt that was running, and starts from tiempoNo rather than the full
		// time; the tick handler matches countDown's.
		if(BCcountDown != null && cronoActivo) {
			BCcountDown.startChrono(tiempoNo, new BCTimer.BCChronoInterface() {

					@Override
					public void tickChrono(int ticker) {
							// ticker is used as seconds. Progress is the remaining share of tiempo
							// as a percentage: 15 with tiempo 30000 gives 50.
							progres.setProgress(((ticker * 1000) * 100) / tiempo);
							tiempoNo = ticker * 1000;
							segundos.setText(ticker +" "+getResources().getString(R.string.seg));
					}

					@Override
					public void endChrono() {
						generarFinishCount();
					}	
				});
		} else {return;}
		// Reached only when a countdown resumed, so a later win or loss can report again.
		changestatus = false;
		((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}

	
	/**
	 * Metodo para el correcto funcionamiento cuando se para el temporizador
	 */
	@Override
	public void onPause() {
		super.onPause();
		// Pausing mid-attempt keeps the timer's state for onResume, hides the keyboard and sets
		// changestatus.
		if(BCcountDown != null && cronoActivo) {
			changestatus = true;
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
			BCcountDown.pauseChrono();
		} else{return;}
	}
	
	
	/**
	 * Starts a full-length countdown for one attempt; when it ends, the timer is stopped and
	 * generarFinishCount spends the attempt.
	 */
	private void countDown() {
		cronoActivo = true;
		BCcountDown.startChrono(tiempo, new BCTimer.BCChronoInterface() {
			@Override
			public void tickChrono(int ticker) {
					progres.setProgress(((ticker * 1000) * 100) / tiempo);
					tiempoNo = ticker * 1000;
					segundos.setText(ticker +" "+getResources().getString(R.string.seg));
			}

			@Override
			public void endChrono() {
				BCcountDown.stopChrono();
				generarFinishCount();
			}	
		});
	}
	
	
	/**
	 * Metodo para comprobar los fallos de la palabra introducida por el usaurio con la de la maquina
	 */
	private boolean comprobar() {
		// Returns true only when the guess has the target's length; a shorter guess changes
		// nothing.
		boolean continua = false;
		contador = 0;
		if(palabraUser.length() == palabraMaquina.length()){
			/** primero separamos por caracteres **/
			userArray = palabraUser.toCharArray();
			makinaArray = palabraMaquina.toCharArray();
			
			/** comprobamos si en la palabra de la maquina existe el caracter y su posicion (color verde) **/
			for(int i= 0; i<palabraMaquina.length(); i++){
				
				/** comprobamos que al menos hay uno **/
				if(new String(makinaArray).contains(""+userArray[i])){
					
					if(userArray[i] == makinaArray[i]){
						arrayText[i].setBackgroundResource(R.drawable.mm_verde);
						userArray[i] = '-';
						makinaArray[i] = '-';
						contador ++;
					}
					
					/** si no marcamos en naranja **/
					else{
						arrayText[i].setBackgroundResource(R.drawable.mm_naranja);
					}
				} 
				
				/** No existe ese caracter asi que marcamos casilla en rojo **/
				else{
					arrayText[i].setBackgroundResource(R.drawable.mm_roja);
				}
			}
			
			/** consumimos las letras que existen en otra posicion
			 * y marcamos en rojo las que ya no quedan en la palabra **/ 
			for(int i= 0; i<palabraMaquina.length(); i++){
									
				/** si la posicion i contiene el valor **/
				if(new String(makinaArray).contains(""+userArray[i])){
					
					String AString = new String(makinaArray);
					int posL = AString.indexOf(userArray[i]);
					if(posL != -1){
						makinaArray[posL] = '-';
					}
					userArray[i] = '-';
					
				} else{
					/** si no marcamos en rojo **/
					arrayText[i].setBackgroundResource(R.drawable.mm_roja);
				}
			}
			
			// Every position matched. With three words (numPalabras 2), the first and second
			// solves move on to another word, and the third ends the challenge as passed.
			if(contador == palabraMaquina.length()){
				
				/** Si ha acertado la palabra **/
				if(contadorPalabras < numPalabras){
					
					BCcountDown.stopChrono();
					cronoActivo = false;
					// cojemos la sig palabra
					palabraMaquina = palabras.get(0);
					builderOtherAlert.setMessage(getResources().getString(R.string.has_acertado));
					builderContinue.setMessage(getResources().getString(R.string.pista)+" "+pistas.get(0));
					pistas.remove(0);
					AlertDialog alert = builderOtherAlert.create();
		            if(!isFinishing()) alert.show();           
		            palabras.remove(0);
		            contadorPalabras ++;
		            contPalaAcer ++;
		            palabrasAcertadas.setText(contPalaAcer+"");
		            edit.setText("");
		            FilterArray[0] = new InputFilter.LengthFilter(palabraMaquina.length());
		    		edit.setFilters(FilterArray);
		    		
		            ll_general.removeAllViews();
		            fallos = fallosN;
		            intentos.setText((fallos+1)+" "+getResources().getString(R.string.intentos));
		            ficha = new Fichas(getApplicationContext(), palabraMaquina.length(), anchuraPantalla / palabraMaquina.length());
		       		ll_general.addView(ficha);
		            
				} else {
					
					// The label is set before the increment, so the mark that endRetoValues sends
					// includes this last word.
					BCcountDown.stopChrono();
					cronoActivo = false;
					palabrasAcertadas.setText(contPalaAcer+"");
					contPalaAcer ++;
				
					// Skipped while changestatus is set. Setting it right after means a second
					// check of the solved word does not report again. The callback only handles
					// FINISH; any other state shows result as a toast.
					if(!changestatus)
					{
						/** en el caso de que GANES ESTE RETO **/
						prueba.setEstado(Prueba.estadoPrueba.SUPERADO);
						try {
							endReto(new RetoGenericoInterface() {
								@Override
								public void endRetoWithState(EndRetoResultState estado, Object result) {
									if(estado==EndRetoResultState.FINISH){
										setResult(RESULT_OK, new Intent());
										finish();
									}else if (!isFinishing()) Toast.makeText(getApplicationContext(), (String)result, Toast.LENGTH_LONG).show();
								}
							  });	
						} catch (Exception e) { e.printStackTrace(); }
					}
					changestatus = true;
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
					
				}
			} 
			else {
				
				// A wrong guess with fallos at 0 ends the challenge. For example, intentos 3
				// allows three wrong guesses: fallos goes 2, 1, 0, and the third guess ends.
				if(fallos<=0){
					
					
					BCcountDown.stopChrono();
					cronoActivo = false;
					if(!changestatus)
					{
					// Set before reporting so that repeated checks or a timeout cannot report the
					// loss twice.
					changestatus = true;
					/** en el caso de que FALLES ESTE RETO **/
					prueba.setEstado(Prueba.estadoPrueba.NO_SUPERADO);
					prueba.setPuntuacion(null);
					try {
						endReto(new RetoGenericoInterface() {
							@Override
							public void endRetoWithState(EndRetoResultState estado, Object result) {
								if(estado==EndRetoResultState.FINISH){
									setResult(RESULT_OK, new Intent());
									finish();
								}else if(estado==EndRetoResultState.REPETIR){
									reset();
								}else if( estado==EndRetoResultState.FINISHNOSUPERA){
									setResult(RESULT_CANCELED, new Intent().putExtra("salir", false));
									finish();
								}else if (!isFinishing()) Toast.makeText(getApplicationContext(), (String)result, Toast.LENGTH_LONG).show();
							}
					  });	
					} catch (Exception e) { e.printStackTrace(); }
					
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
					}
					
				} else {
					
					// Otherwise the guess spends an attempt: the row gets the played background, a
					// new row is added and a new full countdown starts.
					BCcountDown.stopChrono();
					fallos --;	
					intentos.setText((fallos+1)+" "+getResources().getString(R.string.intentos));
					// ponemos la nueva linea borrosa marcando que es el valor q hemos jugado
					ficha.setBackgroundResource(R.drawable.mm_linea_activa);
					// marcamos la nuva linea
			        ficha = new Fichas(getApplicationContext(), palabraMaquina.length(), anchuraPantalla / palabraMaquina.length());
			        LinearLayout.LayoutParams ll_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			        ll_params.setMargins(0, 4, 0, 0);
			        ficha.setLayoutParams(ll_params);
			        ll_general.addView(ficha);
			        edit.setText("");
			        countDown();
				}
			}
			// Set whenever the guess had the right length, whatever the result.
			continua = true;
		}
		
		return continua;
	}
	
	
	/**
	 * Clase reimplementada para indicar los valores a enviar para cuando finaliza el reto
	 */
	@Override
	public JSONObject endRetoValues() {
		// Values sent when the challenge ends: the test id, a fixed type and the solved-word count
		// as "mark". If building the JSON fails, null is returned.
		try {		
			paramsJSON = new JSONObject();
			paramsJSON.put("id_prueba", prueba_id);
			paramsJSON.put("type", "mastermindpique");
			paramsJSON.put("mark", contPalaAcer);
		} catch (JSONException e) {
			e.printStackTrace();
			paramsJSON = null;
		}
		return paramsJSON;
	}
	
}
