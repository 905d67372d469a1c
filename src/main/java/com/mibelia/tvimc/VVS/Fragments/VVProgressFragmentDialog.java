/*
 * Shows a progress dialog with no title bar, built from the custom_progressdialog layout, with an
 * optional message taken from a string resource. setText must be called before the view is
 * created, because onViewCreated reads the stored resource only once. View creation is handed to
 * the ViewCreation aspect together with a closure that leads back to onCreateViewBody. Cancel and
 * dismiss events go to listeners the caller sets, and the dialog dismisses itself whenever its
 * state is saved.
 */
package com.mibelia.tvimc.VVS.Fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.mibelia.tvimc.R;
import com.renvetia.aspects.Aspects.ViewCreation;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class VVProgressFragmentDialog extends DialogFragment {

    /**
     * Built once in the static initializer and shared by every instance; each onCreateView call
     * pairs it with that call's this and arguments to make a runtime join point.
     */
    private static JoinPoint.StaticPart onCreateViewJoinPoint = null;

    private DialogInterface.OnCancelListener onCancelListener;
    private DialogInterface.OnDismissListener onDismissListener;

    /**
     * String resource id for the message; 0, the int default, means none was set, and the layout's
     * own text is kept.
     */
    private int stringResource;

    static {
        initJoinPoints();
    }

    // Static join point describing onCreateView, passed to the ViewCreation aspect.
    private static void initJoinPoints() {
        Factory factory = new Factory("VVProgressFragmentDialog.java", VVProgressFragmentDialog.class);
        // The signature records onCreateView as public, with its declaring type, parameter types
        // and names, and View return type, so the aspect sees this join point as the execution of
        // that method.
        onCreateViewJoinPoint = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "onCreateView", "com.mibelia.tvimc.VVS.Fragments.VVProgressFragmentDialog",
                "android.view.LayoutInflater:android.view.ViewGroup:android.os.Bundle",
                "inflater:container:savedInstanceState", "", "android.view.View"), 43);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Dismisses before the superclass saves state, so the dialog is not kept across a save and
        // restore; the state-loss variant is used because the host is already saving its state,
        // when a plain dismiss may be refused.
        dismissAllowingStateLoss();
        super.onSaveInstanceState(outState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The no-title feature has to be requested before the dialog gets its content, which the
        // fragment adds only after onCreateDialog returns.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    // Original body of onCreateView, run by the ViewCreation aspect's around advice.
    static final View onCreateViewBody(VVProgressFragmentDialog dialog, LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState, JoinPoint point) {

        // attachToRoot is false because the fragment machinery adds the returned view to the
        // dialog itself.
        return inflater.inflate(R.layout.custom_progressdialog, container, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        try {
            JoinPoint point = Factory.makeJP(onCreateViewJoinPoint, this, this,
                    new Object[]{inflater, container, savedInstanceState});
            ViewCreation creation = ViewCreation.aspectOf();
            // Packed in the order the closure unpacks them: fragment, inflater, container, bundle,
            // join point.
            Object[] state = {this, inflater, container, savedInstanceState, point};
            return (View) creation.handleViews(new VVProgressFragmentDialogOnCreateViewClosure(state)
                    .linkClosureAndJoinPoint(69904), this);
        } catch (Throwable thrown) {
            // Any Throwable from handleViews passes out unchanged; rethrow only makes the compiler
            // accept it without a throws clause.
            throw rethrow(thrown);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Example: setText(R.string.x) before showing makes this set txt_progres to that string;
        // with no call the field stays 0 and the text view is left as inflated.
        if (stringResource != 0){
           ((TextView)view.findViewById(R.id.txt_progres)).setText(stringResource);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The superclass runs first, then the caller's listener, if one was set, gets the same
        // DialogInterface.
        super.onDismiss(dialog);
        if (onDismissListener != null)
            onDismissListener.onDismiss(dialog);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Same order as onDismiss; a null listener is skipped.
        super.onCancel(dialog);
        if (onCancelListener != null)
            onCancelListener.onCancel(dialog);
    }


    public void setText(int resource){
        stringResource=resource;
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
        this.onCancelListener = onCancelListener;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at the call site, so a checked exception escapes
        // undeclared; the method never returns, and its return type only lets callers write throw
        // rethrow(...).
        throw (T) thrown;
    }

}
