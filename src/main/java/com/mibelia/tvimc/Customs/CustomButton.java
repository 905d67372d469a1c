/*
 * Button that handles its own touches to show pressed feedback, either by moving the top padding
 * or by changing the text size, and calls its stored click listener on release. The touch listener
 * always returns true, so the platform's own click handling never runs and clicks reach the caller
 * only through the overridden setOnClickListener.
 */
package com.mibelia.tvimc.Customs;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

public class CustomButton extends Button {

	private OnClickListener click;
	private TipoCustomButton tipoButton = TipoCustomButton.TRANSLATE;
	private int initPadding = 0;
	/**
	 * initTextSize is read from getTextSize() as a field initializer, after the superclass
	 * constructor, so it holds the inflated size in pixels.
	 */
	private float pressTextSize, initTextSize = getTextSize();
	private int pressPadding = 6;

	public CustomButton(Context context) {
		this(context, null);
	}
	
	public CustomButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (tipoButton == TipoCustomButton.TRANSLATE) {
						setPadding(0, pressPadding, 0, 0);
					} else {
						setTextSize(pressTextSize);
					}
					CustomButton.this.setPressed(true);
				} else if ((event.getAction() != MotionEvent.ACTION_MOVE)
						|| (event.getAction() == MotionEvent.ACTION_OUTSIDE)
						|| (event.getAction() == MotionEvent.ACTION_UP)) {
					if (tipoButton == TipoCustomButton.TRANSLATE) {
						// Left, right and bottom padding are set to 0 in both states.
						setPadding(0, initPadding, 0, 0);
					} else {
						// Restored in pixel units to match the pixel value that getTextSize()
						// returned.
						setTextSize(TypedValue.COMPLEX_UNIT_PX, initTextSize);
					}
					CustomButton.this.setPressed(false);
				}
				// The click fires on any UP, wherever the finger was released.
				if ((event.getAction() == MotionEvent.ACTION_UP)
						&& (click != null)) {
					click.onClick(CustomButton.this);
				}
				return true;
			}
		});
	}
	
	public OnClickListener getOnClickListener() {
		return click;
	}
	
	@Override
	public void setOnClickListener(OnClickListener cl) {
		// Stores the listener rather than passing it to the superclass, because the touch listener
		// takes every event.
		click = cl;
	}

	public TipoCustomButton getTipo() {
		return tipoButton;
	}

	public void setTipo(TipoCustomButton tipo) {
		this.tipoButton = tipo;
	}

	public int getPressPadding() {
		return pressPadding;
	}

	public void setPressPadding(int pp) {
		pressPadding = pp;
	}
	
	public float getPressTextSize() {
		return pressTextSize;
	}

	public void setPressTextSize(float pts) {
		pressTextSize = pts;
	}
	
	public float getInitTextSize() {
		return initTextSize;
	}

	public void setInitTextSize(float pts) {
		initTextSize = pts;
	}
	
	public void setInitPadding (int ip) {
		initPadding = ip;
	}

	public enum TipoCustomButton {
		TRANSLATE, SIZE
	}

}
