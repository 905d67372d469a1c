/*
 * RelativeLayout that catches the back key before the input method sees it and sends it to a
 * registered activity's onBackPressed. The activity is held in a static field, so one registration
 * serves every instance of the layout. Without a registered activity, key events get the default
 * handling.
 */
package com.mibelia.tvimc.Customs;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

public class RelativeMasterBrain extends RelativeLayout {

    private static final String TAG = "SearchLayout";
    /**
     * Static, so the reference lasts until it is replaced, even after that activity is gone.
     */
    private static Activity mSearchActivity;

    public RelativeMasterBrain(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RelativeMasterBrain(Context context) {
        super(context);
    }

    /**
     * @param searchActivity The Activity whose onBackPressed() is called when
     *        the back key is released inside this layout.
     */
    public static void setSearchActivity(Activity searchActivity) {
        mSearchActivity = searchActivity;
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        if (mSearchActivity != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            KeyEvent.DispatcherState state = getKeyDispatcherState();
            if (state != null) {
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getRepeatCount() == 0) {
                    // Tracking the first DOWN and consuming it lets the matching UP be recognised;
                    // key repeats fall through to the default handling.
                    state.startTracking(event, this);
                    return true;
                } else if (event.getAction() == KeyEvent.ACTION_UP
                        && !event.isCanceled() && state.isTracking(event)) {
                    // Fires only on an UP that was tracked and not canceled, so one press gives
                    // exactly one onBackPressed call.
                    mSearchActivity.onBackPressed();
                    return true;
                }
            }
        }
        // Reached when there is no activity, the key is not back, or there is no dispatcher state.
        return super.dispatchKeyEventPreIme(event);
    }
}
