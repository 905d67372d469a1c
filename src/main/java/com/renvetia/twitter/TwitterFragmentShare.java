/*
 * Builds an AlertDialog around an EditText prefilled with the hashtag and capped at 140
 * characters. The positive button posts the text through TwitterManager.updateStatus, which may
 * first run the login, and reports the outcome with a toast and to the TwitterShareListener; when
 * the host is the timeline screen it also reloads it. The negative button, back and touching
 * outside report a cancel.
 */
package com.renvetia.twitter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputFilter;
import android.widget.EditText;
import android.widget.Toast;

import twitter4j.Status;

/**
 * Dialog to write and send a tweet, started with the hashtag. The listener hears the start, the
 * cancel, the end and the errors of the sharing.
 */
public class TwitterFragmentShare extends DialogFragment {

    private TwitterShareListener listener;

    public static TwitterFragmentShare newInstance(String hashtag, TwitterShareListener listener) {
        TwitterFragmentShare fragment = new TwitterFragmentShare();
        Bundle bundle = new Bundle();
        bundle.putString("hashtag", hashtag);
        fragment.setArguments(bundle);
        // Not parcelable: a fragment recreated by the system gets a listener that does nothing.
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // After the system recreates the fragment newInstance has not run, so listener is null;
        // the no-op listener keeps the later calls from failing.
        if (listener == null) {
            listener = new TwitterShareListener();
        }
        final Activity activity = getActivity();
        final EditText texto = new EditText(activity);
        texto.setFilters(new InputFilter[]{new InputFilter.LengthFilter(140)});
        String hashtag = getArguments().getString("hashtag");
        texto.setText(hashtag != null ? hashtag + " " : "");
        // Puts the cursor after "#tag " so the user types straight after the hashtag.
        texto.setSelection(texto.length());
        return new AlertDialog.Builder(activity)
                .setTitle("Twitter")
                .setView(texto)
                .setPositiveButton("Twittear", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        compartir(activity, texto.getText().toString());
                    }
                })
                .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onCancelSharing();
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        listener.onCancelSharing();
    }

    private void compartir(final Activity activity, String texto) {
        // The result arrives after the dialog has closed, so the callbacks use this captured
        // listener and the captured activity rather than the fragment.
        final TwitterShareListener escucha = listener;
        escucha.onStartSharing();
        TwitterManager.getInstance().updateStatus(activity, texto, new TwitterListener<Status>() {
            @Override
            public void onSuccess(Status status) {
                Toast.makeText(activity, "Tweet publicado", Toast.LENGTH_SHORT).show();
                escucha.onEndSharing(status);
                // Reloading only when the dialog sits on the timeline screen lets the new tweet
                // appear there; other hosts just get the toast and the listener call.
                if (activity instanceof TwitterActivityTimeline) {
                    ((TwitterActivityTimeline) activity).cargarTimeline();
                }
            }

            @Override
            public void onError(Throwable error) {
                // The error reaches the listener after the toast, for the same failure the login
                // or the post reported.
                Toast.makeText(activity, "No se ha podido publicar el tweet", Toast.LENGTH_SHORT).show();
                escucha.onErrorSharing(error);
            }
        });
    }

    /**
     * Sharing events; each does nothing unless overridden.
     */
    public static class TwitterShareListener {

        public void onStartSharing() {
        }

        public void onCancelSharing() {
        }

        public void onEndSharing(Status status) {
        }

        public void onErrorSharing(Throwable throwable) {
        }
    }
}
