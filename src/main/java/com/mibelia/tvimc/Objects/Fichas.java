/*
 * Builds a LinearLayout row of numFichas square TextViews in bold white text and keeps them in an
 * array so callers can fill and restyle them. Text size and bottom padding are chosen from the
 * screen density. The first view gets the selected background and the rest get the normal one.
 */
package com.mibelia.tvimc.Objects;

import android.content.Context;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mibelia.tvimc.R;

public class Fichas extends LinearLayout{
	private TextView[] array;
	

	public Fichas(Context context, int numFichas, int anchuraTex) {
		super(context);
		array = new TextView[numFichas];
		
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		int densityDpi = dm.densityDpi;
		for (int i = 0; i < numFichas; i++) {
			// Creamos el TextView y lo configuramos
			TextView tv = new TextView(context);
			tv.setGravity(Gravity.CENTER);

			// More than 7 views use smaller text; at densities other than 120 and 160 this branch
			// sets no size, so the TextView keeps its default.
			if (numFichas > 7) {
				if (densityDpi == 120) {// ldpi
					tv.setTextSize(12f);
				} else if (densityDpi == 160) { // mdpi
					tv.setTextSize(14f);
				}
			} else {
				if (densityDpi == 120) {// ldpi
					tv.setTextSize(16f);
				} else if (densityDpi == 160) { // mdpi
					tv.setTextSize(18f);
				} else if (densityDpi == 320) { // xhdpi
					tv.setTextSize(22f);
				} else {
					tv.setTextSize(22f);
				}
			}
			tv.setTypeface(null, Typeface.BOLD);
			tv.setTextColor(getResources().getColor(R.color.White));
			// Tamaño del TextView
			LayoutParams llTxtPar = new LayoutParams(anchuraTex-7, anchuraTex-7);
			// This split is at fewer than 7, so exactly 7 views take the larger text sizes above
			// but the smaller padding rules below.
			if(numFichas < 7){
				if (densityDpi != 120) {
					tv.setPadding(0, 0, 0, 13);
				} else {// ldpi
					tv.setPadding(0, 0, 0, 6);
				} 
			}else{
				if (densityDpi >= 161) {
					tv.setPadding(0, 0, 0, 13);
				} else {
					tv.setPadding(0, 0, 0, 3);

				}
			}
			tv.setLayoutParams(llTxtPar);
			// Fondo de la primera ficha: seleccionada
			if(i == 0){
				tv.setBackgroundResource(R.drawable.mm_azul_sel);
				// Margins set after setLayoutParams still apply, because it is the same params
				// object and the view is added only at the end of the pass.
				llTxtPar.setMargins(5, 5, 5, 5);
			}else{
			// Color de las siguentes fichas Normal --> azul en reposo
				tv.setBackgroundResource(R.drawable.mm_azul);
				llTxtPar.setMargins(0, 5, 5, 5);
			}
			array[i] = tv;
			// The container's background, params, padding and gravity are reapplied on every pass
			// with identical values, so the result is the same as setting them once.
			this.setBackgroundResource(R.drawable.mm_fondo_activo);
			LayoutParams ll_params = new LayoutParams(
					LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT);
			this.setLayoutParams(ll_params);
			this.setPadding(0, 2, 0, 2);
			this.setGravity(Gravity.CENTER);
			addView(tv);
		}

	}
	
	
	
	public TextView[] getArray() {
		return array;
	}


	public void setArray(TextView[] array) {
		this.array = array;
	}

	
}
