/*
 * Shows one challenge ("pique") between the signed-in user and a friend, held in the static
 * Piques.piqueGeneral, and moves it through its states. onCreate sets up the image loader, views,
 * a delete confirmation dialog and the button listeners. onResume and actualizaDatos choose which
 * buttons and texts appear from the pair of user and friend status codes. The accept button runs
 * aceptPique while the user status is 0; otherwise it runs getData and then quitarIntent, which
 * fetch the game data, spend one attempt on the server and open a game activity found by class
 * name. A broadcast receiver, the chat observer and the ChangeStatusPiques and CancelarPique
 * callbacks keep the screen and the shared pique lists up to date.
 */
package com.mibelia.tvimc;

import android.net.Uri;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mibelia.tvimc.Conections.CancelarPique;
import com.mibelia.tvimc.Customs.CustomDialog;
import com.mibelia.tvimc.Interfaces.ChangeStatusInterfacePiques;
import com.mibelia.tvimc.Interfaces.PiquesInterface;
import com.mibelia.tvimc.JuegosPiques.ChangeStatusPiques;
import com.mibelia.tvimc.Objects.Amigo;
import com.mibelia.tvimc.Objects.JuegoPique;
import com.mibelia.tvimc.Objects.Pique;
import com.mibelia.tvimc.Objects.User;
import com.mibelia.tvimc.Utilities.HttpClientFactory;
import com.mibelia.tvimc.Utilities.SQLiteHelper;
import com.mibelia.tvimc.Utilities.Utils;
import com.mibelia.tvimc.Utilities.UtilsSocket;
import com.mibelia.tvimc.Utilities.WSChatContainer;
import com.mibelia.tvimc.Utilities.WSChatObserver;
import com.mibelia.tvimc.Utilities.WebSocketClient;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most of the state is the static Piques.piqueGeneral, which other screens share. The fields here
 * cache display strings and carry the results of background requests to the onPostExecute steps
 * that run on the UI thread.
 */
public class Versus extends WSChatContainer implements ChangeStatusInterfacePiques, PiquesInterface{
	
	/**
	 * Progress dialog for the accept and play requests; aceptPique.onPreExecute replaces it with
	 * its own dialog, which can't be cancelled.
	 */
	private ProgressDialog pd;
	/**
	 * Progress dialog shown while CancelarPique runs; piqueCancel dismisses it.
	 */
	private ProgressDialog pd1;
	private TextView user_mark;
	private TextView friend_mark;
	private ImageView img_user;
	private ImageView img_friend;
	private ImageView foto_juego;
	private Button aceptarPique;
	private TextView acpPiqueTxt;
	private Button rechazarPique;
	private TextView puntosJuego;
	private Button compartir;
	private Button revancha;
	private int imagen=0;
	/**
	 * Status string from quitarIntentServer. It is reset to "" before each request, so a failed
	 * request never reads as "OK".
	 */
	private String respIntent="";
	/**
	 * Game activity class that quitarIntent resolves by name.
	 */
	private Class<?> cls;
	private SharedPreferences settings;
	/**
	 * Success flag written on the background thread by obtenerData or obtenerDatosServidor and
	 * read in the matching onPostExecute.
	 */
	private boolean datos;
	private JSONObject json;
	/**
	 * Text that aceptPique shows on failure: the server's "why" value or the generic
	 * producido_error string.
	 */
	private String mensajeError;
	private AlertDialog.Builder builder;
	private String frnd_name;
	private String usr_name;
	private String frnd_img;
	private String usr_img;
	private String textoCompartir;
	/**
	 * Request body for ChangeStatusPiques, rebuilt by crearParams just before each use.
	 */
	private JSONObject paramsJSON;
	/**
	 * Points returned by a cancel, set in piqueCancel. It is static, so the value stays readable
	 * after this activity finishes.
	 */
	public static int puntosCancel;
	/**
	 * True when the pique's user id differs from the stored userID; onCreateOptionsMenu then hides
	 * the chat item.
	 */
	private boolean showItem;
	private DisplayImageOptions defaultOptions;
	/**
	 * Chat channel for this pair, with the smaller numeric id first: friend 7 and user 12 give
	 * "7-12", friend 30 and user 12 give "12-30".
	 */
	private String chanel;
	
