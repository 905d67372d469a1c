/*
 * Binds a list of JuegoPique challenges to rows of one shared layout. Each item's numeric status
 * picks one of two view types, so dimmed rows and normal rows are recycled separately. The
 * constructor configures the process-wide ImageLoader singleton, and getView asks that same
 * singleton for each row's image from Utils.urlImage plus the item's image name. During binding,
 * each item's selected flag is rewritten by comparing its id with posJuego, and the tick container
 * is shown only for the matching item.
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
import java.lang.reflect.Field;
import java.util.ArrayList;

public class ArrayListJuegoPiqueAdapter extends ArrayAdapter<JuegoPique>{

    private ArrayList<JuegoPique> retos;
    private LayoutInflater inflater;
    /**
     * Id of the challenge to mark as chosen. It is compared with Integer.parseInt of each item's
     * id, so item ids must be numeric strings.
     */
    private int  posJuego;
    private String tipol;
	
	
    static class ViewHolder {
		 public TextView nombre;
		 public TextView descripcion;
		 public TextView puntos;
		 public ImageView imageTipo;
		 public ImageView imageView;
		 public RelativeLayout regalo;	
		 public LinearLayout ll_puno;
    }
    
    public ArrayListJuegoPiqueAdapter(Activity context, ArrayList<JuegoPique> retos, int  posJuego) {
		super(context, R.layout.lista_juegopiques, retos);
        this.retos = retos;
		inflater = context.getLayoutInflater();
		this.posJuego = posJuego;
		
		
		
		// Create global configuration and initialize ImageLoader with this
		// configuration
		File cacheDir = StorageUtils.getOwnCacheDirectory(
				context.getApplicationContext(), "/MasterChef/.nomedia/");
		
		
		
		// Crea diferente configuracion par imagebloader
		DisplayImageOptions options = new DisplayImageOptions.Builder()
        .cacheInMemory()
        .cacheOnDisc()
       
        .showStubImage(R.drawable.placeholder)
        .build();

		// Sets up to 10 loader threads, caps decoded images in memory at 480x800, uses a weakly
		// referenced memory cache and an unbounded disk cache in the MasterChef folder. The
		// options become the default for any displayImage call that passes none, as getView does.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context.getApplicationContext())
				.threadPoolSize(10)
				.memoryCacheExtraOptions(480, 800)
				.memoryCache(new WeakMemoryCache())
				.discCache(new UnlimitedDiscCache(cacheDir))
				.defaultDisplayImageOptions(options).build();

		// ImageLoader is a singleton, so this configuration applies to every caller in the
		// process, not just this adapter.
		ImageLoader.getInstance().init(config);
		
	}

    @Override
    public int getItemViewType(int position) {
    	JuegoPique reto = retos.get(position);
    	// Status "0" gives type 0 and any other number gives type 1, so "0" gives 0 and "3" gives
    	// 1. A non-numeric status throws NumberFormatException from parseInt.
    	if(Integer.parseInt(reto.getStatus())==0){
        	return 0;
    	}else{
    		return 1;
    	}
    }

    @Override
    public int getViewTypeCount() {
        // Must match the two values getItemViewType returns, so that ListView keeps one recycle
        // pool per type.
        return 2;
    }
    
    

	
@Override
public View getView(int position, View convertView, ViewGroup parent) {
	JuegoPique reto = retos.get(position);
	tipol = reto.getTipo();
	Class res = R.drawable.class;
	try {
	    Field field = res.getDeclaredField(tipol);
	    int drawableId = field.getInt(null);
	} catch (Exception e1) {
	 
	}
	int type = getItemViewType(position);
	ViewHolder holder;
	if (convertView == null) {

		holder = new ViewHolder();
		
		 switch (type) {
        case 0: 
     	   
        	convertView = inflater.inflate(R.layout.lista_juegopiques, null);

           
            holder.nombre = (TextView) convertView
             		.findViewById(R.id.textoEvento);
           
            holder.descripcion = (TextView) convertView
            		.findViewById(R.id.textoEvento1);
           
            holder.imageView = (ImageView) convertView
            		.findViewById(R.id.imagenListaReto);
        
            holder.ll_puno = (LinearLayout) convertView.findViewById(R.id.juegoPiqueTick);
        	

            break;
        case 1: 

        	convertView = inflater.inflate(R.layout.lista_juegopiques, null);
        	
        	 holder.nombre = (TextView) convertView
              		.findViewById(R.id.textoEvento);
             
             holder.descripcion = (TextView) convertView
            		 .findViewById(R.id.textoEvento1);
           
             holder.imageView = (ImageView) convertView
        		.findViewById(R.id.imagenListaReto);
             
             holder.ll_puno = (LinearLayout) convertView.findViewById(R.id.juegoPiqueTick);
            break;
    }
    	
           
			convertView.setTag(holder);
	} else {
		
			holder = (ViewHolder) convertView.getTag();
	}
	switch (type) {
    case 0: 

        	holder.nombre.setText(reto.getNombre());
    

        	holder.descripcion.setText(reto.getDescripcion());
			
    			// Alpha 125 of 255 half-dims the image of status-0 rows. Because recycling is per
    			// type, these dimmed views are never handed back for type 1 rows, which never
    			// reset alpha.
    			holder.imageView.setAlpha(125);

        break;
    case 1: 
    		
        	holder.nombre.setText(reto.getNombre());
        	holder.descripcion.setText(reto.getDescripcion());
        	
        break;
}
	// The flag stored on the item is overwritten on every bind, so the tick shows only when the id
	// equals posJuego. With posJuego 4, id "4" gives selected 1 and VISIBLE, and id "7" gives 0
	// and INVISIBLE.
	if(posJuego == Integer.parseInt(reto.getId())){
		holder.ll_puno.setVisibility(View.VISIBLE);
		reto.setSelected(1);
	}else{
		reto.setSelected(0);
	}

if(reto.getSelected() == 1){
	holder.ll_puno.setVisibility(View.VISIBLE);
}else{
	holder.ll_puno.setVisibility(View.INVISIBLE);
}
    // Uses the constructor's default options, so the placeholder stays until the image arrives.
    ImageLoader.getInstance().displayImage(Utils.urlImage+reto.getImagen(), holder.imageView);

return convertView;    
}
}
