/*
 * Hosts the preferences screen: it gives the support action bar the app's bar colour and an Up
 * arrow, puts the settings fragment into the layout's content frame, and closes itself when Up is
 * pressed.
 */
package com.mibelia.tvimc.VVS.Activities;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.mibelia.tvimc.R;
import com.mibelia.tvimc.VVS.Fragments.VVPrefsFragment;

public class VVPrefsActivity extends ActionBarActivity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vvs_prefs_activity);
		//ActionBar
		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null) {
			actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.barra)));
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		// The platform fragment manager is used, not the support one, because VVPrefsFragment
		// extends android.preference.PreferenceFragment.
		getFragmentManager().beginTransaction().replace(R.id.content_frame, new VVPrefsFragment()).commit();	
		
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Respond to the action bar's Up/Home button
        boolean response;
		switch (item.getItemId()) {
		        case android.R.id.home:
		        	// Up only finishes this activity, which returns to whatever screen started it,
		        	// instead of building a parent intent.
		        	finish();
		            response = true;
		            break;
		        default:
		        	response = super.onOptionsItemSelected(item);
		}
		return response;
	}
}
