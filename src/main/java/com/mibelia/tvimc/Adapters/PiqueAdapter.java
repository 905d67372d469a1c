/*
 * Binds a list of Pique records to rows of the lista_piques layout, keeping a ViewHolder in each
 * row's tag so recycled rows skip the child view lookups. The constructor configures the
 * process-wide ImageLoader singleton with a weak memory cache and an unbounded disc cache under
 * the app's own cache directory. getView then asks that instance to fetch each friend's picture
 * asynchronously. For each row, getView first writes a neutral yellow points badge, then lets the
 * pair of user and friend statuses override the badge colours and the date line. Every inflated
 * row is also appended to views, which getViewAtIndex reads back in creation order.
 */
package com.mibelia.tvimc.Adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mibelia.tvimc.Objects.Pique;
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

public class PiqueAdapter extends ArrayAdapter<Pique> {
	/**
	 * This is the same list handed to the ArrayAdapter superclass, so the position passed to
	 * getView indexes straight into it.
	 */
	private ArrayList<Pique> retos;
	private LayoutInflater inflater;
	private Activity context;
	private DisplayImageOptions defaultOptions;
	/**
	 * Holds each row view in the order it was inflated. Recycled rows are not added again, so its
	 * size counts distinct row views, not list items.
	 */
	private ArrayList<View> views;

	public PiqueAdapter(Activity context, ArrayList<Pique> retos) {
		super(context,R.layout.lista_piques, retos);
		this.retos=retos;
		this.context=context;
		inflater=context.getLayoutInflater();
			views = new ArrayList<View>();
		
		File cacheDir = StorageUtils.getOwnCacheDirectory(
				context.getApplicationContext(), "/MasterChef/.nomedia/");

		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder().cacheInMemory()
				.cacheOnDisc().showStubImage(R.drawable.placeholder).build();

		// Uses ten loader threads. Bitmaps decoded for memory are bounded to 480x800 and held
		// through weak references, while the disc cache has no size limit.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context.getApplicationContext())
				.threadPoolSize(10)
				.memoryCacheExtraOptions(480, 800)
				.memoryCache(new WeakMemoryCache())
				.discCache(new UnlimitedDiscCache(cacheDir))
				.defaultDisplayImageOptions(defaultOptions).build();

		ImageLoader.getInstance().init(config);
	}
/**
 * Caches the child views of one row. It is filled once when the row is inflated and stored as the
 * row's tag.
 */
static class ViewHolder {
	public TextView nombre;
	public TextView descripcion;
	public TextView puntos;
	public TextView fecha;

