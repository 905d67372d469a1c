/*
 * Runs a one-to-one chat screen with the friend passed in the intent. It keeps a local SQLite copy
 * of the messages and talks to the server through a shared websocket client. onCreate builds the
 * channel name from both user ids and sets up the header, the list and the input. onResume
 * connects through the observer; once connected, it registers for friend status, loads stored
 * messages in the background, then asks for news and resends unsent messages. Server events arrive
 * through the overridden callbacks, which update the database and the in-memory list and then
 * rebuild the list adapter on the UI thread.
 */
package com.mibelia.tvimc;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mibelia.tvimc.Adapters.ChatAdapter;
import com.mibelia.tvimc.Objects.Amigo;
import com.mibelia.tvimc.Objects.MensajeChat;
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

import java.io.File;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Chat extends WSChatContainer{
	
	private ListView lv; 
	private EditText edit;
	private Button enviar;
	
	private String usr_id;
	private Amigo friend;
	private String friend_id;
	private String chanel;
	
	/**
	 * The in-memory list the adapter shows; cogerMensajesBD replaces it wholesale, and new,
	 * incoming and older-page messages are added to it.
	 */
	private ArrayList<MensajeChat> arrayMensajes = new ArrayList<MensajeChat>();
	/**
	 * Own messages (persona 0) still at status 0 after a load; sendMsgsNoEnviados resends them and
	 * then clears this list.
	 */
	private ArrayList<MensajeChat> arrayMensajesNoEnviado = new ArrayList<MensajeChat>();
	/**
	 * Scratch list for one page of older messages fetched by the "mas" button; it is cleared after
	 * its rows are moved into arrayMensajes.
	 */
	private ArrayList<MensajeChat> arrayMensajesLimitado = new ArrayList<MensajeChat>();
	/**
	 * One-element selection argument holding the channel name for the SQLite queries.
	 */
	private String[] chanelArray = new String[1];
	
	private ChatAdapter adapter;
	
	private ImageView foto_user;
	private TextView txt_user;
	private TextView friend_estatus;
	
	private long timeStamp;
	private ProgressDialog pd;
	/**
	 * Friend presence from friend_status; 0 shows the disconnected text and any other value shows
	 * the online text.
	 */
	private int estado;
	private ProgressDialog pd1;
	
	private RelativeLayout rl_img;
	private ProgressDialog pdBlock;
	/**
	 * True when the server reports the channel as locked, either through the user data status 1 or
	 * through a lock event.
	 */
	private boolean bloked;
	
	private LinearLayout ll;
	private Button mas;
	/**
	 * Number of older 25-message pages loaded beyond the first; it starts at 0 and grows with each
	 * "mas" click.
	 */
	private int pagina;
	private String limite;
	/**
	 * Count of rows just prepended, used to place the list selection after a page load.
	 */
	private int tamaño;
	
	private DisplayImageOptions defaultOptions;
	public WebSocketClient client;
	 
	 public void onStart() {		
		super.onStart();		
	}
	
	public void onDestroy(){
		// Friend status and the observer registration are dropped before super.onDestroy so no
		// more callbacks target this finishing activity.
		SQLiteHelper.sharedHelper(getApplicationContext()).close();
		unRegisterFriendStatus();		
		WSChatObserver.sharedInstance(this).unRegisterObserved(this);
		super.onDestroy();
	}
	
	/**
	 * Builds the custom action bar header and configures the global ImageLoader each time it runs.
	 * onCreate calls it directly, and invalidateOptionsMenu calls it again after friend_status,
	 * which is how a new estado reaches the status text.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		LayoutInflater inflater=LayoutInflater.from(this);
		View vi=inflater.inflate(R.layout.cabecera_chat, null);
		getSupportActionBar().setCustomView(vi);
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		
		File cacheDir = StorageUtils.getOwnCacheDirectory(getApplicationContext(),"/MasterChef/.nomedia/");
		defaultOptions = new DisplayImageOptions.Builder()
		.cacheInMemory().cacheOnDisc().showStubImage(R.drawable.placeholder).build();		
				
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
		.threadPoolSize(10) 
		.memoryCacheExtraOptions(480, 800) 
		.memoryCache(new WeakMemoryCache())
		.discCache(new UnlimitedDiscCache(cacheDir)) 
		.defaultDisplayImageOptions(defaultOptions)
		.build();
		ImageLoader.getInstance().init(config);
		
		txt_user = (TextView) vi.findViewById(R.id.txt_user);
		friend_estatus = (TextView) vi.findViewById(R.id.status_friend);
		
		foto_user = (ImageView) vi.findViewById(R.id.foto_user);
		RelativeLayout rl = (RelativeLayout) vi.findViewById(R.id.rl_user);
		rl_img = (RelativeLayout) vi.findViewById(R.id.rl_img);
		
		rl.setOnClickListener(new OnClickListener() {
					
			@Override
			public void onClick(View v) {
				LayoutInflater inflater = getLayoutInflater(); 
				View layout = inflater.inflate(R.layout.custom_alertdialog_chat,(ViewGroup) findViewById(R.id.layout_root)); 
				TextView title = (TextView) layout.findViewById(R.id.titulo); 
				title.setText(R.string.elije_opcion); 
				AlertDialog.Builder builder;
				builder = new AlertDialog.Builder(Chat.this); 
				final AlertDialog alertDialog = builder.create();
			
				alertDialog.setView(layout, 5, 5, 5, 5); 
				Button boton1 = (Button) layout.findViewById(R.id.boton1); 
				Button boton2 = (Button) layout.findViewById(R.id.boton2);
				// The label reflects bloked when the dialog opens, and the click re-reads bloked
				// to choose between unlocking and locking.
				if(bloked){
					boton1.setText(R.string.desbloquear);
				}else{
					boton1.setText(R.string.bloquear);
				}
				boton1.setOnClickListener(new OnClickListener() { 
					@Override
					public void onClick(View v) { 
						if(bloked){
							desbloquear();
						}else{
							bloquear();
						}
						alertDialog.dismiss(); 

					} 
				});
				alertDialog.show(); 
			}
		});
		
		txt_user.setText(friend.getNombre());
		// Image paths that already contain Utils.urlImage are used as is; otherwise the base is
		// prefixed.
		if(friend.getImage().contains(Utils.urlImage)){
			ImageLoader.getInstance().displayImage(friend.getImage(),foto_user);
		}else{
			ImageLoader.getInstance().displayImage(Utils.urlImage + friend.getImage(),foto_user);
		}		
		
		rl_img.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
		if (estado == 0) {
			friend_estatus.setText(R.string.desconectado);
		} else {
			friend_estatus.setText(R.string.en_linea);
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat);
		
		UtilsSocket.contextActual = this;
		WSChatObserver.sharedInstance(this).registerObserved(this);
			
		lv = (ListView) findViewById(R.id.lv);
		lv.setStackFromBottom(true);
		
		edit = (EditText)findViewById(R.id.chat_text);
		edit.setEnabled(false);
		enviar = (Button) findViewById(R.id.chat_send);
		
		// Without a stored userID the id falls back to "0".
		SharedPreferences usuario = getSharedPreferences("preferences", Context.MODE_PRIVATE);		
		usr_id = usuario.getString("userID", "0");
		
		pdBlock = new ProgressDialog(this);
		pdBlock.setMessage(getResources().getString(R.string.cargando));
		
		pd1 = new ProgressDialog(this);
		pd1.setMessage(getResources().getString(R.string.cargando_mensajes_nuevos));
		
		Bundle extras = getIntent().getExtras(); 

		if (extras != null) { 
			 friend = (Amigo) extras.get("friend");
			 friend_id = friend.getId();
		}
		
		if(friend_id!= null){
			// The ids are compared as numbers, so both users derive the same channel name; for
			// example user 12 with friend 7 gives "7-12" on either side.
			if(Integer.parseInt(friend_id) < Integer.parseInt(usr_id)){
				chanel = friend_id + "-" + usr_id;
				chanelArray[0] = chanel;
			}else{
				chanel = usr_id + "-" + friend_id;
				chanelArray[0] = chanel;
			}
			// The header is made here as well, so it exists before the socket's user data answer
			// (which touches rl_img) can arrive.
			onCreateOptionsMenu(null);
		}else{
			Toast.makeText(this, getResources().getString(R.string.producido_error), Toast.LENGTH_LONG).show();
			finish();
		}
		
		// The client is read once here; every send below is skipped while it is null.
		client = WSChatObserver.sharedInstance(this).getClient();
		edit.setOnKeyListener(new OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean isEnviado = false;
			    // Enter arrives for both key down and key up; the first event sends and clears the
			    // field, so the second sees an empty string and sends nothing.
			    if(keyCode==KeyEvent.KEYCODE_ENTER) {
			    	String msg = edit.getText().toString().trim();
			    	if(!msg.equals("")){
			    		sendMsg(msg);
			    		edit.setText("");
			    	}
			        isEnviado = true;
			    }
			    return isEnviado;
			}
		});
		
		// The button for older messages sits inside a layout added as a list header, so it scrolls
		// above the oldest row and can be removed once no pages remain.
		ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams vLayoutParams = new LinearLayout.LayoutParams
		        (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		vLayoutParams.setMargins(50, 10, 50, 5);
		mas = new Button(this);
		mas.setBackgroundResource(R.drawable.button_mas);
		mas.setText(R.string.mensajes_anteriores);
		mas.setTextSize(14);
		ll.addView(mas, vLayoutParams);
		lv.addHeaderView(ll);
		
		mas.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				pagina = pagina + 1;
		    	// The limit is "offset,count"; for example the first click gives "25,25" and the
		    	// second gives "50,25".
		    	limite = (pagina * 25) + ",25";
				arrayMensajesLimitado =  SQLiteHelper.sharedHelper(getApplicationContext()).getLimitedMsgs(chanelArray, limite);
				// A page shorter than 25 rows means nothing older remains, so the header button is
				// removed.
				if(arrayMensajesLimitado.size() < 25){
					lv.removeHeaderView(ll);
				}
				tamaño = arrayMensajesLimitado.size();
				// Each row is inserted at the front, so the last row returned ends up first in the
				// list.
				for(int i = 0; i < arrayMensajesLimitado.size(); i++){
					arrayMensajes.add(0, arrayMensajesLimitado.get(i));
				}
				arrayMensajesLimitado.clear();
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						adapter = new ChatAdapter(Chat.this, arrayMensajes);
						lv.setAdapter(adapter);
						// Selecting the position equal to the number of prepended rows keeps the
						// view near where the user was reading, instead of jumping to the top.
						lv.setSelection(tamaño);						
					}
				});
				
			}
		});
		
		// Tapping the field while blocked only hides the keyboard and shows a notice.
		edit.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(bloked){
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
					Toast.makeText(Chat.this, getResources().getString(R.string.bloqueado_usuario), Toast.LENGTH_LONG).show();
				}
				
			}
		});
		
		enviar.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
			    	String msg = edit.getText().toString().trim();
			    	if(!msg.equals("")){
			    		sendMsg(msg);
			    		edit.setText("");
			    	}			
			}
		});
		
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// This dialog is dismissed only when new_msgs finishes updating the list.
		pd = new ProgressDialog(Chat.this);
		pd.setMessage(getResources().getString(R.string.cargando_mensajes));
		pd.show();
		
		adapter = new ChatAdapter(this, arrayMensajes);
			
    	// Steps run in order once the socket is connected: register friend status, load stored
    	// messages, then request user data. The user data answer enables input and the back area
    	// and sets bloked from the friend's status.
    	WSChatObserver.sharedInstance(this).connectWithCallback(new WSChatContainerInterface() {
			
			@Override
			public void connectionWithCallback() {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						registerFriendStatus();
						// mensajes de BD
						new cogerMensajesBD().execute();							
												
						WSChatObserver.sharedInstance(Chat.this).getUserDataWithCallback(chanel, new WSChatContainerInterfaceUserData() {
							
							@Override
							public void connectionWithUserData(String error, final Amigo amigo) {
								runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										edit.setEnabled(true);
										rl_img.setClickable(true);
										if(amigo.getStatus() == 1){
											bloked = true;
										}else{
											bloked = false;
										}
									}
								});
							}
						});
					}
				});
				
			}
		});
	}
	
	private void desbloquear(){
		// The dialog stays up until the server's unlock reply reaches unlock().
		pdBlock.show();
		JSONObject msgConfirmJSON = new JSONObject();
		
		try {
			msgConfirmJSON.put("func", "unlock");
			msgConfirmJSON.put("channel", chanel);
			
		} catch (Exception e) {}
		
		if(client != null){
			client.send(msgConfirmJSON.toString());			
		}
	}
	
	private void bloquear(){
		// The dialog stays up until the server's lock reply reaches lock().
		pdBlock.show();
		JSONObject msgConfirmJSON = new JSONObject();
		try {
			msgConfirmJSON.put("func", "lock");
			msgConfirmJSON.put("channel", chanel);
			
		} catch (Exception e) {}
		
		if(client != null){
			client.send(msgConfirmJSON.toString());			
		}
	}
	
	/**
	 * Subscribes to presence updates for friend_id, which arrive through friend_status; onDestroy
	 * undoes this with unRegisterFriendStatus.
	 */
	private void registerFriendStatus(){
		JSONObject msgConfirmJSON = new JSONObject();
		
		try {
			msgConfirmJSON.put("func", "register_friend_status");
			msgConfirmJSON.put("friend_id", friend_id);
			
		} catch (Exception e) {}
		
		if(client != null){
			client.send(msgConfirmJSON.toString());			
		}
	}
	
	private void unRegisterFriendStatus(){
		JSONObject msgConfirmJSON = new JSONObject();
		
		try {
			msgConfirmJSON.put("func", "unregister_friend_status");
			msgConfirmJSON.put("friend_id", friend_id);
			
		} catch (Exception e) {}
		
		if(client != null){
			client.send(msgConfirmJSON.toString());			
		}
	}
	
	/**
	 * Loads stored messages off the UI thread, then rebuilds the list. Afterwards it requests
	 * server news and resends own unsent messages, in that order.
	 */
	private class cogerMensajesBD extends AsyncTask<Void, Void, Void>{
		private ArrayList<MensajeChat> cargados;

		@Override
		protected void onPreExecute() {
			
		}
		
		@Override
		protected Void doInBackground(Void... params) {
	    	// Loads every page shown so far, newest first, from the local database; the whole
	    	// message list is replaced with it on the UI thread.
			cargados =  SQLiteHelper.sharedHelper(getApplicationContext()).getLimitedMsgs(chanelArray, "0," + ((pagina + 1) * 25));
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The stored rows replace the whole in-memory list.
			arrayMensajes = cargados;
			for(int i = 0; i < arrayMensajes.size(); i++){
				// Status 0 with persona 0 marks a message this user sent that the server has not
				// yet acknowledged.
				if(arrayMensajes.get(i).getStatus() == 0 && arrayMensajes.get(i).getPersona() == 0){
					arrayMensajesNoEnviado.add(arrayMensajes.get(i));
				}
			}
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					adapter = new ChatAdapter(Chat.this, arrayMensajes);
					lv.setAdapter(adapter);
					
					// Fewer than 25 stored rows means there is no older page, so the "mas" header
					// is dropped.
					if(arrayMensajes.size() < 25 && ll != null){
						lv.removeHeaderView(ll);
					}
				}
			});
			getAllMsgs();	
			// The unsent list is filled above before this task reads it.
			new sendMsgsNoEnviados().execute();
			
		}
			
	}
	
	private class sendMsgsNoEnviados extends AsyncTask<Void, Void, Void>{
		@Override
		protected void onPreExecute() {
			
		}
		@Override
		protected Void doInBackground(Void... params) {
			// Each message is resent with its original msg_id, so later state_msg updates match
			// the stored row.
			for(int i = 0; i < arrayMensajesNoEnviado.size(); i++){
				MensajeChat msg = arrayMensajesNoEnviado.get(i);
				// The stored timezone offset, default 0, is sent as "tz" with each message.
				final int timezone = getSharedPreferences("preferences", Context.MODE_PRIVATE).getInt("timezone", 0);
				JSONObject msgJSON = new JSONObject();
				try {
					msgJSON.put("func", "msg");
					msgJSON.put("msg_id", msg.getId());
					msgJSON.put("texto", msg.getFrase());
					msgJSON.put("channel", msg.getChanel_id());
					msgJSON.put("tz", timezone);
				} catch (Exception e) {}
				
				if(client != null){
					client.send(msgJSON.toString());
				}
			}
		
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			
			// Runs on the UI thread once every unsent message has been handed to the client.
			arrayMensajesNoEnviado.clear();
		}
		
	}
	
	/**
	 * Asks the server for the pending messages of this channel.
	 */
	private void getAllMsgs(){
		JSONObject msgConfirmJSON = new JSONObject();
		
		try {
			msgConfirmJSON.put("func", "news");
			msgConfirmJSON.put("channel", chanel);
			
		} catch (Exception e) {}
		
		if(client != null){
			client.send(msgConfirmJSON.toString());			
		}
	}
	
	@Override
	public void lock(JSONObject json) {
		// Server confirmation of a lock; it closes the dialog opened by bloquear.
		bloked = true;
		pdBlock.dismiss();		
		
	}

	@Override
	public void unlock(JSONObject json) {
		// Server confirmation of an unlock; it closes the dialog opened by desbloquear.
		bloked = false;
		pdBlock.dismiss();
		
	}

	@Override
	public void new_msg(JSONObject json) {
		try{
			// Messages for other channels are ignored here.
			if(json.getString("channel").equals(chanel)){
				// Incoming messages are stored with persona 1 and status 0; a second, equal object
				// is built for the in-memory list.
				SQLiteHelper.sharedHelper(getApplicationContext()).insertMesagge(new MensajeChat(json.getString("texto"), 1, json.getString("msg_id"), json.getDouble("timestamp"), 0, json.getString("channel")));
				final MensajeChat nuevo = new MensajeChat(json.getString("texto"), 1, json.getString("msg_id"), json.getDouble("timestamp"), 0, json.getString("channel"));
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						arrayMensajes.add(nuevo);
						adapter = new ChatAdapter(Chat.this, arrayMensajes);
						lv.setAdapter(adapter);
					}
				});				
				// Every received message on this channel is acknowledged with state 2.
				confirmMsg(json.getString("msg_id"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
	}
	
	@Override
	public void new_msgs(final JSONObject json) {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				try {
					JSONArray array = json.getJSONArray("msgs");
					
					// The array is walked from last to first, and the list is sorted by date
					// afterwards, so the order of the array does not decide the display order.
					for (int i = array.length() - 1; i > -1; i--) {
						JSONObject jsonObj = array.getJSONObject(i);
						SQLiteHelper.sharedHelper(getApplicationContext()).insertMesagge(new MensajeChat(jsonObj.getString("texto"), 1, jsonObj.getString("msg_id"), jsonObj.getDouble("fecha"), jsonObj.getInt("state"), jsonObj.getString("channel")));
						arrayMensajes.add(new MensajeChat(jsonObj.getString("texto"), 1, jsonObj.getString("msg_id"), jsonObj.getDouble("fecha"), jsonObj.getInt("state"), jsonObj.getString("channel")));
						// Messages already at state 2 are not confirmed again.
						if (jsonObj.getInt("state") != 2){
							confirmMsg(jsonObj.getString("msg_id"));
						}
					}
					Collections.sort(arrayMensajes, new CustomComparator());
					ContentValues values = new ContentValues();
					// After sorting, the last element is the newest, so its date and text become
					// the friend row's "last" and "lastext" fields.
					if(arrayMensajes.size() > 0){
						values.put("last", arrayMensajes.get(arrayMensajes.size() - 1).getFecha());
						values.put("lastext", arrayMensajes.get(arrayMensajes.size() - 1).getFrase());
						String[] userArray = {friend_id};
						SQLiteHelper.sharedHelper(getApplicationContext()).updateUser(values, userArray);
					}
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							adapter = new ChatAdapter(Chat.this, arrayMensajes);
							lv.setAdapter(adapter);	
							if(pd != null){
								pd.dismiss();
							}
						}
					});	
				} catch (JSONException e) {
					
					e.printStackTrace();
				}
			}
		});	
	}
	
	@Override
	public void state_msg(JSONObject json) {
		try {
			String msg_id = json.getString("msg_id");
			String[] msg_idArray = {msg_id};
			
			ContentValues values = new ContentValues();
			// The new state is written to the database first, then the first in-memory message
			// with the same id is updated.
			values.put("state", json.getInt("state"));
			SQLiteHelper.sharedHelper(getApplicationContext()).updateMsg(values, msg_idArray);
			
			for(int i = 0; i < arrayMensajes.size(); i++){
				if(arrayMensajes.get(i).getId().equals(msg_id)){					
					arrayMensajes.get(i).setStatus(json.getInt("state"));
					break;
				}
			}
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// The adapter is refreshed only while the activity is not finishing.
					if(!Chat.this.isFinishing()){
						adapter.notifyDataSetChanged();
					}
				}
			});				
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	@Override
	public void friend_status(final JSONObject json) {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				try {
					estado = json.getInt("status");
					// Re-runs onCreateOptionsMenu, which rebuilds the header and sets the status
					// text from estado.
					invalidateOptionsMenu();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	/**
	 * Sends state 2 for a received message id on this channel.
	 */
	public void confirmMsg(String msg_id){
		JSONObject msgConfirmJSON = new JSONObject();
		
		try {
			msgConfirmJSON.put("func", "state_msg");
			msgConfirmJSON.put("state", 2);
			msgConfirmJSON.put("channel", chanel);	
			msgConfirmJSON.put("msg_id", msg_id);	
			
		} catch (Exception e) {}
		
		if(client != null){
			client.send(msgConfirmJSON.toString());			
		}
	}
	public void sendMsg(String mensaje){
		// The id is seeded from both user ids, a random number and the current time, then hashed
		// with SHA-1 into hex; if hashing throws, the unhashed seed is kept.
		String msg_id = usr_id + Math.random() + System.currentTimeMillis() + friend_id;
		try  {	
			byte[] bytesOfMessage;
			bytesOfMessage = msg_id.getBytes("UTF-8");
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			byte[] thedigest = md.digest(bytesOfMessage);
			msg_id = Utils.bytesToHex(thedigest);
		} catch(Exception e1){}
		
		Calendar c = Calendar.getInstance();
		// The current time is written out without milliseconds and parsed back, so the stored
		// timestamp is truncated to the second; for example 10:05:07.843 becomes 10:05:07.000. If
		// parsing fails, timeStamp keeps its previous value.
		String fecha = c.get(Calendar.YEAR) + "/" + (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.DAY_OF_MONTH) + " " + c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE) + ":" + c.get(Calendar.SECOND);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss",Locale.getDefault()); 

		Date dt;
		try  {
			dt = sdf.parse(fecha);
			c.setTime(dt);
			timeStamp = c.getTimeInMillis();
		}catch(ParseException e1){
			e1.printStackTrace();
		}  
		
		SharedPreferences prefs = getSharedPreferences("preferences", Context.MODE_PRIVATE);
		final int timezone = prefs.getInt("timezone", 0);				
		
		JSONObject msgJSON = new JSONObject();
		try {
			msgJSON.put("func", "msg");
			msgJSON.put("msg_id", msg_id);
			msgJSON.put("texto", mensaje);
			msgJSON.put("channel", chanel);
			msgJSON.put("tz", timezone);
		} catch (Exception e1) {}
		
		// Without a client the message is only stored with state 0, so it reaches the unsent
		// list that is resent on the next load.
		if(client != null){
			client.send(msgJSON.toString());
		}
			
		// Own messages are stored with persona 0 and status 0, which is what marks them for
		// resending after the next load.
		SQLiteHelper.sharedHelper(getApplicationContext()).insertMesagge(new MensajeChat(mensaje, 0, msg_id, timeStamp, 0, chanel));
		arrayMensajes.add(new MensajeChat(mensaje, 0, msg_id, timeStamp, 0, chanel));
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				adapter = new ChatAdapter(Chat.this, arrayMensajes);
				lv.setAdapter(adapter);
			}
		});	
	}
	
	/**
	 * Orders messages by date, oldest first; new_msgs uses it to sort the list before updating the
	 * friend's last message.
	 */
	public class CustomComparator implements Comparator<MensajeChat> {
	    @Override
	    public int compare(MensajeChat arg0, MensajeChat arg1) {
	        return (int) (arg0.getFecha() - arg1.getFecha());
	    }
	}


}
