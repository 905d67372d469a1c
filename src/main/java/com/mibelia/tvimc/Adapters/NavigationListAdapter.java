package com.mibelia.tvimc.Adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibelia.tvimc.Principal.NAVIGATION_ITEM;
import com.mibelia.tvimc.R;

/**
 * Simple ListView adapter for the navigation
 * 
 */
public class NavigationListAdapter extends BaseAdapter {

	private Context mContext;

	/**
	 * Inflater used to inflate layouts
	 */
	private LayoutInflater mInflator;

	/**
	 * String array of the titles
	 */
	private String mTitles[];

	/**
	 * drawable array of the icons
	 */
	private Drawable mIcons[];
	/**
	 * NAVIGATION_ITEM ordinal of the highlighted entry, compared after the PERFIL shift.
	 */
	private final int positionCell;

	/**
	 * Constructor to init the variables
	 * 
	 * @param context
	 * @param titles
	 *            string array of the titles
	 */
	public NavigationListAdapter(Context context, String titles[], int positionCell) 
	{
		mContext = context;
		
		// Init LayoutInflater
		mInflator = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mTitles = titles;
		this.positionCell = positionCell;
		
		// Indexed by NAVIGATION_ITEM ordinal, in the same order as the titles. Null entries leave
		// the icon view unchanged.
		mIcons = new Drawable[] {
				context.getResources().getDrawable(R.drawable.icono_masterchef),	
				context.getResources().getDrawable(R.drawable.icono_interactua_en_directo2),
				null,
				context.getResources().getDrawable(R.drawable.icono_mas_juegos),	
				context.getResources().getDrawable(R.drawable.icono_juego_de_la_semana),		
				context.getResources().getDrawable(R.drawable.icono_juegos_de_recetas),	
				context.getResources().getDrawable(R.drawable.icono_instrucciones),
				null,
				context.getResources().getDrawable(R.drawable.icono_recetas),	
				context.getResources().getDrawable(R.drawable.icono_momentos),		
				context.getResources().getDrawable(R.drawable.icono_capitulos),	
				context.getResources().getDrawable(R.drawable.icon_masterclasses),	
				context.getResources().getDrawable(R.drawable.icono_news),		
				context.getResources().getDrawable(R.drawable.icono_concursantes),	
				context.getResources().getDrawable(R.drawable.icono_gallery),		
				null,
				null,
				context.getResources().getDrawable(R.drawable.icono_opciones),		
				};
	}
	

    @Override
    public int getItemViewType(int position) {      
        // The list does not recycle these rows, so convertView is normally null.
        return AdapterView.ITEM_VIEW_TYPE_IGNORE;
    }

    @Override
    public int getViewTypeCount() {
        return 1;              
    }

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getCount()
	 */
	
	@Override
	public int getCount() {
		// One entry fewer than the titles, because the PERFIL item is skipped in the list.
		return (mTitles.length-1);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public boolean isEnabled(int position) {
		// This applies the same shift as getView: list positions from PERFIL onward map to the
		// next ordinal, so PERFIL itself is never shown. Separator rows cannot be clicked.
		if (position >= NAVIGATION_ITEM.PERFIL.ordinal())
			position++;
		return position != NAVIGATION_ITEM.SEPARATOR1.ordinal() && position != NAVIGATION_ITEM.SEPARATOR2.ordinal() &&position != NAVIGATION_ITEM.SEPARATOR3.ordinal();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getView(int, android.view.View,
	 * android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		// Turn the list position into a NAVIGATION_ITEM ordinal. With PERFIL at ordinal p, list
		// position p shows item p+1, and mTitles and mIcons are indexed by that ordinal.
		if (position >= NAVIGATION_ITEM.PERFIL.ordinal())
			position++;
		ViewHolder holder;
		// Check if the ViewHolder inner class is initialized and ready to use
		if (convertView == null) {
			// init the item view
			holder = new ViewHolder();
			// set the View from the layout
			convertView = mInflator.inflate(R.layout.spinner_dropdown_item1, null);   
			// init the item view's fields
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.separador = (ImageView) convertView.findViewById(R.id.img_sep);
			holder.cell_selected = (ImageView) convertView.findViewById(R.id.cell_selected);
			// set the item view as a tag to the layout, so we can recycle it later
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Visibility, colours and background are set on each call, so a reused row does not keep
		// them from its previous item.
		convertView.setVisibility(View.VISIBLE);
		holder.title.setVisibility(View.VISIBLE);
		
		if (position == NAVIGATION_ITEM.SEPARATOR1.ordinal() || 
			position == NAVIGATION_ITEM.SEPARATOR2.ordinal() ||
			position == NAVIGATION_ITEM.SEPARATOR3.ordinal())
		{
			holder.icon.setVisibility(View.GONE);
			holder.cell_selected.setVisibility(View.GONE);
			holder.separador.setVisibility(View.VISIBLE);
			holder.title.setTextColor(mContext.getResources().getColor(R.color.gris_menulateral));
			convertView.setBackgroundResource(R.drawable.selectable_background_mts);
		}
		else
		{
			// The SECOND_SCREEN title uses the bar colour; all other items are black.
			if (position == NAVIGATION_ITEM.SECOND_SCREEN.ordinal()) {
				holder.title.setTextColor(mContext.getResources().getColor(R.color.barra));
			}
			else
				holder.title.setTextColor(mContext.getResources().getColor(android.R.color.black));
			holder.icon.setVisibility(View.VISIBLE);
				if (mIcons[position] != null)
					holder.icon.setImageDrawable(mIcons[position]);
			// Highlighting compares the shifted ordinal, so positionCell must be an ordinal, not a
			// list position.
			if (position == positionCell && position != NAVIGATION_ITEM.PERFIL.ordinal()){
				holder.cell_selected.setVisibility(View.VISIBLE);
				convertView.setBackgroundResource(R.color.fondo_menu_lateral);
			}
			else{
				holder.cell_selected.setVisibility(View.INVISIBLE);
				convertView.setBackgroundResource(R.drawable.selectable_background_mts);
			}
			holder.separador.setVisibility(View.GONE);
		}
		holder.title.setText(mTitles[position]);
		// SEPARATOR3 shows only the divider image, with no title.
		if (position == NAVIGATION_ITEM.SEPARATOR3.ordinal())
			holder.title.setVisibility(View.GONE);
		return convertView;
	}
	
	/** helper class for ListView items */
	private class ViewHolder {
		public ImageView icon;
		public ImageView separador;
		public ImageView cell_selected;
		public TextView title;
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// Positions here index titles and icons directly, without the PERFIL shift used by
		// getView. Only the icon and title are bound.
		ViewHolder holder;
		// Check if the ViewHolder inner class is initialized and ready to use
		if (convertView == null) {
			// init the item view
			holder = new ViewHolder();
			// set the View from the layout
			convertView = mInflator.inflate(R.layout.spinner_dropdown_item, parent, false);
			// init the item view's fields
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			// set the item view as a tag to the layout, so we can recycle it later
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.title.setText(mTitles[position]);
		if (mIcons[position] != null)
			holder.icon.setImageDrawable(mIcons[position]);
		return convertView;
	}
}
