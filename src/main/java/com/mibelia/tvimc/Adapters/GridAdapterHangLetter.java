/*
 * Draws the player's hidden word as a row of letter cells, each with an underline image beneath
 * it. The char array is kept as passed in, so edits the caller makes to it appear on the next
 * redraw. The chalk-style font is loaded from assets once, in the constructor, and applied to each
 * newly inflated cell.
 */
package com.mibelia.tvimc.Adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibelia.tvimc.R;

public class GridAdapterHangLetter extends BaseAdapter {
	private char[] letters;
    private Typeface tf;
	private LayoutInflater layoutInflater;

	public GridAdapterHangLetter(LayoutInflater li, char[] letters, Context c) {
		this.layoutInflater = li;
        this.letters = letters;
        tf= Typeface.createFromAsset(c.getAssets(), "fonts/erasdust.ttf");
	}
	public int getCount() {
		return letters.length;
	}

	public Object getItem(int position) {
		return letters[position];
	}

	public long getItemId(int position) {
		return ("" + letters[position]).hashCode();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
        TextView tv_letra;
        ImageView ll;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.hang_letter, null);
            tv_letra = (TextView) convertView.findViewById(R.id.letter_hang_user);
            tv_letra.setTypeface(tf);
            ll = (ImageView)convertView.findViewById(R.id.raya_hang);
            // The underline's visibility as defined in the layout is saved on the image itself.
            // This lets separator cells be put back to that starting state even after a reused
            // cell was made visible for a letter.
            ll.setTag(Integer.valueOf(ll.getVisibility()));
        }else {
            int currentposition =( (Integer)convertView.getTag() ).intValue();
            tv_letra = (TextView) convertView.findViewById(R.id.letter_hang_user);
            ll = (ImageView)convertView.findViewById(R.id.raya_hang);
        }

        // Separators are shown without the underline
        if (letters[position]!=' ' && letters[position]!=',' && letters[position]!='-') {
            tv_letra.setText(""+ letters[position]);
            ll.setVisibility(View.VISIBLE);
        }else {
            tv_letra.setText(""+ letters[position]);
            ll.setVisibility(((Integer) ll.getTag()).intValue());
        }

        // The row's tag is overwritten with the position on every bind, so the reuse branch can
        // always cast it to Integer.
        convertView.setTag(Integer.valueOf(position));

        return convertView;
	}

}
