/*
 * Plays a pique's HTML5 game in a WebView and submits the score when the game ends. onCreate reads
 * the game from the static Piques.piqueGeneral, so that must be set before launch; the game's data
 * JSON supplies the page "url" and the "nota" shown afterwards. When the page navigates to a URL
 * containing "end&data", the score is decoded from it, crearParams builds the request JSON, and a
 * ChangeStatusPiques task sends it. changeStatusPique then either updates piqueGeneral and
 * broadcasts ACTUALIZA_LISTA, or shows an error dialog; for connection errors that dialog can
 * resend the same paramsJSON.
 */
package com.mibelia.tvimc.JuegosPiques;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.mibelia.tvimc.Customs.ActivityChat;
import com.mibelia.tvimc.Customs.CustomDialog;
import com.mibelia.tvimc.Interfaces.ChangeStatusInterfacePiques;
import com.mibelia.tvimc.Objects.JuegoPique;
import com.mibelia.tvimc.Objects.Pique;
import com.mibelia.tvimc.Piques;
import com.mibelia.tvimc.R;
import com.mibelia.tvimc.Utilities.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class Retohtml5pique extends ActivityChat implements ChangeStatusInterfacePiques{
	/**
	 * Destroyed and set to null in onDestroy.
	 */
	private WebView mWebView;
	private Pique pique;
	/**
	 * idR is the game id and friend_id the friend's id; accion holds the game's data JSON text,
	 * and nota is the text shown after a successful send.
	 */
	private String idR, accion, friend_id, nota, user_id;
	/**
	 * Page to load, taken from the data's "url"; it stays null if parsing fails, and then nothing
	 * is loaded.
	 */
	private String urlCupon;
	private LinearLayout ll_cargar;
	/**
	 * Built once in onCreate and reused for every connection-error dialog.
	 */
	private AlertDialog.Builder builderError;
	public String puntuacion;
	private String prueba_id;
	/**
	 * Rebuilt by crearParams before each end-of-game send; the retry button resends its latest
	 * value.
	 */
	private JSONObject paramsJSON;
	private String data;
	private JuegoPique juego;
	
	@Override
	protected void onDestroy() {
		// The WebView is released before the view drawables are cleared and the image memory cache
		// is emptied, all before super.onDestroy.
		mWebView.destroy();
		mWebView = null;
    	Utils.nullViewDrawablesRecursive(findViewById(R.id.RootView));
		ImageLoader.getInstance().clearMemoryCache();
		System.gc();
		super.onDestroy();
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.canjeo_premio);
		
		// "Sal" closes the activity with RESULT_CANCELED. The neutral button resends the last
		// request, and paramsJSON is always built by then, since this dialog only appears after a
		// send has failed.
		builderError = new AlertDialog.Builder(this);
		builderError.setTitle(getResources().getString(R.string.que_quieres)).setCancelable(false)
				.setNegativeButton(getResources().getString(R.string.sal),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								setResult(RESULT_CANCELED);
								finish();
							}
						})
				.setNeutralButton(getResources().getString(R.string.volver_enviar),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								
								// A fresh task is created for each retry because an AsyncTask can
								// execute only once.
								ChangeStatusPiques<Retohtml5pique> ChangeStatusPiques = new ChangeStatusPiques<Retohtml5pique>(Retohtml5pique.this,
										Retohtml5pique.this, idR, friend_id, paramsJSON.toString());
		    					ChangeStatusPiques.execute();
							}
						});
		
		ll_cargar = (LinearLayout) findViewById(R.id.progresCargandoRetos);
		// Later inserted into JavaScript without quotes: "123" becomes user_id(123), and the
		// default "" becomes user_id().
		user_id = getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("userID", "");
		
		getIntent().getExtras();
		try {

			// If piqueGeneral is null or the data lacks "nota" or "url", the catch shows an exit
			// dialog; fields assigned before the failure keep their values.
			pique = Piques.piqueGeneral;
			idR = pique.getJuego().getId();
			friend_id = pique.getAmigo().getId();
			juego = pique.getJuego();
			accion = juego.getData();
			
			JSONObject json = new JSONObject(accion);
			nota = json.getString("nota");
			urlCupon = json.getString("url");
			
		} catch (Exception e) {
			e.printStackTrace();
			new CustomDialog(Retohtml5pique.this).textDialogWithExit(getResources().getString(R.string.error_juego)).show();
		}
		mWebView = (WebView) findViewById(R.id.webview);

		// Caching is off so each visit fetches the game page again; JavaScript is needed to run
		// the game and to call its user_id function.
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		mWebView.setWebChromeClient(new WebChromeClient() {

			public void onProgressChanged(WebView view, int progress) {
				
			}
		});
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// Runs after every page load: the loading indicator is hidden and the page's
				// user_id function is called with the stored id.
				ll_cargar.setVisibility(View.GONE);
				mWebView.loadUrl("javascript:(function() {user_id("
						+ user_id + ");})()");
				
				// Example: a URL ending "?end&data=%7B%22puntuacion%22%3A%2250%22%7D" splits on
				// "data=", decodes to {"puntuacion":"50"} and gives the score "50". If parsing
				// fails, puntuacion keeps its earlier value and is still sent.
				if (url.contains("end&data")) {
					try {						
						String[] rs = url.split("data=");
						data = URLDecoder.decode(rs[1],"UTF-8");
						JSONObject json = new JSONObject(data);
						puntuacion = json.getString("puntuacion");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					crearParams();
					//Envio los datos del pique
					ChangeStatusPiques<Retohtml5pique> ChangeStatusPiques = new ChangeStatusPiques<Retohtml5pique>(Retohtml5pique.this,
							Retohtml5pique.this, idR, friend_id, paramsJSON.toString());
        			ChangeStatusPiques.execute();
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// On a load error the WebView is hidden and a dialog offers to exit.
				mWebView.setVisibility(View.GONE);
				new CustomDialog(Retohtml5pique.this).textDialogWithExit(getResources().getString(R.string.error_juego)).show();				
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {		
				// Returning true stops the WebView from loading the end URL itself once the score
				// is sent; all other URLs load normally.
				boolean isShouldOverride;
				
				if(url.contains("end&data")){
					try {
						puntuacion = new JSONObject(URLDecoder.decode(url.split("data=")[1], "UTF-8")).getString("puntuacion");
					} catch (Exception e) {
						e.printStackTrace();
					}
					crearParams();
					//Envio los datos del pique
					ChangeStatusPiques<Retohtml5pique> ChangeStatusPiques = new ChangeStatusPiques<Retohtml5pique>(Retohtml5pique.this,
							Retohtml5pique.this, idR, friend_id, paramsJSON.toString());
        			ChangeStatusPiques.execute();
        			isShouldOverride = true;
				}else{
					isShouldOverride = false;
				}
				return isShouldOverride;
			}
		});
		if (urlCupon != null) mWebView.loadUrl(urlCupon);

	}

	/***
	 * Crea un json con los datos para el reto.
	 * 
	 */
	public void crearParams() {
		// "type" is always "html5pique" and "mark" is the score string, so a score of "50" gives
		// "mark":"50".
		try {
			paramsJSON = new JSONObject();
			paramsJSON.put("type", "html5pique");
			paramsJSON.put("id_prueba", prueba_id);
			paramsJSON.put("mark", puntuacion);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void changeStatusPique(boolean result, int typeError, String error, int resultado, String friend_mark, String user_mark) {
		// On success the pique gets user_status 3, date "Ahora", game_status as the result in text
		// (2 becomes "2") and both marks. The updated pique goes out with its MD5 in the
		// ACTUALIZA_LISTA broadcast, and the note dialog appears only while the activity isn't
		// finishing.
		if(result) {
			Piques.piqueGeneral.setUser_status(3);
			Piques.piqueGeneral.setFecha("Ahora");
			Piques.piqueGeneral.setGame_status(""+resultado);
			Piques.piqueGeneral.setUser_mark(user_mark);
			Piques.piqueGeneral.setFriend_mark(friend_mark);
			//Actualizo la lista de actividades
			sendBroadcast(new Intent().setAction("ACTUALIZA_LISTA").putExtra("MD5", Piques.piqueGeneral.getMd5()).putExtra("pique", Piques.piqueGeneral));
			//Muestro la nota
			if(!isFinishing()) new CustomDialog(Retohtml5pique.this).textDialogWithExit(nota).show();
		} else {
			// typeError 0 (connection or parse failure) opens the retry-or-leave dialog; any other
			// value is a server rejection, shown in a dialog with an exit.
			if (typeError == 0) {
				AlertDialog alert = builderError.create();
				alert.setTitle("¡Atención!");
				alert.setMessage(error + " " + getResources().getString(R.string.que_quieres));
				if(!isFinishing()) alert.show();
			} else {
				//Error del servidor
				new CustomDialog(Retohtml5pique.this).textDialogWithExit(error).show();
			}
		}
	}
}
