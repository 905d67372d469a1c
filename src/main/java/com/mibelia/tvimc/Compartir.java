/*
 * Shows a screen for sharing a game result, badge, photo, challenge or test object that arrives in
 * the launching intent, with an editable prefilled message, and posts it to Facebook, Twitter or
 * both. onCreate reads the extras, builds the message with textoTwiter and wires two toggle
 * buttons whose state is kept in the faceComp and twitCom flags. On send, redesSociales gives
 * Facebook an Open Graph bundle from crearGraphObject, and for Twitter builds a share URL with
 * getUrlBitly. The getBitly task requests that URL through getBitlyServer and leerDatos, and its
 * result fields bitlyFinal and url_img then drive an image load and the tweet in twittear.
 */
package com.mibelia.tvimc;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.mibelia.tvimc.Conections.BadgetCompletado;
import com.mibelia.tvimc.Customs.ActivityChatABS;
import com.mibelia.tvimc.Objects.Badget;
import com.mibelia.tvimc.Objects.Pique;
import com.mibelia.tvimc.Objects.Prueba;
import com.mibelia.tvimc.Objects.RetoPremio;
import com.mibelia.tvimc.Objects.SocialFotoReto;
import com.mibelia.tvimc.Utilities.FacebookAPI;
import com.mibelia.tvimc.Utilities.HttpClientFactory;
import com.mibelia.tvimc.Utilities.Utils;
import com.mibelia.tvimc.Utilities.UtilsSocket;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.renvetia.twitter.TwitterListener;
import com.renvetia.twitter.TwitterManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The shared object, its kind and the network toggles are held in fields so the click handlers,
 * the background task and the loader callbacks can all read them after onCreate returns.
 */
public class Compartir extends ActivityChatABS {
	
	
	private Button cbFacebook;
	private Button cbTwitter;
	private Button enviar;
    private TextView edit;    
    private TextView txt_size;
    private TextView txt_cabecera;
    /**
     * Initial message from textoTwiter; it is only assigned when the intent carries extras.
     */
    private String txt;
    private String path;
    /**
     * Request URL set by redesSociales just before getBitly runs; getBitlyServer reads it on the
     * background thread.
     */
    private String urlBitly;
    /**
     * Link text from the response's "url" key, appended directly after the user's message in the
     * tweet.
     */
    private String bitlyFinal;
    /**
     * Becomes true only when leerDatos saw status "OK"; onPostExecute uses it to choose between
     * tweeting and an error toast.
     */
    private boolean datos;
    private String url_img;
    private SharedPreferences settings;
    /**
     * Both flags are 1 while the matching toggle is selected and 0 otherwise; they start at 0, so
     * no network is selected when the screen opens.
     */
    private int twitCom;
    private int faceComp;
    /**
     * Set from the "logro" extra: "badget" sets logroBad, "pique" sets logroPiq, and any other
     * value clears both.
     */
    private boolean logroBad,logroPiq;
    private String badge_id;
    /**
     * The runtime type of this object (Pique, Badget, SocialFotoReto, RetoPremio or Prueba)
     * selects the message, the tweet URL and the Facebook action; any other type, or null, gives
     * an empty message, an empty URL and an empty bundle.
     */
    private Object obj;
    
