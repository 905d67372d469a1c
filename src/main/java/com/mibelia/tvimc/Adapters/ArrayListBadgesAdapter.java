/*
 * Binds Badget items to rows that show the badge image, its title and a circular progress layout
 * filled from the badge's progress value. The constructor sets up the ImageLoader singleton with a
 * generic badge stub image before getView uses it. getView reuses rows through a ViewHolder kept
 * as the view's tag.
 */
package com.mibelia.tvimc.Adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibelia.tvimc.Customs.LayoutCircle;
import com.mibelia.tvimc.Objects.Badget;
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

public class ArrayListBadgesAdapter extends ArrayAdapter<Badget> {

	private ArrayList<Badget> badges;
	private LayoutInflater inflater;
	/**
	 * These options are shared by every row; the stub image generica_badge shows while a badge
	 * image loads.
	 */
	private final DisplayImageOptions defaultOptions;

	public ArrayListBadgesAdapter(Activity contexto, ArrayList<Badget> badges){

		super(contexto,R.layout.lista_badges,badges);
		this.badges = badges;
		inflater = contexto.getLayoutInflater();

		File cacheDir1 = StorageUtils.getOwnCacheDirectory(contexto.getApplicationContext(), "/MasterChef/.nomedia/");

		defaultOptions = new DisplayImageOptions.Builder()
				.cacheInMemory()
				.cacheOnDisc()
				.showStubImage(R.drawable.generica_badge)
				.build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(contexto.getApplicationContext())
				.threadPoolSize(10)
				.memoryCacheExtraOptions(480, 800)
				.memoryCache(new WeakMemoryCache())
				.discCache(new UnlimitedDiscCache(cacheDir1))
				.defaultDisplayImageOptions(defaultOptions)
				.build();

		// This applies the configuration to the global ImageLoader singleton that every row's
		// displayImage call goes through.
		ImageLoader.getInstance().init(config);



	}


	static class ViewHolder{

		public TextView titulo;
		public ImageView imageView;
        public LayoutCircle rl_progres;
        public TextView txt_progres;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {


		ViewHolder holder;
		if(convertView == null){

			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.lista_badges, null);
			holder.imageView = (ImageView)convertView.findViewById(R.id.badget);
			holder.titulo = (TextView)convertView.findViewById(R.id.textoEvento);
            holder.rl_progres = (LayoutCircle) convertView.findViewById(R.id.rl_badget);
            holder.txt_progres = (TextView) convertView.findViewById(R.id.txt_badget);
			convertView.setTag(holder);


		}
		else{

			holder=(ViewHolder)convertView.getTag();
		}
		// The URL is Utils.urlImage plus the badge's url value.
		ImageLoader.getInstance().displayImage(Utils.urlImage+badges.get(position).getUrl(), holder.imageView,defaultOptions);
		
		holder.titulo.setText(badges.get(position).getTitulo());

        holder.rl_progres.setProgress(badges.get(position).getProgres());

        // The percentage label appears only for progress strictly between 0 and 100. For example,
        // 45 shows "45%", while 0 or 100 hide the label and leave only the circle. The else branch
        // is needed so a recycled row never keeps a label from another badge.
        if(badges.get(position).getProgres()>0 && badges.get(position).getProgres()<100){
            holder.txt_progres.setVisibility(View.VISIBLE);
            holder.txt_progres.setText(badges.get(position).getProgres()+"%");
        }else {
            holder.txt_progres.setVisibility(View.GONE);
        }
		return convertView;
	}
}
