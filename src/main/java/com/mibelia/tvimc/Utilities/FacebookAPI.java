/*
 * Wraps the Facebook SDK session for the app behind a singleton whose state lives almost entirely
 * in static fields. Entry points such as publishFeed, publishPhoto, setOpenGraph, getImageProfile
 * and userData first check the shared session. If it is not open they call login, which stores a
 * callback that FBLoginAct runs once its status callback or onActivityResult sees an opened
 * session. Publishing paths also require publish_actions; when it is missing they set
 * pendingPublishReauthorization and relaunch FBLoginAct with tipo=PUBLICAR, which requests the
 * permission and then replays the publish from the stashed static arguments. Registration runs
 * through FBLoginAct, userDataTaskRegister, registroFb, enviarDatosServidor and leerDatos, ending
 * in a profile picture upload or a jump to Principal. Because the arguments are kept in statics,
 * only one such operation should be in flight at a time.
 */
package com.mibelia.tvimc.Utilities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.model.GraphUser;
import com.mibelia.tvimc.Interfaces.RefreshUI;
import com.mibelia.tvimc.Principal;
import com.mibelia.tvimc.R;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookAPI {
	
	public static final String FACEBOOK_ID = "YOUR_FACEBOOK_APP_ID";
	/**
	 * Set by sharedSession and loginWithRegister and used for activities, toasts, resources and
	 * preferences. userDataTaskRegister and registroFb cast it to Activity, so the registration
	 * path needs an Activity here.
	 */
	private static Context context;
	/**
	 * SDK session used by every request. sharedSession refreshes it from Session.getActiveSession,
	 * FBLoginAct assigns it when it opens a new one, and logOut clears it.
	 */
	private static Session session;
	private static FacebookAPI sharedSession;
	/**
	 * Token parsed out of the friends paging URL by getListFriendsTask before it is handed to
	 * enviarAmigosFB.
	 */
	private String acces_token;
	/**
	 * Url and bitmap are written from the background thread started in getImageProfileTask.
	 */
	private URL Url;
	private Bitmap bitmap;
	/**
	 * When true, FBLoginAct runs userDataTaskRegister after login instead of the plain login
	 * callback. loginWithRegister sets it and login clears it.
	 */
	private static boolean waitRegister;
	
	private static String emailUsr;
	
	/**
	 * Set to false when the registration flow hands over to Principal.
	 */
	private static boolean primeraAlive;
	
	// Contexto para proceso de registro
	private static FacebookAPIInterface block;	
	private static ProgressDialog pd;
	/**
	 * Progress dialog shown by userDataTaskRegister and dismissed wherever registroFb ends the
	 * flow.
	 */
	private static ProgressDialog pdLog;
	/**
	 * Bitmap of the pending photo publish, kept so FBLoginAct can replay publishPhotoTask after
	 * reauthorization.
	 */
	private static Bitmap photo;
	
	/**
	 * Latest FBLoginAct instance, so static callbacks can finish it once their work is dispatched.
	 */
	private static FBLoginAct contextFB;
	/**
	 * Status string from the app server. It stays null when the POST or its parsing failed before
	 * a status was read.
	 */
	private static String resFace;
	/**
	 * True when the server reply carried a result object. registroFb then skips the profile
	 * picture upload and goes straight to Principal.
	 */
	private static boolean login;

	/**
	 * Marks that a publish was interrupted for a permission request, so FBLoginAct knows to replay
	 * it once the token is updated.
	 */
	private static boolean pendingPublishReauthorization;
	/**
	 * publisPhoto and publishStory pick what FBLoginAct replays: photo first, then feed story,
	 * otherwise the Open Graph post in bundleFin.
	 */
	private static boolean publishStory;
	private static boolean publisPhoto = false;
	
	// Variables para reto personalizado
	private static String url,msg;
	/**
	 * When true, a successful feed post broadcasts COMPARTO_BIEN.
	 */
	private static boolean isReto;
	/**
	 * Prevents FBLoginAct from issuing a second publish permission request while one is already
	 * pending; the status callback clears it.
	 */
	private static boolean reatorizePublish = false;
	
	// Variables para open graph
	private static FacebookAPIInterface blockOpen;
	/**
	 * bundleFin and blockOpen hold the last setOpenGraph arguments so they can be replayed after
	 * reauthorization.
	 */
	private static Bundle bundleFin;
	
	// Respuesta servidor
	private static JSONObject sjson;
	private static String respuestaS;
	private static boolean firstTime;
	
	
	public FacebookAPI() {
	}
	
	/**
	 * Returns the lazily created singleton and always replaces the static context with arg, so the
	 * most recent caller's context wins.
	 */
	public static  FacebookAPI sharedSession(Context arg) {
		if (sharedSession == null) {
			sharedSession = new FacebookAPI();
		}
				
		context = arg;
		
		 // Re-reads the SDK's active session on every call. A closed session is cleared and its
		 // token dropped through logOut.
		 session = Session.getActiveSession();
		 if(session==null){
			 new FBLoginAct();
			
		 }else if(session.getState().isClosed()){
			 logOut();
			 new FBLoginAct();
		 }
		
		return sharedSession;
	}
	
	public static void printHashKey(Context context) {
		    PackageInfo info;
		     
			try {
				// Computes a SHA digest of each signing certificate and Base64-encodes it. Lookup
				// and algorithm failures are only printed.
				info = context.getPackageManager ().getPackageInfo (context.getPackageName (), PackageManager.GET_SIGNATURES);
			    for (Signature signature : info.signatures) {
			        MessageDigest md;
			        md = MessageDigest.getInstance ("SHA");
			        md.update (signature.toByteArray());
			        new String (Base64.encode(md.digest(), 0));
			    }
			     
			} catch (PackageManager.NameNotFoundException e1) {
			    e1.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
			    e.printStackTrace();
			}
	}
	
	/**
	 * Builds a fresh session and opens it for read with the given permissions and callback. It is
	 * made the active session when a cached token exists or allowLoginUI is true; otherwise null
	 * is returned. FBLoginAct always passes true.
	 */
	private static Session openActiveSession(Activity activity, boolean allowLoginUI, Session.StatusCallback callback,
            List<String> permissions) {
		Session.OpenRequest openRequest = new Session.OpenRequest(activity)
				.setPermissions(permissions)
				.setCallback(callback);
		
		Session session = new Session.Builder(activity).build();

		if (SessionState.CREATED_TOKEN_LOADED.equals(session.getState()) || allowLoginUI) {
			Session.setActiveSession(session);
			session.openForRead(openRequest);

			return session;
		}
		return null;
	}
	
	public void publishFeed(final String msgf, String urlf, final Bitmap photof, boolean isRetof) {		
		msg = msgf;
		// A path already containing Utils.urlImage is kept as is; a relative one such as "a.jpg"
		// becomes Utils.urlImage + "a.jpg". A null urlf throws inside the try, which is printed,
		// and url keeps its previous value.
		try {
			if (urlf.contains(Utils.urlImage))
			{
				url =  urlf;
			}
			else
			{
				url =  Utils.urlImage + urlf;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		photo = photof;
		isReto = isRetof;
		
		// Cleared so that a replay after reauthorization goes to publishStory rather than
		// publishPhotoTask.
		publisPhoto = false;
		
		
		// The deferred callback ignores its error argument and always attempts the publish once
		// login reports back.
		if (session == null || !session.isOpened()) {
			login(new FacebookAPIInterface() {
				@Override
				public void onComplete(String error, Object result) {					
					publishStory(msgf, url, photof);
				}
			});
		} else {
			publishStory(msgf, url, photof);
		}
	}

	private static void publishStory(String msg, String url, Bitmap photo) {
		// Set before the permission check so a FBLoginAct replay chooses this path; only the
		// request callback clears it.
		publishStory = true;
		
		if (session != null) {

			// Check for publish permissions
			List<String> permissions = session.getPermissions();
			// Without publish_actions nothing is posted now; FBLoginAct requests the permission
			// and calls this method again with the static msg, url and photo.
			if (!isSubsetOf(Arrays.asList("publish_actions"), permissions)) {
				pendingPublishReauthorization = true;
				context.startActivity(new Intent(context, FBLoginAct.class).putExtra("tipo", "PUBLICAR"));

			} else {
				Bundle postParams = new Bundle();
				postParams.putString("name", "MasterChef");
				postParams.putString("message", msg);
				postParams.putString("caption", "http://bit.ly/1vE5XPO");
				postParams.putString("description", context.getResources().getString(R.string.divierte_face));
				postParams.putString("link", "http://bit.ly/1vE5XPO");
				postParams.putString("picture", url);
				
				Request.Callback callback = new Request.Callback() {
					@Override
					public void onCompleted(Response response) {
						publishStory = false;
						
						FacebookRequestError error = response.getError();
						if (error != null) {
							Toast.makeText(context, error.getErrorMessage(), Toast.LENGTH_SHORT).show();
						} else {					
							if (isReto) {
								context.sendBroadcast(new Intent().setAction("COMPARTO_BIEN"));
							}

							// Closes a FBLoginAct still showing after a reauthorization-driven
							// replay.
							if (!contextFB.isFinishing()) {
								contextFB.finish();
							}
						}
					}
				};
				
				// POSTs the story to the user's feed; RequestAsyncTask runs it off the calling
				// thread and delivers the callback afterwards.
				Request request = new Request(session, "me/feed", postParams, HttpMethod.POST, callback);

				RequestAsyncTask task = new RequestAsyncTask(request);
				task.execute();
			}

		}
	}
	
	public void publishPhoto(final String msgf, final Bitmap photof, boolean isRetof) {		
		msg = msgf;
		photo = photof;
		isReto = isRetof;
		

		// Makes a replay after reauthorization go to publishPhotoTask.
		publisPhoto = true;
		
		if (session == null || !session.isOpened()) {
			login(new FacebookAPIInterface() {
				@Override
				public void onComplete(String error, Object result) {
					publishPhotoTask(msgf, photof);
				}
			});
		} else {
			publishPhotoTask(msgf, photof);
		}
	}

	/**
	 * Uploads the stored static photo, not the photo parameter, to me/photos, with the message
	 * sent as "name". When no photo is stored, nothing is sent and no callback fires.
	 */
	private static void publishPhotoTask(String msg, Bitmap photo) {
		if (session != null) {
		
			// Check for publish permissions
			List<String> permissions = session.getPermissions();
			if (!isSubsetOf(Arrays.asList("publish_actions"), permissions)) {
				pendingPublishReauthorization = true;
				context.startActivity(new Intent(context, FBLoginAct.class).putExtra("tipo", "PUBLICAR"));
				
			} else {
				Bundle postParams = new Bundle();
				postParams.putString("name", msg);
				
				// The uploaded image is the one stored in the static field
				if (FacebookAPI.photo != null) {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					// PNG is lossless, so the quality argument 0 does not degrade the image.
					FacebookAPI.photo.compress(Bitmap.CompressFormat.PNG, 0, bos);
					postParams.putByteArray("picture", bos.toByteArray());
					
					Request.Callback callback = new Request.Callback() {
						@Override
						public void onCompleted(Response response) {
							FacebookRequestError error = response.getError();
							if (error != null) {
								Toast.makeText(context, error.getErrorMessage(), Toast.LENGTH_SHORT).show();
							}
						}
					};
					

					Request request = new Request(session, "me/photos", postParams, HttpMethod.POST, callback);
					RequestAsyncTask task = new RequestAsyncTask(request);
					task.execute();
				}
			}
			
		}
	}
	
/**
 * Defers to login when the session is not open, then fetches the friends' ids.
 */
public void getImageProfileFriend(final FacebookAPIInterface block) {		
		
		if (session == null || !session.isOpened()) {
			login(new FacebookAPIInterface() {
				@Override
				public void onComplete(String error, Object result) {
					getImageProfileFriendTask(block);
				}
			});
		} else {
			getImageProfileFriendTask(block);
		}
	}

/**
 * Does no session check of its own. It GETs me/friends with only the id field and passes a
 * List<String> of ids to block. Any exception, including a failed request without a graph object,
 * is reported as an error string with a null result.
 */
public void getImageProfileFriendTask(final FacebookAPIInterface block) 
{		
	
	 Bundle postParams = new Bundle();
	    postParams.putString("fields", "id");
	 Request request = new Request(session, "me/friends", postParams, HttpMethod.GET,
			new Request.Callback() {
				@Override
				public void onCompleted(Response response) {
					try {
						final ArrayList<String> bmps = new ArrayList<String>();
						
						// The data array is read as a string and re-parsed, and each element is
						// parsed again, before its id is taken.
						JSONArray jsonArray = new JSONArray(response.getGraphObject().getInnerJSONObject().getString("data"));
						               
						for(int i=0;i<jsonArray.length();i++){
						    JSONObject e = new JSONObject(jsonArray.getString(i));
						    bmps.add(e.getString("id"));
						}
						
						
						block.onComplete(null, bmps);
						
					} catch (Exception e) {
						block.onComplete(e.toString(), null);
					}
				}
		});
			    
	 request.executeAsync();
	
}

public void getImageProfile(final FacebookAPIInterface block) {		
	
	if (session == null || !session.isOpened()) {
		login(new FacebookAPIInterface() {
			@Override
			public void onComplete(String error, Object result) {
				getImageProfileTask(block);
			}
		});
	} else {
		getImageProfileTask(block);
	}
}

/**
 * Asks for the large profile picture URL, downloads it and hands a square crop to imageBlock. The
 * download runs on a new thread, so imageBlock is called off the UI thread; registroFb uses
 * runOnUiThread for that reason.
 */
public void getImageProfileTask(final FacebookAPIInterface imageBlock) {		
		
		 Bundle postParams = new Bundle();
		    postParams.putString("fields", "picture.type(large)");
		    
		 Request request = new Request(session, "me", postParams, HttpMethod.GET,
				new Request.Callback() {
					@Override
					public void onCompleted(final Response response) {
						Thread thread = new Thread(new Runnable() {
		
							@Override
							public void run() {
						
								try {
									Url = new URL(response.getGraphObject().getInnerJSONObject().getJSONObject("picture").getJSONObject("data").getString("url"));
								    InputStream in = Url.openConnection() .getInputStream();
								    try {
								    	bitmap = BitmapFactory.decodeStream(in);
								    } finally {
								    	in.close();
								    }
								    int tamaH, tamaW;
									tamaH = bitmap.getHeight();
									tamaW = bitmap.getWidth();

									// Crop to a square using the smaller side
									if(tamaH >= tamaW)
									{
										tamaH = tamaW;
									}
									else
									{
										tamaW = tamaH;
									}
									
									// The crop is anchored at the top-left corner: an image 200
									// wide and 300 high keeps its top 200x200 square.
									bitmap = Bitmap.createBitmap(bitmap, 0, 0, tamaW, tamaH);
									imageBlock.onComplete(null, bitmap);
								} catch (Exception e) {
									e.printStackTrace();
									// On any failure, such as a missing picture field or a
									// download error, the callback gets the exception text and a
									// null bitmap.
									imageBlock.onComplete(e.toString(), null);
								}
							}
						});	thread.start();
						    
					}
		});
			    
		 request.executeAsync();
		
	}
	
	/**
	 * Stores the arguments for replay, then makes sure of an open session and publish_actions
	 * before posting. Both branches apply the same permission check; in the login branch it runs
	 * after FBLoginAct has set the session.
	 */
	public static void setOpenGraph(final Bundle bundle,final FacebookAPIInterface callback) {
		bundleFin = bundle;
		blockOpen = callback;
		
		if (session == null || !session.isOpened()) {
			login(new FacebookAPIInterface() {
				@Override
				public void onComplete(String error, Object result) {
					// Check for publish permissions
					List<String> permissions = session.getPermissions();
					if (!isSubsetOf(Arrays.asList("publish_actions"), permissions)) {
						pendingPublishReauthorization = true;
						context.startActivity(new Intent(context, FBLoginAct.class).putExtra("tipo", "PUBLICAR"));
						
					} else {
						setOpenGraphTask(bundle, callback);
					}
				}
			});
		}
		else
		{
			// Check for publish permissions
			List<String> permissions = session.getPermissions();
			if (!isSubsetOf(Arrays.asList("publish_actions"), permissions)) {
				pendingPublishReauthorization = true;
				context.startActivity(new Intent(context, FBLoginAct.class).putExtra("tipo", "PUBLICAR"));
				
			} else {
				setOpenGraphTask(bundle, callback);
			}
		}
	}

	/**
	 * The Graph path comes from the bundle's graphPath entry, and the whole bundle, that entry
	 * included, is sent as POST parameters. The active SDK session is used rather than the static
	 * field.
	 */
	public static void setOpenGraphTask(Bundle bundle,final FacebookAPIInterface callback) {
	Request request = new Request(Session.getActiveSession(),
			bundle.getString("graphPath"), bundle, HttpMethod.POST); 
			
	request.setCallback(new Request.Callback() {
		
		@Override
		public void onCompleted(Response response) {
			// The error argument is always null; callers must inspect the Response for Graph
			// errors.
			callback.onComplete(null,response);
		}
	});
	
	request.executeAsync();
	
	}
	
	
	public void getListFriends() {
		
		if (session == null || !session.isOpened()) {
			login(new FacebookAPIInterface() {
				@Override
				public void onComplete(String error, Object result) {
					getListFriendsTask();
				}
			});
		} else {
			getListFriendsTask();
		}
	}
	
	/**
	 * Requests the first page of friends (ids only, limit 100, offset 0). The friend list itself
	 * is ignored; the callback only extracts an access token to send to the app server.
	 */
	public void getListFriendsTask() {		
		
		Request friendRequest = Request.newMyFriendsRequest(session,
		        new Request.GraphUserListCallback() {
		    @Override
		    public void onCompleted(List<GraphUser> friends, Response response) {		        
		    	
		    	try {
		    		
		    		// The access token is taken from the paging "next" URL
		    		String next = response.getGraphObject().getInnerJSONObject().getJSONObject("paging").getString("next");
		    		
		    		List<NameValuePair> parameters = null;
					try {
						// Parses the next-page URL's query string into name/value pairs.
						parameters = URLEncodedUtils.parse(new URI(next), null);
					} catch (URISyntaxException e) {
						e.printStackTrace();
					}
		    		
					for (NameValuePair p : parameters) 
					{
						if ( p.getName().equals("access_token") ) 
						{
							// Only the first access_token parameter is used; the break stops
							// further uploads.
							acces_token = p.getValue();
			    			
		    				new enviarAmigosFB(acces_token).execute();	
							break;
						}
						
						
		    		}
					
		    	} catch (JSONException e) {
					e.printStackTrace();
					new enviarAmigosFB(session.getAccessToken()).execute();
				}

		    	
		    }
		});


		Bundle params = new Bundle();
		params.putString("fields", "id");
		params.putString("limit", "100");
		params.putString("offset", "0");
		
		friendRequest.setParameters(params);
		friendRequest.executeAsync();

	}
	
	
	
	public void getFriends(final Context con) {
		
		if (session == null || !session.isOpened()) {
			login(new FacebookAPIInterface() {
				@Override
				public void onComplete(String error, Object result) {
					getFriendsTask(con);
				}
			});
		} else {
			getFriendsTask(con);
		}
	}
	
	
	
	private void getFriendsTask(Context con) {
		
		// Wraps the open session in the older Facebook dialog API to show the apprequests dialog
		// with the invite message. The listener reports no outcome to the caller.
		Facebook facebook = new Facebook(session.getApplicationId());
		facebook.setSession(session);
		
		Bundle params = new Bundle();
		
	    params.putString("to","");
		params.putString("message", context.getResources().getString(R.string.amigo_quiere_invitar));

		facebook.dialog(con, "apprequests",params ,new Facebook.DialogListener() {
	
			@Override
			public void onComplete(Bundle values) {

			}
	
			@Override
			public void onFacebookError(FacebookError e) {

			}
	
			@Override
			public void onError(DialogError e) {

			}
	
			@Override
			public void onCancel() {

			}
		});
	}


	
	
	
	// Login de Facebook
	public static void login(FacebookAPIInterface block) {
		
		// A session that exists but is not opened yet is still opening: FBLoginAct's callback runs
		// the block once it opens.
		FacebookAPI.block = block;
		// Clearing this makes FBLoginAct run the stored block instead of the registration flow.
		waitRegister = false;
		if (session == null ) {
			
			// FLAG_ACTIVITY_NEW_TASK is required when context is not an Activity.
			context.startActivity(new Intent(context, FBLoginAct.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
	}
	
	// Login de Facebook con Registro
	public void loginWithRegister(Context con, FacebookAPIInterface blockReg) {		
		
		// Replaces the shared context, which the registration path later casts to Activity.
		context = con;
		
		if (session == null||!session.isOpened() )
		{
				context.startActivity(new Intent(con, FBLoginAct.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				
				// FBLoginAct will run userDataTaskRegister once the session opens; blockReg is
				// used only on the already-open branch.
				waitRegister = true;	
		}
		else 
		{
			if (blockReg != null) {
				userDataTaskRegister(blockReg);
			} else {
				userDataTaskRegister(block);
			}
		}
			
		
	}
	
	
	
	// Cerrar sesion de Facebook
	public static void logOut() {
		if (session != null) {	
			// Closing and clearing the token stops a later openActiveSession from reusing it;
			// nulling the field makes the next call log in again.
			session.closeAndClearTokenInformation();
			session = null;
		}			
	}
	
	public interface FacebookAPIInterface {

		/**
		 * Error is null on success. Depending on the call, result is the Session, a Graph
		 * Response, a List<String> of ids or a Bitmap.
		 */
		public void onComplete(String error, Object result);
	}

	
	public void userData(final FacebookAPIInterface block) {
		
		if (session == null || !session.isOpened() ) {
			login(new FacebookAPIInterface() {
				@Override
				public void onComplete(String error, Object result) {	
					userDataTask(block);
				}
			});
		}	
		else
		{
			userDataTask(block);
		}
	}
	
	/**
	 * Fetches /me and passes the whole Response to block. When the SDK returns no user, block is
	 * never called.
	 */
	private void userDataTask(final FacebookAPIInterface block) {
				
		Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
			@Override
			public void onCompleted(GraphUser user, Response response) {
				if (user != null) {					
					block.onComplete(null, response);
				}
				
			}
		});
		Request.executeBatchAsync(request);
	}
	
	/**
	 * Shows a progress dialog when the Activity context is not finishing, then fetches /me. On
	 * success it keeps the JSON in sjson and starts registroFb to register with the app server.
	 */
	private static  void userDataTaskRegister(final FacebookAPIInterface block) {
		
		if (!((Activity) context).isFinishing())
		 {
			pdLog = new ProgressDialog(context);
			pdLog.show();
			pdLog.setContentView(R.layout.custom_progressdialog);
			TextView tv1 = (TextView) pdLog.findViewById(R.id.txt_progres);
			tv1.setText(context.getResources().getString(R.string.conectando_face));
		 }
	
		
		Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
			@Override
			public void onCompleted(GraphUser user, Response response) {
				if (user != null) {
					sjson = response.getGraphObject().getInnerJSONObject();										
					new FacebookAPI.registroFb().execute();
				}
			}
		});
		Request.executeBatchAsync(request);	
		

	}
	
	
		
/**
 * Runs enviarDatosServidor in the background, then continues on the UI thread according to resFace
 * and login.
 */
public static class registroFb extends AsyncTask<Void, Void, Void> implements RefreshUI{

	@Override
	protected Void doInBackground(Void... arg0) {		
		enviarDatosServidor();		
		return null;

	}
	
	@Override
	protected void onPreExecute() { 

	}
	

	@Override
	protected void onPostExecute(Void result) {

		// A null resFace means the server call or its parsing failed; both that and a non-OK
		// status show the error toast.
		if(resFace!=null){
			if (resFace.equals("OK")){
				// A new account (login false) gets its Facebook picture uploaded before Principal
				// opens. An existing one goes straight on.
				if(!login)
				{
					FacebookAPI.sharedSession(context).getImageProfile(new FacebookAPIInterface() {
						@Override
						public void onComplete(String error, Object result) {
							
							
							// This callback runs on getImageProfileTask's worker thread, so the
							// failure path hops to the UI thread before finishing.
							if (result == null) {
								((Activity) context).runOnUiThread(new Runnable() {
									@Override
									public void run() {
										registroFb.this.result(false);
									}
								});
								return;
							}
							// Scales the square crop to the fixed 300x300 upload size.
							Bitmap fotoFace = Bitmap.createScaledBitmap((Bitmap) result, 300, 300, true);

							
							if (fotoFace != null)
							{

								// Uploads the picture for the userID saved by leerDatos, passing
								// this task as the first constructor argument.
								new AsyncSendImageProfile<registroFb>(registroFb.this, context, context.getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("userID", "noUser"), fotoFace, null,null).execute();
								
							}
						}
					});
				} 
				else
				{
					if (pdLog != null) 
					{
						pdLog.dismiss();
					}
					
					// CLEAR_TOP plus finishing both FBLoginAct and the calling Activity leaves
					// Principal in their place.
					context.startActivity(new Intent(context, Principal.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
					primeraAlive = false;

					contextFB.finish();
					((Activity) context).finish();
				}
			}else{
				if (pdLog != null) 
				{
					pdLog.dismiss();
				}
				Toast.makeText(context, context.getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
			}
		}else{
			if (pdLog != null) 
			{
				pdLog.dismiss();
			}
			Toast.makeText(context, context.getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
		}

	}

	@Override
	public void result(boolean result) {

		if (pdLog != null) 
		{
			pdLog.dismiss();
		}
		
		context.startActivity(new Intent(context, Principal.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		primeraAlive = false;

		contextFB.finish();
		((Activity) context).finish();
		
		
	}

	@Override
	public void refreshGridView(TextView tv) {
		
	}
}
	
	
	// Método que envia datos al Master Chef Server
	private static void enviarDatosServidor() {
		resFace = null;
		try {
			
			JSONObject json = sjson;
			HttpPost post = new HttpPost(Utils.url+"masterchef_portugal/api/v/14/user/FbConnect");
		
			ArrayList<NameValuePair> parame = new ArrayList<NameValuePair>();
			
			parame.add(new BasicNameValuePair("name", json.getString("name")));		
	       	
	       	// Without an email field, a placeholder address built from the Facebook id is sent.
	       	if(json.has("email"))
       		{
       			parame.add(new BasicNameValuePair("email", json.getString("email")));
       		}
       		else
       		{
       			parame.add(new BasicNameValuePair("email", json.getString("id")+"@mail.example"));
       		}
	       	parame.add(new BasicNameValuePair("password", "no password"));
	       	parame.add(new BasicNameValuePair("birth", "26-03-1987"));
	       	parame.add(new BasicNameValuePair("fb_id", json.getString("id")));
	       	parame.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage()));
	       	// "male" maps to "0" and any other value to "1". A missing gender field throws
	       	// JSONException, so nothing is posted.
	       	if(json.getString("gender").equals("male"))
			{
	       		parame.add(new BasicNameValuePair("gender", "0"));	
			}
	       	else
	       	{
	       		parame.add(new BasicNameValuePair("gender", "1"));	
	       	}
	       		       	
	       	UrlEncodedFormEntity ent = new UrlEncodedFormEntity(parame,"UTF-8");
	       	post.setEntity(ent);
	        HttpResponse res = HttpClientFactory.sharedInstance(context).execute(post);	        
	 
	        //Leemos la respuesta
	        BufferedReader buf = new BufferedReader(new InputStreamReader(res.getEntity().getContent()));
        
	        leerDatos(buf.readLine());
	        
		} catch (IOException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Stores the status in resFace before checking it, so registroFb can branch on it. A non-OK
	 * status returns false without touching preferences.
	 */
	private static boolean leerDatos(String br){			  
		
		try {
			
			JSONObject json =  new JSONObject(br);		
			resFace = json.getString("status");

			if(!json.getString("status").equals("OK")){
				
				return false;
			}
						
			SharedPreferences prefe;
			SharedPreferences.Editor editor;
			
			prefe = context.getSharedPreferences("preferences",Context.MODE_PRIVATE);
			editor = prefe.edit();
			
			editor.putBoolean("login", true);
			
			
			// A result object means the server already knows this user, so the account fields come
			// from the reply.
			if(!json.isNull("result")) {
				login = true;
					
				json = json.getJSONObject("result");	
				editor.putString("userID", json.getString("id_user"));
				editor.putString("userName", json.getString("username"));
				editor.putString("fb_id", sjson.getString("id"));	
				editor.putString("urlimg", Utils.urlImage + json.getString("urlimg"));
				editor.putBoolean("image", true);
				// Push flags arrive as strings; a non-numeric one throws before commit. resFace is
				// then already OK but nothing is saved.
				editor.putInt("checkboxPiques", Integer.parseInt(json.getString("push_piques")));    										
				editor.putInt("checkboxAmigos", Integer.parseInt(json.getString("push_friends")));
				editor.putInt("checkboxChat", Integer.parseInt(json.getString("push_chat")));
				editor.putInt("checkboxBadges", Integer.parseInt(json.getString("push_badges")));
				editor.putBoolean("soyInvitado", false);
				
				editor.commit();		             	
			} 
			else
			{
				// Without a result object, the name comes from Facebook, the id_user from the top
				// level of the reply, and every push flag defaults to 1.
				login = false;
				
				editor.putString("userName", sjson.getString("name"));
				editor.putString("userID", json.getString("id_user"));
				editor.putString("fb_id", sjson.getString("id"));
				editor.putBoolean("image", true);
				editor.putInt("checkboxPiques", 1);    										
				editor.putInt("checkboxAmigos", 1);
				editor.putInt("checkboxChat", 1);
				editor.putInt("checkboxBadges", 1);
				editor.putBoolean("soyInvitado", false);
				
				editor.commit();
									
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		return true;
	}
	
	

	/**
	 * Returns true only when every element of subset is in superset; an empty subset yields true.
	 */
	private static boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
		for (String string : subset) {
			if (!superset.contains(string)) {
				return false;
			}
		}
		
		return true;
	}
	
	
	/**
	 * Helper Activity that opens the session or requests publish permissions, then dispatches the
	 * pending work and finishes itself.
	 */
	public static class FBLoginAct extends Activity {
		
		private Session.StatusCallback callback;
		private Session mCurrentSession;	
		private boolean userDataReg;
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
		    super.onCreate(savedInstanceState);
		    this.setContentView(R.layout.facebook);
		    		    
		    // Exposed statically so the publish and registration callbacks can finish this screen.
		    contextFB =  FBLoginAct.this;
		    		    
		    callback = new Session.StatusCallback() {
				
				@Override
				public void call(Session session, SessionState state, Exception exception) {
					
					if (session.getState().isOpened()) {
						
						// OPENED_TOKEN_UPDATED is the state after newly requested permissions are
						// granted; the interrupted publish is replayed in photo, story, Open Graph
						// order.
						if (pendingPublishReauthorization && mCurrentSession.getState().equals(SessionState.OPENED_TOKEN_UPDATED)) {
							pendingPublishReauthorization = false;
							reatorizePublish = false;
							if(publisPhoto)
							{
								publishPhotoTask(msg, photo);
							}
							else
							{
								if(publishStory)
								{
									publishStory(msg, url, photo);
								}
								else
								{
									setOpenGraph(bundleFin, blockOpen);
								}
							}
					    } else if (pendingPublishReauthorization && !mCurrentSession.getState().equals(SessionState.OPENED_TOKEN_UPDATED)) {
					    	reatorizePublish = false;
					    	contextFB.finish();
					    } else {
	
							if (!waitRegister) {
	
								if (block != null) {
									block.onComplete(null, session);
									block = null;
								}
							} else {
								// The status callback and onActivityResult can both see the opened
								// session; userDataReg makes registration start only once per
								// instance.
								if (!userDataReg) {
	
									userDataReg = true;
	
									userDataTaskRegister(block);
								}
							}
						}
						
						contextFB.finish();
					} 
					else if (mCurrentSession.getState() == SessionState.CLOSED_LOGIN_FAILED)
					{
						contextFB.finish();
					}
					
							
				}
			};
			
			// PUBLICAR launches come from the publish paths, which only run after a session
			// exists.
			if(getIntent().getExtras() != null  && getIntent().getExtras().getString("tipo").equals("PUBLICAR"))
			{
				// This is exact list equality, so it matches only a session holding
				// publish_actions alone; any other set triggers the permission request.
				if(session.getPermissions().equals(Arrays.asList("publish_actions")))
				{
					contextFB.finish();
				}
				else
				{
					if(!reatorizePublish)
					{
						// Set before the request so a second PUBLICAR launch does not issue a
						// duplicate request.
						reatorizePublish = true;
						
						// Request publish permission
				        Session.NewPermissionsRequest reauthRequest = new Session.NewPermissionsRequest(this, 
				        		Arrays.asList("publish_actions"));
				        session.requestNewPublishPermissions(reauthRequest);
					}
				}
			} 
			else if (session == null ) {
		    	// Opens a new session with the email and user_birthday read permissions; a null or
		    	// closed session takes this path.
		    	session = openActiveSession(FBLoginAct.this, true, callback, Arrays.asList("email","user_birthday"));
		    	mCurrentSession = session;
		    } else if (session.getState().isClosed()) {
		    	session = openActiveSession(FBLoginAct.this, true, callback, Arrays.asList("email","user_birthday"));
		    	mCurrentSession = session;
		    }
		}

		@Override 
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
		    super.onActivityResult(requestCode, resultCode, data);
		    
		    // Forwarding the result lets the SDK finish the login or permission flow it launched.
		    com.facebook.Session.getActiveSession().
				onActivityResult(this, requestCode, resultCode, data);
		    
		    mCurrentSession = Session.getActiveSession();	
		     
		    
	    	// Repeats the status callback's dispatch, except that reatorizePublish is not reset on
	    	// the dropped-publish branch.
	    	if (mCurrentSession.isOpened()) {
	    		
	    		if (pendingPublishReauthorization && mCurrentSession.getState().equals(SessionState.OPENED_TOKEN_UPDATED)) {
					pendingPublishReauthorization = false;
					reatorizePublish = false;
					if(publisPhoto)
					{
						publishPhotoTask(msg, photo);
					}
					else
					{
						if(publishStory)
						{
							publishStory(msg, url, photo);
						}
						else
						{
							setOpenGraph(bundleFin, blockOpen);
						}
					}
			     } else if (pendingPublishReauthorization && !mCurrentSession.getState().equals(SessionState.OPENED_TOKEN_UPDATED)) {
			    	contextFB.finish();
			     } else {
										
					if (!waitRegister) {

						if (block != null) {
							block.onComplete(null, session);
							block = null;
						}
					} else {
						if (!userDataReg) {

							userDataReg = true;

							userDataTaskRegister(block);
						}
					}
				}
						
				contextFB.finish();
			} 
			else if (mCurrentSession.getState() == SessionState.CLOSED_LOGIN_FAILED)
			{
				contextFB.finish();
			}

		}
	}
	
	/**
	 * Lists the activities that accept a plain-text ACTION_SEND and returns true when any class
	 * name contains the checked package string. It reads the static context, so sharedSession must
	 * have been called first.
	 */
	public static boolean isFacebookAvailable()
	{
	    boolean facebookAvailable = false;

	    Intent sendIntent = new Intent(Intent.ACTION_SEND);
	    sendIntent.putExtra(Intent.EXTRA_TEXT, "Test; please ignore");
	    sendIntent.setType("text/plain");

	    List<ResolveInfo> resInfos = context.getApplicationContext().getPackageManager().queryIntentActivities(sendIntent, PackageManager.MATCH_DEFAULT_ONLY);

	    for (ResolveInfo info : resInfos) {
	        final ActivityInfo activity = info.activityInfo;

		    if (activity.name.contains("com.facebook.katana"))
		    {
	            return true;
	        }
	    }
	    return facebookAvailable;
	}
	
	/**
	 * Background task that sends a Facebook access token and the stored user id to the app
	 * server's friends endpoint.
	 */
	public static class enviarAmigosFB extends AsyncTask<Void, Void, Void> {
		private String acces_token;
		
		public enviarAmigosFB(String acces) {
			acces_token = acces;
		}

		@Override
		protected Void doInBackground(Void... params) {
			
			enviarAmigosFBserver(acces_token);
			
			return null;
		}

		private void enviarAmigosFBserver(String acces) {
			// enviamos datos mas token de Facebook
			
			try { 				
				
				HttpPost post = new HttpPost(Utils.url + "masterchef_portugal/api/v/14/social/sendfbfriends.php?");
										
			    ArrayList<NameValuePair> parame = new ArrayList<NameValuePair>();
			    
			    SharedPreferences settings = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
				// Falls back to "Unknown User" when no userID has been saved yet.
				parame.add(new BasicNameValuePair("user_id", settings.getString("userID", "Unknown User")));
			    parame.add(new BasicNameValuePair("access_token", acces));	      	
		      							    
			    UrlEncodedFormEntity ent = new UrlEncodedFormEntity(parame, "UTF-8");
			    post.setEntity(ent);
			    HttpResponse res = HttpClientFactory.sharedInstance(context).execute(post);
			    BufferedReader buf = new BufferedReader(new InputStreamReader(res.getEntity().getContent()));
					
				// Only the first reply line is read; failures produce no callback or message.
				if(buf.readLine().equals("OK"))
				{
					
				}
		        
			} catch (Exception e) {
			}
        	
        }
	}

}
