package com.mibelia.tvimc.Adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.mibelia.tvimc.Customs.SquareImageView;
import com.mibelia.tvimc.Objects.Amigo;
import com.mibelia.tvimc.Utilities.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * Grid of the photos sent to a reto/prueba: one square thumbnail (getImage()) per photo. The
 * ImageLoader is set up by SocialFotos; the click is handled there.
 */
public class GridFotoGaleria extends ArrayAdapter<Amigo> {
	private final Activity context;
	private ArrayList<Amigo> fotos;

	public GridFotoGaleria(Activity context, ArrayList<Amigo> fotos) {
		super(context, 0, fotos);
		this.context = context;
		this.fotos = fotos;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imagen = (ImageView) convertView;
		if (imagen == null) {
			imagen = new SquareImageView(context);
			imagen.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imagen.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		// Relative image paths get the image host in front; absolute URLs are used as they are.
		String img = fotos.get(position).getImage();
		if (img != null && !img.startsWith("http")) img = Utils.urlImage + img;
		ImageLoader.getInstance().displayImage(img, imagen);
		return imagen;
	}
}