	/**
	 * Badge count parsed from the last new_badges reply; 0 when the reply has no usable value.
	 */
	private int badges;
	/**
	 * Web socket taken from WSChatObserver in onResume; getBadges sends only when it is not null.
	 */
	private WebSocketClient client;
	
	
	/**
	 * Releases the database helper, the receiver, the chat observer registration and the image
	 * memory so that this screen's bitmaps can be collected.
	 */
	@Override
	public void onDestroy() {
		SQLiteHelper.sharedHelper(getApplicationContext()).close();
		// The receiver is registered only in onResume when a pique exists, so unregistering can
		// throw; the exception is only logged.
		try{
			unregisterReceiver(reciever);
			reciever = null;
		}catch(Exception e){
			e.printStackTrace();
		}
		// Drops the bitmaps and then every drawable under the root layout before the memory cache
		// is cleared.
		img_friend.setImageBitmap(null);
		img_user.setImageBitmap(null);
		foto_juego.setImageBitmap(null);
		WSChatObserver.sharedInstance(this).unRegisterObserved(this);
		ImageLoader.getInstance().clearMemoryCache();
		Utils.nullViewDrawablesRecursive(this.findViewById(R.id.rl_versus));
		System.gc();
		super.onDestroy();
	}
	
	/**
	 * Joins the ids in the order given, with no numeric sorting, so ("12","7") gives "12-7",
	 * unlike the sorted chanel field.
	 */
	@Override
	public String channel(String user_id, String friend_id) {
		return (user_id+"-"+friend_id);
	}
	
