/*
 * Feeds an AdapterView rows of any DefaultImageTextListItem type. getView inflates the caller's
 * row layout only when no recycled row is offered, keeps the row's two child views in a ViewHolder
 * stored as its tag, and on every call rebinds them to the item at that position, with Picasso
 * loading the picture.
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
import com.mibelia.tvimc.VVS.Parcelables.DefaultImageTextListItem;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * List of image + title rows, inflated from the row layout given (it holds R.id.picture and
 * R.id.text). It shows the caller's own list, so refilling that list and calling
 * notifyDataSetChanged updates the rows.
 */
public class GenericImageTextListAdapter<T extends DefaultImageTextListItem> extends BaseAdapter {

	private final Context context;
	private final List<T> items;
	private final int layoutFila;
	private final LayoutInflater inflater;

	public GenericImageTextListAdapter(Context context, List<T> items, int layoutFila) {
		this.context = context;
		this.items = items;
		this.layoutFila = layoutFila;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public T getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position itself, so it follows the row, not the item, when the list
		// changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// Inflated against the parent so its layout params apply, but not attached, because
			// the list adds the row itself.
			convertView = inflater.inflate(layoutFila, parent, false);
			holder = new ViewHolder();
			holder.imagen = (ImageView) convertView.findViewById(R.id.picture);
			holder.titulo = (TextView) convertView.findViewById(R.id.text);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		T item = items.get(position);
		holder.titulo.setText(item.getTitle());
		String img = item.getImage();
		// An empty path becomes null because Picasso throws on an empty string but shows just the
		// placeholder for null. The placeholder also covers a recycled row's old picture while the
		// new one loads.
		Picasso.with(context).load(img == null || img.length() == 0 ? null : img)
				.placeholder(R.drawable.placeholder).into(holder.imagen);
		return convertView;
	}

	static class ViewHolder {
		ImageView imagen;
		TextView titulo;
	}
}