	public ImageView imageView;
	public ImageView imageTipo;
	public ImageView newPique;
	public Button cancelar;
	public RelativeLayout cajaGenreal;
	public ImageView linea_bot;
	

}
@Override
public View getView(int position, View convertView, ViewGroup parent) {
	ViewHolder holder;
	if(convertView==null){
		holder=new ViewHolder();
		convertView=inflater.inflate(R.layout.lista_piques, null);
		
		views.add(convertView);
		holder.nombre=(TextView)convertView.findViewById(R.id.textoEvento);
		holder.descripcion=(TextView)convertView.findViewById(R.id.textoEvento1);
		holder.puntos=(TextView)convertView.findViewById(R.id.textoEvento2);
		holder.fecha=(TextView)convertView.findViewById(R.id.fecha);
		holder.imageView=(ImageView)convertView.findViewById(R.id.imagenListaReto);
		holder.newPique=(ImageView)convertView.findViewById(R.id.newImage);
		holder.linea_bot=(ImageView)convertView.findViewById(R.id.img_linea_bot);
		
		
		holder.cajaGenreal=(RelativeLayout)convertView.findViewById(R.id.listevent);
		
		convertView.setTag(holder);
	}else{
		holder=(ViewHolder)convertView.getTag();
	}
	
	
	holder.descripcion.setText(retos.get(position).getJuego().getNombre());
	holder.nombre.setText(retos.get(position).getAmigo().getNombre());
	// Badge defaults are written on every bind, so a recycled row never keeps the red, green or
	// grey look of the pique it showed before. For example, 50 points reads as 50 followed by the
	// pts string on yellow.
	holder.puntos.setBackgroundColor(context.getResources().getColor(R.color.PiqueStatusAmarillo));
	holder.puntos.setTextColor(context.getResources().getColor(R.color.White));
	holder.puntos.setText(retos.get(position).getPoints()+" "+context.getResources().getString(R.string.pts));
	
	if (retos.get(position).getNuevoRecibido() == 1){
	holder.newPique.setVisibility(ImageView.VISIBLE);
	}else{
		holder.newPique.setVisibility(ImageView.GONE);
	}

	// Status 3 on both sides marks a finished pique. game_status 0 turns the badge red with a "-"
	// prefix, 1 green with "+", and 2 grey with "=". A null or any other number keeps the yellow
	// default, and non-numeric text makes parseInt throw NumberFormatException.
	if(retos.get(position).getUser_status() ==3
			&& retos.get(position).getFriend_status() == 3) {
		if(retos.get(position).getGame_status()!=null){
			if (Integer.parseInt(retos.get(position).getGame_status())==0) {
				holder.puntos.setBackgroundColor(context.getResources().getColor(R.color.PiqueStatusRojo));
				holder.puntos.setTextColor(context.getResources().getColor(R.color.PiqueLetraRojo));
				holder.puntos.setText("- "+retos.get(position).getPoints()+" "+context.getResources().getString(R.string.pts));
			
			} else if (Integer.parseInt(retos.get(position).getGame_status())==1) {
				holder.puntos.setBackgroundColor(context.getResources().getColor(R.color.PiqueStatusVerde));
				holder.puntos.setTextColor(context.getResources().getColor(R.color.PiqueLetraVerde));
				holder.puntos.setText("+ "+retos.get(position).getPoints()+" "+context.getResources().getString(R.string.pts));
				
			
			} else if (Integer.parseInt(retos.get(position).getGame_status())==2) {
				holder.puntos.setBackgroundColor(context.getResources().getColor(R.color.PiqueStatusGris));
				holder.puntos.setTextColor(context.getResources().getColor(R.color.White));
				holder.puntos.setText("= "+retos.get(position).getPoints()+" "+context.getResources().getString(R.string.pts));
			
			
			}
		}
		holder.fecha.setVisibility(View.VISIBLE);
		// Concatenating with "" turns whatever getFecha returns into text before it is shown.
		holder.fecha.setText(""+retos.get(position).getFecha());

	} else if((retos.get(position).getUser_status() ==1
			&& retos.get(position).getFriend_status() == 0)
			|| (retos.get(position).getUser_status() ==0
			&& retos.get(position).getFriend_status() == 1)){
		
		// When one side is at 1 and the other at 0, the pique is waiting for a reply, so the
		// waiting string replaces the date. Any other status pair falls through to the plain date.
		holder.fecha.setVisibility(View.VISIBLE);
		holder.fecha.setText(context.getResources().getString(R.string.esperando));
	} else {
		holder.fecha.setVisibility(View.VISIBLE);
		holder.fecha.setText(retos.get(position).getFecha());
	}

	// A picture value that already contains Utils.urlImage is loaded as is. Any other value is
	// treated as a relative path, so "a.jpg" is requested as Utils.urlImage followed by "a.jpg".
	if(retos.get(position).getAmigo().getImage().contains(Utils.urlImage)) {
		ImageLoader.getInstance().displayImage(retos.get(position).getAmigo().getImage(), holder.imageView, defaultOptions);
	} else {
		ImageLoader.getInstance().displayImage(Utils.urlImage+retos.get(position).getAmigo().getImage(), holder.imageView, defaultOptions);
	}

	
	return convertView;
	
}
/**
 * index counts inflated rows in creation order, not adapter positions. An index at or past
 * views.size() throws IndexOutOfBoundsException.
 */
public View getViewAtIndex(int index) {
	return views.get(index);
}
}
