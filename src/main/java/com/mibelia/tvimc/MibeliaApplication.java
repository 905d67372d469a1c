/*
 * Keeps a static application context for code that has none. It also caches a RetoPremio in memory
 * and as Gson JSON under "retoInfernal" in the "preferences" SharedPreferences, so the value
 * outlives the process.
 */
package com.mibelia.tvimc;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.mibelia.tvimc.Objects.RetoPremio;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MibeliaApplication extends Application{

private RetoPremio reto;

	
	private static Context context;
	@Override
	public final void onCreate() {
		super.onCreate();
		// Set once when the process starts; getAppContext returns null before this runs.
		context = getApplicationContext();
	}

	public static Context getAppContext() {
		return context;
	}
	
	public RetoPremio getReto(Context c) {

		SharedPreferences settings = c.getSharedPreferences("preferences", Context.MODE_PRIVATE);
 		Gson gson = new Gson();
    	// The in-memory value wins. Otherwise the stored JSON is decoded on every call without
    	// being cached back, and with nothing stored getString yields null, for which Gson returns
    	// null.
    	if (reto == null)
			return gson.fromJson(settings.getString("retoInfernal", null), RetoPremio.class);
		return reto;
	}

	public void setReto(RetoPremio aReto,Context c) {
		
		this.reto = aReto;
		
		SharedPreferences settings = c.getSharedPreferences("preferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
    	// Passing null removes the stored key too, so memory and preferences stay in agreement.
    	if (aReto == null)
    		editor.remove("retoInfernal");
    	else{
    	    Gson gson = new Gson();
    	    String json = gson.toJson(aReto);

    		editor.putString("retoInfernal", json);
    	}
    	editor.commit();
	}
	
	
	/**
     * Logs the key hash of each signing certificate.
     */
    private void facebookHash() {
        try {
            PackageInfo info;
            info = getPackageManager().getPackageInfo("com.mibelia.tvimc", PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md;
                // "SHA" is the standard JCA name for SHA-1. Each certificate digest is
                // Base64-encoded and logged at error level, and both exceptions are ignored
                // silently.
                md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.e("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {
        } catch (NoSuchAlgorithmException e) {
        }
    }
	
}