	/**
	 * Inflates the chat menu. invalidateOptionsMenu in onCreate makes this run again after
	 * showItem is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(com.mibelia.tvimc.R.menu.menu_chat, menu);
		MenuItem item = menu.findItem(R.id.menu_chat);
		
		if(showItem){
			item.setVisible(false);
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * The chat item makes sure the friend has a row in the local user table and then opens Chat
	 * with the friend object. Home finishes the activity and still falls through to the
	 * superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case com.mibelia.tvimc.R.id.menu_chat:
			String[] userArray = new String[]{Piques.piqueGeneral.getAmigo().getId()};
			// getUser returns false when no row exists; a new row is then built with zero badges,
			// empty last text, time 0.0 and the sorted channel.
			if(!SQLiteHelper.sharedHelper(getApplicationContext()).getUser(userArray)){//no existia
				
				String usr_id = getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("userID", "0");
				
				Amigo amigo = Piques.piqueGeneral.getAmigo();
				String chnl;
				// The numeric order gives both users the same channel name. parseInt throws
				// NumberFormatException for ids that are not numbers.
				if(Integer.parseInt(amigo.getId())<Integer.parseInt(usr_id)){
					chnl = amigo.getId()+"-"+usr_id;
				}else{
					chnl = usr_id+"-"+amigo.getId();
				}
				User usr = new User(Integer.parseInt(amigo.getId()));
				usr.setBadges("0");
				usr.setChanel_id(chnl);
				// Stores only the relative image path by removing the Utils.urlImage prefix.
				usr.setImage(amigo.getImage().replace(Utils.urlImage, ""));
				usr.setLasText("");
				usr.setLastTimeComent(0.0);
				usr.setName(amigo.getNombre());
				
				SQLiteHelper.sharedHelper(getApplicationContext()).insertUser(usr);
			}
			startActivity(new Intent(this,Chat.class).putExtra("friend", Piques.piqueGeneral.getAmigo()));
			return true;
        case android.R.id.home:
            finish();
            break;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.versus);
		// Sets the shared socket helper's current context to this activity.
		UtilsSocket.contextActual = this;
		// The disk cache for images lives under this app-owned directory.
		File cacheDir = StorageUtils.getOwnCacheDirectory(getApplicationContext(), "/MasterChef/.nomedia/");
	
			// Default display options
		defaultOptions = new DisplayImageOptions.Builder()
				.cacheInMemory()
				.cacheOnDisc()
				.showStubImage(R.drawable.placeholder)
				.build();
	
						
			// ImageLoader configuration
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
				.threadPoolSize(10)
				.memoryCacheExtraOptions(480, 800)
				.memoryCache(new WeakMemoryCache())
				.discCache(new UnlimitedDiscCache(cacheDir))
				.defaultDisplayImageOptions(defaultOptions)
				.build();
		// Sets up the global ImageLoader with 10 threads, a weak memory cache limited to 480x800
		// images and an unlimited disk cache in cacheDir. The default options cache every image
		// and show the placeholder while it loads.
		ImageLoader.getInstance().init(config);
			
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getResources().getString(R.string.versus));
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayUseLogoEnabled(true);
		getSupportActionBar().setLogo(R.drawable.transparencia);
		
		// Opens the chat socket only when the observer reports no connection, so repeated visits
		// don't open a second one.
		if(!WSChatObserver.chatConected){
			WSChatObserver.sharedInstance(this).connect();
		}
	
		// Delete confirmation, built once here and shown from the reject button's listener.
		builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.eliminar_pique)).setCancelable(false)
		.setPositiveButton(getResources().getString(R.string.si), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int id) {
				// Same rule the reject button applies: user status below 2, or both sides at
				// status 3. For any other pair, the positive button does nothing.
				if(Piques.piqueGeneral.getUser_status()<2 || (Piques.piqueGeneral.getUser_status()==3 && Piques.piqueGeneral.getFriend_status()==3)){
					pd1 = new ProgressDialog(Versus.this);
					pd1.setMessage(getResources().getString(R.string.cargando));
					pd1.show();
					// Removes the pique from the available list and rebuilds piquesTotales as
					// available plus historic ones before the server call. The result comes back
					// in piqueCancel.
					if(Piques.piquesDisponibles.contains(Piques.piqueGeneral)){
						Piques.piquesDisponibles.remove(Piques.piqueGeneral);
					}
					Piques.piquesTotales.clear();
					Piques.piquesTotales.addAll(Piques.piquesDisponibles);
					Piques.piquesTotales.addAll(Piques.piquesDisponiblesHistoricoa);
					
					new CancelarPique<Versus>(Versus.this, Piques.piqueGeneral).execute();
				}
			}
		}).setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int id) {
				dialog.dismiss();
			}
		});
		settings = getSharedPreferences("preferences", Context.MODE_PRIVATE);
		img_user = (ImageView) findViewById(R.id.img_mine);
		img_friend = (ImageView) findViewById(R.id.img_friend);
		aceptarPique = (Button) findViewById(R.id.aceptarPique);
		rechazarPique = (Button) findViewById(R.id.rechazar);
		acpPiqueTxt = (TextView) findViewById(R.id.aceptarPiqueTxt);
		user_mark = (TextView) findViewById(R.id.mark_user);
		friend_mark = (TextView) findViewById(R.id.mark_friend);
		puntosJuego = (TextView) findViewById(R.id.puntosApostados);
		foto_juego = (ImageView) findViewById(R.id.foto_juego);
		compartir = (Button) findViewById(R.id.compartir_versus);
		revancha = (Button) findViewById(R.id.revancha);
		// If piqueGeneral is null, the exception is caught here and the name and image fields stay
		// null. The images then fall back to the placeholder and the null check below finishes the
		// activity.
		try{
			// Compares the pique's user id with the stored userID; the default "no user" never
			// matches a real id.
			if(!Piques.piqueGeneral.getUsers().getId().equals(settings.getString("userID", "no user"))){
				showItem = true;
				invalidateOptionsMenu();
			}
		
			frnd_name = Piques.piqueGeneral.getAmigo().getNombre();
			// Keeps only the first word, uppercased: "ana lopez" becomes "ANA".
			frnd_name = frnd_name.split(" ")[0].toUpperCase();
			frnd_img = Piques.piqueGeneral.getAmigo().getImage();
			usr_img = Piques.piqueGeneral.getUsers().getImage();
			usr_name = Piques.piqueGeneral.getUsers().getNombre();
			usr_name = usr_name.split(" ")[0].toUpperCase();
			// The stake and the uppercased game name fill the two slots of x_punto_al_x.
			String[] arg = new String[]{""+Piques.piqueGeneral.getPoints(),Piques.piqueGeneral.getJuego().getNombre().toUpperCase()};
			String frase = Utils.stringFormat(getResources().getString(R.string.x_punto_al_x), arg);
			puntosJuego.setText(frase);
			ImageLoader.getInstance().displayImage(Utils.urlImage+Piques.piqueGeneral.getJuego().getImagen(), foto_juego);
			
		}catch (Exception e) {
			e.printStackTrace();
		}
			
			
		// Image values may be full URLs or relative paths. Utils.urlImage is added only when it is
		// missing, and a null value shows tapface.
		if(frnd_img==null){
			img_friend.setImageResource(R.drawable.tapface);
		}else if(frnd_img.contains(Utils.urlImage)){
			
			ImageLoader.getInstance().displayImage(frnd_img, img_friend, defaultOptions);
		}else{
			
			ImageLoader.getInstance().displayImage(Utils.urlImage+frnd_img, img_friend, defaultOptions);
		}
		
		if(usr_img!=null){
			if(usr_img.contains(Utils.urlImage)){
				
				ImageLoader.getInstance().displayImage(usr_img, img_user, defaultOptions);
			}else{
				
				ImageLoader.getInstance().displayImage(Utils.urlImage+usr_img, img_user, defaultOptions);
			}
		}else{
			
			img_user.setImageResource(R.drawable.tapface);
		}
		
		// Sets the first button and text state from the current status pair.
		if(Piques.piqueGeneral!=null){
			actualizaDatos();
			
		}else{
			finish();
		}
		compartir.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the share screen with "logro" set to "pique" and the whole pique object.
				Versus.this.startActivity(new Intent(Versus.this,Compartir.class).putExtra("logro", "pique").putExtra("object", Piques.piqueGeneral));
			}
		});
		
		revancha.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Finishes first and then opens NuevoPique with the friend, the user's points,
				// perfilAmigo false and this pique.
				finish();
				Versus.this.startActivity(new Intent(Versus.this,NuevoPique.class).putExtra("user", Piques.piqueGeneral.getAmigo()).putExtra("puntos", Piques.piqueGeneral.getUsers().getPuntos()).putExtra("perfilAmigo", false).putExtra("pique", Piques.piqueGeneral));
			}
		});
		rechazarPique.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Piques with the id "-1" never show the delete dialog.
				if(!Piques.piqueGeneral.getId().equals("-1")){
					// The dialog appears only for user status 0 or 1, or when both sides are at 3,
					// and only while the activity is not finishing.
					if(Piques.piqueGeneral.getUser_status()<2 || (Piques.piqueGeneral.getUser_status()==3 && Piques.piqueGeneral.getFriend_status()==3)){
						AlertDialog alert = builder.create();
						if(!isFinishing()){
							alert.show();
						}
					}	
				}
			}
		});
		aceptarPique.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v){
				// Three paths: status 0 accepts the pique on the server; remaining attempts fetch
				// game data and spend one; otherwise a lost dialog appears.
				if(Piques.piqueGeneral.getUser_status()==0){
					pd = new ProgressDialog(Versus.this);
					pd.setMessage(getResources().getString(R.string.cargando));
					final aceptPique myTask = new aceptPique();
					// The cancel listener belongs to this dialog. aceptPique.onPreExecute, which
					// runs inside execute, assigns a new dialog to pd that can't be cancelled.
					pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface dialog) {
							myTask.cancel(true);
						}
					});
					myTask.execute();
					pd.show();
				}else if(Piques.piqueGeneral.getIntentos()>0){
					pd = new ProgressDialog(Versus.this);
					pd.setMessage(getResources().getString(R.string.cargando));
					final getData myTask = new getData();
					// Cancelling stops getData. quitarIntent starts only from getData's
					// onPostExecute, which AsyncTask skips after a cancel.
					pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface dialog) {
							myTask.cancel(true);
						}
					});
					myTask.execute();
					pd.show();
				}else{
					if(!isFinishing()){
						new CustomDialog(Versus.this).textDialog(getResources().getString(R.string.perdido_pique)).show();
					}
				}
			}
		});
		
	
		// Computes the same sorted channel as the chat menu, so new_msg can match incoming
		// messages to this pair.
		if(Piques.piqueGeneral!=null){
			String friend_id = Piques.piqueGeneral.getAmigo().getId();
			String usr_id = getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("userID", "0");
			if(Integer.parseInt(friend_id)<Integer.parseInt(usr_id)){
				chanel = friend_id+"-"+usr_id;
			}else{
				chanel = usr_id+"-"+friend_id;
			}
		}
	}
	
	/**
	 * Asks the socket for this channel's badge count by sending
	 * {"func":"new_badges","channel":chanel}. The reply arrives in new_badges, and nothing is sent
	 * while client is null.
	 */
	private void getBadges(){
		JSONObject msgConfirmJSON = new JSONObject();
		try {
			msgConfirmJSON.put("func", "new_badges");
			msgConfirmJSON.put("channel", chanel);
			if(client!=null){
				client.send(msgConfirmJSON.toString());
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	
	/**
	 * Reads the "badges" integer from the reply. A missing or non-integer value is logged and
	 * badges stays 0.
	 */
	@Override
	public void new_badges(JSONObject json) {
		super.new_badges(json);
		badges = 0;
		try{		
			badges = json.getInt("badges");
		}catch(Exception e){
			e.printStackTrace();
		}
		
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
			}
		});
	}
	