    /**
     * The action bar's home arrow just finishes this activity; every other item goes to the
     * superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
    	 boolean result=true;
    	       switch (item.getItemId()) {
    	     case android.R.id.home:
    	       finish();
    	       break;
    	    default:
    	       result=super.onOptionsItemSelected(item);
    	    }
    	    return result;
    	 }
    
    
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.compartir);
		UtilsSocket.contextActual=this;
        // "userID" is read from here when building every share URL, with
        // "Unknown User" as the fallback.
        settings = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        edit = (TextView) findViewById(R.id.edit_compartir);
        txt_size = (TextView) findViewById(R.id.txt_size);
        cbFacebook = (Button)findViewById(R.id.comp_face);
        cbTwitter = (Button)findViewById(R.id.comp_twiter);
        enviar = (Button)findViewById(R.id.compartir_enviar);
        txt_cabecera=(TextView)findViewById(R.id.tx1);
        
    	
        // Enabling home-as-up makes the home item reach onOptionsItemSelected, where it closes the
        // screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.compartir));
        getSupportActionBar().setIcon(getResources().getDrawable(R.drawable.transparencia));
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        
         
        
        Bundle extras = getIntent().getExtras();
        if(extras != null){
        	// Read untyped; the instanceof checks in the builder methods decide what it is.
        	if(extras.get("object")!=null)
        		obj = extras.get("object");
        	if(extras.getString("logro")!=null){
        		if(extras.getString("logro").equals("badget")){
        			logroBad=true;
        		}else{
        			logroBad=false;
        		}
        		
        		if(extras.getString("logro").equals("pique")){
        			logroPiq=true;
        		}else{
        			logroPiq=false;
        		}
        	}
        	if(extras.getString("badge_id")!=null)
        		badge_id=extras.getString("badge_id");
        	
        	// "ayuda" only swaps the header and title to the ask-friends texts; the message itself
        	// still comes from textoTwiter.
        	if(extras.getBoolean("ayuda")){
        		txt_cabecera.setText(getApplicationContext().getResources().getString(R.string.pide_ayuda_amigos));
        		getSupportActionBar().setTitle(getResources().getString(R.string.pide_ayuda));
        	}
        	
        	txt=textoTwiter(obj);
        		// Shows the message length against 85, so a 40-character phrase reads "40/85"; the
        		// counter is only displayed and nothing here stops longer text.
        		txt_size.setText(txt.length()+"/85");
        	
        }
        
        
		// Prefills the editable field; the tweet is built later from this field's current text, so
		// the user's edits are what get posted.
		edit.setText(txt);
		
		// The bundle returned here is not kept; redesSociales builds it again at send time.
		crearGraphObject(obj);
        
        
        edit.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
             
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
             
            // Recounts the length after every edit.
            public void afterTextChanged(Editable s) {
            	txt_size.setText(edit.getText().toString().length()+" / 85");
            
            }
        });
        
        cbFacebook.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The button's selected state is the toggle, and the flag mirrors it for the send
				// handler.
				if(((Button)v).isSelected()){
					((Button)v).setSelected(false);
					faceComp=0;
				}else{
					((Button)v).setSelected(true);
					faceComp=1;
				}
				
			}
		});
        
        cbTwitter.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(((Button)v).isSelected()){
					((Button)v).setSelected(false);
					twitCom=0;
				}else{
					((Button)v).setSelected(true);
					twitCom=1;
					if(settings.getString("tokenTwitter", "").equals("")){
						
					}
					
				}
				
			}
		});
        
        enviar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Nothing is posted unless at least one network is selected; otherwise the user is
				// asked to pick one.
				if(faceComp==1 || twitCom ==1){
					
					// The completion request is started before posting, so it runs whatever the
					// share's outcome.
					if(logroBad){
						BadgetCompletado badgetCompletado = new BadgetCompletado(getApplicationContext(), 21);
						badgetCompletado.execute();
					}
					
					if(logroPiq){
						BadgetCompletado badgetCompletado = new BadgetCompletado(getApplicationContext(), 19);
						badgetCompletado.execute();
					}
					
					redesSociales();
					// The toast is skipped once the activity is already finishing.
					if(!isFinishing())
						Toast.makeText(Compartir.this, getResources().getString(R.string.compartiendo), Toast.LENGTH_LONG).show();
				}else{
					if(!isFinishing())
						Toast.makeText(Compartir.this,getResources().getString(R.string.selecciona_red_social), Toast.LENGTH_LONG).show();
				}
			}
		});
      
		
	}
	
	/**
	 * Builds the message by object type. For a Pique, game_status "1" picks the won text, "0" the
	 * lost text and any other value the draw text, with the game name and friend name filled into
	 * the template through Utils.stringFormat. Each phrase ends with a space so the link appended
	 * later in getBitly follows it directly.
	 */
	private String textoTwiter(Object obj){
		String frase="";
		if(obj instanceof Pique){
			String [] arg = new String [2];
			arg[0] = ((Pique)obj).getJuego().getNombre();
			arg[1] = ((Pique)obj).getAmigo().getNombre();
			if(((Pique)obj).getGame_status().equals("1")){
				frase=  Utils.stringFormat(getResources().getString(R.string.he_ganado_al_x),arg )+" "+getResources().getString(R.string.en_mibelia)+" ";
			}else if(((Pique)obj).getGame_status().equals("0")){
				frase=  Utils.stringFormat(getResources().getString(R.string.he_perdido_al_x),arg)+" "+getResources().getString(R.string.en_mibelia)+" :( ";
			}else{
				frase=  Utils.stringFormat(getResources().getString(R.string.he_empatado_al_x), arg)+" "+getResources().getString(R.string.en_mibelia)+" "+getResources().getString(R.string.revancha)+" ";
			}
	}else if(obj instanceof Badget){
		frase = getResources().getString(R.string.nuevo_badget)+": "+((Badget)obj).getTitulo()+" "+getResources().getString(R.string.en_mibelia)+" "+getResources().getString(R.string.soy_el_mejor)+" ";
		
	}else if(obj instanceof SocialFotoReto){
		frase = getResources().getString(R.string.foto_subida)+" "+getResources().getString(R.string.en_mibelia)+" "+getResources().getString(R.string.soy_un_fotografo)+" ";
	}else if(obj instanceof RetoPremio){
		frase = getResources().getString(R.string.he_jugado_al)+" "+((RetoPremio)obj).getTitulo()+" "+getResources().getString(R.string.vicio_maximo)+" ";
	}else if(obj instanceof Prueba){
		if(((Prueba)obj).isComodinGastado()){
			frase = getResources().getString(R.string.necesito_ayuda)+" "+getResources().getString(R.string.en_mibelia)+" "+getResources().getString(R.string.me_estoy)+" ";
		}else{
			frase = getResources().getString(R.string.app_mibelia)+" ";
		}
	}
		
		return frase;
	}
	
	
	/**
	 * Twitter and Facebook run independently. The Twitter path closes the screen once the tweet
	 * posted from getBitly is answered. Facebook closes it only when Twitter is not also
	 * selected.
	 */
	private void redesSociales(){
		
		
		// The Twitter path is asynchronous, so the Facebook post below starts right away without
		// waiting for it.
		if(twitCom==1){
			urlBitly = getUrlBitly(obj);
			new getBitly().execute();
		
		}
		if(faceComp==1){
    		// The session call comes before setOpenGraph so the post is made on that session.
    		Bundle arg = crearGraphObject(obj);
    		FacebookAPI.sharedSession(this);
    		FacebookAPI.setOpenGraph(arg, new FacebookAPI.FacebookAPIInterface() {
    			@Override
    			public void onComplete(String type, Object response) {
    				if(twitCom!=1){
    					setResult(RESULT_OK);
    					finish();
    				}
    			}
    		});
			
		}
		
	}

	
	/**
	 * Builds the Twitter share URL from Utils.urlShare, an action path chosen the same way as in
	 * crearGraphObject, the object's id, the stored userID and twitter=1. For example, a Prueba
	 * whose wildcard is spent and whose prueba_id is 7 gives the usar/comodin path with
	 * prueba_id=7, then user_id and twitter=1. A badge takes its id from the badge_id extra rather
	 * than from the Badget object.
	 */
	private  String getUrlBitly(Object obj){
		String urlBitly="";
		if(obj instanceof Pique){
			if(((Pique)obj).getGame_status().equals("1")){
				urlBitly=Utils.urlShare+"opengraph-MasterChef/actions/ganar/pique/?md5="+((Pique)obj).getMd5()+"&user_id="+settings.getString("userID", "Unknown User")+"&twitter=1";
			}else if(((Pique)obj).getGame_status().equals("0")){
				  urlBitly=Utils.urlShare+"opengraph-MasterChef/actions/perder/pique/?md5="+((Pique)obj).getMd5()+"&user_id="+settings.getString("userID", "Unknown User")+"&twitter=1";
			}else{
				 urlBitly=Utils.urlShare+"opengraph-MasterChef/actions/empatar/pique/?md5="+((Pique)obj).getMd5()+"&user_id="+settings.getString("userID", "Unknown User")+"&twitter=1";
			}
		}else if(obj instanceof Badget){
			 urlBitly=Utils.urlShare+"opengraph-MasterChef/actions/desbloquear/logro/?badge_id="+badge_id+"&user_id="+settings.getString("userID", "Unknown User")+"&twitter=1";
		}else if(obj instanceof SocialFotoReto){
			 urlBitly=Utils.urlShare+"opengraph-MasterChef/actions/subir/foto/?media_id="+((SocialFotoReto)obj).getReto_id()+"&user_id="+settings.getString("userID", "Unknown User")+"&twitter=1";
		}else if(obj instanceof RetoPremio){
			 urlBitly=Utils.urlShare+"opengraph-MasterChef/actions/jugar/reto/?reto_id="+((RetoPremio)obj).getId()+"&user_id="+settings.getString("userID", "Unknown User")+"&twitter=1";
		}else if(obj instanceof Prueba){
			if(((Prueba)obj).isComodinGastado()){
				 urlBitly=Utils.urlShare+"opengraph-MasterChef/actions/usar/comodin/?prueba_id="+((Prueba)obj).getPrueba_id()+"&user_id="+settings.getString("userID", "Unknown User")+"&twitter=1";
			}else{
				 urlBitly=Utils.urlShare+"opengraph-MasterChef/actions/compartir/prueba/?prueba_id="+((Prueba)obj).getPrueba_id()+"&user_id="+settings.getString("userID", "Unknown User")+"&twitter=1";
			}
		}
		return urlBitly;
	}
	
