/*
 * Shows a text page whose content is the given string repeated twenty times, centred in a
 * full-size LinearLayout. newInstance builds that text, and onSaveInstanceState and onCreate carry
 * it across recreation under KEY_CONTENT_RETOS. onCreateView passes a RetosOnCreateViewClosure to
 * the ViewCreation aspect, and that closure's run calls createView, which builds the views in
 * code.
 */
package com.mibelia.tvimc;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvetia.aspects.Aspects.ViewCreation;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public final class RetosFragment extends Fragment {
    private static final String KEY_CONTENT_RETOS = "RetosFragment:Content";
    /**
     * Created once in the static initializer, and each onCreateView wraps it in a new join point.
     */
    private static JoinPoint.StaticPart onCreateViewPart;

    /**
     * Shown when the fragment is created without newInstance and no saved state holds a value.
     */
    private String mContent = "???";

    static {
        initJoinPoints();
    }

    // Static join point describing the execution of onCreateView
    private static void initJoinPoints() {
        Factory factory = new Factory("RetosFragment.java", RetosFragment.class);
        onCreateViewPart = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "onCreateView", "com.mibelia.tvimc.RetosFragment",
                        "android.view.LayoutInflater:android.view.ViewGroup:android.os.Bundle",
                        "inflater:container:savedInstanceState", "", "android.view.View"), 41);
    }

    public static RetosFragment newInstance(String content) {
        RetosFragment fragment = new RetosFragment();

        StringBuilder builder = new StringBuilder();
        // Each copy is followed by one space, and the last space is then deleted. Example: "ab"
        // gives twenty copies with nineteen spaces between them, 59 characters; an empty string
        // leaves nineteen spaces.
        for (int i = 0; i < 20; i++) {
            builder.append(content).append(" ");
        }
        builder.deleteCharAt(builder.length() - 1);
        fragment.mContent = builder.toString();

        return fragment;
    }

    /**
     * @see Fragment#onCreate(Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A recreated fragment starts from "???", and the string stored by onSaveInstanceState
        // replaces it here.
        if ((savedInstanceState != null) && savedInstanceState.containsKey(KEY_CONTENT_RETOS)) {
            mContent = savedInstanceState.getString(KEY_CONTENT_RETOS);
        }
    }

    static final View createView(RetosFragment fragment, LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState, JoinPoint joinPoint) {

        // The text size is 20 scaled by display density, with 20 padding on each side, inside a
        // centred full-size layout.
        TextView text = new TextView(fragment.getActivity());
        text.setGravity(Gravity.CENTER);
        text.setText(fragment.mContent);
        text.setTextSize(20 * fragment.getResources().getDisplayMetrics().density);
        text.setPadding(20, 20, 20, 20);

        LinearLayout layout = new LinearLayout(fragment.getActivity());
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        layout.setGravity(Gravity.CENTER);
        layout.addView(text);

        return layout;
    }

    /**
     * @see Fragment#onCreateView(LayoutInflater, ViewGroup, Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // View creation is routed through the ViewCreation aspect
            JoinPoint joinPoint = Factory.makeJP(onCreateViewPart, this, this,
                    new Object[]{inflater, container, savedInstanceState});
            ViewCreation creation = ViewCreation.aspectOf();
            // RetosOnCreateViewClosure.run reads this array by index, so the order must match; any
            // Throwable from handleViews is rethrown unchanged.
            Object[] state = {this, inflater, container, savedInstanceState, joinPoint};
            return (View) creation.handleViews(new RetosOnCreateViewClosure(state).linkClosureAndJoinPoint(69904), this);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * @see Fragment#onSaveInstanceState(Bundle)
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with onCreate, which reads this key back after recreation.
        outState.putString(KEY_CONTENT_RETOS, mContent);
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast to the erased type parameter lets the same throwable leave unwrapped,
        // and callers write throw only to satisfy flow analysis.
        throw (T) thrown;
    }
}