	/**
	 * For messages on this pique's channel, the badge count is requested again; messages on other
	 * channels are ignored. A message without "channel" only logs the JSONException.
	 */
	@Override
	public void new_msg(JSONObject json) {
		super.new_msg(json);
		try {
			if(json.getString("channel").equals(chanel)){
				
				getBadges();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Refreshes the view from the pique on each resume, then registers the receiver and the chat
	 * observer. A null pique shows an error dialog that exits.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if(Piques.piqueGeneral!=null){
			
			// No attempts left while at status 2: shows the out-of-attempts text, hides both
			// buttons and reports the game done through ChangeStatusPiques with mark "f". The
			// result arrives in changeStatusPique.
			if(Piques.piqueGeneral.getIntentos()==0 && Piques.piqueGeneral.getUser_status()==2){
				user_mark.setText(getResources().getString(R.string.sin_intentos));
				if(!isFinishing()){
					new CustomDialog(this).textDialog(getResources().getString(R.string.agotado_tus_intentos)).show();
				}
					aceptarPique.setVisibility(View.GONE);
					rechazarPique.setVisibility(View.GONE);
					crearParams();
					new ChangeStatusPiques<Versus>(this, this, Piques.piqueGeneral.getJuego().getId(), Piques.piqueGeneral.getAmigo().getId(), paramsJSON.toString()).execute();
			}else if(Piques.piqueGeneral.getIntentos()>0 && Piques.piqueGeneral.getUser_status()<3){
				String[] arg = new String[]{""+Piques.piqueGeneral.getIntentos()};
				String frase =Utils.stringFormat(getResources().getString(R.string.te_quedan_x_intentos), arg);
				user_mark.setText(frase);
			}else{
				actualizaDatos();
			}
			// Listens for ACTUALIZA_VERSUS; reciever is unregistered in onDestroy.
			IntentFilter filter = new IntentFilter();
			filter.addAction("ACTUALIZA_VERSUS");
			
			registerReceiver(reciever, filter);
			
			
			
			// Registers for chat events and takes the socket before asking for badges, because
			// getBadges sends nothing while client is null.
			WSChatObserver.sharedInstance(this).registerObserved(this);
			client = WSChatObserver.sharedInstance(this).getClient();
			
			getBadges();
			
		}else{
			if(!isFinishing()){
				new CustomDialog(this).textDialogWithExit(getResources().getString(R.string.error)).show();
			}
		}
	}
	
	/**
	 * Builds {"type": game type + "pique", "mark": "f"}; for a type "X", type becomes "Xpique".
	 * JSON errors are only logged.
	 */
	public void crearParams(){
		try {
			paramsJSON = new JSONObject();
			paramsJSON.put("type", Piques.piqueGeneral.getJuego().getTipo()+"pique");
			paramsJSON.put("mark", "f");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Maps the (user status, friend status) pair to buttons and texts: (0,1), (1,0), (2,2), (2,3),
	 * (3,2) and (3,3) each have a branch. Any other pair leaves the views as they are.
	 */
	private void actualizaDatos() {
		// Pair (0,1): shows the accept and reject buttons and asks whether the user accepts
		// against frnd_name.
		if(Piques.piqueGeneral.getUser_status()==0 && Piques.piqueGeneral.getFriend_status()==1){
			aceptarPique.setVisibility(View.VISIBLE);
			aceptarPique.setText(getResources().getString(R.string.acepto_pique));
			rechazarPique.setVisibility(View.VISIBLE);
			acpPiqueTxt.setText(getResources().getString(R.string.acepta_el_pique)+" "+frnd_name+"?");
			user_mark.setVisibility(View.GONE);
		}else if(Piques.piqueGeneral.getUser_status()==1 && Piques.piqueGeneral.getFriend_status()==0 ){
			rechazarPique.setVisibility(View.VISIBLE);
			acpPiqueTxt.setVisibility(View.VISIBLE);
			aceptarPique.setVisibility(View.GONE);
			String[] arg = new String[]{frnd_name};
			String frase = Utils.stringFormat(getResources().getString(R.string.esperando_x_acepte), arg);
			acpPiqueTxt.setText(frase);
			user_mark.setVisibility(View.GONE);
		}else if(Piques.piqueGeneral.getUser_status()==2 && Piques.piqueGeneral.getFriend_status()==2 ){
			aceptarPique.setVisibility(View.VISIBLE);
			rechazarPique.setVisibility(View.GONE);
			acpPiqueTxt.setText(getResources().getString(R.string.juega_con)+" "+frnd_name);
			aceptarPique.setText(getResources().getString(R.string.juega));
			user_mark.setVisibility(View.VISIBLE);
			String[] arg = new String[]{""+Piques.piqueGeneral.getIntentos()};
			String frase = Utils.stringFormat(getResources().getString(R.string.te_quedan_x_intentos), arg);
			user_mark.setText(frase);
		}else if(Piques.piqueGeneral.getUser_status()==2 && Piques.piqueGeneral.getFriend_status()==3){
			aceptarPique.setVisibility(View.VISIBLE);
			rechazarPique.setVisibility(View.GONE);
			aceptarPique.setText(getResources().getString(R.string.juega));
			acpPiqueTxt.setVisibility(View.VISIBLE);
			String[] arg = new String[]{frnd_name};
			String frase = Utils.stringFormat(getResources().getString(R.string.amigo_x_jugado), arg);
			acpPiqueTxt.setText(frase);
			user_mark.setVisibility(View.VISIBLE);
		}else if(Piques.piqueGeneral.getUser_status()==3 && Piques.piqueGeneral.getFriend_status()==2 ){
			rechazarPique.setVisibility(View.GONE);
			acpPiqueTxt.setVisibility(View.VISIBLE);
			aceptarPique.setVisibility(View.GONE);
			String[] arg = new String[]{frnd_name};
			String frase = Utils.stringFormat(getResources().getString(R.string.esperando_x_juegue), arg);
			acpPiqueTxt.setText(frase);
			user_mark.setVisibility(View.GONE);
		}else if(Piques.piqueGeneral.getUser_status()==3 && Piques.piqueGeneral.getFriend_status()==3 ){
			acpPiqueTxt.setVisibility(View.VISIBLE);
			aceptarPique.setVisibility(View.GONE);
			// Share and rematch appear only when the pique's user id matches the stored userID.
			if(Piques.piqueGeneral.getUsers().getId().equals(getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("userID", "no user"))){
				compartir.setVisibility(View.VISIBLE);
				revancha.setVisibility(View.VISIBLE);
			}
			// With no game_status, only an error toast shows; the marks below are still shown.
			if(Piques.piqueGeneral.getGame_status()==null){
				if(!isFinishing()){
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.producido_error), Toast.LENGTH_LONG).show();

				}
			}else{
				// game_status "1", "0" and "2" choose the he_ganado/x_gana, he_perdido/x_pierde
				// and he_empatado/x_empata strings. Other numbers leave the text unchanged, and
				// non-numeric values make parseInt throw.
				if(Integer.parseInt(Piques.piqueGeneral.getGame_status())==1){
					String[] arg = new String[]{Piques.piqueGeneral.getJuego().getNombre(),frnd_name};
					String frase = Utils.stringFormat(getResources().getString(R.string.he_ganado_al_x), arg);
					textoCompartir = frase;
					String[] arg1 = new String[]{usr_name,frnd_name};
					String frase1 = Utils.stringFormat(getResources().getString(R.string.x_gana_x), arg1);
					acpPiqueTxt.setText(frase1);
				}else if(Integer.parseInt(Piques.piqueGeneral.getGame_status())==0){
					String[] arg = new String[]{Piques.piqueGeneral.getJuego().getNombre(),frnd_name};
					String frase = Utils.stringFormat(getResources().getString(R.string.he_perdido_al_x), arg);
					textoCompartir = frase;
					String[] arg1 = new String[]{usr_name,frnd_name};
					String frase1 = Utils.stringFormat(getResources().getString(R.string.x_pierde_x), arg1);
					acpPiqueTxt.setText(frase1);
				}else if(Integer.parseInt(Piques.piqueGeneral.getGame_status())==2){
					String[] arg = new String[]{Piques.piqueGeneral.getJuego().getNombre(),frnd_name};
					String frase = Utils.stringFormat(getResources().getString(R.string.he_empatado_al_x), arg);
					textoCompartir = frase;
					String[] arg1 = new String[]{usr_name,frnd_name};
					String frase1 = Utils.stringFormat(getResources().getString(R.string.x_empata_x), arg1);
					acpPiqueTxt.setText(frase1);
				}
			}
			
			user_mark.setVisibility(View.VISIBLE);
			friend_mark.setVisibility(View.VISIBLE);
			user_mark.setText(Piques.piqueGeneral.getUser_mark());
			friend_mark.setText(Piques.piqueGeneral.getFriend_mark());
		}
	}

	/**
	 * On ACTUALIZA_VERSUS, finds the pique in piquesTotales with the same md5, makes it
	 * piqueGeneral and redraws. When no pique matches, nothing changes.
	 */
	private BroadcastReceiver reciever = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			for(Pique p:Piques.piquesTotales){
				if(Piques.piqueGeneral.getMd5().equals(p.getMd5())){
					Piques.piqueGeneral = p;
					actualizaDatos();
					break;
				}
			}
		}
	};

