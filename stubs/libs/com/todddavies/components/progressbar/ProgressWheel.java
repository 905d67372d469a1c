// Stand-in for ProgressWheel (not served): a round timer drawn as a grey rim, a coloured arc of
// `progress` degrees from the top (so it turns as the callers set the progress) and centred text.
package com.todddavies.components.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ProgressWheel extends View {

	private final Paint rim = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint bar = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private int progress;
	private String text = "";

	public ProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Colours, stroke widths and text size are fixed here, and any of the library's own XML
		// attributes in attrs are ignored, unlike the library, which reads them from the layout.
		float dp = getResources().getDisplayMetrics().density;
		rim.setStyle(Paint.Style.STROKE);
		rim.setStrokeWidth(6 * dp);
		rim.setColor(0xFFCCCCCC);
		bar.setStyle(Paint.Style.STROKE);
		bar.setStrokeWidth(6 * dp);
		bar.setColor(0xFFE53935);
		textPaint.setColor(0xFF222222);
		textPaint.setTextSize(20 * dp);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	/** Degrees of the arc, 0 to 360. */
	public void setProgress(int progress) {
		this.progress = progress;
		invalidate();
	}

	public void setText(String text) {
		this.text = text == null ? "" : text;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int size = (int) (64 * getResources().getDisplayMetrics().density);
		setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float inset = rim.getStrokeWidth();
		float side = Math.min(getWidth(), getHeight()) - 2 * inset;
		oval.set((getWidth() - side) / 2, (getHeight() - side) / 2, (getWidth() + side) / 2, (getHeight() + side) / 2);
		canvas.drawArc(oval, 0, 360, false, rim);
		canvas.drawArc(oval, -90, progress, false, bar);
		canvas.drawText(text, getWidth() / 2f, getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
	}
}
