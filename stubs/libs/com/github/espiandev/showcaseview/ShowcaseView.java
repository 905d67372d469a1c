// Stand-in for ShowcaseView (a modified copy of the library, not served): a tutorial overlay on the
// activity's content. It dims the screen, rings the target view, shows the title, the detail and an
// "OK" button. "OK" hides it; a tap elsewhere hides it too when ConfigOptions.hideOnClickOutside is set.
// Hiding removes the overlay and then calls the listener's onShowcaseViewHide; nothing is called
// before the caller has set the listener.
package com.github.espiandev.showcaseview;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ShowcaseView extends FrameLayout {

	private final Activity activity;
	private final View target;
	private final int targetId;
	private final ConfigOptions options;
	private OnShowcaseEventListener listener;
	private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);

	private ShowcaseView(Activity activity, View target, int targetId, String title, String detail, ConfigOptions options) {
		super(activity);
		this.activity = activity;
		this.target = target;
		this.targetId = targetId;
		this.options = options != null ? options : new ConfigOptions();
		setWillNotDraw(false);
		setClickable(true);
		setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (ShowcaseView.this.options.hideOnClickOutside) {
					hide();
				}
			}
		});
		float dp = getResources().getDisplayMetrics().density;
		ring.setColor(0x66FFFFFF);
		LinearLayout box = new LinearLayout(activity);
		box.setOrientation(LinearLayout.VERTICAL);
		box.setPadding((int) (24 * dp), (int) (24 * dp), (int) (24 * dp), (int) (24 * dp));
		TextView t = new TextView(activity);
		t.setText(title);
		t.setTextColor(Color.WHITE);
		t.setTextSize(22);
		t.setTypeface(Typeface.DEFAULT_BOLD);
		box.addView(t);
		TextView d = new TextView(activity);
		d.setText(detail);
		d.setTextColor(Color.WHITE);
		d.setTextSize(16);
		box.addView(d);
		addView(box, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
		Button ok = new Button(activity);
		ok.setText("OK");
		ok.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				hide();
			}
		});
		addView(ok, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT));
	}

	public static ShowcaseView insertShowcaseView(View target, Activity activity, String title, String detail,
			ConfigOptions options, boolean unused) {
		return insert(new ShowcaseView(activity, target, 0, title, detail, options));
	}

	/** The target is the view with id itemId (an action item for type 3), looked up when drawn. */
	public static ShowcaseView insertShowcaseViewWithType(int type, int itemId, Activity activity, String title,
			String detail, ConfigOptions options) {
		return insert(new ShowcaseView(activity, null, itemId, title, detail, options));
	}

	private static ShowcaseView insert(ShowcaseView sv) {
		((ViewGroup) sv.activity.findViewById(android.R.id.content)).addView(sv,
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return sv;
	}

	public void setOnShowcaseEventListener(OnShowcaseEventListener listener) {
		this.listener = listener;
	}

	public void hide() {
		if (getParent() == null) {
			return;
		}
		((ViewGroup) getParent()).removeView(this);
		if (listener != null) {
			listener.onShowcaseViewHide(this);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(0xC0000000);
		View t = target != null ? target : activity.findViewById(targetId);
		if (t != null && t.getWidth() > 0) {
			int[] at = new int[2], me = new int[2];
			t.getLocationInWindow(at);
			getLocationInWindow(me);
			float r = Math.max(t.getWidth(), t.getHeight()) / 2f + 16 * getResources().getDisplayMetrics().density;
			canvas.drawCircle(at[0] - me[0] + t.getWidth() / 2f, at[1] - me[1] + t.getHeight() / 2f, r, ring);
		}
	}

	public static class ConfigOptions {
		public boolean hideOnClickOutside;
	}

	public interface OnShowcaseEventListener {
		void onShowcaseViewHide(ShowcaseView showcaseView);

		void onShowcaseViewShow(ShowcaseView showcaseView);
	}
}