	/**
	 * Accepts the pique on the server. On success it moves the user to status 2 locally, shows
	 * three attempts and refreshes the pique list screen; on failure it toasts mensajeError.
	 */
	private class aceptPique extends AsyncTask<Void, Void, Void>{

		@Override
		protected void onPostExecute(Void result) {
			if(pd!=null){
				pd.dismiss();
			}
			if(datos){
				aceptarPique.setText(getResources().getString(R.string.juega));
				rechazarPique.setVisibility(View.GONE);
				Piques.piqueGeneral.setUser_status(2);
				user_mark.setText(getResources().getString(R.string.te_quedan_3_intentos));
				user_mark.setVisibility(View.VISIBLE);
				Piques.piquesActivity.actualizaPiques();
			}else{
				if(!isFinishing()){
					Toast.makeText(Versus.this, mensajeError, Toast.LENGTH_LONG).show();
				}
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			// Replaces pd with a dialog that can't be cancelled; it is shown only while the
			// activity is not finishing.
			pd = new ProgressDialog(Versus.this);
			pd.setCancelable(false);
			pd.setMessage(getResources().getString(R.string.aceptando_pique));
			if(!isFinishing()){
				pd.show();
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Sets datos and, on failure, mensajeError for onPostExecute.
			obtenerDatosServidor();
			return null;
		}
		
	}
	/**
	 * Spends one attempt on the server, then opens the game activity. Only the status "OK" counts
	 * as success.
	 */
	private class quitarIntent extends AsyncTask<Void, Void, Void>{

		@Override
		protected void onPostExecute(Void result) {
			if(respIntent.equals("OK")){
				if(pd!=null){
					pd.dismiss();
				}
				// Decrements the local attempt count only after the server confirms, so the
				// counter follows the server.
				Piques.piqueGeneral.setIntentos(Piques.piqueGeneral.getIntentos()-1);
				try {
					// The class name is package + ".JuegosPiques.Reto" + type, with "pique"
					// appended unless the type already contains it; type "X" gives
					// ".JuegosPiques.RetoX" + "pique".
					if(Piques.piqueGeneral.getJuego().getTipo().contains("pique")){
						cls =  Class.forName(getPackageName() + ".JuegosPiques.Reto"+Piques.piqueGeneral.getJuego().getTipo());
					}else{
						cls =  Class.forName(getPackageName() + ".JuegosPiques.Reto"+Piques.piqueGeneral.getJuego().getTipo()+"pique");
					}
					Intent intent = new Intent(Versus.this,cls);
					startActivity(intent);
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
					AlertDialog d = new AlertDialog.Builder(Versus.this)
			        .setPositiveButton(android.R.string.ok, null)
			        .setIcon(R.drawable.icon)
			        .setMessage(Html.fromHtml(getResources().getString(R.string.pique_no_existe)+" <a href=\"https://market.android.com/details?id="+getPackageName()+"&feature=search_result#?t=W251bGwsMSwyLDEsImNvbS5iZXJ2aW1vLkhvb3B0YXAiXQ..\">"+getResources().getString(R.string.descargala_aqui)+"</a>"))
			        .create();
					if(!isFinishing()){
						d.show();
						((TextView)d.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
					}
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
					AlertDialog d = new AlertDialog.Builder(Versus.this)
			        .setPositiveButton(android.R.string.ok, null)
			        .setIcon(R.drawable.icon)
			        .setMessage(Html.fromHtml(getResources().getString(R.string.pique_no_existe)+" <a href=\"https://market.android.com/details?id="+getPackageName()+"&feature=search_result#?t=W251bGwsMSwyLDEsImNvbS5iZXJ2aW1vLkhvb3B0YXAiXQ..\">"+getResources().getString(R.string.descargala_aqui)+"</a>"))
			        .create();
					if(!isFinishing()){
						d.show();
						((TextView)d.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
					}
				}
			}else{
				// Any status other than "OK", including "" after a network failure, closes the
				// dialog and shows a toast.
				if(pd!=null){
					pd.dismiss();
				}
				if(!isFinishing()){
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.producido_error), Toast.LENGTH_LONG).show();
				}
			}
			super.onPostExecute(result);
		}


		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			quitarIntentServer();
			return null;
		}
		
	}
	/**
	 * Loads fresh game data for the pique and, on success, chains quitarIntent while pd stays open
	 * until that task ends.
	 */
	private class getData extends AsyncTask<Void, Void, Void>{

