/*
 * Displays badge tiles, each with a remote image, a circular progress layout, a title and an
 * optional percentage label. getView inflates lista_perfil_badge when no view is recycled and
 * keeps the child lookups in a ViewHolder tag. It then binds each tile from the Badget at that
 * position.
 */
package com.mibelia.tvimc.Adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibelia.tvimc.Customs.LayoutCircle;
import com.mibelia.tvimc.Objects.Badget;
import com.mibelia.tvimc.R;
import com.mibelia.tvimc.Utilities.Utils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class PerfilGridAdapter extends BaseAdapter {
    
    private ArrayList<Badget> badges;
    Context mContext;

    public PerfilGridAdapter(Context mContext,
            ArrayList<Badget> rows) {
        this.badges = rows;
        this.mContext = mContext;
    }

    @Override
    public int getCount() {
        return badges.size();
    }

    @Override
    public Object getItem(int position) {
        // Items are not exposed through the adapter: every position yields null here and id 0
        // below.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        
        if (view == null){    	
        	holder = new ViewHolder();
        	view = View.inflate(mContext, R.layout.lista_perfil_badge,null);
    		holder.imageView = (ImageView) view.findViewById(R.id.badget);
    		holder.txt_progres = (TextView) view.findViewById(R.id.txt_badget);
    		holder.txt_titulo = (TextView) view.findViewById(R.id.textoEvento);
    		holder.rl_progres = (LayoutCircle) view.findViewById(R.id.rl_badget);
    		view.setTag(holder);
    	} else {
    		holder = (ViewHolder) view.getTag();
    	}    	
        
        if (holder != null){
    		// The URL is Utils.urlImage followed by the badge's path; Picasso loads it
    		// asynchronously into the reused ImageView.
    		Picasso.with(mContext).load(Utils.urlImage+ badges.get(position).getUrl()).into(holder.imageView);
    		// The same progress value drives both the circle and the text label below.
    		holder.rl_progres.setProgress(badges.get(position).getProgres());
    		holder.txt_titulo.setText(badges.get(position).getTitulo());
    		// The label appears only for partial progress, strictly between 0 and 100. A value of
    		// 45 reads "45%", while 0 or 100 hides the label with GONE, so it takes no space.
    		if(badges.get(position).getProgres()>0 && badges.get(position).getProgres()<100){
    			holder.txt_progres.setVisibility(View.VISIBLE);
    			holder.txt_progres.setText(""+badges.get(position).getProgres()+"%");
    		}else {
    			holder.txt_progres.setVisibility(View.GONE);
    		}
			
        } else {
        	// Rebuilds the tile from scratch, stores the new holder as the tag, and binds it the
        	// same way as the branch above.
        	holder = new ViewHolder();
        	view = View.inflate(mContext, R.layout.lista_perfil_badge,null);
    		holder.imageView = (ImageView) view.findViewById(R.id.badget);
    		holder.txt_progres = (TextView) view.findViewById(R.id.txt_badget);
    		holder.txt_titulo = (TextView) view.findViewById(R.id.textoEvento);
    		holder.rl_progres = (LayoutCircle) view.findViewById(R.id.rl_badget);
    		view.setTag(holder);
    		
    		Picasso.with(mContext).load(Utils.urlImage+ badges.get(position).getUrl()).into(holder.imageView);
    		holder.rl_progres.setProgress(badges.get(position).getProgres());
    		holder.txt_titulo.setText(badges.get(position).getTitulo());
    		if(badges.get(position).getProgres()>0 && badges.get(position).getProgres()<100){
    			holder.txt_progres.setVisibility(View.VISIBLE);
    			holder.txt_progres.setText(""+badges.get(position).getProgres()+"%");
    		}else {
    			holder.txt_progres.setVisibility(View.GONE);
    		}
        }
        

        return view;
    }

    /**
     * Holds the child views looked up once per inflated tile.
     */
    public class ViewHolder{
		public ImageView imageView;
		public TextView txt_titulo;
		public TextView txt_progres;
		public LayoutCircle rl_progres;
		public TextView titulo;
	}
}
