/*
 * Renders NotificacionEspecial items as rows whose background and arrow depend on status and tipo.
 * Status 0 selects the unseen styling and any other status the seen styling. Tipo 6 and 7 get a
 * plain colour and no arrow; every other tipo gets a drawable background and a visible arrow. The
 * constructor configures the process-wide ImageLoader singleton, and each row's image is loaded
 * through it from Utils.urlImage plus the item's image name.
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

public class CentroNotificacionesAdapter extends ArrayAdapter<NotificacionEspecial>{

	private Activity context;
    private ArrayList<NotificacionEspecial> amigos;
    private LayoutInflater inflater;
    private DisplayImageOptions defaultOptions;
    
    static class ViewHolder {
		 public TextView tv;
		 public TextView tv2;
		 public TextView tv3;
		 public ImageView iv;
		 public ImageView iv2;
		 public ImageView tipo;
		 public ImageView flecha;
		 public ImageView linea_bot;
         public RelativeLayout cajaGenreal;
    }
    
    public CentroNotificacionesAdapter(Activity context, ArrayList<NotificacionEspecial> amigos) {
		super(context, R.layout.lista_friends_notis, amigos);
       this.amigos = amigos;
	   inflater = context.getLayoutInflater();
	   this.context = context;
	   
		File cacheDir = StorageUtils.getOwnCacheDirectory(context.getApplicationContext(), "/MasterChef/.nomedia/");
		
		
		
		defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory()
                .cacheOnDisc()
                .showStubImage(R.drawable.placeholder)
                .build();

		// Same loader settings as the other adapters: ten threads, a 480x800 memory cap, a weak
		// memory cache and an unbounded disk cache in the shared folder.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context.getApplicationContext())
				.threadPoolSize(10)
				.memoryCacheExtraOptions(480, 800)
				.memoryCache(new WeakMemoryCache())
				.discCache(new UnlimitedDiscCache(cacheDir))
				.defaultDisplayImageOptions(defaultOptions).build();

		ImageLoader.getInstance().init(config);

		
		
	}

    


@Override
public View getView(int position, View convertView, ViewGroup parent) {


	ViewHolder holder;
	// One layout serves every row, so any recycled view can be reused here; every bind therefore
	// resets both the background and the arrow.
	if (convertView == null) {

		holder = new ViewHolder();

    	   convertView = inflater.inflate(R.layout.lista_friends_notis, null);
			holder.tv = (TextView) convertView
					.findViewById(R.id.namefriend);
			
			holder.iv = (ImageView) convertView
					.findViewById(R.id.imagenFriend);
			holder.cajaGenreal = (RelativeLayout) convertView
                	.findViewById(R.id.listevent);
			holder.linea_bot =  (ImageView) convertView
					.findViewById(R.id.img_linea_bot);
			holder.flecha = (ImageView) convertView
					.findViewById(R.id.flecha);
			convertView.setTag(holder);
	} else {
		
			holder = (ViewHolder) convertView.getTag();
	}
    


    Notificacion noti = (Notificacion)amigos.get(position);
    
    // Status 0 with tipo 6 gives the celda_no_vista colour and no arrow. Status 1 with tipo 2
    // gives the celda_noti_vista drawable and a visible arrow.
    if(((NotificacionEspecial) noti).getStatus() == 0 ){
    	if(((NotificacionEspecial) noti).getTipo() == 6 || ((NotificacionEspecial) noti).getTipo() == 7){
    		holder.cajaGenreal.setBackgroundColor(context.getResources().getColor(R.color.celda_no_vista));
    		holder.flecha.setVisibility(View.GONE);
    	}else{
    		holder.cajaGenreal.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.celda_noti_no_vista));
    		holder.flecha.setVisibility(View.VISIBLE);
    	}
    	
    }else{
    	if(((NotificacionEspecial) noti).getTipo() == 6 || ((NotificacionEspecial) noti).getTipo() == 7){
    		holder.cajaGenreal.setBackgroundColor(context.getResources().getColor(R.color.White));
    		holder.flecha.setVisibility(View.GONE);
    	}else{
    		holder.cajaGenreal.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.celda_noti_vista));
    		holder.flecha.setVisibility(View.VISIBLE);
    	}
    }

    holder.tv.setText(((NotificacionEspecial) noti).getDesc());
	// defaultOptions is passed explicitly, so the placeholder shows while the image loads.
	ImageLoader.getInstance().displayImage(Utils.urlImage+((NotificacionEspecial) noti).getImg(), holder.iv, defaultOptions);

	return convertView;    
	}


}
