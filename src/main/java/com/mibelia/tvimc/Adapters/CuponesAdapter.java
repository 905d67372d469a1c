package com.mibelia.tvimc.Adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibelia.tvimc.Objects.Amigo;
import com.mibelia.tvimc.R;
import com.mibelia.tvimc.Utilities.Utils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * List of the coupons won: one row (lista_recetas) per coupon with its image (getImage()) and
 * title (getNombre()). The click (open getFecha(), the coupon's url) is handled by the activity.
 */
public class CuponesAdapter extends ArrayAdapter<Amigo> {
	private final Activity context;
	private LayoutInflater inflater;
	private ArrayList<Amigo> cupones;

	public CuponesAdapter(Activity context, ArrayList<Amigo> cupones) {
		super(context, R.layout.lista_recetas, cupones);
		this.context = context;
		this.cupones = cupones;
		inflater = context.getLayoutInflater();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.lista_recetas, parent, false);
			holder.imagen = (ImageView) convertView.findViewById(R.id.picture);
			holder.titulo = (TextView) convertView.findViewById(R.id.text);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Amigo cupon = cupones.get(position);
		holder.titulo.setText(cupon.getNombre());
		// Relative image paths get the image host in front; absolute URLs are used as they are.
		String img = cupon.getImage();
		if (img == null || img.length() == 0) img = null;
		else if (!img.startsWith("http")) img = Utils.urlImage + img;
		Picasso.with(context).load(img).placeholder(R.drawable.placeholder).into(holder.imagen);
		return convertView;
	}

	static class ViewHolder {
		public ImageView imagen;
		public TextView titulo;
	}
}
