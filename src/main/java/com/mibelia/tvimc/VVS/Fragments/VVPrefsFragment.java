/*
 * Builds the settings screen from a preference resource and wires each entry to an action, from
 * tutorial reset and cache clearing to logout. Notification flags are read from the "preferences"
 * store when the view is created and kept in fields. They are pushed to the server only during
 * logout, together with a logout request. Network calls and cache clearing run in AsyncTasks so
 * they stay off the main thread. The logout path then wipes local session data and returns to the
 * login screen.
 */
package com.mibelia.tvimc.VVS.Fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.Toast;

import com.mibelia.tvimc.Conections.SendPushKey;
import com.mibelia.tvimc.Login;
import com.mibelia.tvimc.R;
import com.mibelia.tvimc.ReporteError;
import com.mibelia.tvimc.Utilities.FacebookAPI;
import com.mibelia.tvimc.Utilities.HttpClientFactory;
import com.mibelia.tvimc.Utilities.SQLiteHelper;
import com.mibelia.tvimc.Utilities.Utils;
import com.mibelia.tvimc.Utilities.UtilsSocket;
import com.mibelia.tvimc.Utilities.WSChatObserver;
import com.mibelia.tvimc.WebViewNews;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class VVPrefsFragment extends PreferenceFragment{


	/**
	 * Main store that holds the user id and the notification flags; editor writes to it, and it is
	 * emptied on logout.
	 */
	private SharedPreferences settings;
	/**
	 * Separate store for tutorial state, so a tutorial reset can clear all of it without touching
	 * the session.
	 */
	private SharedPreferences settingsTuto;
    private SharedPreferences.Editor editor;
    private SharedPreferences.Editor editorTuto;
    private boolean datos;
    /**
     * Notification flags, 1 for on and 0 for off, loaded in onViewCreated; only badget changes
     * here, through its checkbox, and all four are posted to the server on logout.
     */
    private int friends;
    private int piques;
    private int chat;
	private int badget;
    /**
     * Read once in onViewCreated and falls back to "Unknown User" when no id is stored; that value
     * then goes into the server URLs.
     */
    private String user_id;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Every findPreference call below depends on this resource having been inflated first.
		addPreferencesFromResource(R.layout.opciones);
		UtilsSocket.contextActual = getActivity();
		settings = getActivity().getSharedPreferences("preferences", Context.MODE_PRIVATE); 
	    editor =settings.edit();
	    settingsTuto = getActivity().getSharedPreferences("preferences_tutorial", Context.MODE_PRIVATE); 
	    editorTuto =settingsTuto.edit();
	    user_id = settings.getString("userID", "Unknown User");
	    final CheckBoxPreference push_badget =(CheckBoxPreference) findPreference("checkboxBadges");
	    final CheckBoxPreference sonido =(CheckBoxPreference) findPreference("sound");
	    
	    // Any stored value other than 0, including a missing key (which defaults to 1), shows the
	    // checkbox ticked and sets badget to 1; for example, a stored 2 takes the last branch.
	    if(settings.getInt("checkboxBadges", 1)==0){
	    	push_badget.setChecked(false);
	    	badget =0;
	    }else if(settings.getInt("checkboxBadges", 1)==1){
	    	push_badget.setChecked(true);
	    	badget =1;
	    }else{
	    	push_badget.setChecked(true);
	    	badget =1;
	    }
	    // Missing keys default to 1, so a new user counts as opted in to each of these
	    // notification types.
	    friends = settings.getInt("checkboxAmigos", 1);
	    piques = settings.getInt("checkboxPiques", 1);
	    chat = settings.getInt("checkboxChat", 1);

		
		Preference tutorial = findPreference("tutorial");
		tutorial.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {	
			public boolean onPreferenceClick(Preference preference) {
				// Clears every key in preferences_tutorial; the session store is left untouched.
				editorTuto.clear();
				editorTuto.commit();
			    Toast.makeText(getActivity(), "Tutorial reseteado", Toast.LENGTH_LONG).show();
				return true;
			}
		});
		
		Preference valorar = findPreference("valorar");
		valorar.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
			Context mContext=getActivity().getApplicationContext();
		    final String prefs="apprater";
		    SharedPreferences apprater = mContext.getSharedPreferences(prefs, Context.MODE_PRIVATE);
		    SharedPreferences.Editor editor = apprater.edit();
		    editor.putBoolean("dontshowagain",true);
		    editor.commit();
		    // FLAG_ACTIVITY_NEW_TASK is needed because the intent is started from the application
		    // context, not from an activity.
		    mContext.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id="+getActivity().getPackageName()))
		            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			return true;
			}
		});

		Preference cache=findPreference("cache");
		cache.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			public boolean onPreferenceClick(Preference preference) {
            
					   
				 // A new task object is made on each tap, because an AsyncTask instance can
				 // execute only once.
				 new borrarCache().execute();
		
				return true;
			}
		});


        Preference reportar=findPreference("reportar");
        reportar.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            public boolean onPreferenceClick(Preference preference) {


            startActivity(new Intent(getActivity(), ReporteError.class));

                return true;
            }
        });

			Preference politica=findPreference("politica");
			politica.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					// WebViewNews receives the terms page address from Utils.urlCondiciones under
					// the "url" extra.
					final Intent intent = new Intent(getActivity(), WebViewNews.class).putExtra("url",Utils.urlCondiciones);
					startActivity(intent);

					return true;
				}
			});
		
		Preference cerrar = findPreference("cerrar");
		cerrar.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {

                // Both tasks run in the background and read the user_id field, not the preferences, so
                // editor.clear() below does not change the id they use.
                new setPush(friends,piques,chat,badget).execute();
				// Started with "0" as its argument and with the live "preferences" store, before
				// that store is cleared below.
				new SendPushKey(getActivity().getApplicationContext(), false, getActivity().getSharedPreferences("preferences", Context.MODE_PRIVATE)).execute("0");
				new logout().execute();
			    FacebookAPI.sharedSession(getActivity().getApplicationContext());
				FacebookAPI.logOut();
				WSChatObserver.sharedInstance(getActivity()).disconnect();
				// Deletes the local database, the same call that cache clearing makes.
				SQLiteHelper.sharedHelper(getActivity().getApplicationContext()).borrarDB();
				
			    // Empties the whole "preferences" store, including userID and the notification
			    // flags, so the next session starts from the defaults.
			    editor.clear();
		       	editor.commit();
		       	// Broadcast with action CERRAR_SESION so that any receiver registered for it can
		       	// react to the logout.
		       	getActivity().sendBroadcast(new Intent().setAction("CERRAR_SESION"));
		        
				// If a Login activity is already in the task, CLEAR_TOP finishes the activities
				// above it; otherwise a new Login starts on top.
				startActivity(new Intent(getActivity(), Login.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				return true;
			}
		});

		push_badget.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			public boolean onPreferenceClick(Preference preference) {

                // The checkbox has already toggled when this runs, so isChecked() is the new
                // state. It is stored where onViewCreated reads it; badget is only sent to the
                // server on logout.
                if(!push_badget.isChecked()){
					badget = 0;
				} else {
					badget = 1;
				}
				editor.putInt("checkboxBadges", badget).commit();

				// Returning false lets Preference go on with its default click handling, such as
				// launching an intent set on it.
				return false;
			}
		});
		
		sonido.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			private AudioManager amanager;

			public boolean onPreferenceClick(Preference preference) {
				// Checked here means the user has just switched sound on, because the checkbox has
				// already toggled.
				if (sonido.isChecked()) {
					amanager = (AudioManager) getActivity().getSystemService(
							Context.AUDIO_SERVICE);
					// These calls change the device-wide volumes of the system and music streams,
					// not an app-only setting: on sets 100 and plays a sound, off sets 0 and drops
					// sound and vibration.
					amanager.setStreamVolume(AudioManager.STREAM_SYSTEM, 100,
							AudioManager.FLAG_PLAY_SOUND);
					amanager.setStreamVolume(AudioManager.STREAM_MUSIC,
							100, AudioManager.FLAG_PLAY_SOUND);
				} else {
					amanager = (AudioManager) getActivity().getSystemService(
							Context.AUDIO_SERVICE);
					amanager.setStreamVolume(AudioManager.STREAM_SYSTEM, 0,
							AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
					amanager.setStreamVolume(AudioManager.STREAM_MUSIC, 0,
							AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
				}
				return false;
			}
		});

	}
	
	/**
	 * Holds its own copy of the four flags taken when the task is created, so later changes to the
	 * fields don't affect a request that is already queued.
	 */
	private class setPush extends AsyncTask<Void,Void,Void> {



        private int frnd;
        private int piq;
        private int cht;
        private int bad;

        public setPush(int frnd,int piq,int cht,int bad){
            this.frnd = frnd;
            this.piq = piq;
            this.cht = cht;
            this.bad = bad;
        }

        @Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			
		}


		@Override
		protected void onPreExecute() {
			super.onPreExecute(); 
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Runs the POST on the background thread, because network access is not allowed on the
			// main thread.
			obtenerDatosServidor(frnd,piq,cht,bad);
			return null;
		}
		
		

	}
	
	/**
	 * Sends the logout request in the background; the result is not used.
	 */
	private class logout extends AsyncTask<Void,Void,Void> {

		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			
		}


		@Override
		protected void onPreExecute() {
			super.onPreExecute(); 
		}

		@Override
		protected Void doInBackground(Void... params) {
			obtenerlogout();
			return null;
		}
		
		

	}
	
	
	/**
	 * Posts user_id and the four flags as a UTF-8 form to the push-options endpoint, whose path
	 * also ends in user_id. For example, frnd 1 and piq 0 become the fields friends=1 and
	 * piques=0. Only the first response line is read, and it is discarded.
	 */
	private void obtenerDatosServidor(int frnd,int piq,int cht,int bad) {

		try {
		    // If user_id has characters a URI can't hold, such as the space in "Unknown User", the
		    // constructor throws IllegalArgumentException, which is caught below.
		    HttpPost httppost = new HttpPost(Utils.url+"masterchef_portugal/api/v/14/user/options/push/"+user_id);
		    ArrayList<NameValuePair> parame = new ArrayList<NameValuePair>();
		    parame.add(new BasicNameValuePair("user_id", user_id));
			parame.add(new BasicNameValuePair("friends", ""+frnd));
			parame.add(new BasicNameValuePair("piques", ""+piq));
			parame.add(new BasicNameValuePair("chat", ""+cht));
			parame.add(new BasicNameValuePair("badges", ""+bad));
		    
		    
		
			UrlEncodedFormEntity ent = new UrlEncodedFormEntity(parame,"UTF-8");
			httppost.setEntity(ent);
			HttpResponse responsePOST = HttpClientFactory.sharedInstance(getActivity().getApplicationContext()).execute(httppost);
		    HttpEntity entity = responsePOST.getEntity();
			BufferedReader bufReader = new BufferedReader(new InputStreamReader(entity.getContent()));
			bufReader.readLine();
			bufReader.close();
		} catch (SSLHandshakeException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}
	
	private void obtenerlogout() {

		try {
		    // Uses the same base path as the push call; the response body is opened and closed
		    // without being read.
		    HttpGet httpget = new HttpGet(Utils.url+"masterchef_portugal/api/v/14/user/Logout/"+user_id);
		    HttpResponse responseGet = HttpClientFactory.sharedInstance(getActivity().getApplicationContext()).execute(httpget);
			HttpEntity entity;
		    entity = responseGet.getEntity();
			InputStreamReader in = new InputStreamReader(entity.getContent());
			in.close();
		} catch (SSLHandshakeException e) {
		       // SSL
		   
			e.printStackTrace();
		} catch (IOException e) {
		       // I/O error
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}
	
	private class borrarCache extends AsyncTask<Void,Void,Void> {
		
		// Taken at the tap, so the clearing also finishes after the user leaves the screen.
		private final Context context = getActivity().getApplicationContext();
		
		@Override
		protected void onPostExecute(Void result) {
			// The toast is skipped if the screen was left or is finishing. The SQLite helper is
			// closed after the database was deleted in doInBackground.
			if(getActivity()!=null && !getActivity().isFinishing())Toast.makeText(getActivity().getApplicationContext(),getResources().getString(R.string.cache_borrado), Toast.LENGTH_LONG).show();
			SQLiteHelper.sharedHelper(context).close();
		}


		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Void... params) {
			
			Picasso p = Picasso.with(context);
			// Picasso has no public API to clear its memory cache, so it is reached by reflection
		    try {
		        Field cacheField = p.getClass().getDeclaredField("cache");
		        cacheField.setAccessible(true);
		        Object cache = cacheField.get(p);
		        Method clearMethod = cache.getClass().getDeclaredMethod("clear");
		        clearMethod.invoke(cache);
		    } catch (Exception e) {
		        e.printStackTrace();
		    }
			
			// Clearing order: image memory cache, then database, then files in the cache
			// directory, then the rest of the data directory.
			SQLiteHelper.sharedHelper(context).borrarDB();
		    clear();
		    clearApplicationData ();
			return null;
		}
		
		/**
		 * Deletes only the direct children of the cache directory; File.delete does not remove a
		 * subdirectory that still has content.
		 */
		public void clear() {
			File[] pCache = context.getCacheDir().listFiles();
			if (pCache != null) {
				for (File f : pCache) {
					f.delete();
				}
			}
		}
		
		/**
		 * Recursively removes every entry of the app's data directory, the parent of the cache
		 * directory, except lib. That includes the cache directory itself and stored files such as
		 * databases and shared preference files.
		 */
		public void clearApplicationData () {
			File cache = context.getCacheDir();
			   File appDir = new File (cache.getParent ());
			   if (appDir.exists ()) {
			     String[] children = appDir.list ();
			     for (String s : children) {
			       if (!s.equals ("lib")) {
			         deleteDir (new File (appDir, s));
			           }
			         }
			       }
			     }
			     
			 /**
			  * Works depth-first: children are deleted before their parent, and the first failure
			  * stops the walk and returns false, leaving the rest in place. A plain file skips the
			  * loop and is deleted directly; for a/b/f it deletes f, then b, then a.
			  */
			 public boolean deleteDir (File dir) {
			   if (dir != null && dir.isDirectory ()) {
			     String[] children = dir.list ();
			     for (int i = 0; i < children.length; i++) {
			       boolean success = deleteDir (new File (dir, children[i]));
			       if (!success) {
			         return false;
			       }
			     }
			   }
			   return dir.delete ();
			 }

	}
	
}
