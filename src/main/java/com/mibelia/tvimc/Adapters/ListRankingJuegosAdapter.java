/*
 * Lists JuegoPique entries with their name, description and a remote image. The constructor
 * configures the shared Universal Image Loader singleton. getView then relies on that setup to
 * fetch each picture from Utils.urlImage plus the entry's image path, caching it in memory and on
 * disk.
 */
package com.mibelia.tvimc.Adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibelia.tvimc.Objects.JuegoPique;
import com.mibelia.tvimc.R;
import com.mibelia.tvimc.Utilities.Utils;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;

public class ListRankingJuegosAdapter extends ArrayAdapter<JuegoPique> {
	private final DisplayImageOptions defaultOptions;
	private LayoutInflater inflater;
	private ArrayList<JuegoPique> juegos;
	
	public ListRankingJuegosAdapter(Activity context, ArrayList<JuegoPique> juegos){
		super(context, R.layout.lista_ranking_juegos,juegos);
		this.juegos = juegos;
		this.inflater = context.getLayoutInflater();
		// The disk cache lives in an app-owned directory under this relative path;
		// UnlimitedDiscCache sets no size limit on it.
		File cacheDir = StorageUtils.getOwnCacheDirectory(context.getApplicationContext(), "/MasterChef/.nomedia/");
		// These defaults apply to every displayImage call made without explicit options: cache in
		// memory and on disk, and show R.drawable.placeholder until the download completes.
		defaultOptions = new DisplayImageOptions.Builder()
			.cacheInMemory()
			.cacheOnDisc()
			.showStubImage(R.drawable.placeholder)
			.build();
		
		// Ten loader threads. Images kept in memory are decoded to at most 480x800 and held
		// through weak references, so the garbage collector can drop them.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context.getApplicationContext())
			.threadPoolSize(10)
			.memoryCacheExtraOptions(480, 800)
			.memoryCache(new WeakMemoryCache())
			.discCache(new UnlimitedDiscCache(cacheDir))
			.defaultDisplayImageOptions(defaultOptions)
			.build();
		
		// Initializes the process-wide singleton, so this configuration also governs displayImage
		// calls made elsewhere.
		ImageLoader.getInstance().init(config);
	}
	
	static class ViewHolder {
        public TextView tv;
		public TextView tv1;
		public ImageView iv;
    };
	
	
	   @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        
		    View rowView = convertView;
		
		    ViewHolder holder = null;
	    	
		    // Rows are inflated and their three child views looked up only once; recycled rows
		    // reuse the ViewHolder stored in the tag.
		    if (rowView == null) {
	            LayoutInflater inflater = this.inflater;
	            rowView = inflater.inflate(R.layout.lista_ranking_juegos, null);
	 
	            /* Generate a ViewHolder and store it with the row */
	            holder = new ViewHolder();
	            holder.tv = (TextView) rowView.findViewById(R.id.titulo);
	            holder.tv1 = (TextView) rowView.findViewById(R.id.desc);
	            holder.iv = (ImageView) rowView.findViewById(R.id.imagen);
	            
	            rowView.setTag(holder);
	        } else {
	            holder = (ViewHolder) rowView.getTag();
	        }
	        
	        JuegoPique pique = juegos.get(position);
	        
        	holder.tv.setText(pique.getNombre());
        	holder.tv1.setText(pique.getDescripcion());
        	
	        // Loads asynchronously into the reused ImageView, showing the stub image until the
	        // picture arrives.
	        ImageLoader.getInstance().displayImage(Utils.urlImage + pique.getImagen(), holder.iv);
	 
	        return rowView;
	    }
}
