/*
 * Keeps the image matrix scaled and placed so the picture covers the padded area with its top edge
 * aligned. The matrix is rebuilt whenever the frame changes or a new drawable is set, since either
 * one changes the sizes the scale depends on.
 */
package com.mibelia.tvimc.Customs;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that fills its frame like CENTER_CROP but keeps the top of the picture (faces stay
 * visible): only the bottom, and the sides equally, are cut.
 */
public class TopCropImageView extends ImageView {

	public TopCropImageView(Context context) {
		super(context);
		// MATRIX makes the view use the matrix set in recalcularMatriz instead of a built-in scale
		// type.
		setScaleType(ScaleType.MATRIX);
	}

	public TopCropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
	}

	public TopCropImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setScaleType(ScaleType.MATRIX);
	}

	@Override
	protected boolean setFrame(int l, int t, int r, int b) {
		boolean changed = super.setFrame(l, t, r, b);
		recalcularMatriz();
		return changed;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		recalcularMatriz();
	}

	private void recalcularMatriz() {
		Drawable d = getDrawable();
		int vw = getWidth() - getPaddingLeft() - getPaddingRight();
		int vh = getHeight() - getPaddingTop() - getPaddingBottom();
		// Before layout the size is 0 and nothing is set; setFrame calls this again once the size
		// is known.
		if (d == null || vw <= 0 || vh <= 0) return;
		int dw = d.getIntrinsicWidth();
		int dh = d.getIntrinsicHeight();
		if (dw <= 0 || dh <= 0) return;
		// The larger ratio makes the picture cover both sides. A 200x100 area with a 100x100
		// picture gives scale 2, so the picture becomes 200x200 and 100 px are cut from the
		// bottom.
		float escala = Math.max((float) vw / dw, (float) vh / dh);
		Matrix m = new Matrix();
		m.setScale(escala, escala);
		// The picture is only centred horizontally and gets no vertical offset, so any overflow
		// falls below the frame.
		m.postTranslate((vw - dw * escala) / 2f, 0);
		setImageMatrix(m);
	}
}
