/*
 * Tracks the device position through the network provider and reports it to a LocationInterface
 * parent. start sends the last known fix, or a no-location notice, and then subscribes for
 * updates. stop ends the subscription. Updates store coordinates in Utils.lat and Utils.lon, and
 * reach the parent only when far enough from the saved fix. When the provider is disabled, a
 * message is passed through a Handler to show a dialog that can open the location settings.
 */
package com.mibelia.tvimc.Customs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;

import com.mibelia.tvimc.Interfaces.LocationInterface;
import com.mibelia.tvimc.R;
import com.mibelia.tvimc.Utilities.Utils;

public class CustomLocationListener<T extends LocationInterface >
implements LocationListener {

	private T parent = null;
	private LocationManager locManager;
	private Location oldLocation;
	private Activity context;
	/**
	 * Flips on the first provider-disabled callback, so the dialog is offered at most once per
	 * listener.
	 */
	private boolean primeraVez = false;

	
	public CustomLocationListener(Activity superContext, T sup) {
		parent = sup;
		context = superContext;
		locManager = (LocationManager) superContext.getSystemService(Context.LOCATION_SERVICE);
	}
	
	public void start(){
		Location loc = locManager
				.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		oldLocation = loc;
        if (loc != null) {
        	parent.newLocation(loc);
        }else{
        	parent.newLocationwithoutLocation();
        }
		try{
			// Asks for updates no more often than every 600000 ms (10 minutes), and only after
			// moving 10000 metres; any exception here is swallowed, so start still returns
			// normally.
			locManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 600000,
					10000, this);
		}catch(Exception e){}
	}
	
	public void stop(){
		locManager.removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location loc) {
		Utils.lat = loc.getLatitude();
		Utils.lon = loc.getLongitude();
		// oldLocation is set in start(), or by the first update when start() had none, so distance
		// counts from that fix.
		if (oldLocation != null) {
			// oldLocation is not moved on a report, so every later update more than 10000 metres
			// from that first fix is reported again.
			if(oldLocation.distanceTo(loc) > 10000)parent.newLocation(loc);
		} else {
			oldLocation = loc;
			parent.newLocation(loc);
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		// Goes through the handler so the dialog is built on the thread whose Looper the handler
		// uses.
		Message msg = handler.obtainMessage();
		msg.arg1 = 1;
		if (!primeraVez) {
			primeraVez = !primeraVez;
			handler.sendMessage(msg);
		}
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		if (status == LocationProvider.OUT_OF_SERVICE
				|| status == LocationProvider.TEMPORARILY_UNAVAILABLE) {
			// Both outage states are reported as having no location; AVAILABLE is ignored.
			parent.newLocationwithoutLocation();
		}
	}

	private final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.arg1 == 1) {
				// enviar mensaje de GPS desactivado o localidad no existente
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(context.getResources().getString(R.string.atencion))
						.setCancelable(false)
						.setPositiveButton(
								context.getResources().getString(R.string.si),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int id) {
										dialog.cancel();
										Intent myIntent = new Intent(
												Settings.ACTION_LOCATION_SOURCE_SETTINGS);
										// Opens the system location-source settings screen; the
										// dialog has no callback for when the user returns.
										context.startActivity(myIntent);
									}
								})
						.setNegativeButton(
								context.getResources().getString(R.string.no),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int id) {
										dialog.cancel();
									}
								});
				builder.setMessage(context.getResources().getString(
						R.string.hay_retos_mibelia));
				AlertDialog alertDialog = builder.create();

				// Skips showing the dialog when the activity is finishing.
				if (!context.isFinishing()) {
					if (!alertDialog.isShowing() & !alertDialog.isShowing()) {
						alertDialog.show();
					}
				}
			}

		}
	};
}
