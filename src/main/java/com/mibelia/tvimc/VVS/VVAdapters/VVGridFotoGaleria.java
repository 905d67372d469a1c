/*
 * Fills a grid with one cell per FotoGaleriasItem from a fixed cell layout. Each recycled cell
 * keeps its image and title views in a ViewHolder tag, and each getView call rebinds them to the
 * gallery at that index and loads the cover with Picasso.
 */
package com.mibelia.tvimc.VVS.VVAdapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibelia.tvimc.R;
import com.mibelia.tvimc.VVS.Parcelables.FotoGaleriasItem;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Grid of photo galleries: one square cell per gallery with its cover (getImage()) and title
 * (getTitulo()). Positions are indices of the list.
 */
public class VVGridFotoGaleria extends BaseAdapter {

	private final Context context;
	/**
	 * Held by reference, so changes to the caller's list show after notifyDataSetChanged.
	 */
	private final ArrayList<FotoGaleriasItem> galerias;
	private final LayoutInflater inflater;

	public VVGridFotoGaleria(Context context, ArrayList<FotoGaleriasItem> galerias) {
		this.context = context;
		this.galerias = galerias;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return galerias.size();
	}

	@Override
	public FotoGaleriasItem getItem(int position) {
		return galerias.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// Inflated with the parent for its layout params but not attached, as the grid adds
			// the cell itself.
			convertView = inflater.inflate(R.layout.vv_grid_foto_galeria_celda, parent, false);
			holder = new ViewHolder();
			holder.imagen = (ImageView) convertView.findViewById(R.id.vv_galeria_imagen);
			holder.titulo = (TextView) convertView.findViewById(R.id.vv_galeria_titulo);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		FotoGaleriasItem galeria = galerias.get(position);
		holder.titulo.setText(galeria.getTitulo());
		String img = galeria.getImage();
		// Null instead of an empty path keeps Picasso from throwing and leaves the placeholder in
		// the cell, also replacing a recycled cell's old cover.
		Picasso.with(context).load(img == null || img.length() == 0 ? null : img)
				.placeholder(R.drawable.placeholder).into(holder.imagen);
		return convertView;
	}

	static class ViewHolder {
		ImageView imagen;
		TextView titulo;
	}
}
