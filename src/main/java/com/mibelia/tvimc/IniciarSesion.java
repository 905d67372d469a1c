/*
 * Login screen that doubles as a password-reset form: tapping txt toggles the mode, and the
 * visible flag decides what boton does. Login runs on a plain Thread (run → obtenerDatosServidor →
 * leerDatos), which then posts an empty message to handler so the result is shown on the UI
 * thread. The outcome travels through the datos and errorConexion fields. Reset runs as the
 * RecordarPass AsyncTask. Both paths share the pd dialog, and user data is stored through the
 * editor created in onCreate.
 */
package com.mibelia.tvimc;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mibelia.tvimc.Utilities.HttpClientFactory;
import com.mibelia.tvimc.Utilities.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class IniciarSesion extends FragmentActivity implements Runnable{
	
	
	private SharedPreferences settings;
 	private SharedPreferences.Editor editor;
 
	private EditText password, correo, emailRecordar;
	private ProgressDialog pd;
	/**
	 * Written by leerDatos on the worker thread and read by handler; true only when the server
	 * answered status "OK" and every field was stored.
	 */
	private boolean datos;
	private TextView txt,txt_inicial;
	private LinearLayout ll_recordar;
	/**
	 * false is login mode (boton shows "ENTRAR"); true is reset mode with ll_recordar visible.
	 */
	private boolean visible;
	
	private RelativeLayout rl_boton;
	private Button boton;
	private String mensaje;
	private boolean salir;
	/**
	 * Lets handler tell a failed request, such as no network, apart from rejected credentials.
	 */
	private boolean errorConexion;

	
	
	@Override
	public void onStart(){
		super.onStart();
		
	}
	
@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.iniciarsesion);
	Bundle bundle = getIntent().getExtras();
	if (bundle != null){
	// getBoolean returns false for an absent key, so without this extra the back button reopens
	// Login.
	salir = bundle.getBoolean("salir");
	}
	
	// Keeps the keyboard hidden when the screen opens.
	getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	
		settings = getSharedPreferences("preferences", Context.MODE_PRIVATE);
 		editor = settings.edit();
 		
	txt = (TextView) findViewById(R.id.txt);
	ll_recordar = (LinearLayout) findViewById(R.id.ll_recordar);
	boton = (Button) findViewById(R.id.boton);
 		
	password = (EditText) findViewById(R.id.ePass);
	correo = (EditText) findViewById(R.id.eMail);
	emailRecordar = (EditText) findViewById(R.id.eMailRecordar);
	txt_inicial = (TextView) findViewById(R.id.txt_inicial);
	txt.setOnClickListener(new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			
			// Each tap flips the mode, keeping the button label and ll_recordar visibility in step
			// with visible.
			if (visible){
				boton.setText("ENTRAR");
				ll_recordar.setVisibility(View.GONE);
				visible = false;
			}
			else
			{
				boton.setText("LEMBRAR");

				ll_recordar.setVisibility(View.VISIBLE);
				visible = true;
			}
		}});
	
	
	boton.setOnClickListener(new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			if (visible){
				// In reset mode an empty field shows debes_poner_algo, and text failing
				// Patterns.EMAIL_ADDRESS shows mail_incorrecto. Otherwise RecordarPass starts with
				// its own copy of the text, so the field can be cleared at once.
				if (!emailRecordar.getText().toString().equals("")){
					boolean validado = android.util.Patterns.EMAIL_ADDRESS.matcher(emailRecordar.getText().toString()).matches();
					if (!validado){ Toast.makeText(IniciarSesion.this, getResources().getString(R.string.mail_incorrecto), Toast.LENGTH_SHORT).show();}
					else {
						new RecordarPass(emailRecordar.getText().toString()).execute();
				
						emailRecordar.setText("");
						
					}
					}

				else{
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.debes_poner_algo), Toast.LENGTH_SHORT).show();
				}
				
			}else{
				
				// In login mode both fields must pass Utils.isNullOrBlank before iniciarSesion;
				// each failed check shows its toast and returns.
				if (Utils.isNullOrBlank(correo.getText().toString())){ Toast.makeText(IniciarSesion.this, getResources().getString(R.string.noMail), Toast.LENGTH_SHORT).show(); return;}
				else{
				if (Utils.isNullOrBlank(password.getText().toString())){Toast.makeText(IniciarSesion.this, getResources().getString(R.string.noPassword), Toast.LENGTH_SHORT).show(); return;}
				else 
					
					{
					
					iniciarSesion();}

				}
			}
			}
	});	
}
	
	
	


	@Override
	public void onBackPressed() {
	
		finish();
		// finish() only schedules the close, so Login is still started afterwards; with salir true
		// nothing is opened.
		if (!salir){
			Intent i = new Intent(this,Login.class);
			startActivity(i);
		}
	}

	
	public void iniciarSesion() {
		// A new dialog for each attempt, stored in pd so handler can dismiss it.
		pd = new ProgressDialog(this);
		pd.setTitle(R.string.iniciarSesion);
		pd.setMessage(getResources().getString(R.string.cargando));
		pd.show();
		// use style and show progress dialog.
		pd.setContentView(R.layout.custom_progressdialog);
		// added fill a textview in your custom progressDialog.
		TextView tv1= (TextView) pd.findViewById(R.id.txt_progres);
		tv1.setText(getResources().getString(R.string.cargando));
		// The activity is itself the Runnable, so run() executes on this new thread.
		Thread thread = new Thread(this);
		thread.start();
		
	}
	
	
	//THREAD QUE FUNCIONA EN SEGUNDOPLANO
	@Override
	public void run() {
		// Any exception is swallowed so the message below is always sent and the dialog always
		// dismissed.
		try {
			obtenerDatosServidor();
			
		} catch (Exception e) {

		}
		// Se llama al metodo que envia un mensaje a la cola de la aplicacion
		handler.sendEmptyMessage(0);
	}
	//HANDELR DEL THREAD QUE ACTUA SOBRE EL HILO UI DE LA APLICACION
	
		
	    private Handler handler = new Handler() {
	        // Runs on the thread that created handler, which is the activity's main thread because
	        // field initializers run during construction.
	        @Override
	        public void handleMessage(Message msg) {
	        	// datos is checked first, so a successful login wins over any stale connection
	        	// flag.
	        	if (datos){
 					editor.putBoolean("soyInvitado", false);
 					editor.commit();
 					InputMethodManager imm =  (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	         		imm.hideSoftInputFromWindow(IniciarSesion.this.getWindow().getCurrentFocus().getWindowToken(), 0);
 				
 					Toast.makeText(getApplicationContext(), getResources().getString(R.string.sesionIniciada), Toast.LENGTH_SHORT).show();
 					finish();
 					// With CLEAR_TOP, an existing Principal in the task is brought forward and the
 					// activities above it are cleared.
 					Intent i = new Intent(IniciarSesion.this,Principal.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
 					IniciarSesion.this.startActivity(i);
 				}else if (errorConexion){
 					Toast.makeText(IniciarSesion.this, getResources().getString(R.string.quedado_sin_conexion), Toast.LENGTH_LONG).show();
 				}else{
 					Toast.makeText(IniciarSesion.this, getResources().getString(R.string.usuario_contra_incorrecto), Toast.LENGTH_LONG).show();
 				}
 				// Dismissed on all three outcomes.
 				pd.dismiss();
	        }
	    };
	


	
	public void obtenerDatosServidor(){
		// Reset on each attempt so an earlier failure does not affect this one.
		errorConexion = false;
	    try{               
	       
	        // Form POST to the login endpoint under Utils.url, with parameters encoded as UTF-8.
	        HttpPost post = new HttpPost(Utils.url+"masterchef_portugal/api/v/14/user/Login");
	        ArrayList<NameValuePair> parame = new ArrayList<NameValuePair>();
	        parame.add(new BasicNameValuePair("email",correo.getText().toString()));
	        parame.add(new BasicNameValuePair("password",password.getText().toString().replace(" ", "%20")));
	        // getLanguage gives the ISO language code, for example "pt".
	        parame.add(new BasicNameValuePair("lang",Locale.getDefault().getLanguage()));
	        UrlEncodedFormEntity ent = new UrlEncodedFormEntity(parame,"UTF-8");
	        post.setEntity(ent);      
	        HttpResponse res = HttpClientFactory.sharedInstance(this.getApplicationContext()).execute(post);
	        BufferedReader buf = new BufferedReader(new InputStreamReader(res.getEntity().getContent()));
	         // Only the first line of the body is read, so the whole JSON reply must be on it. An
	         // empty body gives null, which fails parsing in leerDatos and yields false.
	         datos = leerDatos(buf.readLine());
	   }catch(IOException e) { e.printStackTrace(); errorConexion = true;}
		        catch(Exception e){
		        	e.printStackTrace();
		        	errorConexion = true;
		        }
	}

	
	public boolean leerDatos(String br){
    	// This local shadows the field; the caller assigns the returned value to the field.
    	boolean datos = false;
		try {  
			 JSONObject json = new JSONObject(br);  
			 // Any other status, a missing key or a non-numeric push flag leads to false.
			 if (json.getString("status").equals("OK")){
				 JSONObject result = json.getJSONObject("result");
				 editor.putString("userID", result.getString("id_user"));
				 editor.putString("userName", result.getString("username"));
				 editor.putBoolean("login", true);
				 // The push flags come as strings, so "1" is stored as 1. A value such as "yes"
				 // throws here before commit, so nothing is committed in this call and the result
				 // is false.
				 editor.putInt("checkboxPiques", Integer.parseInt((result.getString("push_piques"))));
				 editor.putInt("checkboxAmigos",  Integer.parseInt((result.getString("push_friends"))));
				 
//				 ADD IMAGEN A USER
				 
				 if (!result.isNull("urlimg"))
					 editor.putString("urlimg", Utils.urlImage+result.getString("urlimg"));
				 // One commit after all puts, so the stored values are written together.
				 editor.commit();

				 datos = true;
			 }
		
		} catch (Exception e) {  
			e.printStackTrace();  
			datos = false;
		}  
		return datos;
	}
	
/**
 * Sends a password-reset request for one address and, on success, returns the screen to login
 * mode.
 */
private class RecordarPass extends AsyncTask<Void, Void, Void> {
		
	private String correo;
	private boolean error;
	
		
		public RecordarPass(String correo){
			this.correo = correo;
		}
		
	    @Override 
	    protected void onPreExecute() { 
	    	  super.onPreExecute();
	    	  // Reuses the shared pd field, replacing any earlier dialog reference.
	    	  pd = new ProgressDialog(IniciarSesion.this);
		 		pd.setTitle(R.string.iniciarSesion);
		 		pd.show();
		 		// use style and show progress dialog.
		 		pd.setContentView(R.layout.custom_progressdialog);
		 		// added fill a textview in your custom progressDialog.
		 		TextView tv1= (TextView) pd.findViewById(R.id.txt_progres);
		 		tv1.setText(getResources().getString(R.string.cargando));
	    }
		
		 @Override   
		 protected Void doInBackground(Void... params) {	
			    try{               
			       
			        // Only the email is sent. The response is not checked for a status, so success
			        // means just that the request completed without an exception.
			        HttpPost post = new HttpPost(Utils.url+"masterchef_portugal/api/v/14/user/options/resetpassword");
			        ArrayList<NameValuePair> parame = new ArrayList<NameValuePair>();
			        parame.add(new BasicNameValuePair("email",correo));

			        UrlEncodedFormEntity ent = new UrlEncodedFormEntity(parame,"UTF-8");
			        post.setEntity(ent);      
			        HttpResponse res = HttpClientFactory.sharedInstance(IniciarSesion.this.getApplicationContext()).execute(post);
			        new InputStreamReader(res.getEntity().getContent());
			        
			   }catch(IOException e) { e.printStackTrace(); error = true;}
				        catch(Exception e){
				        	e.printStackTrace();
				        	error = true;
				        }
				// onPostExecute always runs because every exception is caught here. A failed
				// request is flagged so the "sent" toast is not shown.
				return null;  
			 }
		 
		  @Override   
		   protected void onPostExecute(Void result) {

			  // Dismissed before either outcome is shown.
			  pd.dismiss();
			  if (error){
				  Toast.makeText(getApplicationContext(), getResources().getString(R.string.quedado_sin_conexion), Toast.LENGTH_SHORT).show();
				  return;
			  }
	 		Toast.makeText(getApplicationContext(), getResources().getString(R.string.enviada_contraseña), Toast.LENGTH_SHORT).show();
	 		// Restores login mode, the same state a second tap on txt gives.
	 		ll_recordar.setVisibility(View.GONE);
	 		boton.setText("ENTRAR");
	 		visible = false;
		   }
	}	
}