	/**
	 * Fills a Graph API bundle with a graphPath naming the action, the fb:explicitly_shared flag
	 * and one object URL whose key depends on the type: versus_game, badge, picture, game or
	 * round. The URLs match getUrlBitly without twitter=1, and a RetoPremio also adds image:url
	 * built from Utils.urlImage and its image name.
	 */
	private Bundle crearGraphObject(Object obj){
		Bundle arg = new Bundle();
		if(obj instanceof Pique){
			if(((Pique)obj).getGame_status().equals("1")){
    			 arg.putString("graphPath","me/juega-trece:win?");
    			 arg.putBoolean("fb:explicitly_shared", true );
    			 arg.putString("versus_game", Utils.urlShare+"opengraph-MasterChef/actions/ganar/pique/?md5="+((Pique)obj).getMd5()+"&user_id="+settings.getString("userID", "Unknown User"));

            }else if(((Pique)obj).getGame_status().equals("0")){
            	 arg.putString("graphPath","me/juega-trece:lose?");
            	 arg.putBoolean("fb:explicitly_shared", true );
            	 arg.putString("versus_game", Utils.urlShare+"opengraph-MasterChef/actions/perder/pique/?md5="+((Pique)obj).getMd5()+"&user_id="+settings.getString("userID", "Unknown User"));

            }else{
            	 arg.putString("graphPath","me/juega-trece:draw?");
            	 arg.putBoolean("fb:explicitly_shared", true );
            	 arg.putString("versus_game", Utils.urlShare+"opengraph-MasterChef/actions/empatar/pique/?md5="+((Pique)obj).getMd5()+"&user_id="+settings.getString("userID", "Unknown User"));

            }
		}else if(obj instanceof Badget){
			   arg.putString("graphPath", "me/juega-trece:get?");
         	   arg.putBoolean("fb:explicitly_shared", true );
         	   arg.putString("badge", Utils.urlShare+"opengraph-MasterChef/actions/desbloquear/logro/?badge_id="+((Badget)obj).getId()+"&user_id="+settings.getString("userID", "Unknown User"));
		
		}else if(obj instanceof SocialFotoReto){
			   arg.putString("graphPath", "me/juega-trece:upload?");
         	   arg.putBoolean("fb:explicitly_shared", true );
         	   arg.putString("picture", Utils.urlShare+"opengraph-MasterChef/actions/subir/foto/?media_id="+((SocialFotoReto)obj).getReto_id()+"&user_id="+settings.getString("userID", "Unknown User"));
	
		}else if(obj instanceof RetoPremio){
			  arg.putString("image:url", Utils.urlImage+((RetoPremio)obj).getImg());
			  arg.putString("graphPath", "me/juega-trece:play?");
	     	  arg.putBoolean("fb:explicitly_shared", true );
	     	  arg.putString("game", Utils.urlShare+"opengraph-MasterChef/actions/jugar/reto/?reto_id="+((RetoPremio)obj).getId()+"&user_id="+settings.getString("userID", "Unknown User"));

		}else if(obj instanceof Prueba){
			if(((Prueba)obj).isComodinGastado()){
				  arg.putString("graphPath", "me/juega-trece:need_help?");
	        	  arg.putBoolean("fb:explicitly_shared", true );
	        	  arg.putString("round", Utils.urlShare+"opengraph-MasterChef/actions/usar/comodin/?prueba_id="+((Prueba)obj).getPrueba_id()+"&user_id="+settings.getString("userID", "Unknown User"));
			}else{
				  arg.putString("graphPath", "me/juega-trece:share?");
	        	  arg.putBoolean("fb:explicitly_shared", true );
	        	  arg.putString("round", Utils.urlShare+"opengraph-MasterChef/actions/compartir/prueba/?prueba_id="+((Prueba)obj).getPrueba_id()+"&user_id="+settings.getString("userID", "Unknown User"));
	 
			}
		}
           return arg;
      }
	