		@Override
		protected void onPostExecute(Void result) {
			if(datos){
				new quitarIntent().execute();
			}else{
				if(pd!=null){
					pd.dismiss();
				}
				if(!isFinishing()){
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.producido_error), Toast.LENGTH_LONG).show();
				}
			}
			super.onPostExecute(result);
		}


		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			obtenerData();
			return null;
		}
		
	}
	/**
	 * GETs the game data with the URL-encoded user id and the pique's md5, using 20-second
	 * connection and read timeouts. Only the first line of the body is parsed, and any failure
	 * sets datos to false.
	 */
	public void obtenerData() {
		try {
			HttpGet get = new HttpGet(Utils.url+"v/11/games/getData.php?user_id="+Uri.encode(settings.getString("userID", "no user"))+"&md5="+Piques.piqueGeneral.getMd5());

			HttpParams httpParameters = new BasicHttpParams();
			int timeoutConnection = 20000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			int timeoutSocket = 20000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

			HttpResponse res = HttpClientFactory.sharedInstance(getApplicationContext(), httpParameters).execute(get);
			BufferedReader buf = new BufferedReader(new InputStreamReader(res.getEntity().getContent()));
			datos = leerData(buf.readLine());
		}catch (ConnectTimeoutException e) {
			e.printStackTrace();
			datos = false;
		}catch (SocketTimeoutException e) {
			datos = false;	
		}
		catch (Exception e) {
			e.printStackTrace();
			datos = false;
		}
	}
	/**
	 * Expects {"status":"OK","data":{game_id,type,name,data}}. The pique's game is replaced only
	 * after every key has been read, so a missing key returns false and leaves the old game in
	 * place.
	 */
	private boolean leerData(String readLine) {
		boolean ok = false;
		JSONObject jsonData;
		try {
			jsonData = new JSONObject(readLine);
			if(jsonData.getString("status").equals("OK")){
				jsonData = jsonData.getJSONObject("data");
				JuegoPique juego = new JuegoPique(jsonData.getString("game_id"));
				juego.setTipo(jsonData.getString("type"));
				juego.setNombre(jsonData.getString("name"));
				juego.setData(jsonData.getString("data"));
				Piques.piqueGeneral.setJuego(juego);
				ok = true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ok;
	}
	
	/**
	 * POSTs user_id, friend_id and game_id as a UTF-8 form and stores the reply's "status" in
	 * respIntent. A JSON or IO failure leaves it at "".
	 */
	private void quitarIntentServer(){
		respIntent = "";
		try {

			HttpPost post = new HttpPost(Utils.url+"v/14/pique/Intent");

			ArrayList<NameValuePair> parame = new ArrayList<NameValuePair>();
			parame.add(new BasicNameValuePair("user_id", settings.getString("userID","Unknown user")));
			parame.add(new BasicNameValuePair("friend_id", Piques.piqueGeneral.getAmigo().getId()));
			parame.add(new BasicNameValuePair("game_id", (Piques.piqueGeneral.getJuego().getId())));

			UrlEncodedFormEntity ent = new UrlEncodedFormEntity(parame,"UTF-8");

			post.setEntity(ent);

			HttpResponse res = HttpClientFactory.sharedInstance(getApplicationContext()).execute(post);
			BufferedReader buf = new BufferedReader(new InputStreamReader(res.getEntity().getContent()));
			try {
				JSONObject jOb = new JSONObject(buf.readLine());
				respIntent = jOb.getString("status");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * POSTs the acceptance with the pique's user id in the path and user, friend, game and points
	 * in the form. Any exception sets datos to false with the generic message.
	 */
	private void obtenerDatosServidor() {
		try {

			HttpPost post = new HttpPost(Utils.url+"v/14/pique/Accept/" + Piques.piqueGeneral.getUsers().getId());

			ArrayList<NameValuePair> parame = new ArrayList<NameValuePair>();
			parame.add(new BasicNameValuePair("user_id", Piques.piqueGeneral.getUsers().getId()));
			parame.add(new BasicNameValuePair("friend_id", Piques.piqueGeneral.getAmigo().getId()));
			parame.add(new BasicNameValuePair("game_id", Piques.piqueGeneral.getJuego().getId()));
			parame.add(new BasicNameValuePair("points", Piques.piqueGeneral.getPoints()));

			UrlEncodedFormEntity ent = new UrlEncodedFormEntity(parame,"UTF-8");

			post.setEntity(ent);

			HttpResponse res = HttpClientFactory.sharedInstance(getApplicationContext()).execute(post);
			BufferedReader buf = new BufferedReader(new InputStreamReader(res.getEntity().getContent()));
			datos = leerDatos(buf.readLine());

		} catch (Exception e) {
			e.printStackTrace();
			datos = false;
			mensajeError = getResources().getString(R.string.producido_error);
		}
	}
	/**
	 * A status of "ERROR" returns false with "why", or the generic string when "why" is null; any
	 * other status returns true. A reply that can't be parsed returns false and leaves
	 * mensajeError as it was.
	 */
	private boolean leerDatos(String sjson) {
		boolean ok = false;
		try {
			json = new JSONObject(sjson);
			if(json.getString("status").equals("ERROR")){
				if(!json.isNull("why")){
					mensajeError = json.getString("why");
				}else{
					mensajeError = getResources().getString(R.string.producido_error);
				}
			}else{
				ok = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ok;
	}
	/**
	 * On success the user moves to status 3 and the result and both marks are stored before the
	 * redraw. A non-empty friend mark broadcasts ACTUALIZA_LISTA with the md5 and pique; an empty
	 * one sets the date to "Ahora". On failure, only typeError 0 shows the error.
	 */
	@Override
	public void changeStatusPique(boolean result, int typeError, String error,int resultadoC, String friend_markC, String user_markC) {
		if(result){
			Piques.piqueGeneral.setUser_status(3);
			Piques.piqueGeneral.setGame_status(""+resultadoC);
			Piques.piqueGeneral.setUser_mark(user_markC);
			Piques.piqueGeneral.setFriend_mark(friend_markC);
			actualizaDatos();
			if(!friend_markC.equals("")){
				sendBroadcast(new Intent().setAction("ACTUALIZA_LISTA").putExtra("MD5", Piques.piqueGeneral.getMd5()).putExtra("pique", Piques.piqueGeneral));
			}else{
				Piques.piqueGeneral.setFecha("Ahora");
			}
		}else{
			if(typeError == 0){
				if(!isFinishing()){
					Toast.makeText(this, error, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	@Override
	public void piqueRecieve(ArrayList<Pique> pique) {
	}
	@Override
	public void piqueError(String error) {
	}

	/**
	 * Closes the cancel dialog, stores the returned points and sets Piques.actualizaVer before
	 * finishing. parseInt throws if puntos is not numeric.
	 */
	@Override
	public void piqueCancel(Pique pique,String puntos) {
		pd1.dismiss();
		puntosCancel = Integer.parseInt(puntos);
		Piques.actualizaVer = true;
		finish();
	}

	@Override
	public void piqueCancelHistoric(Pique pique) {
		
	}

	
}
