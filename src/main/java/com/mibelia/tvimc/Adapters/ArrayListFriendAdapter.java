/*
 * Binds a list of Amigo objects into list rows of two kinds: accepted friends, showing name and
 * points, and pending friend requests, showing a bold-name message with accept and reject buttons.
 * The constructor stores the caller's list and the two click listeners and configures the
 * process-wide ImageLoader singleton. getItemViewType picks the kind from getTipo. getView
 * inflates or reuses a row, styles it by its position in the list, fills in its text and starts
 * the avatar image load.
 */
package com.mibelia.tvimc.Adapters;

import android.app.Activity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mibelia.tvimc.Objects.Amigo;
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

public class ArrayListFriendAdapter extends ArrayAdapter<Amigo> {
	private LayoutInflater inflater;
	private ArrayList<Amigo> amigos;
	private Activity context;
	private DisplayImageOptions defaultOptions;
	
	// Metodos de las accionesn de los botones
	private View.OnClickListener clickAcept;
	/**
	 * The same two listeners are attached to every pending row. Each bind stores the row position
	 * as the button tag, so a listener must read getTag() to learn which friend was clicked.
	 */
	private View.OnClickListener clickRecha;
	
	//Constructor de la clase
		public ArrayListFriendAdapter(Activity context,ArrayList<Amigo> amigos, 
										View.OnClickListener clickAcept,
										View.OnClickListener clickRechazar){
			super(context, R.layout.lista_friends,amigos);
			this.amigos = amigos;
			this.context = context;
			this.clickAcept = clickAcept;
			this.clickRecha = clickRechazar;
			inflater = context.getLayoutInflater();
			
			//Inicilizacion de la lib para el manejo de la imagenes
			File cacheDir = StorageUtils.getOwnCacheDirectory(context.getApplicationContext(), "/MasterChef/.nomedia/");
					
			// Options used for every avatar: cached in memory and on disc, with the tapface
			// drawable shown until the image arrives.
			defaultOptions = new DisplayImageOptions.Builder()
					.cacheInMemory()
					.cacheOnDisc()
					.showStubImage(R.drawable.tapface)
					.build();

			// Loader settings: ten loading threads, decoded images kept in memory at up to
			// 480x800, a weak-reference memory cache and an unbounded disc cache in the directory
			// above.
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
					context.getApplicationContext())
					.threadPoolSize(10)
					.memoryCacheExtraOptions(480, 800)
					.memoryCache(new WeakMemoryCache())		
					.discCache(new UnlimitedDiscCache(cacheDir))
					.defaultDisplayImageOptions(defaultOptions)
					.build();
			// ImageLoader is a singleton, so this init concerns every user of getInstance() in the
			// app, not only this adapter.
			ImageLoader.getInstance().init(config);
		}
		
		/**
		 * Type 0 is any friend whose getTipo() is 0. Every other value, e.g. 1 or 5, maps to type
		 * 1, the pending-request row.
		 */
		@Override
		public int getItemViewType(int position) {
			Amigo amigo = amigos.get(position);
			return amigo.getTipo() == 0 ? 0 : 1;
		}
		
		/**
		 * Must equal the number of distinct values getItemViewType returns. The ListView then
		 * keeps one recycle pool per type and only hands back a convertView inflated for the same
		 * type.
		 */
		@Override
		public int getViewTypeCount() {
			return 2;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
						
			ViewHolder holder;
			// A new row is inflated and its views are looked up once, then cached in a ViewHolder
			// stored as the view's tag. Recycled rows skip the lookups.
			if (convertView == null) {
				holder = new ViewHolder();
				switch (type) {
					case 0:
						convertView = inflater.inflate(R.layout.lista_friends, null);
					// Do some initialization
						holder = new ViewHolder();
						holder.tv = (TextView) convertView.findViewById(R.id.namefriend);
						holder.tv2 = (TextView) convertView.findViewById(R.id.pointsfriend);
						holder.iv = (ImageView) convertView.findViewById(R.id.imagenFriend);
						holder.linea_bot = (ImageView) convertView.findViewById(R.id.img_linea_bot);
						holder.cajaGenreal = (RelativeLayout) convertView.findViewById(R.id.listevent);
					break;
					case 1:
						convertView = inflater.inflate(R.layout.lista_friends_pending, null);
						
						holder.tv = (TextView) convertView.findViewById(R.id.namefriend);
						holder.iv = (ImageView) convertView.findViewById(R.id.imagenFriend);
						// Pending rows fill neither tv2 nor linea_bot, so those holder fields stay
						// null and are used only when binding type 0.
						holder.cajaGenreal = (RelativeLayout) convertView.findViewById(R.id.rl_generico);
						
						holder.aceptar = (Button)convertView.findViewById(R.id.aceptar);
						holder.aceptar.setOnClickListener(clickAcept);
						holder.rechazar = (Button)convertView.findViewById(R.id.rechazar);
						holder.rechazar.setOnClickListener(clickRecha);
						
					break;
				}
				convertView.setTag(holder);
			} else {
				// The tag is always a ViewHolder, because every row this method inflates gets one
				// before it is returned.
				holder = (ViewHolder) convertView.getTag();
			}

			switch (type) {
				case 0:
					// The first, last and middle positions get the top, bottom and center
					// backgrounds. With three friends, positions 0, 1 and 2 get top, center and
					// bottom. Position 0 is tested first, so a one-item list gets the top style.
					// Positions count across the whole list, pending rows included.
					if(position==0){
						holder.linea_bot.setVisibility(View.VISIBLE);
						holder.cajaGenreal.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.lista_top_general));
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT);
						// Side margins come from Utils.DpitoPixel(10, context). The 20 for the top
						// is passed straight as pixels.
						params.setMargins((int)Utils.DpitoPixel(10,context), 20, (int)Utils.DpitoPixel(10,context), 0);
						holder.cajaGenreal.setLayoutParams(params);
						 
					}else if(position==amigos.size()-1){
						// The last row hides its bottom line image and gets no top margin.
						holder.linea_bot.setVisibility(View.GONE);
						holder.cajaGenreal.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.lista_bot_general));
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT);
						params.setMargins((int)Utils.DpitoPixel(10,context), 0, (int)Utils.DpitoPixel(10,context), 0);
						holder.cajaGenreal.setLayoutParams(params);
					}else{
						holder.linea_bot.setVisibility(View.VISIBLE);
						
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT);
						params.setMargins((int)Utils.DpitoPixel(10,context), 0, (int)Utils.DpitoPixel(10,context), 0);
						holder.cajaGenreal.setLayoutParams(params);
						holder.cajaGenreal.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.lista_center_general));
					}
					
					// Concatenating with an empty string turns the points into text for setText.
					holder.tv2.setText(amigos.get(position).getPuntos()+"");
					holder.tv.setText(amigos.get(position).getNombre());
					break;
				case 1:
					
					// Every pending row uses the top background with a top margin of
					// DpitoPixel(5), whatever its position.
					holder.cajaGenreal.setBackgroundDrawable(context.getResources().
							getDrawable(R.drawable.lista_top_general));
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					params.setMargins((int)Utils.DpitoPixel(10,context), (int)Utils.DpitoPixel(5,context), 
											(int)Utils.DpitoPixel(10,context), 0);
					holder.cajaGenreal.setLayoutParams(params);
					
					// Builds HTML with the friend's name in bold, followed by the
					// agregarte_como_amigo string. Html.fromHtml turns it into styled text.
					String resultado="<b>" + amigos.get(position).getNombre() + "</b> " +
							 context.getResources().getString(R.string.agregarte_como_amigo);
					
					holder.tv.setText(Html.fromHtml(resultado));
					// Tags are refreshed on every bind, because a recycled row may now show a
					// different position.
					holder.aceptar.setTag(position);
					holder.rechazar.setTag(position);
				 
		     break;
		   }

			// Runs for both row types after their text is bound.
			ImageLoader.getInstance().displayImage(amigos.get(position).getImage(), holder.iv,defaultOptions);
			return convertView;
		}

		static class ViewHolder {
			public TextView tv;
			public TextView tv2;
			public RelativeLayout cajaGenreal;
			public ImageView linea_bot;
			public ImageView iv;
			public Button aceptar;
			public Button rechazar;
		} 
}
