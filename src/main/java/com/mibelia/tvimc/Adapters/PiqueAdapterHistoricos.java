/*
 * Binds Pique records to rows of the lista_piques_historicos layout, styled as one card split into
 * top, centre and bottom slices. getView picks the slice background and the margins from the row's
 * position. It then clears the result fields and refills them only when both the user and the
 * friend have status 3. The constructor configures the process-wide ImageLoader singleton with a
 * weak memory cache and an unbounded disc cache, and getView asks it for each friend's picture.
 * Inflated rows are kept in views in creation order for getViewAtIndex.
 */
package com.mibelia.tvimc.Adapters;

import android.app.Activity;
import android.graphics.Color;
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

public class PiqueAdapterHistoricos extends ArrayAdapter<Pique> {
	private ArrayList<Pique> retos;
	private LayoutInflater inflater;
	private Activity context;
	private DisplayImageOptions defaultOptions;
	/**
	 * Holds every row view in inflation order. Recycled rows are not appended again.
	 */
	private ArrayList<View> views;

	public PiqueAdapterHistoricos(Activity context, ArrayList<Pique> retos) {
		super(context,R.layout.lista_piques, retos);
		this.retos=retos;
		this.context=context;
		inflater=context.getLayoutInflater();
			views = new ArrayList<View>();
		File cacheDir = StorageUtils.getOwnCacheDirectory(
				context.getApplicationContext(), "/MasterChef/.nomedia/");

		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder().cacheInMemory()
				.cacheOnDisc().showStubImage(R.drawable.placeholder).build();

		// Uses ten loader threads, memory bitmaps bounded to 480x800 behind weak references, and a
		// disc cache with no size limit.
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
 * Caches one row's child views. It is filled at inflation and kept in the row's tag.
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
		convertView=inflater.inflate(R.layout.lista_piques_historicos, null);
		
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
	// Each branch sets the background, the divider line and the margins every time, because a
	// recycled row may have shown any slice before. With three items, position 0 gets the top
	// slice with a top margin of 20, position 1 the centre slice, and position 2 the bottom slice
	// without its divider line.
	if(position==0){
		holder.linea_bot.setVisibility(View.VISIBLE);
		holder.cajaGenreal.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.lista_top_general));
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		// Side margins come from Utils.DpitoPixel(10, context) cast to int. The top margin is the
		// literal 20 and does not go through that conversion.
		params.setMargins((int) Utils.DpitoPixel(10,context), 20, (int) Utils.DpitoPixel(10,context), 0);
		holder.cajaGenreal.setLayoutParams(params);
	}else if(position == retos.size()-1){
		holder.linea_bot.setVisibility(View.GONE);
		holder.cajaGenreal.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.lista_bot_general));
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins((int) Utils.DpitoPixel(10,context), 0,(int) Utils.DpitoPixel(10,context), 0);
		holder.cajaGenreal.setLayoutParams(params);
	}else{
		holder.linea_bot.setVisibility(View.VISIBLE);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins((int) Utils.DpitoPixel(10,context), 0,(int) Utils.DpitoPixel(10,context), 0);
		holder.cajaGenreal.setLayoutParams(params);
		holder.cajaGenreal.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.lista_center_general));
	}
	
	
	holder.descripcion.setText(retos.get(position).getJuego().getNombre());
	holder.nombre.setText(retos.get(position).getAmigo().getNombre());

	// Fecha and puntos are cleared first, and only a finished pique (both statuses 3) fills them. game_status 0 shows lost
	// in red with "-", 1 won in green with "+", 2 drawn in orange with "=". Non-numeric status
	// text makes parseInt throw NumberFormatException.
	holder.fecha.setText("");
	holder.puntos.setText("");
	// Without this reset, a recycled row that last showed a finished pique would keep its coloured
	// badge for an unfinished one. The text colour is left as the previous bind set it.
	holder.puntos.setBackgroundColor(Color.TRANSPARENT);
	if(retos.get(position).getUser_status() ==3
			&& retos.get(position).getFriend_status() == 3) {
		// fecha is made visible only here. Other rows keep whatever visibility the layout or their
		// previous bind left, with empty text.
		holder.fecha.setVisibility(View.VISIBLE);
		if(retos.get(position).getGame_status()!=null){
			if (Integer.parseInt(retos.get(position).getGame_status())==0) {
				// Here fecha holds a result word instead of a date. For example, status "1" with
				// 30 points shows the won string, and "+ 30" plus the pts string on green.
				holder.fecha.setText(context.getResources().getString(R.string.perdido_gen));
				holder.puntos.setBackgroundColor(context.getResources().getColor(R.color.rojo));
				holder.puntos.setTextColor(context.getResources().getColor(R.color.White));
				holder.puntos.setText("- "+retos.get(position).getPoints()+" "+context.getResources().getString(R.string.pts));
			} else if (Integer.parseInt(retos.get(position).getGame_status())==1) {
				holder.fecha.setText(context.getResources().getString(R.string.ganado_gen));
				holder.puntos.setBackgroundColor(context.getResources().getColor(R.color.verde));
				holder.puntos.setTextColor(context.getResources().getColor(R.color.White));
				holder.puntos.setText("+ "+retos.get(position).getPoints()+" "+context.getResources().getString(R.string.pts));
				
			
			} else if (Integer.parseInt(retos.get(position).getGame_status())==2) {
				holder.fecha.setText(context.getResources().getString(R.string.empatado_gen));
				holder.puntos.setBackgroundColor(context.getResources().getColor(R.color.naranja));
				holder.puntos.setTextColor(context.getResources().getColor(R.color.White));
				holder.puntos.setText("= "+retos.get(position).getPoints()+" "+context.getResources().getString(R.string.pts));
			
			
			}
		}
	} 

	// Friend pictures that already contain Utils.urlImage load unchanged. Other values are
	// prefixed with it before loading.
	if(retos.get(position).getAmigo().getImage().contains(Utils.urlImage)) {
		ImageLoader.getInstance().displayImage(retos.get(position).getAmigo().getImage(), holder.imageView, defaultOptions);
	} else {
		ImageLoader.getInstance().displayImage(Utils.urlImage+retos.get(position).getAmigo().getImage(), holder.imageView, defaultOptions);
	}
		
	return convertView;
	
}
/**
 * The index follows the creation order of inflated rows, not the adapter position. Out-of-range
 * indexes throw IndexOutOfBoundsException.
 */
public View getViewAtIndex(int index) {
	return views.get(index);
}
}
