/*
 * Draws a progress ring on top of a RelativeLayout's children. setProgress clamps the value,
 * stores it and asks for a redraw; dispatchDraw paints the children first and then the arc over
 * them. The Paint and the rectangle are built once and reused on every draw.
 */
package com.mibelia.tvimc.Customs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.mibelia.tvimc.R;

/**
 * Container of a badge image that draws a progress ring around it: 0..100, clockwise from
 * twelve o'clock (nothing at 0, a full ring at 100).
 */
public class LayoutCircle extends RelativeLayout {

	private int progreso = 0;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();

	public LayoutCircle(Context context) {
		super(context);
		init();
	}

	public LayoutCircle(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public LayoutCircle(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setWillNotDraw(false);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		// The stroke is 4 dp converted to pixels by screen density, so 8 px at density 2.
		paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
		paint.setColor(getResources().getColor(R.color.azul_claro));
	}

	public void setProgress(int percent) {
		// The clamp keeps the sweep between 0 and 360 degrees: 150 becomes 100 and -5 becomes 0.
		progreso = Math.max(0, Math.min(100, percent));
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (progreso <= 0) return;
		float mitad = paint.getStrokeWidth() / 2;
		// The square is inset by half the stroke so the stroke stays inside the view. A 100x80
		// view with an 8 px stroke gives side 72 at left 14, top 4.
		float lado = Math.min(getWidth(), getHeight()) - 2 * mitad;
		float left = (getWidth() - lado) / 2;
		float top = (getHeight() - lado) / 2;
		rect.set(left, top, left + lado, top + lado);
		// -90 starts the arc at twelve o'clock, and progreso 25 sweeps 90 degrees.
		canvas.drawArc(rect, -90, 360f * progreso / 100, false, paint);
	}
}
