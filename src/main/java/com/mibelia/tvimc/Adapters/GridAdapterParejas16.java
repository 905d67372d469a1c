/*
 * Shows the same card grid as GridAdapterParejas, but backed by an ArrayList and always reporting
 * 16 cells whatever the list size. Each cell is an ImageView showing the shared back bitmap, with
 * the card number carried in its tag. Cell size is decided once at creation, from tablet status or
 * screen density.
 */
package com.mibelia.tvimc.Adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.mibelia.tvimc.Utilities.Utils;

import java.util.ArrayList;

public class GridAdapterParejas16 extends BaseAdapter {
    private Activity mContext;
    private ArrayList<Integer> numeros;
    private Bitmap tapa;

    public GridAdapterParejas16(Activity c, ArrayList<Integer> numeros, Bitmap tapa2) {
        this.mContext = c;
        this.numeros = numeros;
        tapa = tapa2;
    }

    public int getCount() {
        // The count is fixed, so the list must hold at least 16 numbers. A shorter list makes
        // numeros.get throw IndexOutOfBoundsException when the first missing cell is bound, and
        // entries past the sixteenth are never shown.
        return 16;
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }


    public View getView(int position, View convertView, ViewGroup parent) {
        View grid;
        if (convertView == null) {
            convertView = new ImageView(mContext);
            DisplayMetrics m = mContext.getResources().getDisplayMetrics();
            int densidad = m.densityDpi;
            if(Utils.isTablet(mContext)){

                DisplayMetrics dimension = new DisplayMetrics();
                mContext.getWindowManager().getDefaultDisplay().getMetrics(dimension);
                int displayWidth = dimension.widthPixels;

                // Example: with a display 800 pixels wide, the side is 800/4 = 200 pixels minus
                // the pixel value Utils.DpitoPixel gives for 40 dp.
                convertView.setLayoutParams(new AbsListView.LayoutParams((int)(displayWidth/4-Utils.DpitoPixel(40,mContext)),(int)(displayWidth/4-Utils.DpitoPixel(40,mContext))));
            }else {
                if (densidad == 120) { //Ldpi
                    convertView.setLayoutParams(new AbsListView.LayoutParams(50, 50));
                } else if (densidad == 160) { //Mdpi
                    convertView.setLayoutParams(new AbsListView.LayoutParams(65, 65));
                } else if (densidad == 320) { //xhdpi
                    convertView.setLayoutParams(new AbsListView.LayoutParams(144, 144));
                }else{
                    convertView.setLayoutParams(new AbsListView.LayoutParams(105, 105));
                }
            }
            ((ImageView) convertView).setScaleType(ImageView.ScaleType.FIT_XY);
        }
        grid=convertView;
        // Setting the tag on every bind keeps a recycled cell's card number in step with its new
        // position.
        grid.setTag(numeros.get(position));
        ((ImageView) grid).setImageBitmap(tapa);
        return grid;
    }

}
