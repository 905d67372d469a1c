/*
 * Shows a list of Amigo friends, each with name, points, wins and losses, and marks with a tick
 * every friend whose numeric id equals the posAmigo given to the constructor. Friends with status
 * 0 or 2 are type 0 and get a dimmed avatar; all others are type 1. Both types inflate the same
 * layout and fill the same ViewHolder fields. The constructor also configures the shared
 * ImageLoader singleton used for the avatars.
 */
package com.mibelia.tvimc.Adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

public class ArrayListFriendAdapterPique extends ArrayAdapter<Amigo> {
	private LayoutInflater inflater;
	private ArrayList<Amigo> amigos;
	private DisplayImageOptions defaultOptions;
	/**
	 * Id of the friend to mark. It is compared with each Amigo id parsed as an int.
	 */
	private int posAmigo;
	
	//Constructor de la clase
		public ArrayListFriendAdapterPique(Activity context,ArrayList<Amigo> amigos, int posAmigo){
			super(context, R.layout.lista_friends_pique,amigos);
			this.amigos = amigos;
			this.inflater = context.getLayoutInflater();
			this.posAmigo = posAmigo;
			
			File cacheDir = StorageUtils.getOwnCacheDirectory(context.getApplicationContext(), "/MasterChef/.nomedia/");
					
			defaultOptions = new DisplayImageOptions.Builder()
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
			// cache, unbounded disc cache and the tapface stub image.
			ImageLoader.getInstance().init(config);
		}
		
		@Override
		public int getItemViewType(int position) {
			Amigo amigo = amigos.get(position);
			// Example: status 0 or 2 gives type 0; status 1 or 3 gives type 1.
			return (amigo.getStatus() == 0 || amigo.getStatus() == 2) ? 0 : 1;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
						
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				// Both types use lista_friends_pique, so the two cases below look up the same
				// views.
				convertView = inflater.inflate(R.layout.lista_friends_pique, null);
				switch (type) {
					case 0:
					// Do some initialization
					
					holder.tv = (TextView) convertView.findViewById(R.id.namefriend);
					holder.tv2 = (TextView) convertView.findViewById(R.id.pointsfriend);
					holder.iv = (ImageView) convertView.findViewById(R.id.imagenFriend);
					holder.rl = (RelativeLayout) convertView.findViewById(R.id.rl_amigosPique);
					holder.ll_tick = (LinearLayout) convertView.findViewById(R.id.juegoPiqueTick);
					holder.partGana = (TextView) convertView.findViewById(R.id.partGana);
					holder.partPerd = (TextView) convertView.findViewById(R.id.partPerd);

					break;
					case 1:
					holder.tv = (TextView) convertView.findViewById(R.id.namefriend);
					holder.tv2 = (TextView) convertView.findViewById(R.id.pointsfriend);
					holder.iv = (ImageView) convertView.findViewById(R.id.imagenFriend);
					holder.rl = (RelativeLayout) convertView.findViewById(R.id.rl_amigosPique);
					holder.ll_tick = (LinearLayout) convertView.findViewById(R.id.juegoPiqueTick);
					holder.partGana = (TextView) convertView.findViewById(R.id.partGana);
					holder.partPerd = (TextView) convertView.findViewById(R.id.partPerd);
					break;
				}
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
				// Nothing to do as no click listener used
			}
			Amigo amigo =  amigos.get(position);			
			switch (type) {
				case 0:
					holder.tv.setText(amigo.getNombre());
					holder.tv2.setText(amigo.getPuntos() + "");
					// ImageView.setAlpha(int) takes 0 to 255, so 100 draws the avatar at about 40%
					// opacity.
					holder.iv.setAlpha(100);				
					break;
				case 1:				 
					holder.tv.setText(amigo.getNombre());
					holder.tv2.setText(amigo.getPuntos() + "");		     
		     break;
		   }
			// Wins and losses are shown for both types.
			holder.partGana.setText(amigo.getVictorias()+"");
			holder.partPerd.setText(amigo.getDerrotas()+"");
			// The level is rewritten on the Amigo itself on every bind. Example: posAmigo 42 with
			// id "42" gives level 1 and a visible tick; id "7" gives level 0. getId must hold a
			// decimal integer, or parseInt throws NumberFormatException.
			if(posAmigo == Integer.parseInt(amigo.getId())){
				amigo.setLevel(1);
			}else{
				amigo.setLevel(0);
			}
			if(amigo.getLevel() == 1){
				holder.ll_tick.setVisibility(LinearLayout.VISIBLE);
			}else{
				// INVISIBLE, unlike GONE, keeps the tick's space in the layout.
				holder.ll_tick.setVisibility(LinearLayout.INVISIBLE);
			}
			ImageLoader.getInstance().displayImage(amigo.getImage(), holder.iv,defaultOptions);
			return convertView;
		}

		static class ViewHolder {
			public TextView tv;
			public TextView tv1;
			public TextView tv2;
			public ImageView iv;
			public RelativeLayout rl;
			public LinearLayout ll_tick;
			public TextView partGana;
			public TextView partPerd;			
		} 
}
