/*
 * Shows Amigo entries as grid tiles with a picture, a type icon and a name. getView inflates
 * lista_masterchef on demand and caches the child views in a ViewHolder tag. The picture comes
 * through Picasso unless the entry's image string is empty, and the type icon is looked up in
 * MasterChef.iconos by the lower-cased getFecha value.
 */
package com.mibelia.tvimc.Adapters;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mibelia.tvimc.Customs.SquareImageView;
import com.mibelia.tvimc.MasterChef;
import com.mibelia.tvimc.Objects.Amigo;
import com.mibelia.tvimc.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class MasterChefGridAdapter extends BaseAdapter {

    private Activity context;
    /**
     * The adapter holds the caller's list itself, so later changes to it show after
     * notifyDataSetChanged.
     */
    private ArrayList<Amigo> badges;
	private LayoutInflater inflater;

    public MasterChefGridAdapter(Activity context,
            ArrayList<Amigo> rows) {
        this.badges = rows;
        this.context = context;
        inflater = context.getLayoutInflater();
    }

    @Override
    public int getCount() {
        return badges.size();
    }

    @Override
    public Amigo getItem(int i) {
        return badges.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every item reports id 0.
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        
        if (view == null){    	
        	view = inflater.inflate(R.layout.lista_masterchef, null);
        	holder = new ViewHolder();
    		
			holder.imageView = (SquareImageView) view.findViewById(R.id.picture);
			holder.img_tipo = (ImageView) view.findViewById(R.id.img_tipo);
			holder.titulo = (TextView) view.findViewById(R.id.text);
			holder.ll = (LinearLayout) view.findViewById(R.id.ll_text);
			
    		view.setTag(holder);
    	} else {
    		holder = (ViewHolder) view.getTag();
    	}    	
        
        // A recycled view with no tag yields a null holder; a fresh tile is then inflated and its
        // views looked up, so the binding below has views to fill.
        if (holder == null){    	
        	view = inflater.inflate(R.layout.lista_masterchef, null);
        	holder = new ViewHolder();
    		
			holder.imageView = (SquareImageView) view.findViewById(R.id.picture);
			holder.img_tipo = (ImageView) view.findViewById(R.id.img_tipo);
			holder.titulo = (TextView) view.findViewById(R.id.text);
			holder.ll = (LinearLayout) view.findViewById(R.id.ll_text);
    	}
        
        if (holder != null){
        	// An empty image string shows the disabled placeholder and loads nothing.
        	if(badges.get(position).getImage().equals("")) 
				holder.imageView.setImageResource(R.drawable.placeholder_retos_desact);
			else { 

				DisplayMetrics dimension = new DisplayMetrics();
				context.getWindowManager().getDefaultDisplay().getMetrics(dimension);
				// Tiles are square at half the screen width; for example, a 1080-pixel-wide
				// display gives a 540x540 resize.
				int reso = dimension.widthPixels / 2 ;
				
				Picasso.with(context).load(badges.get(position).getImage()).resize(reso, reso).placeholder(R.drawable.placeholder).into(holder.imageView);
				
			}
			String tipo="";
			tipo = badges.get(position).getFecha();
			
			// Made visible on every bind, whatever state a recycled tile arrives in.
			holder.ll.setVisibility(View.VISIBLE);
			holder.img_tipo.setVisibility(View.VISIBLE);
			// The getFecha value serves as the icon key, lower-cased first so that keys differing
			// only in case match.
			holder.img_tipo.setImageResource(MasterChef.iconos.get(tipo.toLowerCase()));
			holder.titulo.setText(badges.get(position).getNombre());
			
        } else {
        	// Builds and binds a brand-new tile, resizing the picture to a fixed 200x200 instead
        	// of to screen width, and stores the holder as the tag at the end.
        	view = inflater.inflate(R.layout.lista_masterchef, null);
        	
        	holder = new ViewHolder();
    		
			holder.imageView = (SquareImageView) view.findViewById(R.id.picture);
			holder.img_tipo = (ImageView) view.findViewById(R.id.img_tipo);
			holder.titulo = (TextView) view.findViewById(R.id.text);
			holder.ll = (LinearLayout) view.findViewById(R.id.ll_text);
	    	
	    	String tipo="";
			tipo = badges.get(position).getFecha();
			
			holder.ll.setVisibility(View.VISIBLE);
			holder.img_tipo.setVisibility(View.VISIBLE);
			holder.img_tipo.setImageResource(MasterChef.iconos.get(tipo.toLowerCase()));
			
			holder.titulo = (TextView) view.findViewById(R.id.text);
			
			if(badges.get(position).getImage().equals("")) 
				holder.imageView.setImageResource(R.drawable.placeholder_retos_desact);
			else 
				Picasso.with(context).load(badges.get(position).getImage()).resize(200, 200).placeholder(R.drawable.placeholder).into(holder.imageView);
		

			holder.titulo.setText(badges.get(position).getNombre());
        	
			view.setTag(holder);
        }
        

        return view;
    }
    
    /**
     * Caches the tile's child views, so findViewById runs once per inflated tile.
     */
    private static class ViewHolder{
		public LinearLayout ll;
		public ImageView imageView;
		public ImageView img_tipo;
		public TextView titulo;
	}

}
