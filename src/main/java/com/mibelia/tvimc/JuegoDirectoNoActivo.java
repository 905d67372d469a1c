/*
 * Shows a plain screen with the "texto" extra and a placeholder image that Picasso loads from
 * Utils.secondScreenPlaceHolder, plus an up button that finishes the activity. While alive, it
 * registers itself as UtilsSocket.contextActual, and on destroy it clears that reference only if
 * it still points here.
 */
package com.mibelia.tvimc;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibelia.tvimc.Customs.ActivityChatABS;
import com.mibelia.tvimc.Utilities.Utils;
import com.mibelia.tvimc.Utilities.UtilsSocket;
import com.squareup.picasso.Picasso;

public class JuegoDirectoNoActivo extends ActivityChatABS{


	private ImageView img;
	private TextView txt;
	private String text;

	  
	 @Override
	    public void onDestroy() {
	        // Another activity may have set contextActual since this one did; the check avoids
	        // clearing that newer reference.
	        if (UtilsSocket.contextActual == this)
	        	UtilsSocket.contextActual = null;
	        super.onDestroy();
	    }
	 @Override
	 public boolean onOptionsItemSelected(MenuItem item)
	 {
	     boolean result;

	     switch(item.getItemId())
	     {
	     // The up arrow just finishes; every other item goes to the superclass.
	     case android.R.id.home:
	    	 finish();
	         result = true;
	         break;
	     default:
	         result = super.onOptionsItemSelected(item);
	         break;
	     } 

	     return result;
	 }
	 
	@Override
	public void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.juego_directo_no_activo);
		
		 UtilsSocket.contextActual = this;
		 
			getSupportActionBar().setTitle(getResources().getString(R.string.directo));
			getSupportActionBar().setIcon(getApplication().getResources().getDrawable(R.drawable.transparencia));
			
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
			
			img = (ImageView) findViewById(R.id.img);
			txt = (TextView) findViewById(R.id.txt);
			Bundle bundle = getIntent().getExtras();
			// Without extras text stays null, and the TextView shows nothing.
			if (bundle != null)
				text = bundle.getString("texto");
			txt.setText(text);
			
			Picasso.with(this).load(Utils.secondScreenPlaceHolder).into(img);
	}
	
	
}
