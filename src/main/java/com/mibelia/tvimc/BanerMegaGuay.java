/*
 * Displays a full-screen banner built from the NotificacionEspecial in the intent extras. The
 * background image loads through ImageLoader with a fade-in, and two text fields use a bundled
 * font. A close icon finishes the activity, and a button navigates through the static
 * Principal.principalActivity before closing. On destroy, the drawables under the root view are
 * released.
 */
package com.mibelia.tvimc;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibelia.tvimc.Customs.ActivityChat;
import com.mibelia.tvimc.Objects.NotificacionEspecial;
import com.mibelia.tvimc.Utilities.Utils;
import com.mibelia.tvimc.Utilities.UtilsSocket;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

public class BanerMegaGuay extends ActivityChat{

	private NotificacionEspecial baner;
	
	
	/**
	 * Clears the drawables in the view tree under RootView and requests a garbage collection
	 * before the activity is torn down.
	 */
	@Override
	protected void onDestroy() {
		Utils.nullViewDrawablesRecursive(findViewById(R.id.RootView));
		System.gc();
		super.onDestroy();
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.baner_mega_guay);
	    UtilsSocket.contextActual = this;
	    
	    // Images fade in over 100 ms, and these options are passed explicitly to the background
	    // image load as well.
	    DisplayImageOptions defaultOptions = new DisplayImageOptions
	    										.Builder()
	    										.displayer(new FadeInBitmapDisplayer(100))
	    										.build();
	    ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
	    										.memoryCache(new WeakMemoryCache())
	    										.defaultDisplayImageOptions(defaultOptions)
	    										.build();
	    ImageLoader.getInstance().init(config);
	    
	    Bundle bundle = this.getIntent().getExtras(); 
	    // The banner is read from the "baner" extra, and every later use dereferences it without a
	    // null check.
	    if(bundle!=null)
	    	baner = (NotificacionEspecial)bundle.get("baner");
	    Typeface font = Typeface.createFromAsset(getAssets(), "fonts/square_bold.ttf");
	    ImageView img_fondo = (ImageView)findViewById(R.id.img_fondo);
	    // The image URL is the shared image base joined with the banner's getImg value.
	    ImageLoader.getInstance().displayImage(Utils.urlImage+baner.getImg(), img_fondo, defaultOptions);
	    ImageView cerrar = (ImageView)findViewById(R.id.cerrar);
	    cerrar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	    TextView titulo = (TextView)findViewById(R.id.titulo);
	    // The title shows getFecha and the button label shows getId, both in the bundled font.
	    titulo.setText(baner.getFecha());
	    titulo.setTypeface(font);
	    TextView txt = (TextView)findViewById(R.id.txt);
	    txt.setText(baner.getDesc());
	    txt.setTypeface(font);
	    Button btn = (Button)findViewById(R.id.btn);
	    btn.setText(baner.getId());
	    btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Item "masjuegos" opens JUEGOS and anything else JUEGOS_SEMANA, both passing the banner
				// type. The banner then closes itself.
				if(baner.getItem_id().equals("masjuegos"))//mas juegos
					Principal.principalActivity.onNavigationItemSelected(Principal.NAVIGATION_ITEM.JUEGOS.ordinal(),baner.getTipo());
				else
					Principal.principalActivity.onNavigationItemSelected(Principal.NAVIGATION_ITEM.JUEGOS_SEMANA.ordinal(),baner.getTipo());
				// The banner closes once navigation has been requested from the main activity.
				finish();
			}
		});
	}
}
