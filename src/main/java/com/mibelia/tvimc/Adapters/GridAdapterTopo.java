/*
 * Feeds a grid of nine mole burrows. getView inflates the burrow layout only for new cells and
 * appends each new mole ImageView to topos, in creation order. The list therefore grows when the
 * grid creates views, not when it recycles them.
 */
package com.mibelia.tvimc.Adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.mibelia.tvimc.R;

import java.util.ArrayList;

public class GridAdapterTopo extends BaseAdapter {
    private Activity mContext;
    private static final int num_topos=9;
    private ArrayList<ImageView> topos;
    private LayoutInflater inflater;
    /**
     * Static, so the score is shared by every adapter instance and survives a new grid being
     * built; nothing here resets it.
     */
    public static int puntuacion=0;


    public GridAdapterTopo(Activity c, int numeros, int icon,int tiempo, boolean topoMalo)
    {
        topos=new ArrayList<ImageView>();
        this.mContext = c;
        inflater = mContext.getLayoutInflater();

    }
    
    public int getCount() {
        return num_topos;
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }


    public View getView(int position, View convertView, ViewGroup parent) {
      if (convertView == null) {
          ViewHolder holder = new ViewHolder();
          
          convertView=inflater.inflate(R.layout.madriguera_topo, null);
          holder.iv=((ImageView) convertView.findViewById(R.id.topo));
          convertView.setTag(holder);
          // Only newly inflated moles are recorded, so topos never holds the same view twice.
          topos.add(holder.iv);
      }else{
    	  ViewHolder tag = (ViewHolder) convertView.getTag();
      }
        return convertView;
    }

    static class ViewHolder {
        public ImageView iv;
    }

}
