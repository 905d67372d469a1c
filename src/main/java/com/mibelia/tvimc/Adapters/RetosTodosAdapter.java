/*
 * Binds RetoPremio items to rows that alternate between two layouts by position parity, each row
 * caching its child views in a ViewHolder tag. The constructor opens two private preference files
 * and configures the process-wide ImageLoader singleton. getView then uses the stored
 * defaultOptions to fetch each item's image with a placeholder stub. Every inflated row goes into
 * views in creation order, which getViewAtIndex reads back.
 */
package com.mibelia.tvimc.Adapters;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.espiandev.showcaseview.ShowcaseView;
import com.mibelia.tvimc.Objects.RetoPremio;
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

public class RetosTodosAdapter extends ArrayAdapter<RetoPremio> {
	private ArrayList<RetoPremio> retos;
	private LayoutInflater inflater;
	private Activity context;
	private final DisplayImageOptions defaultOptions;
	private ArrayList<View> views = new ArrayList<View>();
	/**
	 * This field is static, so one ShowcaseView is shared by every instance. It must be assigned
	 * before hideSv runs, or that call throws NullPointerException.
	 */
	public static ShowcaseView sv;
	private final SharedPreferences settingsTuto;
	private final SharedPreferences.Editor editorTuto;
	private SharedPreferences settings;
	private SharedPreferences.Editor editor;

	public RetosTodosAdapter(Activity context, ArrayList<RetoPremio> retos) {
		super(context, R.layout.lista_retos_todos, retos);
		this.retos = retos;
		inflater = context.getLayoutInflater();
		this.context = context;
		// settings and settingsTuto open the private files "preferences" and
		// "preferences_tutorial". Their editors are created once and kept for the adapter's
		// lifetime.
		settings = context.getSharedPreferences("preferences",
				context.MODE_PRIVATE);
		editor = settings.edit();
		settingsTuto = context.getSharedPreferences("preferences_tutorial",
				context.MODE_PRIVATE);
		editorTuto = settingsTuto.edit();
		File cacheDir = StorageUtils.getOwnCacheDirectory(
				context.getApplicationContext(), "/MasterChef/.nomedia/");

		// Kept in the final field so each displayImage call in getView shows the placeholder while
		// loading and caches the result both in memory and on disc.
		defaultOptions = new DisplayImageOptions.Builder().cacheInMemory()
				.cacheOnDisc()
				.showStubImage(R.drawable.placeholder)
				.build();

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context.getApplicationContext())
				.threadPoolSize(10)
				.memoryCacheExtraOptions(480, 800)
				.memoryCache(new WeakMemoryCache())
				.discCache(new UnlimitedDiscCache(cacheDir))
				.defaultDisplayImageOptions(defaultOptions)
				.build();

		ImageLoader.getInstance().init(config);

	}

	static class ViewHolder {
		public TextView titulo;
		public TextView descripcion;
		public ImageView imagen;
		public TextView hora;
		public LinearLayout ll;
		public ImageView alaire_banderola;
		public ImageView img_alaire;

	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Even positions are type 0 and odd positions type 1. For example, position 5 is type 1
		// and uses lista_retos_todos2.
		return position % 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();
			// Parity picks the layout at inflation. Two view types are declared, so a recycled
			// row always comes from a row of the same parity.
			if (position % 2 == 0) {
				convertView = inflater.inflate(R.layout.lista_retos_todos, null);
				views.add(convertView);
			} else {
				convertView = inflater.inflate(R.layout.lista_retos_todos2, null);
				views.add(convertView);
			}

			holder.imagen = (ImageView) convertView.findViewById(R.id.imagen);
			holder.titulo = (TextView) convertView.findViewById(R.id.titulo);
			holder.descripcion = (TextView) convertView.findViewById(R.id.desc);
			holder.hora = (TextView) convertView.findViewById(R.id.hora);
			holder.ll = (LinearLayout) convertView.findViewById(R.id.ll);
			holder.alaire_banderola = (ImageView) convertView.findViewById(R.id.alaire_banderola); 
			holder.img_alaire = (ImageView) convertView.findViewById(R.id.img_alaire);


			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// getImg is always treated as a path under Utils.urlImage. Loading is asynchronous, so the
		// stub shows until the picture arrives.
		ImageLoader.getInstance().displayImage(Utils.urlImage+retos.get(position).getImg(), holder.imagen, defaultOptions);

		holder.titulo.setText(retos.get(position).getTitulo());
		holder.descripcion.setText(retos.get(position).getDesc());
		holder.hora.setText(retos.get(position).getTime());


		// Both flag views are set on every bind. A secuencial of 0 hides them and any other value
		// shows them, so a recycled row cannot keep the banner of its previous item.
		if(retos.get(position).getSecuencial() == 0){
			holder.alaire_banderola.setVisibility(View.GONE);
			holder.img_alaire.setVisibility(View.GONE);
		} else {
			holder.alaire_banderola.setVisibility(View.VISIBLE);
			holder.img_alaire.setVisibility(View.VISIBLE);
		}

		return convertView;

	}

	public static void hideSv() {
		sv.hide();

	}


	/**
	 * The index follows creation order across both layouts, not the adapter position. Out-of-range
	 * indexes throw IndexOutOfBoundsException.
	 */
	public View getViewAtIndex(int index) {
		return views.get(index);
	}
}
