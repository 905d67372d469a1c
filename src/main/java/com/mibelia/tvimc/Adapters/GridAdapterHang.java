/*
 * Supplies the letter keyboard for a hangman-style game, with one cell per letter of the alphabet
 * chosen by language code. The constructor copies the first character of each string in
 * Utils.espanol, Utils.ruso or Utils.ingles into a char array, and every later method reads only
 * that array. Each cell's height is set once when it is inflated, from tablet status or screen
 * density, and is kept when the cell is recycled.
 */
package com.mibelia.tvimc.Adapters;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mibelia.tvimc.R;
import com.mibelia.tvimc.Utilities.Utils;

public class GridAdapterHang extends BaseAdapter {
    private final Context context;
    private char[] letters;
    private LayoutInflater layoutInflater;


    public GridAdapterHang(LayoutInflater li, Context context,String lang) {
        this.context = context;
        this.layoutInflater = li;

        // Language codes are compared ignoring case, so "ES" and "es" both pick the Spanish set.
        // Any code other than es or ru falls back to the English set.
        if(lang.equalsIgnoreCase("es")){
            letters = new char[Utils.espanol.length];
            int i = 0;
            while (i < Utils.espanol.length) {
                // Only the first character of each entry is kept, and an empty entry would throw
                // StringIndexOutOfBoundsException here.
                letters[i] = Utils.espanol[i].charAt(0);
                i++;
            }
        }else if(lang.equalsIgnoreCase("ru")){
            letters = new char[Utils.ruso.length];
            int i = 0;
            while (i < Utils.ruso.length) {
                letters[i] = Utils.ruso[i].charAt(0);
                i++;
            }
        }else{
            letters = new char[Utils.ingles.length];
            int i = 0;
            while (i < Utils.ingles.length) {
                letters[i] = Utils.ingles[i].charAt(0);
                i++;
            }
        }
    }
    public int getCount() {
        return letters.length;
    }

    public Object getItem(int position) {
        return letters[position];
    }

    public long getItemId(int position) {
        // A one-character string's hashCode equals its char code, so 'A' gives id 65 and distinct
        // letters get distinct ids.
        return ("" + letters[position]).hashCode();
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.gridhang, null);
            TextView tv_letra = (TextView) convertView.findViewById(R.id.letter_hang);
            DisplayMetrics m = context.getResources().getDisplayMetrics();
            int densidad = m.densityDpi;
            // Tablets always get a 60 dp cell. Other devices get a height from their density
            // bucket, with 50 dp for any density not listed.
            if(Utils.isTablet(context)){
                tv_letra.setHeight((int)Utils.DpitoPixel(60,context));
            }else{
                if (densidad == 120) { //Ldpi
                    tv_letra.setHeight((int)Utils.DpitoPixel(40,context));
                }else if (densidad == 160) { //Mdpi
                    tv_letra.setHeight((int)Utils.DpitoPixel(45,context));
                }else if (densidad == 320) { //xhdpi
                    tv_letra.setHeight((int)Utils.DpitoPixel(60,context));
                }else { //other densities
                    tv_letra.setHeight((int)Utils.DpitoPixel(50,context));
                }
            }


            // Text and the position tag are set here, and again when a cell is reused.
            tv_letra.setText(""+ letters[position]);
            // The tag holds the position the cell was last bound to and is replaced on every bind.
            convertView.setTag(Integer.valueOf(position));
        }else {
            int currentposition =( (Integer)convertView.getTag() ).intValue();
            ((TextView) convertView.findViewById(R.id.letter_hang)).setText(""+ letters[position]);
            convertView.setTag(Integer.valueOf(position));
        }
        return convertView;
    }

    static class ViewHolder {
        public LinearLayout ll_puno;
        public RelativeLayout regalo;
        public ImageView imageView,imageTipo;
        public TextView nombre,puntos,descripcion;
    }
}
