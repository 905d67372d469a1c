/*
 * Background task that reports an authentication flag to a RefreshUI parent. onPreExecute resets
 * the flag and opens the preferences, doInBackground returns at once, and onPostExecute passes the
 * flag to parent.result.
 */
package com.mibelia.tvimc.Utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.mibelia.tvimc.Interfaces.RefreshUI;

public class OauthTwitter<T extends RefreshUI> extends AsyncTask<Void, Void, Void> {

	private String name;
	private String password;
	private boolean xAuth;
	private T parent;
	private SharedPreferences settings;
	private SharedPreferences.Editor editor;
	private Context context;
	
	public OauthTwitter(T _parent, String _name, String _password, Context _context) {
		parent = _parent;
		context = _context;
		name = _name;
		password = _password;
	}
	
	@Override
	protected void onPreExecute() {
		xAuth = false;
		settings = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
		editor = settings.edit();
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// Runs on the UI thread after doInBackground, so the parent can update views directly.
		parent.result(xAuth);
	}
}
