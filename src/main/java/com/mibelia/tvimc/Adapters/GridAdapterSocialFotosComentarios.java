/*
 * Lists comments on a photo, with each row showing the author's name, the comment text, its time
 * and an avatar. getCount and getItem read the adapter's own list, and getView caches each row's
 * views in a holder. Avatars load through the shared Universal Image Loader singleton, which must
 * be initialised before any row is bound; GridCapturasTVE's constructor is one place that does
 * this.
 */
package com.mibelia.tvimc.Adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibelia.tvimc.Objects.Comentario;
import com.mibelia.tvimc.R;
import com.mibelia.tvimc.Utilities.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class GridAdapterSocialFotosComentarios extends ArrayAdapter<Comentario> {
    private Activity mContext;

    private LayoutInflater inflater;
    private ArrayList<Comentario> comentarios;
	private DisplayImageOptions defaultOptions;




    public GridAdapterSocialFotosComentarios(Activity c, ArrayList<Comentario> comentarios2) {
    	super(c, R.layout.social_fotos_comentarios,comentarios2);
        mContext = c;
        comentarios = comentarios2;

        inflater = mContext.getLayoutInflater();

    }

    public int getCount() {
        return comentarios.size();
    }

    /**
     * Returns the comment at that index; an out-of-range position throws IndexOutOfBoundsException
     * from the list.
     */
    public Comentario getItem(int position) {
        return comentarios.get(position);
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
    	ViewHolder holder;
    	if (convertView == null) {
    		holder = new ViewHolder();

    		convertView = inflater.inflate(R.layout.social_fotos_comentarios, null);

    		holder.iv = (ImageView) convertView.findViewById(R.id.foto_user);
    		holder.tv = (TextView) convertView.findViewById(R.id.nombre);
    		holder.tv1= (TextView) convertView.findViewById(R.id.comentario);
    		holder.tv2= (TextView) convertView.findViewById(R.id.fecha);

    		convertView.setTag(holder);
    	} else {
    		holder = (ViewHolder) convertView.getTag();
    	}

		holder.tv.setText(comentarios.get(position).getUsername());
		holder.tv1.setText(comentarios.get(position).getComment());
    	holder.tv2.setText(comentarios.get(position).getTime());

		String pref = comentarios.get(position).getImage();
		// An image flag of "1" means the comment has an avatar URL. A URL that already contains
		// Utils.urlImage is used as it is. Anything else is treated as a relative path, so "a.jpg"
		// becomes Utils.urlImage + "a.jpg".
		if(pref.equals("1")){
			String url_img=comentarios.get(position).getUrlimg();
			if(url_img.contains(Utils.urlImage)){
				ImageLoader.getInstance().displayImage(comentarios.get(position).getUrlimg(),holder.iv, defaultOptions);
			}else {
				ImageLoader.getInstance().displayImage(Utils.urlImage + comentarios.get(position).getUrlimg(), holder.iv, defaultOptions);
			}
		}else{
			//no tiene avatar
			holder.iv.setImageResource(R.drawable.tapface);
		}

        return convertView;
    }

    static class ViewHolder {
        public ImageView iv;
    	public TextView tv;
    	public TextView tv1;
    	public TextView tv2;
    }

}