	// Fetches the short link and share image for the tweet, then posts it.
	public class getBitly extends AsyncTask<Void, Void, Void>  {
		
		/**
		 * Created in onPreExecute and dismissed in onPostExecute once the request is done.
		 */
		private ProgressDialog pd;
		@Override
	
		protected void onPreExecute() {
			pd = new ProgressDialog(Compartir.this);
			pd.setMessage(getResources().getString(R.string.cargando));
			if(!isFinishing())
				pd.show();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
				// The network call runs off the main thread; its results land in fields that
				// onPostExecute reads after AsyncTask moves back to the UI thread.
				getBitlyServer(urlBitly);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			pd.dismiss();
			if(datos){
				// With null size and options the loader uses its default settings, and the bitmap
				// is delivered to the listener instead of to a view.
				ImageLoader.getInstance().loadImage(url_img, null, null, new ImageLoadingListener() {
					
					@Override
					public void onLoadingStarted(String imageUri, View view){
					}
					
					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						String txt_Final="";
						txt_Final=  edit.getText()+bitlyFinal;
						if(twitCom==1){
							twittear(txt_Final, null);
						}
						
						// A failed image load still tweets, without the picture. A cancelled
						// load does nothing, and the screen stays open.
					}
					
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						// A copy of the image is written to external storage inside a .nomedia
						// folder; the tweet itself uses the in-memory bitmap.
						path= Environment.getExternalStorageDirectory()+"/MasterChef/.nomedia/fotoCompartir.jpg";
						Utils.writeExternalBitmap(path, loadedImage);
						
							String txt_Final="";
							// No separator is added here; the space at the end of textoTwiter's
							// phrases keeps the link apart unless the user removed it.
							txt_Final=  edit.getText()+bitlyFinal;
							
							twittear(txt_Final, loadedImage);
					}
					
					@Override
					public void onLoadingCancelled(String imageUri, View view) {}
				});
				
			}
			else{
				if(!isFinishing())
					 Toast.makeText(getApplicationContext(), getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
			}
		}

	}
	
	/**
	 * Posts the tweet through the Twitter helper, which signs the user in first when needed, and
	 * closes the screen on its answer.
	 */
	private void twittear(String texto, Bitmap imagen){
		// Both outcomes close the screen; only success sets RESULT_OK, and an error shows a toast
		// first.
		TwitterManager.getInstance().updateStatus(this, texto, imagen, new TwitterListener<twitter4j.Status>() {
			@Override
			public void onSuccess(twitter4j.Status result) {
				setResult(RESULT_OK);
				finish();
			}

			@Override
			public void onError(Throwable error) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
				finish();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// TwitterManager gets the first chance at every activity result, so a sign-in it starts
		// from updateStatus can resume; results it does not handle go to the superclass.
		if(!TwitterManager.getInstance().onActivityResult(requestCode, resultCode, data))
			super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Sends a GET through the shared client and reads only the first line of the body, so the
	 * server must return the whole JSON object on one line. If any exception is thrown, datos is
	 * left unchanged.
	 */
	public void getBitlyServer(String path){
		try {
			HttpGet post = new HttpGet(path);
			HttpResponse res = HttpClientFactory.sharedInstance(getApplicationContext()).execute(post);
			BufferedReader buf = new BufferedReader(new InputStreamReader(res.getEntity().getContent()));
			try {
				datos=leerDatos(buf.readLine());
			} finally {
				buf.close();
			}
		}
		catch (Exception e) { }
	}
	
	/**
	 * Parses the reply and needs "status" to equal "OK"; then both "url" and "img" must be
	 * present, because a missing key throws JSONException and returns false. For example, status
	 * "OK" with url and img set stores both and returns true, while status "ERROR" returns false
	 * and stores nothing.
	 */
	public boolean leerDatos(String res){
		boolean datos=false;
		try {
			JSONObject json;
			json = new JSONObject(res);
			if(json.getString("status").equals("OK")){
				bitlyFinal=json.getString("url");
				url_img=json.getString("img");
				datos=true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return datos;
	}

	

}
