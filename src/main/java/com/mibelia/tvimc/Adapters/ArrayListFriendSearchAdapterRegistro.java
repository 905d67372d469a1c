/*
 * Lists found friends with name, avatar and a button. A click passes the row's Amigo straight to
 * padre.refreshListView, with no network call. The constructor keeps the caller's list and
 * listener and configures the shared ImageLoader singleton; getView inflates or reuses rows
 * through a ViewHolder.
 */
package com.mibelia.tvimc.Adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mibelia.tvimc.Interfaces.RefreshListView;
import com.mibelia.tvimc.Objects.Amigo;
import com.mibelia.tvimc.R;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * E must implement RefreshListView; its refreshListView receives the clicked friend.
 */
public class ArrayListFriendSearchAdapterRegistro<E extends RefreshListView> extends ArrayAdapter<Amigo>{

	private LayoutInflater inflater;
	private ArrayList<Amigo> amigos;
	private DisplayImageOptions defaultOptions;
	private E padre;

	
	//Constructor de la clase
	public ArrayListFriendSearchAdapterRegistro(Activity context,ArrayList<Amigo> amigos, E padre){
		super(context, R.layout.lista_friends_search_amigos,amigos);
		this.amigos = amigos;
		this.padre = padre;
		inflater = context.getLayoutInflater();
		
		File cacheDir = StorageUtils.getOwnCacheDirectory(context.getApplicationContext(), "/MasterChef/.nomedia/");
				
		// This local variable is the one passed to the loader configuration below as its default
		// display options.
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
				.cacheInMemory()
				.cacheOnDisc()
				.showStubImage(R.drawable.tapface)
				.build();
								
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context.getApplicationContext())
				.threadPoolSize(10)
				.memoryCacheExtraOptions(480, 800)
				.memoryCache(new WeakMemoryCache())		
				.discCache(new UnlimitedDiscCache(cacheDir))
				.defaultDisplayImageOptions(defaultOptions)
				.build();			
								
		// Same global ImageLoader setup as the other friend adapters: ten threads, weak memory
		// cache and unbounded disc cache.
		ImageLoader.getInstance().init(config);
	}
	
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;

		ViewHolder holder;
		if (rowView == null) {
			rowView = inflater.inflate(R.layout.lista_friends_search_amigos, null);
			// Do some initialization
			
			holder = new ViewHolder();
			holder.tv = (TextView) rowView.findViewById(R.id.namefriend);
			holder.iv = (ImageView) rowView.findViewById(R.id.imagenFriend);
			holder.button = (Button)rowView.findViewById(R.id.button_find_friends_search);
			holder.pb = (ProgressBar)rowView.findViewById(R.id.pb_find_friends_search);
			
			// Effectively final reference that the anonymous listener can capture, since holder is
			// assigned on two branches.
			ViewHolder clickHolder = holder;
			
			holder.button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// Reads amigoBorrar at click time, so a recycled row reports the friend it is
					// showing now.
					padre.refreshListView(clickHolder.amigoBorrar);								
				
				}
			});
			
			rowView.setTag(holder);
		} 
		else {
			holder = (ViewHolder) rowView.getTag();
		}
		Amigo amigo = amigos.get(position);

		
		ImageLoader.getInstance().displayImage(amigo.getImage(), holder.iv,defaultOptions);
		// Updated on each bind for the click listener above.
		holder.amigoBorrar = amigos.get(position);
		holder.tv.setText(amigos.get(position).getNombre());
		
		return rowView;
	}
	
	static class ViewHolder {
		public TextView tv;
		public TextView tv1;
		public TextView tv2;
		public ImageView iv;
		public ProgressBar pb;
		public Amigo amigoBorrar;
		public Button button;
	}
}
