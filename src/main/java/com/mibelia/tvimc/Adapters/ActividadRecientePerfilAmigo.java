/*
 * Turns a list of NotificacionEspecial entries into the rows of a friend's recent-activity list.
 * Entries whose tipo is 8 get a separate row layout with no data bound to it. All other entries
 * show a description, an image and a date, and the first, middle and last rows get top, center and
 * bottom backgrounds so the rows read as one boxed list. The constructor sets up the ImageLoader
 * singleton, which getView later uses to fetch each row image from Utils.urlImage plus the entry's
 * image path.
 */
package com.mibelia.tvimc.Adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mibelia.tvimc.Customs.Notificacion;
import com.mibelia.tvimc.Objects.NotificacionEspecial;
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

public class ActividadRecientePerfilAmigo extends ArrayAdapter<NotificacionEspecial> {

	private Activity context;
	/**
	 * This is the same list handed to super, so a position indexes the same entry here and in the
	 * ArrayAdapter.
	 */
	private ArrayList<NotificacionEspecial> amigos;
	private LayoutInflater inflater;
	private DisplayImageOptions defaultOptions;
	
	public ActividadRecientePerfilAmigo(Activity contexto, ArrayList<NotificacionEspecial> actividadRecienteFinal) {
		
		super(contexto, R.layout.lista_friends_acti_reciente, actividadRecienteFinal);
		amigos = actividadRecienteFinal;
		inflater = contexto.getLayoutInflater();
		context = contexto;
		
		// The cache goes to a folder under the app's own cache directory, and the configuration is
		// applied to the global ImageLoader singleton, not to this adapter alone.
		File cacheDir1 = StorageUtils.getOwnCacheDirectory(contexto.getApplicationContext(), "/MasterChef/.nomedia/");
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
				.cacheInMemory()
				.cacheOnDisc()
				.showStubImage(R.drawable.placeholder)
				.build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(contexto.getApplicationContext())
				.threadPoolSize(10)
				.memoryCacheExtraOptions(480, 800)
				.memoryCache(new WeakMemoryCache())
				.discCache(new UnlimitedDiscCache(cacheDir1))
				.defaultDisplayImageOptions(defaultOptions)
				.build();
		// init runs each time an adapter is built, and the other classes here repeat it with the
		// same settings.
		ImageLoader.getInstance().init(config);
	}

	  @Override
	  public int getItemViewType(int position) {
		  // tipo 8 maps to view type 1 (lista_mas_items) and anything else to 0, which must stay
		  // within the two types declared by getViewTypeCount so a recycled convertView always
		  // matches its row's layout.
		  return this.amigos.get(position).getTipo()!=8?0:1;
	  }
	  
	  @Override
	  public int getViewTypeCount() {
	    return 2;
	  }

	  static class ViewHolder {
	    public TextView tv;
	    public TextView tv2;
	    public TextView tv3;
	    public TextView fecha;
	    public ImageView iv2;
	    public ImageView iv;
	    public ImageView flecha;
	    public ImageView tipo;
	    public RelativeLayout cajaGenreal;
	    public ImageView linea_bot;

	  }
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		int type = getItemViewType(position);
		 View rowView = convertView;
		 ViewHolder holder;
		 
		 // Only type 0 rows fill the holder's views; a type 1 row still stores an empty holder as
		 // its tag, and the binding code below reads holder fields only when type is 0.
		 if (rowView == null) {
			 holder=new ViewHolder();
		     switch(type){
		     case 0:
		     rowView = this.inflater.inflate(R.layout.lista_friends_acti_reciente, null);
			 holder = new ViewHolder();
		     holder.tv = (TextView)rowView.findViewById(R.id.namefriend);
		     holder.iv = (ImageView)rowView.findViewById(R.id.imagenFriend);
		     holder.cajaGenreal=(RelativeLayout)rowView.findViewById(R.id.listevent);
		     holder.linea_bot = (ImageView)rowView.findViewById(R.id.img_linea_bot);
		     holder.fecha=(TextView)rowView.findViewById(R.id.fecha);
			break;
		     case 1:
				 rowView = this.inflater.inflate(R.layout.lista_mas_items, null);
			    break; 
		     }
			
			 rowView.setTag(holder);
		 }
		 else{
			holder = (ViewHolder) rowView.getTag();
		 }
		 
		
		Notificacion noti = amigos.get(position);
		
		
		// Position 0 is checked before the last position, so a list with a single entry gets the
		// top style. The top row's margin of 20 is in raw pixels, while the side margins are 10 dp
		// converted through Utils.DpitoPixel.
		if(type==0){
		 if(position == 0){
				 holder.linea_bot.setVisibility(View.VISIBLE);
				 holder.cajaGenreal.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.lista_top_general));
				 RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				 params.setMargins((int)Utils.DpitoPixel(10, context), 20, (int)Utils.DpitoPixel(10, context), 0);
				 //you can set your desired margins by from dp to pixel
				 holder.cajaGenreal.setLayoutParams(params);
		 }else if(position == amigos.size()-1){
		     // The last row hides the bottom separator line. Every branch sets visibility,
		     // background and layout params because a recycled row may still carry another
		     // position's style.
		     holder.linea_bot.setVisibility(View.GONE);
			 holder.cajaGenreal.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.lista_bot_general));
			 RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			 //you can set your desired margins by from dp to pixel
			 params.setMargins((int)Utils.DpitoPixel(10, context), 0, (int)Utils.DpitoPixel(10, context), 0);
			 holder.cajaGenreal.setLayoutParams(params);
		 }else{
			 // Middle rows show the separator and use the center background with the same 10 dp
			 // side margins and no top margin.
			 holder.linea_bot.setVisibility(View.VISIBLE);
			 RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
			         RelativeLayout.LayoutParams.WRAP_CONTENT);
			 //you can set your desired margins by from dp to pixel
			 params.setMargins((int)Utils.DpitoPixel(10, context), 0, (int)Utils.DpitoPixel(10, context), 0);
			 holder.cajaGenreal.setLayoutParams(params);
			 holder.cajaGenreal.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.lista_center_general));
		 }
		}
		//*fin personalizar lista*//
		
		switch(type){
		 case 0:
			 
			 (holder.tv).setText(((NotificacionEspecial) noti).getDesc());
			 // The image URL is Utils.urlImage concatenated with the entry's image path, with no
			 // separator added.
			 ImageLoader.getInstance().displayImage(Utils.urlImage + ((NotificacionEspecial) noti).getImg(), holder.iv, defaultOptions);
			 holder.fecha.setText(((NotificacionEspecial) noti).getFecha());
		     break; 
	     }
				
		return rowView;
	}
}
