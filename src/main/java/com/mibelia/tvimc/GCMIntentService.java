/*
 * Receives GCM callbacks: on registration it passes the registration ID to SendPushKey, and on
 * each message it parses a JSON payload into per-message fields and dispatches it. The payload
 * comes either as a "default" extra wrapping an "aps" object or as a bare "aps" extra; "alert" is
 * required and "tipo" selects the kind. When Utils.isAppInForeground returns false, the message
 * goes to observed chat fragments or DisplayToastSocket. Otherwise it goes to a Notifications
 * method chosen by type and sound. The static settings, editor and gcm fields are assigned only in
 * onRegistered.
 */
package com.mibelia.tvimc;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;

import com.google.android.gcm.GCMBaseIntentService;
import com.mibelia.tvimc.Conections.SendPushKey;
import com.mibelia.tvimc.Utilities.Utils;
import com.mibelia.tvimc.Utilities.UtilsSocket;
import com.mibelia.tvimc.Utilities.WSChatContainerFragment;
import com.mibelia.tvimc.Utilities.WSChatObserver;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService{

	private  static  SharedPreferences settings;
	private  static  SharedPreferences.Editor editor;
	public static GCMIntentService gcm = null;
	private static ProgressDialog pd;
	private static Context mContext;
	private static Handler handler = new Handler();
	/**
	 * Passed to the GCMBaseIntentService constructor below as the sender ID.
	 */
	private static final String senderID = "YOUR_GCM_SENDER_ID";

	// ********************************parametros push
	private JSONObject jsonDefault, jsonPush;
	private String mensaje, sound;
	/**
	 * -1 means the payload had no "tipo"; it then takes the generic toast path or NewOther.
	 */
	private int type = -1;
	private JSONObject data = new JSONObject();
	private String item_id;
	private String img = "";

	
	public GCMIntentService() {
		super(senderID);
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		
		settings = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
		editor = settings.edit();
		
		// Publishes this instance through the static gcm field once registration succeeds.
		this.gcm = this;
		final SendPushKey pushKey = new SendPushKey(context,true,context.getSharedPreferences("preferences", Context.MODE_PRIVATE));
		pushKey.execute(registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {

	}

	@Override
	protected void onMessage(Context context, Intent intent) {

		// The service object handles many messages, so every per-message field is reset here.
		// Otherwise a message without "img" or "tipo" would inherit values from the previous one.
		mensaje = null;
		sound = null;
		img = "";
		type = -1;
		data = new JSONObject();
		item_id = null;
		if (intent.getStringExtra("default") != null){
			try {
				jsonDefault = new JSONObject(intent.getStringExtra("default"));
				// JSONObject.get throws JSONException for a missing key rather than returning
				// null, so a payload without "aps" ends in the catch with mensaje still null.
				if(jsonDefault.get("aps") != null){
					jsonPush = new JSONObject(jsonDefault.getString("aps"));
					mensaje =  jsonPush.getString("alert");
					
					if (!jsonPush.isNull("tipo"))
						type = jsonPush.getInt("tipo");
					if (!jsonPush.isNull("img"))
						img = jsonPush.getString("img");
					if (!jsonPush.isNull("data"))
						data = jsonPush.getJSONObject("data");
					if(!jsonPush.isNull("item_id")) 
						item_id = jsonPush.getString("item_id");

					// "sound" is read last: if it is absent, getString throws after the other
					// fields are set, so the message is still dispatched with sound null, through
					// the false Notifications branch.
					sound = jsonPush.getString("sound");
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			
		} else if(intent.getStringExtra("aps") != null){
			try {
				jsonPush = new JSONObject(intent.getStringExtra("aps"));
				mensaje =  jsonPush.getString("alert");
				
				if (!jsonPush.isNull("tipo"))
					type = jsonPush.getInt("tipo");
				if (!jsonPush.isNull("img"))
					img = jsonPush.getString("img");
				if (!jsonPush.isNull("data"))
					data = jsonPush.getJSONObject("data");
				if(!jsonPush.isNull("item_id")) 
					item_id = jsonPush.getString("item_id");

				sound = jsonPush.getString("sound");

			} catch (JSONException e1) {
				e1.printStackTrace();
			}

		}
		
		// Stops here when neither extra was present or "alert" could not be read.
		if (mensaje == null) return;
		cond =false;
		cond = Utils.isAppInForeground(context);

		if(!cond){
			// Types 0 and 4 go to observed fragments; type 0 targets RetosTodosFragment, type 4
			// targets JuegosFragment.
			if (type == 0||type == 4){
				if(WSChatObserver.observedFragment.size()<1)new UtilsSocket.DisplayToastSocket(mensaje,jsonPush);
				else{
						if (type == 0){ // retos
							// Each observer is checked separately: with three observers of which
							// one is a RetosTodosFragment, that one gets new_reto and the other
							// two each create a DisplayToastSocket.
							for (WSChatContainerFragment ws: WSChatObserver.observedFragment){
								if (ws != null) {
									if (ws instanceof RetosTodosFragment) {
										ws.new_reto(jsonPush);
									}
									else new UtilsSocket.DisplayToastSocket(mensaje,jsonPush);
								}
								else new UtilsSocket.DisplayToastSocket(mensaje,jsonPush);
								}
						}
						else {// juego directo
							for (WSChatContainerFragment ws: WSChatObserver.observedFragment){
								if (ws != null) {
									if (ws instanceof JuegosFragment) {
										ws.new_reto(jsonPush);
									}
									else new UtilsSocket.DisplayToastSocket(mensaje,jsonPush);
								}
								else new UtilsSocket.DisplayToastSocket(mensaje,jsonPush);
								}
						}
				}
			}
			else{
				
				// Every other type shows one toast, then refreshes via getNotis only when the
				// Principal activity reference is set.
				new UtilsSocket.DisplayToastSocket(mensaje,jsonPush);
				if (Principal.principalActivity != null)
				Principal.principalActivity.getNotis();
				if (type == 1 && Principal.principalActivity != null){
					if (Principal.principalActivity.getSupportFragmentManager().findFragmentByTag("1") != null) {
					}
				}
					
			}
			
		}else{
			Principal.cheked = false;
			// sound only decides the boolean passed to Notifications; calling equals on the
			// literal also handles a null sound.
			if ("default".equals(sound)){
				if(type == 1){
					new Notifications(context,true).NewPique(mensaje, "pique", data,img,item_id);
				}else
				if(type == 2){
					new Notifications(context,true).NewFriend(mensaje, "friend", data,img,item_id);
				}else
				if(type == 5){
					new Notifications(context,true).NewNews(mensaje, "news", data,item_id);
				}else
				if(type == 6){
					new Notifications(context,true).NewChat(mensaje, "chat",data);
				}else
				if(type == 3){
					new Notifications(context,true).NewBadget(mensaje,"badget",data,img,item_id);
				}
				else if (type == 0||type == 4){
					new Notifications(context,true).NewReto(mensaje, "reto", data,item_id);
				}
				
				else{
					// Catches type -1 and any unmatched number, such as 7.
					new Notifications(context,true).NewOther(mensaje, "defaul",data);
				}
			}else{
				if(type == 1){
					new Notifications(context,false).NewPique(mensaje, "pique", data,img,item_id);
				}else
				if(type == 2){
					new Notifications(context,false).NewFriend(mensaje, "friend", data,img,item_id);
				}else
				if(type == 5){
					new Notifications(context,false).NewNews(mensaje, "news", data,item_id);
				}else
				
				if(type == 6){
					new Notifications(context,false).NewChat(mensaje, "chat",data);
				}else
				if(type == 3){
					new Notifications(context,false).NewBadget(mensaje,"badget",data,img,item_id);
				}
				else if (type == 0||type == 4){
					new Notifications(context,false).NewReto(mensaje, "reto", data,item_id);
				}
				else{
					new Notifications(context,false).NewOther(mensaje, "defaul",data);
				}
			}
		}	
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {

	}

	@Override
	public void onError(Context context, String errorId) {

	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		return super.onRecoverableError(context, errorId);
	}


	private boolean cond;

}
