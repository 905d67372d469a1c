/*
 * Shows a full-screen tutorial image for a game, chosen by the "juego" extra and the screen
 * density, with a progress dialog shown until the loader reports success or failure. onDestroy
 * sets destruida, and the loader callbacks check it so that a late result does not touch the
 * dialog or view of a destroyed screen. Tapping the image or the home button closes the screen.
 */
package com.mibelia.tvimc;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mibelia.tvimc.Customs.ActivityChatABS;
import com.mibelia.tvimc.Utilities.Utils;
import com.mibelia.tvimc.Utilities.UtilsSocket;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class TutorialesJuegos extends ActivityChatABS{
	private ImageView imagen;
	private String url,juego;	
	private ProgressDialog pd;
	/**
	 * Set only in onDestroy; the asynchronous loader callbacks check it before they use pd or
	 * imagen.
	 */
	private boolean destruida;
	
	@Override
	protected void onDestroy() {
		destruida = true;
		if (pd != null) {
			pd.dismiss();
		}
		super.onDestroy();
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}else
			return super.onOptionsItemSelected(item);  
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tutoriales_juegos);
		UtilsSocket.contextActual =this;
	 
		Bundle parametros = this.getIntent().getExtras();
		if(parametros != null){
			juego =  parametros.getString("juego");
		}
		
		imagen =  (ImageView) this.findViewById(R.id.fotoCompleta);
		
		DisplayMetrics dm =getResources().getDisplayMetrics();
		int hdpi=dm.densityDpi;
		
		url = Utils.urlImage + "/splashes/es/a";
		
		// The letter before the game id follows density: 120 dpi gives "l", 160 gives "m", and any
		// other value gives "h". Example: densityDpi 240 with juego "3" gives urlImage +
		// "/splashes/es/ah3.jpg".
		if(hdpi==120){  
			url+="l"+juego+".jpg";
		}else if(hdpi==160){
			url+="m"+juego+".jpg";
		}else{  
			url+="h"+juego+".jpg";
		}  

		pd = new ProgressDialog(TutorialesJuegos.this);
		pd.setMessage(getResources().getString(R.string.cargando));
		// The dialog is shown first, then its content is replaced with the custom layout, and the
		// label on that layout is set.
		pd.show();
		pd.setContentView(R.layout.custom_progressdialog);
		TextView tv1 = (TextView) pd.findViewById(R.id.txt_progres);
		tv1.setText(getResources().getString(R.string.cargando));
		
		cargarImg();
		
		imagen.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

	}
	
	public void cargarImg() {
		if (url!=null) {
			// The image is loaded with no display options and is not bound to a view, so the
			// listener below puts the bitmap on imagen itself.
			ImageLoader.getInstance().loadImage(url, new ImageSize(imagen.getWidth(),imagen.getHeight()), null, new ImageLoadingListener() {
				
				@Override
				public void onLoadingStarted(String imageUri, View view) {

				}
				
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					// A failure closes the tutorial with an error message, as a missing url does.
					if (!destruida && !isFinishing()) {
						pd.dismiss();
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.producido_error),Toast.LENGTH_LONG).show();
						finish();
					}
				}
				
				@Override
				public void onLoadingComplete(String imageUri, View view,Bitmap loadedImage) {
					// Results that arrive after destruction or while finishing are ignored.
					if (destruida || isFinishing()) {
						return;
					}
					imagen.setImageBitmap(loadedImage);
					// The dialog is dismissed here on a completed load, and on a failed one above.
					pd.dismiss();

				}
				
				@Override
				public void onLoadingCancelled(String imageUri, View view) {
				}
			});
		}else{
			if (!isFinishing()) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.producido_error),Toast.LENGTH_LONG).show();
			}
			finish();
			
		}
		
	}
}
