/*
 * Shows one challenge ("pique") between the signed-in user and a friend, and lets the user accept
 * it, reject or delete it, play a turn, share the result or ask for a rematch. The pique comes
 * from the intent extras or from Piques.piqueGeneral, and actualizaDatos maps its (user_status,
 * friend_status) pair to the buttons and texts on screen. Accepting runs aceptPique, which posts
 * to the server. Playing chains getData (fetch game data), then quitarIntent (spend one attempt on
 * the server), then starts the game screen found by class name. Background steps pass results
 * through the fields datos, mensajeError and respIntent, which onPostExecute reads on the UI
 * thread. ChangeStatusPiques and CancelarPique report back through changeStatusPique and
 * piqueCancel, and the websocket observer feeds new_msg and new_badges.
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
import android.util.TypedValue;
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

public class VersusHistorico extends WSChatContainer implements ChangeStatusInterfacePiques,PiquesInterface {

	private ImageView img_friend,img_user,foto_juego;
	private TextView acpPiqueTxt,friend_mark,user_mark,puntosJuego;
	private SharedPreferences settings;
	private JSONObject json,paramsJSON;
	private ProgressDialog pd,pd1;
	private Button aceptarPique,rechazarPique,compartir,revancha;
	private Pique pique;
	private int imagen=0;
	/**
	 * Result flag written by obtenerData or obtenerDatosServidor on a worker thread and read in
	 * the matching onPostExecute, which AsyncTask runs after doInBackground has returned.
	 */
	private boolean datos;
	/**
	 * respIntent holds the status string from the attempt call; it starts as "" so a failed or
	 * empty call never matches "OK". mensajeError is only set by the accept flow.
	 */
	private String mensajeError,frnd_name,usr_name,frnd_img,usr_img,respIntent="";
	/**
	 * Game activity class resolved by name in quitarIntent.
	 */
	private Class<?> cls;
	public static int puntosCancel;
	/**
	 * Set to the first-person result sentence (won, lost, drew) when both sides have finished.
	 */
	private String textoCompartir;
	private AlertDialog.Builder builder;
	/**
	 * True when the pique's own user is not the signed-in user; it hides the chat item in
	 * onCreateOptionsMenu.
	 */
	private boolean showItem;
	
	
	
	/**
	 * Handles the ACTUALIZA_VERSUS broadcast: it swaps in the first pique in Piques.piquesTotales
	 * with the same md5 and redraws. If no md5 matches, the screen keeps its current pique.
	 */
	private BroadcastReceiver reciever =new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			for (Pique p:Piques.piquesTotales)
			{
				if (pique.getMd5().equals(p.getMd5()))
				{
					pique=p;
					actualizaDatos();
					break;
				}
			}
		}
	};
	
	
	/**
	 * Releases shared resources. unregisterReceiver sits in a try because it throws when the
	 * receiver was never registered, which happens when onResume skipped registration because
	 * pique was null.
	 */
	@Override
	public void onDestroy() {
		SQLiteHelper.sharedHelper(getApplicationContext()).close();
		try {
			unregisterReceiver(reciever);
			reciever=null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		img_friend.setImageBitmap(null);
		img_user.setImageBitmap(null);
		foto_juego.setImageBitmap(null);
		WSChatObserver.sharedInstance(this).unRegisterObserved(this);
		ImageLoader.getInstance().clearMemoryCache();
		Utils.nullViewDrawablesRecursive(findViewById(R.id.rl_versus));
		System.gc();
		super.onDestroy();
	}
	
	
	
	/**
	 * Websocket client taken from WSChatObserver in onResume; it is null before that, so getBadges
	 * checks for it.
	 */
	private WebSocketClient client;
	private int badges;
	/**
	 * Chat channel id built in onCreate with the smaller numeric id first, so both users get the
	 * same string.
	 */
	private String chanel;
	
	/**
	 * Joins the ids in the order given, with no sorting: ("5","9") gives "5-9" and ("9","5") gives
	 * "9-5".
	 */
	@Override
	public String channel(String user_id, String friend_id) {
		return user_id+"-"+friend_id;
	}


	/**
	 * The chat item is hidden when the pique belongs to another user (showItem).
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_chat, menu);
		MenuItem item = menu.findItem(R.id.menu_chat);
		if(showItem)
			item.setVisible(false);	
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * The home case has no break. It finishes the screen and then falls through to default, so the
	 * superclass also handles the item and its return value is used.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res =true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
		default:
			res = super.onOptionsItemSelected(item);
			break;
		// Before opening the chat, the friend is added to the local SQLite user table if missing,
		// so the chat screen has a row to show.
		case R.id.menu_chat:

			String []userArray = {pique.getAmigo().getId()};
			if (!SQLiteHelper.sharedHelper(getApplicationContext()).getUser(userArray))
			{
				final SharedPreferences settings = getSharedPreferences("preferences", Context.MODE_PRIVATE);
				String usr_id = settings.getString("userID", "0");
				Amigo amigo = pique.getAmigo();
				String chnl ="";
				// Ids are compared as numbers, not text: friend "9" and user "12" give "9-12". A
				// non-numeric id makes parseInt throw, and the default user id is "0".
				if (Integer.parseInt(amigo.getId())< Integer.parseInt(usr_id))
					chnl =amigo.getId()+"-"+usr_id;	
				else
					chnl =usr_id+"-"+amigo.getId();
				
				User usr=new User(Integer.parseInt(amigo.getId()));
				usr.setBadges("0");
				usr.setChanel_id(chnl);
				// The stored image drops the Utils.urlImage prefix, so the row keeps only the
				// relative path.
				usr.setImage(amigo.getImage().replace(Utils.urlImage,""));
				usr.setLasText("");
				usr.setLastTimeComent(0.0);
				usr.setName(amigo.getNombre());
				SQLiteHelper.sharedHelper(getApplicationContext()).insertUser(usr);
			}
			startActivity(new Intent(this, Chat.class).putExtra("friend", pique.getAmigo()));
			break;
		}

		return res;
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.versus_historico);
		// Registers this screen as the current context for the socket utilities.
		UtilsSocket.contextActual=this;
		// The ImageLoader is configured again on every create: 10 threads, a weak memory cache, an
		// unlimited disc cache under the app's own cache folder, and a placeholder stub while
		// images load.
		File cacheDir = StorageUtils.getOwnCacheDirectory(getApplicationContext(), "/MasterChef/.nomedia/");
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
		.cacheInMemory()
		.cacheOnDisc()
		.showStubImage(R.drawable.placeholder)
		.build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
		.threadPoolSize(10)
		.memoryCacheExtraOptions(480, 800)
		.memoryCache(new WeakMemoryCache())
		.discCache(new UnlimitedDiscCache(cacheDir))
		.defaultDisplayImageOptions(defaultOptions)
		.build();
		ImageLoader.getInstance().init(config);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		this.getSupportActionBar().setTitle(getResources().getString(R.string.versus));
		this.getSupportActionBar().setHomeButtonEnabled(true);
		this.getSupportActionBar().setDisplayUseLogoEnabled(true);
		this.getSupportActionBar().setLogo(R.drawable.transparencia);
		// Without extras the screen uses Piques.piqueGeneral, the same static that quitarIntent
		// sets before starting a game.
		Bundle bundle = getIntent().getExtras();
		if (bundle!=null)
			pique=(Pique)bundle.get("pique");
		else
			pique=Piques.piqueGeneral;


		// Built once and reused by the reject button, so each tap creates a new dialog from the
		// same settings.
		builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.eliminar_pique)).setCancelable(false).setPositiveButton(getResources().getString(R.string.si), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// A pique with user_status below 2 is cancelled, and a finished one (3 and 3) is
				// deleted; for any other status "yes" just closes the dialog.
				if (pique.getUser_status()<2  || (pique.getUser_status()==3 && pique.getFriend_status()==3))
				{
					pd1= new ProgressDialog(VersusHistorico.this);
					pd1.setMessage(getResources().getString(R.string.cargando));
					pd1.show();
					// The pique is removed locally before the server call. piquesTotales is
					// rebuilt as available plus historic so the lists stop showing it, and
					// CancelarPique reports back through piqueCancel.
					if (Piques.piquesDisponibles.contains(pique))
						Piques.piquesDisponibles.remove(pique);

					Piques.piquesTotales.clear();
					Piques.piquesTotales.addAll(Piques.piquesDisponibles);
					Piques.piquesTotales.addAll(Piques.piquesDisponiblesHistoricoa);
					new CancelarPique<VersusHistorico>(VersusHistorico.this,pique).execute();
				}
			}
		}).setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});

		settings= getSharedPreferences("preferences", Context.MODE_PRIVATE);
		img_user= (ImageView)findViewById(R.id.img_mine);
		img_friend= (ImageView)findViewById(R.id.img_friend);
		aceptarPique=(Button)findViewById(R.id.aceptarPique);
		rechazarPique=(Button)findViewById(R.id.rechazar);
		acpPiqueTxt=(TextView)findViewById(R.id.aceptarPiqueTxt);
		user_mark=(TextView)findViewById(R.id.mark_user);
		friend_mark=(TextView)findViewById(R.id.mark_friend);
		puntosJuego=(TextView)findViewById(R.id.puntosApostados);
		foto_juego=(ImageView)findViewById(R.id.foto_juego);
		compartir=(Button)findViewById(R.id.compartir_versus);
		revancha=(Button)findViewById(R.id.revancha);
		
		
		// Any exception here, including a null pique, is caught, which leaves the names and images
		// null. The later null check then finishes the screen.
		try {
			if (!pique.getUsers().getId().equals(settings.getString("userID", "no user")))
			{
				showItem=true;
				invalidateOptionsMenu();
			}
			
			
			frnd_name=pique.getAmigo().getNombre();
			// Keeps only the first word, in capitals: "Ana María" becomes "ANA".
			frnd_name=frnd_name.split(" ")[0];
			frnd_name=frnd_name.toUpperCase();
			frnd_img=pique.getAmigo().getImage();
			usr_img=pique.getUsers().getImage();
			usr_name=pique.getUsers().getNombre();
			usr_name=usr_name.split(" ")[0];
			usr_name=usr_name.toUpperCase();
			// Points and the capitalised game name fill the two placeholders of x_punto_al_x.
			String arg[]={pique.getPoints()+"",pique.getJuego().getNombre().toUpperCase()};
			String frase =Utils.stringFormat(getResources().getString(R.string.x_punto_al_x), arg);
			puntosJuego.setText(frase);
			ImageLoader.getInstance().displayImage(Utils.urlImage+pique.getJuego().getImagen(), foto_juego);
		} catch (Exception e) {
			e.printStackTrace();
		}


		// Image paths may come as full URLs or relative paths, and only relative ones get the
		// Utils.urlImage prefix. A missing user image shows the tapface drawable, while a missing
		// friend image leaves the view as it is.
		if (frnd_img!=null && frnd_img.contains(Utils.urlImage))
			ImageLoader.getInstance().displayImage(frnd_img, img_friend,defaultOptions);
		else if (frnd_img!=null)
			ImageLoader.getInstance().displayImage(Utils.urlImage+frnd_img, img_friend,defaultOptions);

		if (usr_img!=null)
		{
			if (usr_img.contains(Utils.urlImage))
				ImageLoader.getInstance().displayImage(usr_img, img_user,defaultOptions);
			else
				ImageLoader.getInstance().displayImage(Utils.urlImage+usr_img, img_user,defaultOptions);
		}
		else{
			img_user.setImageResource(R.drawable.tapface);
		}

		// When pique is null the screen finishes, but the listener setup below still runs. The
		// listeners only touch pique when tapped.
		if (pique!=null){
			actualizaDatos();
		}
		else
			finish();

		compartir.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				VersusHistorico.this.startActivity(new Intent(VersusHistorico.this, Compartir.class).putExtra("logro", "pique").putExtra("object", pique));
			}
		});
		
		// The rematch closes this screen and opens NuevoPique with the friend, the user's points
		// and this pique, with perfilAmigo set to false.
		revancha.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				VersusHistorico.this.startActivity(new Intent(VersusHistorico.this, NuevoPique.class).putExtra("user", pique.getAmigo()).putExtra("puntos", pique.getUsers().getPuntos()).putExtra("perfilAmigo", false).putExtra("pique", pique));	
			}
		});
		
		rechazarPique.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Offered under the same status rule as the dialog's "yes" button, and never for a
				// pique whose id is "-1".
				if (!pique.getId().equals("-1") && (pique.getUser_status()<2  || (pique.getUser_status()==3 && pique.getFriend_status()==3) )  )
				{
					AlertDialog alert = builder.create();
					if (!VersusHistorico.this.isFinishing())
						alert.show();
				}

			}
		});

		// Three outcomes: a pending invite (user_status 0) is accepted, a pique with attempts left
		// starts the play chain, and one with no attempts left only shows the perdido_pique
		// dialog.
		aceptarPique.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//VAMOS A VER SI DEBEMOS ACEPTAR EL PIQUE O DEBEMOS MANDAR A LA ACTIVITY DEL JUEGO
				if (pique.getUser_status()==0)
				{
					pd=new ProgressDialog(VersusHistorico.this);
					pd.setMessage(getResources().getString(R.string.cargando));
					final aceptPique myTask = new aceptPique();
					pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							myTask.cancel(true);
						}
					});
					myTask.execute();
					pd.show();
				}
				else
				{
					if (pique.getIntentos()>0)
					{
						// Cancelling this dialog cancels getData. On success, getData leaves pd
						// open until quitarIntent finishes.
						pd=new ProgressDialog(VersusHistorico.this);
						pd.setMessage(getResources().getString(R.string.cargando));
						final getData myTask = new getData();
						pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								myTask.cancel(true);
							}
						});
						myTask.execute();
						pd.show();
					}
					else
					{ 
						if (!isFinishing())
							new CustomDialog(VersusHistorico.this).textDialog(getResources().getString(R.string.perdido_pique)).show();
					}
				}
			}
		});
		// Same lower-id-first rule as the chat menu, e.g. friend "3" and user "20" give "3-20".
		// This lets new_msg match incoming messages to this chat.
		if (pique!=null)
		{
			String friend_id=pique.getAmigo().getId();
			String usr_id = getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("userID", "0");
			if (Integer.parseInt(friend_id)< Integer.parseInt(usr_id))
				chanel =friend_id+"-"+usr_id;	
			else
				chanel =usr_id+"-"+friend_id;
		}
	}

	
	
	/**
	 * Sends {"func":"new_badges","channel":chanel} over the websocket. The answer arrives later in
	 * new_badges. Nothing is sent while client is null.
	 */
	private void getBadges()
	{
		//ASK THE SOCKET FOR THE BADGES OF THE CURRENT CHAT
		JSONObject msgConfirmJSON = new JSONObject();
		try {
			msgConfirmJSON.put("func", "new_badges");
			msgConfirmJSON.put("channel", chanel);
			if (client!=null)
				client.send(msgConfirmJSON.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Stores the badge count from the socket reply, falling back to 0 when the key is missing or
	 * not an int.
	 */
	@Override
	public void new_badges(JSONObject json) {
		super.new_badges(json);
		badges=0;
		try {
			badges=json.getInt("badges");
		} catch (Exception e) {
			e.printStackTrace();
		}
		runOnUiThread(new  Runnable() {
			@Override
			public void run() {
				//CHECAR COMO MOSTRAR LAS BADGES AQUI		
			}
		});

	}

	/**
	 * Only messages on this screen's channel trigger a new badge request, and other channels are
	 * ignored. A message without "channel" throws JSONException, which is caught.
	 */
	@Override
	public void new_msg(JSONObject json) {
		super.new_msg(json);
		try {
			if (json.getString("channel").equals(chanel))
				getBadges();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	
	
	
	/**
	 * Redraws from the pique's attempts and status, then hooks up the ACTUALIZA_VERSUS receiver,
	 * the websocket observer and the badge request. All of this is skipped when pique is null, and
	 * an error dialog that exits the screen is shown instead.
	 */
	@Override
	public void onResume() {

		super.onResume();
		if (pique!=null)
		{

			// Accepted but no attempts left: the screen shows the no-attempts state, hides both
			// buttons and reports the end to the server with mark "f". The reply comes back in
			// changeStatusPique.
			if (pique.getIntentos()==0 && pique.getUser_status()==2)
			{
				user_mark.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.versus_historico_result_peque));
				user_mark.setText(getResources().getString(R.string.sin_intentos));
				if (!isFinishing())
					new CustomDialog(VersusHistorico.this).textDialog(getResources().getString(R.string.agotado_tus_intentos)).show();
				aceptarPique.setVisibility(View.GONE);
				rechazarPique.setVisibility(View.GONE);
				crearParams();
				ChangeStatusPiques<VersusHistorico> myTask1 = new ChangeStatusPiques(this,VersusHistorico.this,pique.getJuego().getId(),pique.getAmigo().getId(), paramsJSON.toString());
				myTask1.execute();
			}
			else if (pique.getIntentos()>0 && pique.getUser_status()<3)
			{
				String arg[]= {pique.getIntentos()+""};
				String frase =Utils.stringFormat(getResources().getString(R.string.te_quedan_x_intentos), arg);
				user_mark.setText(frase);
			}
			else{
				actualizaDatos();
			}


			IntentFilter filter = new IntentFilter();
			filter.addAction("ACTUALIZA_VERSUS");
			registerReceiver(reciever,filter);
			WSChatObserver.sharedInstance(this).registerObserved(this);
			client = WSChatObserver.sharedInstance(this).getClient();
			getBadges();
		}
		else	
			if (!isFinishing())
				new CustomDialog(VersusHistorico.this).textDialogWithExit(getResources().getString(R.string.error)).show();
	}

	
	
	
	/**
	 * Builds the body for ChangeStatusPiques: the game type plus "pique" (type "memoria" gives
	 * "memoriapique") and mark "f". It must run before paramsJSON is read in onResume.
	 */
	public void crearParams()
	{
		try {
			paramsJSON= new JSONObject();
			paramsJSON.put("type", pique.getJuego().getTipo()	+"pique"	);
			paramsJSON.put("mark", "f");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Accept flow. onPreExecute replaces pd with a non-cancelable dialog and the post runs off the
	 * UI thread. On success the local pique moves to user_status 2 with three attempts shown, and
	 * the Piques list is refreshed. On failure mensajeError is shown.
	 */
	private class aceptPique extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPostExecute(Void result) {
			if (pd!=null)
				pd.dismiss();
			if (datos)
			{
				aceptarPique.setText(getResources().getString(R.string.juega));
				rechazarPique.setVisibility(View.GONE);
				pique.setUser_status(2);
				user_mark.setVisibility(View.VISIBLE);
				user_mark.setText(getResources().getString(R.string.te_quedan_3_intentos));
				Piques.piquesActivity.actualizaPiques();
			}
			else
				if (!isFinishing())
					Toast.makeText(VersusHistorico.this, mensajeError, Toast.LENGTH_LONG).show();
			super.onPostExecute(result);
		}
		@Override
		protected void onPreExecute() {
			pd=new ProgressDialog(VersusHistorico.this);
			pd.setCancelable(false);
			pd.setMessage(getResources().getString(R.string.aceptando_pique));
			if (!isFinishing())
				pd.show();
		}
		@Override
		protected Void doInBackground(Void... params) {
			obtenerDatosServidor();
			return null;
		}
	}
	
	/**
	 * Maps (user_status, friend_status) to the UI: (0,1) invite received, (1,0) waiting for the
	 * friend to accept, (2,2) both accepted so play, (2,3) the friend has played, (3,2) waiting
	 * for the friend to play, (3,3) finished with results. Any other pair leaves the views as they
	 * were.
	 */
	private void actualizaDatos()
	{

		if (pique.getUser_status()==0 && pique.getFriend_status()==1)
		{	
			aceptarPique.setVisibility(View.VISIBLE);
			aceptarPique.setText(getResources().getString(R.string.acepto_pique));
			rechazarPique.setVisibility(View.VISIBLE);
			acpPiqueTxt.setText(getResources().getString(R.string.acepta_el_pique)+" "+frnd_name+"?");
			user_mark.setVisibility(View.GONE);
		}
		else if (pique.getUser_status()==1 && pique.getFriend_status()==0)
		{
			rechazarPique.setVisibility(View.VISIBLE);
			acpPiqueTxt.setVisibility(View.VISIBLE);
			aceptarPique.setVisibility(View.GONE);
			String arg[]={frnd_name};
			String frase =Utils.stringFormat(getResources().getString(R.string.esperando_x_acepte), arg);
			acpPiqueTxt.setText(frase);
			user_mark.setVisibility(View.GONE);
		}
		else if (pique.getUser_status()==2 && pique.getFriend_status()==2)
		{
			aceptarPique.setVisibility(View.VISIBLE);
			rechazarPique.setVisibility(View.GONE);
			acpPiqueTxt.setText(getResources().getString(R.string.juega_con)+" "+frnd_name);
			aceptarPique.setText(getResources().getString(R.string.juega));
			user_mark.setVisibility(View.VISIBLE);
			String []arg={pique.getIntentos()+""};
			String frase =Utils.stringFormat(getResources().getString(R.string.te_quedan_x_intentos), arg);
			user_mark.setText(frase);
		}
		else if (pique.getUser_status()==2 && pique.getFriend_status()==3)
		{
			aceptarPique.setVisibility(View.VISIBLE);
			rechazarPique.setVisibility(View.GONE);
			aceptarPique.setText(getResources().getString(R.string.juega));
			acpPiqueTxt.setVisibility(View.VISIBLE);
			String[]arg={frnd_name};
			String frase =Utils.stringFormat(getResources().getString(R.string.amigo_x_jugado), arg);
			acpPiqueTxt.setText(frase);
			user_mark.setVisibility(View.VISIBLE);
		}
		else if (pique.getUser_status()==3 && pique.getFriend_status()==2)
		{
			// ESPERANDO A "X" AMIGO JUEGUE TU PARTIDA ..... ...
			rechazarPique.setVisibility(View.GONE);
			acpPiqueTxt.setVisibility(View.VISIBLE);
			aceptarPique.setVisibility(View.GONE);
			String[]arg={frnd_name};
			String frase =Utils.stringFormat(getResources().getString(R.string.esperando_x_juegue), arg);
			acpPiqueTxt.setText(frase);
			user_mark.setVisibility(View.GONE);
		}
		else if (pique.getUser_status()==3 && pique.getFriend_status()==3)
		{
			acpPiqueTxt.setVisibility(View.VISIBLE);
			aceptarPique.setVisibility(View.GONE);
			// Share and rematch appear only when the pique belongs to the signed-in user.
			if (pique.getUsers().getId().equals(getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("userID", "no user")))
			{
				compartir.setVisibility(View.VISIBLE);
				revancha.setVisibility(View.VISIBLE);
			}
			
			if(pique.getGame_status()==null)
			{
				if (!isFinishing())
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.producido_error),Toast.LENGTH_LONG).show();
			}
			else
			{

				// game_status is read from the user's side: 1 is a win, 0 a loss and 2 a draw. Any
				// other number leaves the text unchanged, and a non-numeric value makes parseInt
				// throw.
				if (Integer.parseInt(pique.getGame_status())==1)
				{
					String[]arg={pique.getJuego().getNombre(),frnd_name};
					String frase =Utils.stringFormat(getResources().getString(R.string.he_ganado_al_x), arg);
					textoCompartir=frase; 	
					String[]arg1={usr_name,frnd_name};
					String frase1 =Utils.stringFormat(getResources().getString(R.string.x_gana_x), arg1);
					acpPiqueTxt.setText(frase1);

				}
				else if (Integer.parseInt(pique.getGame_status())==0)
				{
					String[]arg={pique.getJuego().getNombre(),frnd_name};
					String frase =Utils.stringFormat(getResources().getString(R.string.he_perdido_al_x), arg);
					textoCompartir=frase; 
					String[]arg1={usr_name,frnd_name};
					String frase1 =Utils.stringFormat(getResources().getString(R.string.x_pierde_x), arg1);
					acpPiqueTxt.setText(frase1);

				}
				else if (Integer.parseInt(pique.getGame_status())==2)
				{
					String[]arg={pique.getJuego().getNombre(),frnd_name};
					String frase =Utils.stringFormat(getResources().getString(R.string.he_empatado_al_x), arg);
					textoCompartir=frase; 
					String[]arg1={usr_name,frnd_name};
					String frase1 =Utils.stringFormat(getResources().getString(R.string.x_empata_x), arg1);
					acpPiqueTxt.setText(frase1);

				}
			}	
				user_mark.setVisibility(View.VISIBLE);
				friend_mark.setVisibility(View.VISIBLE);
			// setTextSize(float) takes sp, so marks containing "agotado" are drawn at 24sp. Other
			// marks keep the layout size.
			if (pique.getUser_mark().contains("agotado"))
			{
				user_mark.setTextSize(24);
			}
			user_mark.setText(pique.getUser_mark());
			if (pique.getFriend_mark().contains("agotado"))
			{
				friend_mark.setTextSize(24);
			}
			friend_mark.setText(pique.getFriend_mark());
		}

	}

	
	
	/**
	 * Runs on a worker thread. It GETs the game data for this md5 with 20-second connect and read
	 * timeouts, and parses only the first response line. Any failure, timeouts included, leaves
	 * datos false.
	 */
	public void obtenerData() {
		try {
			HttpGet get = new HttpGet(Utils.url+"v/11/games/getData.php?user_id="+Uri.encode(settings.getString("userID","no user"))+"&md5="+pique.getMd5());
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, 20000);
			HttpConnectionParams.setSoTimeout(httpParameters, 20000);
			HttpResponse res = HttpClientFactory.sharedInstance(getApplicationContext(),httpParameters).execute(get);  
			BufferedReader buf = new BufferedReader(new InputStreamReader(res.getEntity().getContent()));
			datos=leerData(buf.readLine());
		} catch(ConnectTimeoutException e)
		{
			e.printStackTrace();
			datos= false;
		}
		catch (SocketTimeoutException e) {
			datos= false;
		}
		catch (Exception e) {
			e.printStackTrace();
			datos=false;
		}
	}

	
	
	/**
	 * Only status "OK" counts. The pique's game is then replaced by one built from data.game_id,
	 * type, name and data, so the type that quitarIntent uses comes from this reply. Any other
	 * status or malformed JSON returns false.
	 */
	private boolean leerData(String readLine) {
		boolean res=false;
		try {
			JSONObject jsonData= new JSONObject(readLine);
			if (jsonData.getString("status").equals("OK"))
			{

				jsonData=jsonData.getJSONObject("data");
				JuegoPique juego= new JuegoPique(jsonData.getString("game_id"));
				juego.setTipo(jsonData.getString("type"));
				juego.setNombre(jsonData.getString("name"));
				juego.setData(jsonData.getString("data"));
				pique.setJuego(juego);
				res= true;
			}
			else
				res= false;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return res;
	}

	
	/**
	 * Posts user, friend and game ids to spend one attempt. respIntent keeps "" when the request
	 * or the JSON fails, which quitarIntent treats as an error.
	 */
	private void quitarIntentServer()
	{
		respIntent="";
		HttpPost post;
		try 
		{
			post = new HttpPost(Utils.url+"v/14/pique/Intent");
			ArrayList<NameValuePair> parame = new ArrayList<NameValuePair>();
			parame.add(new BasicNameValuePair("user_id",settings.getString("userID", "Unknown user")));
			parame.add(new BasicNameValuePair("friend_id",pique.getAmigo().getId()));
			parame.add(new BasicNameValuePair("game_id",pique.getJuego().getId()));
			final UrlEncodedFormEntity ent = new UrlEncodedFormEntity(parame,"UTF-8");
			post.setEntity(ent);
			HttpResponse res  = HttpClientFactory.sharedInstance(getApplicationContext()).execute(post);
			BufferedReader buf = new BufferedReader(new InputStreamReader(res.getEntity().getContent()));
			try {
				respIntent=new JSONObject(buf.readLine()).getString("status");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	
	}
	
	
	/**
	 * Runs on a worker thread from aceptPique. The user's id appears in both the URL path and the
	 * body. Any exception sets the generic error message.
	 */
	private void obtenerDatosServidor() {
		HttpPost post;
		try 
		{
			// Posts the accept with the pique's user, friend, game and points. datos is false
			// when no response line was read.
			post = new HttpPost(Utils.url+"v/14/pique/Accept/"+pique.getUsers().getId());
			ArrayList<NameValuePair> parame = new ArrayList<NameValuePair>();
			parame.add(new BasicNameValuePair("user_id",pique.getUsers().getId()));
			parame.add(new BasicNameValuePair("friend_id",pique.getAmigo().getId()));
			parame.add(new BasicNameValuePair("game_id",pique.getJuego().getId()));
			parame.add(new BasicNameValuePair("points",pique.getPoints()));
			final UrlEncodedFormEntity ent = new UrlEncodedFormEntity(parame,"UTF-8");
			post.setEntity(ent);
			HttpResponse res  = HttpClientFactory.sharedInstance(getApplicationContext()).execute(post);
			BufferedReader buf = new BufferedReader(new InputStreamReader(res.getEntity().getContent()));
			datos=leerDatos(buf.readLine());
		} catch (Exception e) {
			e.printStackTrace();
			datos=false;
			mensajeError=getResources().getString(R.string.producido_error);
		}
	}

	
	
	
	
	/**
	 * Only status "ERROR" counts as a refusal, and its "why" text becomes the message when
	 * present. Any other status is success. A parse failure returns false without touching
	 * mensajeError.
	 */
	private boolean leerDatos(String sjson) {
		boolean res=false;
		try {
			json= new JSONObject(sjson);
			if (json.getString("status").equals("ERROR"))
			{
				res= false;
				if (!json.isNull("why"))
					mensajeError= json.getString("why");
				else
					mensajeError=getResources().getString(R.string.producido_error);
			}
			else
				res= true;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return res;
	}
	
	
	

	
	/**
	 * First step of the play chain. On success it hands off to quitarIntent and leaves pd showing;
	 * on failure it dismisses pd and shows a toast.
	 */
	private class getData extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPostExecute(Void result) {
			if (datos)
			{
				new quitarIntent().execute();
			}
			else
			{
				if (pd!=null)
					pd.dismiss();
				if (!isFinishing())
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.producido_error), Toast.LENGTH_LONG).show();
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
	 * Second step. On "OK" it decrements the local attempts, stores the pique in
	 * Piques.piqueGeneral and starts the game activity whose class name comes from the game type.
	 */
	private class quitarIntent  extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPostExecute(Void result) {

			if (respIntent.equals("OK"))
			{
				if(pd!=null)
					pd.dismiss();
				pique.setIntentos(pique.getIntentos()-1);
				try {
					// Type "memoriapique" is used as it is, while "memoria" becomes
					// "memoriapique". Both resolve to <package>.JuegosPiques.Retomemoriapique.
					if (pique.getJuego().getTipo().contains("pique"))
					{
						cls = Class.forName(getPackageName()+".JuegosPiques.Reto"+pique.getJuego().getTipo());
					}
					else
						cls =Class.forName(getPackageName()+".JuegosPiques.Reto"+pique.getJuego().getTipo()+"pique");

					Intent intent = new Intent(VersusHistorico.this,cls);
					Piques.piqueGeneral = pique;
					startActivity(intent);
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
					// A missing game class shows a dialog with a store link for the package. The
					// link becomes clickable only once LinkMovementMethod is set on the message
					// view, which exists after show().
					AlertDialog d = new AlertDialog.Builder(VersusHistorico.this)
					.setPositiveButton(android.R.string.ok, null)
					.setIcon(R.drawable.icon)
					.setMessage(Html.fromHtml(getResources().getString(R.string.pique_no_existe)+" <a href=\"https://market.android.com/details?id="+getPackageName()+"&feature=search_result#?t=W251bGwsMSwyLDEsImNvbS5iZXJ2aW1vLkhvb3B0YXAiXQ..\">"+getResources().getString(R.string.descargala_aqui)+"</a>"))
					.create();
					if (!isFinishing())
					{
						d.show();
						((TextView)d.findViewById(android.R.id.message))
						.setMovementMethod(LinkMovementMethod.getInstance());
					}
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
					AlertDialog d = new AlertDialog.Builder(VersusHistorico.this)
					.setPositiveButton(android.R.string.ok, null)
					.setIcon(R.drawable.icon)
					.setMessage(Html.fromHtml(getResources().getString(R.string.pique_no_existe)+" <a href=\"https://market.android.com/details?id="+getPackageName()+"&feature=search_result#?t=W251bGwsMSwyLDEsImNvbS5iZXJ2aW1vLkhvb3B0YXAiXQ..\">"+getResources().getString(R.string.descargala_aqui)+"</a>"))
					.create();
					if (!isFinishing())
					{
						d.show();
						((TextView)d.findViewById(android.R.id.message))
						.setMovementMethod(LinkMovementMethod.getInstance());
					}
				}
			}
			else
			{
				if(pd!=null)
					pd.dismiss();
				if (!isFinishing())
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.producido_error), Toast.LENGTH_LONG).show();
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
	 * Reply from ChangeStatusPiques. On success the user is marked as finished (status 3) with the
	 * game result and both marks, and the screen redraws into the finished or waiting state. On
	 * failure a toast is shown only for typeError 0.
	 */
	@Override
	public void changeStatusPique(boolean result, int typeError,String error,int resultadoC,String friend_markC,String user_markC) {
		if (result)
		{
			pique.setUser_status(3);
			pique.setGame_status(resultadoC+"");
			pique.setUser_mark(user_markC);
			pique.setFriend_mark(friend_markC);
			actualizaDatos();
			// If the friend mark is non-empty, the list screens get an ACTUALIZA_LISTA broadcast
			// with the md5 and the pique. An empty friend mark only sets the date of the pique to
			// "Ahora".
			if (!friend_markC.equals(""))
				sendBroadcast(new Intent().setAction("ACTUALIZA_LISTA").putExtra("MD5", pique.getMd5()).putExtra("pique", pique));
			else
				pique.setFecha("Ahora");
		}
		else{
			if (typeError==0)
				if (!isFinishing())
					Toast.makeText(VersusHistorico.this, error, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Callbacks required by PiquesInterface that this screen does not act on. Only piqueCancel
	 * does anything.
	 */
	@Override
	public void piqueRecieve(ArrayList<Pique> pique) {
	}

	@Override
	public void piqueError(String error) {
	}

	@Override
	public void piqueCancel(Pique pique, String puntos) {
		// Result of CancelarPique; pd1 is the dialog shown by the delete confirmation. puntos must
		// be a numeric string or parseInt throws. Piques shows Versus.puntosCancel once back, when
		// Piques.actualizaVer is set before the screen closes.
		pd1.dismiss();
		Versus.puntosCancel=Integer.parseInt(puntos);
		Piques.actualizaVer=true;
		finish();
	}

	@Override
	public void piqueCancelHistoric(Pique pique) {
	}
	
}
