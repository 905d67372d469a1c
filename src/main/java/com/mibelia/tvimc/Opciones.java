/*
 * Settings screen built from a preference layout, letting the user toggle notification badges and
 * sound, reset tutorial hints, rate the app, clear caches, report an error, read the conditions
 * page and log out. Four push flags (friends, piques, chat, badges) are loaded from the
 * "preferences" file in onCreate; only the badge flag is changed here, by its checkbox listener.
 * Leaving by back or home posts all four flags to the server on a background task and commits them
 * locally before finishing. Logging out pushes the flags, sends the push key request with "0" and
 * calls the logout endpoint, then wipes local sessions, database and preferences and returns to
 * Login.
 */
package com.mibelia.tvimc;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.Toast;

import com.mibelia.tvimc.Conections.SendPushKey;
import com.mibelia.tvimc.Utilities.FacebookAPI;
import com.mibelia.tvimc.Utilities.HttpClientFactory;
import com.mibelia.tvimc.Utilities.SQLiteHelper;
import com.mibelia.tvimc.Utilities.Utils;
import com.mibelia.tvimc.Utilities.UtilsSocket;
import com.mibelia.tvimc.Utilities.WSChatObserver;
import com.mibelia.tvimc.VVS.Analitycs.VVSAnalitycsTracker;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class Opciones extends PreferenceActivity {
	private SharedPreferences.Editor editor;
	/**
	 * settingsTuto is a separate preferences file, so clearing it for the tutorial reset leaves
	 * the main preferences and session untouched.
	 */
	private SharedPreferences.Editor editorTuto;
	private SharedPreferences settings;
	private SharedPreferences settingsTuto;
	/**
	 * Push flags held as 0 or 1; they start from the stored values and are what setPush sends and
	 * setEditor saves.
	 */
	private int friends;
	private boolean datos;
	private int piques;
	private int chat;
	private int badget;
	/**
	 * Read once in onCreate and used in the request URLs, so clearing the preferences at logout
	 * does not change the value that pending requests use.
	 */
	private String user_id;

	@Override
	public void onStart() {
		super.onStart();
		// Records an options-screen event each time the activity becomes visible.
		VVSAnalitycsTracker.trackEvent(this, VVSAnalitycsTracker.EVENT.OPTIONS);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Same exit sequence as the back key: the task receives the current flags as int
			// arguments, so committing and finishing right after does not change what it sends.
			new setPush(friends, piques, chat, badget).execute();
			setEditor();
			finish();
			overridePendingTransition(R.anim.scale_arriba, R.anim.entra_baja);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.layout.opciones);
		UtilsSocket.contextActual = this;
		settings = getSharedPreferences("preferences", Context.MODE_PRIVATE);
		editor = settings.edit();
		settingsTuto = getSharedPreferences("preferences_tutorial", Context.MODE_PRIVATE);
		editorTuto = settingsTuto.edit();
		user_id = settings.getString("userID", "Unknown User");
		// Missing keys default to 1, so a user with no stored choice has every push type on.
		friends = settings.getInt("checkboxAmigos", 1);
		piques = settings.getInt("checkboxPiques", 1);
		chat = settings.getInt("checkboxChat", 1);

		final CheckBoxPreference push_badget = (CheckBoxPreference) findPreference("checkboxBadges");
		final CheckBoxPreference sonido = (CheckBoxPreference) findPreference("sound");

		// A stored 0 unchecks the box and sets badget to 0; 1 or any other value, say 5, checks it
		// and sets badget to 1, so badget only ever holds 0 or 1.
		if (settings.getInt("checkboxBadges", 1) == 0) {
			push_badget.setChecked(false);
			badget = 0;
		} else if (settings.getInt("checkboxBadges", 1) == 1) {
			push_badget.setChecked(true);
			badget = 1;
		} else {
			push_badget.setChecked(true);
			badget = 1;
		}
		Preference tutorial = findPreference("tutorial");
		tutorial.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Clears every key in the tutorial file, not a single flag, so all tutorial state
				// resets at once.
				editorTuto.clear();
				editorTuto.commit();
				Toast.makeText(Opciones.this, "Tutorial reseteado", Toast.LENGTH_LONG).show();
				return true;
			}
		});
		Preference valorar = findPreference("valorar");
		valorar.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				SharedPreferences prefs = getApplicationContext().getSharedPreferences("apprater", Context.MODE_PRIVATE);
				SharedPreferences.Editor editorPref = prefs.edit();
				// Committed synchronously, so the dontshowagain value is stored before the store
				// page takes over.
				editorPref.putBoolean("dontshowagain", true);
				editorPref.commit();
				// Started from the application context, which is why FLAG_ACTIVITY_NEW_TASK is
				// added; Android requires it for activity starts outside an activity context.
				getApplicationContext()
				.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + Opciones.this.getPackageName()))
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

				return true;
			}
		});
		Preference cache = findPreference("cache");
		cache.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Deletion runs on a background task; borrarCache lists what is removed.
				new borrarCache().execute();
				return true;
			}
		});
		Preference reportar = findPreference("reportar");
		reportar.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent(Opciones.this, ReporteError.class));
				return true;
			}
		});
		Preference politica = findPreference("politica");
		politica.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent(Opciones.this, WebViewNews.class).putExtra("url", Utils.urlCondiciones));
				return true;
			}
		});
		Preference cerrar = findPreference("cerrar");
		cerrar.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Order matters: the setPush and logout tasks are started before the preferences
				// are cleared, and the flags and user_id they use are already held in task
				// arguments or fields, so the wipe below does not change what they send.
				new setPush(friends, piques, chat, badget).execute();
				new SendPushKey(getApplicationContext(), false, getSharedPreferences("preferences", Context.MODE_PRIVATE)).execute("0");
				new logout().execute();
				FacebookAPI.sharedSession(getApplicationContext());
				FacebookAPI.logOut();
				WSChatObserver.sharedInstance(Opciones.this).disconnect();
				// The local database and every key in the main preferences, including the stored
				// userID, are removed before Login is shown.
				SQLiteHelper.sharedHelper(getApplicationContext()).borrarDB();
				editor.clear();
				editor.commit();
				// A CERRAR_SESION broadcast goes out before Login is brought up with CLEAR_TOP and
				// this screen finishes.
				sendBroadcast(new Intent().setAction("CERRAR_SESION"));
				startActivity(new Intent(Opciones.this, Login.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				finish();
				return true;
			}
		});
		push_badget.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// By the time this listener runs, the checkbox has already toggled, so isChecked
				// gives the new state; returning false lets the preference's normal click handling
				// go on.
				if (!push_badget.isChecked()) {
					badget = 0;
				} else {
					badget = 1;
				}
				return false;
			}
		});
		sonido.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			private AudioManager amanager;

			@SuppressWarnings("static-access")
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Checked means sound on: the system and music streams are asked for index 100
				// with a feedback sound; unchecked sets both to 0 and removes queued sound or
				// vibration.
				if (sonido.isChecked()) {
					amanager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
					amanager.setStreamVolume(AudioManager.STREAM_SYSTEM, 100, amanager.FLAG_PLAY_SOUND);
					amanager.setStreamVolume(AudioManager.STREAM_MUSIC, 100, amanager.FLAG_PLAY_SOUND);

				} else {
					amanager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
					amanager.setStreamVolume(AudioManager.STREAM_SYSTEM, 0, amanager.FLAG_REMOVE_SOUND_AND_VIBRATE);
					amanager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, amanager.FLAG_REMOVE_SOUND_AND_VIBRATE);

				}
				return false;
			}
		});

	}

	/**
	 * Writes all four flags, which are read back in onCreate.
	 */
	private void setEditor() {
		editor.putInt("checkboxPiques", piques);
		editor.putInt("checkboxAmigos", friends);
		editor.putInt("checkboxChat", chat);
		editor.putInt("checkboxBadges", badget);
		// commit writes synchronously, so the values are stored before finish runs.
		editor.commit();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here instead of by default handling, so the flags are sent and saved
		// and the custom exit animation plays on every back press.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			new setPush(friends, piques, chat, badget).execute();
			setEditor();
			finish();
			overridePendingTransition(R.anim.scale_arriba, R.anim.entra_baja);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void obtenerDatosServidor(int frnd, int piq, int cht, int bad) {
		HttpPost del;
		HttpResponse r;
		try {

			// user_id is percent-encoded in the path and also sent as a UTF-8 form field alongside
			// the four flags.
			del = new HttpPost(Utils.url + "masterchef_portugal/api/v/14/user/options/push/" + Uri.encode(user_id));

			ArrayList<NameValuePair> parame = new ArrayList<NameValuePair>();
			parame.add(new BasicNameValuePair("user_id", user_id));
			parame.add(new BasicNameValuePair("friends", frnd + ""));
			parame.add(new BasicNameValuePair("piques", piq + ""));
			parame.add(new BasicNameValuePair("chat", cht + ""));
			parame.add(new BasicNameValuePair("badges", bad + ""));
			UrlEncodedFormEntity ent = new UrlEncodedFormEntity(parame, HTTP.UTF_8);
			del.setEntity(ent);
			// Blocking network call; its only caller is setPush's doInBackground, which keeps it
			// off the main thread.
			r = HttpClientFactory.sharedInstance(getApplicationContext()).execute(del);
			BufferedReader buf = new BufferedReader(new InputStreamReader(r.getEntity().getContent()));
			// The first response line is read and dropped; failures are only printed, so the task
			// ends the same way whether or not the request worked.
			buf.readLine();
			buf.close();

		} catch (SSLHandshakeException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	private void obtenerlogout() {
		HttpGet del;
		HttpResponse r;
		try {
			del = new HttpGet(Utils.url + "masterchef_portugal/api/v/14/user/Logout/" + Uri.encode(user_id));
			r = HttpClientFactory.sharedInstance(getApplicationContext()).execute(del);
			// The body is not read; closing the reader closes the response stream.
			new InputStreamReader(r.getEntity().getContent()).close();

		} catch (SSLHandshakeException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Runs obtenerlogout on a worker thread; the pre and post hooks only call the base class.
	 */
	private class logout extends AsyncTask<Void, Void, Void> {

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
	 * Flags are fixed at construction, so later changes to the activity's fields do not alter a
	 * request already queued.
	 */
	private class setPush extends AsyncTask<Void, Void, Void> {
		private int frnd;
		private int piq;
		private int cht;
		private int bad;

		public setPush(int frnd, int piq, int cht, int bad) {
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
			obtenerDatosServidor(frnd, piq, cht, bad);
			return null;
		}
	}

	private class borrarCache extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Clears the image loader's disc and memory caches and deletes the local database, all
			// on the worker thread.
			ImageLoader.getInstance().clearDiscCache();
			ImageLoader.getInstance().clearMemoryCache();
			SQLiteHelper.sharedHelper(getApplicationContext()).borrarDB();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The toast is skipped when the screen is closing; the database helper is closed
			// either way.
			if (!isFinishing()) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.cache_borrado), Toast.LENGTH_LONG).show();
			}

			SQLiteHelper.sharedHelper(getApplicationContext()).close();
		}
	}
}
