package com.mibelia.tvimc.Adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mibelia.tvimc.Objects.User;
import com.mibelia.tvimc.R;
import com.mibelia.tvimc.Utilities.Utils;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class ArrayListChatGeneral extends ArrayAdapter<User> {

	private ArrayList<User> amigos;
	private Activity context;
	private LayoutInflater inflater;
	private DisplayImageOptions defaultOptions;

	public ArrayListChatGeneral(Activity contexto, ArrayList<User> amig) {

		super(contexto, R.layout.lista_chat_general, amig);
		this.amigos = amig;
		this.context = contexto;
		inflater = contexto.getLayoutInflater();

		File cacheDir1 = StorageUtils.getOwnCacheDirectory(contexto.getApplicationContext(), "/MasterChef/.nomedia/");
		defaultOptions = new DisplayImageOptions.Builder()
				.cacheInMemory()
				.cacheOnDisc()
				.showStubImage(R.drawable.tapface)
				.build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(contexto.getApplicationContext())
				.threadPoolSize(10)
				.memoryCacheExtraOptions(480, 800)
				.memoryCache(new WeakMemoryCache())
				.discCache(new UnlimitedDiscCache(cacheDir1))
				.defaultDisplayImageOptions(defaultOptions)
				.build();
		ImageLoader.getInstance().init(config);
	}


	static class ViewHolder{

		public TextView tv;
		public TextView tv1;
		public TextView tv2;
		public ImageView iv;
		public RelativeLayout rl;
		public TextView tv3; 
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent){

		ViewHolder holder;

		if(convertView == null){

			convertView = inflater.inflate(R.layout.lista_chat_general, null);
			holder = new ViewHolder();
			holder.tv  = (TextView)convertView.findViewById(R.id.nombre);
			holder.tv2 = (TextView)convertView.findViewById(R.id.texto);
			holder.tv1 = (TextView)convertView.findViewById(R.id.hora);
			holder.tv3 = (TextView)convertView.findViewById(R.id.num_msg);
			holder.iv  = (ImageView)convertView.findViewById(R.id.imagen);
			holder.rl  = (RelativeLayout)convertView.findViewById(R.id.rl_msg);
			convertView.setTag(holder);

		}
		else{

			holder =(ViewHolder)convertView.getTag();

		}

		User amigo = amigos.get(position);
		ImageLoader.getInstance().displayImage(Utils.urlImage + amigo.getImage(), holder.iv, defaultOptions);
		SimpleDateFormat sdf	 = new SimpleDateFormat("HH:mm", Locale.getDefault());
		long		     dato= (long)amigo.getLastTimeComent();
		Date		     cal = new Date(dato);
		String 			 s   = sdf.format(cal);

		holder.tv.setText(amigo.getName());
		holder.tv2.setText(""+amigo.getLasText());

		if(amigo.getLastTimeComent()!=0){

			holder.tv1.setText(s);
		}
		else{
			holder.tv1.setText("");
		}
		if(amigo.getStatus()!=0){

			holder.tv1.setText(context.getResources().getString(R.string.en_linea));
		}

		if(amigo.getBadges().equals("0")){

			holder.rl.setVisibility(View.GONE);
		}
		else{

			holder.tv3.setText(amigo.getBadges());
		}
		return convertView;
	}  
}
