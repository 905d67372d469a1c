/*
 * Supplies a fixed set of 16 numeric text cells. getCount takes its size from nums, and getView
 * writes nums[index] into the letter_hang TextView and also stores it as the row's tag, so a click
 * handler can read the value back from the view.
 */
package com.mibelia.tvimc.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mibelia.tvimc.R;
import com.mibelia.tvimc.Utilities.Utils;

public class GridFotoZonas extends BaseAdapter {

	private LayoutInflater layoutInflater;
	
	static class ViewHolder {     

    };
	
	private String[] nums = {"-1","-2","-2","-1","-2","-4","-4","-2","-2","-4","-4","-2","-1","-2","-2","-1"};
	
	private final Context context;
	private final int heigth;
	private final int with;
	
	public GridFotoZonas(final LayoutInflater li, final Context context, int heigth, int with) {
		super();
		this.context = context;
		this.layoutInflater = li;
		this.heigth = heigth;
		this.with = with;
	}
	
	public int getCount() {
		return nums.length;
	}

	public View getView(final int index, final View convertView,
			final ViewGroup parent) {
		View rowView = convertView;
		
		if (rowView == null) {
			rowView = layoutInflater.inflate(R.layout.grid_foto_zona, null);
			
			TextView tv = (TextView)rowView.findViewById(R.id.letter_hang);
			// Cells are sized only when first inflated, at a quarter of the given size: heigth 800
			// gives 200 minus Utils.DpitoPixel(2, context), and with 400 gives 98.
			tv.setHeight((int) ((heigth / 4)-Utils.DpitoPixel(2,context)));
			tv.setWidth((with / 4)-2);
			tv.setText(""+nums[index]);
			// Tag the row with its value
			rowView.setTag(nums[index]);
		
		} else {
			((TextView)rowView.findViewById(R.id.letter_hang)).setText(""+nums[index]);
			rowView.setTag(nums[index]);
		}

		return rowView;
	}

	public Object getItem(final int position) {
		return nums[position];
	}

	public long getItemId(final int position) {
		// Equal strings hash alike, so every "-2" cell reports the same id.
		return (""+nums[position]).hashCode();
	}

}
