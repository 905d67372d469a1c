/*
 * Shows one photo full screen, taken either from the URL in the "foto" extra or from the raw image
 * bytes in the "fotoBytes" extra. onCreate sets up the action bar and configures the shared image
 * loader with memory and disk caching, then chooses the source: a null "foto" means the bytes are
 * decoded into a bitmap, and any other value goes to the loader. Tapping the image or the home
 * button closes the screen.
 */
package com.mibelia.tvimc;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.mibelia.tvimc.Customs.ActivityChatABS;
import com.mibelia.tvimc.Utilities.UtilsSocket;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;

public class SocialFotoCompleta extends ActivityChatABS{
	private String foto="";
	private byte[] fotoByte;
	private ImageView imagen;
	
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
			setContentView(R.layout.social_foto_completa);
			// Stores this activity in a static field of the socket helper, replacing whichever
			// screen set it before.
			UtilsSocket.contextActual =this;
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setDisplayUseLogoEnabled(true);
			getSupportActionBar().setTitle(getResources().getString(R.string.foto_completa));
			getSupportActionBar().setLogo(R.drawable.transparencia);
			
			File cacheDir = StorageUtils.getOwnCacheDirectory(getApplicationContext(),"/MasterChef/.nomedia/");
			
			// Loader images are cached in memory and on disk under cacheDir, and the placeholder
			// drawable is shown while a load runs.
			DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc().showStubImage(R.drawable.placeholder)
			.build();
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())         
			.threadPoolSize(10)
			.memoryCacheExtraOptions(480, 800)
			.memoryCache(new WeakMemoryCache())
			.discCache(new UnlimitedDiscCache(cacheDir))
			.defaultDisplayImageOptions(defaultOptions)
			.build();
			ImageLoader.getInstance().init(config);
			
			Bundle parametros = this.getIntent().getExtras();
			if(parametros != null){
				foto =  parametros.getString("foto");
				fotoByte =  parametros.getByteArray("fotoBytes");
			}
			imagen =  (ImageView) this.findViewById(R.id.fotoCompleta);
			// The byte path is taken only when getString returns null, for example when extras
			// exist but carry no "foto" key; with no extras at all, foto keeps its initial empty
			// string and goes to the loader.
			if(foto == null)
				imagen.setImageBitmap(BitmapFactory.decodeByteArray(fotoByte, 0, fotoByte.length));
			else 
				ImageLoader.getInstance().displayImage(foto, imagen);	
			
			imagen.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});
		}
}
