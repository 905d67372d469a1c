/*
 * Pages the view's content one screen at a time. Added pages go into a single horizontal
 * LinearLayout, and onMeasure makes each page as wide as the view. paginaActual is the shown page,
 * and its scroll offset is paginaActual times the width. colocarPagina marks that this offset must
 * be reapplied at the next layout: at start, after a resize, or when scrollToPage runs before the
 * view has a width. fling is disabled, so onTouchEvent alone picks the page on release and tells
 * the listener.
 */
package com.mibelia.tvimc.Customs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * Horizontal carousel of pages as wide as the view. addView(View) adds a page; a drag snaps to the
 * nearest page, or to the next/previous one when dragged past a quarter of the width.
 */
public class CustomHorizontalScrollView extends HorizontalScrollView {

	public interface OnPageChangedListener {
		/**
		 * Called only after a drag changes the page, not by scrollToPage.
		 */
		public void onPageChanged(int oldPage, int newPage);
	}

	private LinearLayout contenedor;
	private int paginaActual = 0;
	/**
	 * Starts true so the first layout jumps to paginaActual.
	 */
	private boolean colocarPagina = true;
	private OnPageChangedListener listener;

	public CustomHorizontalScrollView(Context context) {
		super(context);
		init(context);
	}

	public CustomHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setHorizontalScrollBarEnabled(false);
		contenedor = new LinearLayout(context);
		contenedor.setOrientation(LinearLayout.HORIZONTAL);
		// Uses super.addView because the overridden addView would put the container inside itself.
		super.addView(contenedor, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	/** Adds a page. */
	@Override
	public void addView(View child) {
		// getWidth() is 0 before the first layout; onMeasure later sets the real width.
		contenedor.addView(child, new LinearLayout.LayoutParams(getWidth(), ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public ViewGroup getChildContainer() {
		return contenedor;
	}

	public void setOnPageChangedListener(OnPageChangedListener l) {
		listener = l;
	}

	/** Shows the page (0-based); before the first layout it is shown when the view is laid out. */
	public void scrollToPage(int page) {
		paginaActual = page;
		if (getWidth() > 0) {
			// Scrolls without calling the page listener.
			smoothScrollTo(page * getWidth(), 0);
		} else {
			colocarPagina = true;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int ancho = MeasureSpec.getSize(widthMeasureSpec);
		for (int i = 0; i < contenedor.getChildCount(); i++) {
			// Widths are set before super.onMeasure so the row measures with them. Three pages in
			// a 480 px view make a 1440 px row.
			contenedor.getChildAt(i).getLayoutParams().width = ancho;
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// After a resize the old offset (page times the old width) no longer lines up, so it is
		// reapplied at the next layout.
		colocarPagina = true;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (colocarPagina && getWidth() > 0) {
			colocarPagina = false;
			// Jumps straight to the offset, with no animation.
			scrollTo(paginaActual * getWidth(), 0);
		}
	}

	/** The pages snap instead of flinging freely. */
	@Override
	public void fling(int velocityX) {
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean res = super.onTouchEvent(ev);
		int action = ev.getAction() & MotionEvent.ACTION_MASK;
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && getWidth() > 0) {
			int ancho = getWidth();
			// Distance from the current page's start, negative when dragged back.
			int desplazamiento = getScrollX() - paginaActual * ancho;
			int nueva = paginaActual;
			if (desplazamiento > ancho / 4) {
				// Example with width 400 on page 1: scrollX 520 gives 120 > 100, so (320 / 400) =
				// 0, raised to 1, giving page 2. scrollX 1300 gives 900, and 1100 / 400 = 2,
				// giving page 3. A drag of 80 stays on page 1.
				nueva = paginaActual + Math.max(1, (desplazamiento + ancho / 2) / ancho);
			} else if (desplazamiento < -ancho / 4) {
				nueva = paginaActual - Math.max(1, (-desplazamiento + ancho / 2) / ancho);
			}
			// Clamped to the existing pages; with no pages, -1 becomes page 0.
			nueva = Math.max(0, Math.min(nueva, contenedor.getChildCount() - 1));
			smoothScrollTo(nueva * ancho, 0);
			if (nueva != paginaActual) {
				int anterior = paginaActual;
				paginaActual = nueva;
				// paginaActual is updated before the listener runs, so the listener already sees
				// the new page.
				if (listener != null) listener.onPageChanged(anterior, nueva);
			}
		}
		return res;
	}
}
