/*
 * Builds its screen in code, a list with a centred spinner and message stacked in a FrameLayout,
 * normalises the hashtag extra, then asks TwitterManager for that hashtag's tweets and shows them
 * or a message. TwitterManager may start its login for result on this activity, so
 * onActivityResult hands results to it first. TwitterFragmentShare calls cargarTimeline after
 * posting to refresh the list.
 */
package com.renvetia.twitter;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.net.URLDecoder;
import java.util.List;

import twitter4j.Status;

/**
 * The tweets of the hashtag given in the "hashtag" extra (form-encoded or plain), newest first.
 * The user logs in to Twitter first if needed.
 */
public class TwitterActivityTimeline extends ActionBarActivity {

    /** The hashtag, decoded and starting with "#". */
    protected String hashtag;

    private ListView lista;
    private ProgressBar progreso;
    private TextView mensaje;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String extra = getIntent().getStringExtra("hashtag");
        try {
            // A missing extra decodes to an empty string and ends as a bare "#". "%23cocina"
            // decodes to "#cocina", while "cocina" stays and gets its "#" below. A malformed
            // escape such as "%2" throws, and the raw extra is kept.
            hashtag = URLDecoder.decode(extra != null ? extra : "", "UTF-8");
        } catch (Exception e) {
            hashtag = extra;
        }
        if (!hashtag.startsWith("#")) {
            hashtag = "#" + hashtag;
        }

        FrameLayout raiz = new FrameLayout(this);
        lista = new ListView(this);
        raiz.addView(lista);
        progreso = new ProgressBar(this);
        raiz.addView(progreso, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        mensaje = new TextView(this);
        mensaje.setGravity(Gravity.CENTER);
        // Padding is in pixels, not density-independent units.
        mensaje.setPadding(40, 40, 40, 40);
        raiz.addView(mensaje, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(raiz);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(hashtag);
        cargarTimeline();
    }

    /**
     * Package-visible so the share dialog can reload after posting; each call shows the spinner
     * and hides any earlier message.
     */
    void cargarTimeline() {
        progreso.setVisibility(View.VISIBLE);
        mensaje.setVisibility(View.GONE);
        TwitterManager.getInstance().getTimeline(this, hashtag, new TwitterListener<List<Status>>() {
            @Override
            public void onSuccess(List<Status> tweets) {
                progreso.setVisibility(View.GONE);
                // A new adapter replaces the old one on each load, so a reload drops the previous
                // rows; an empty result still sets an empty adapter before the message.
                lista.setAdapter(new TweetsAdapter(tweets));
                if (tweets.isEmpty()) {
                    mostrarMensaje("Todavía no hay tweets con " + hashtag);
                }
            }

            @Override
            public void onError(Throwable error) {
                progreso.setVisibility(View.GONE);
                mostrarMensaje("No se han podido cargar los tweets");
            }
        });
    }

    private void mostrarMensaje(String texto) {
        mensaje.setText(texto);
        mensaje.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // TwitterManager claims only its login request code; other results go to the default
        // handling.
        if (!TwitterManager.getInstance().onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * A tweet per row: author and time, then the text.
     */
    private class TweetsAdapter extends ArrayAdapter<Status> {

        TweetsAdapter(List<Status> tweets) {
            super(TwitterActivityTimeline.this, android.R.layout.simple_list_item_2, android.R.id.text1, tweets);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // super.getView inflates or reuses the two-line row and puts the tweet's toString in
            // text1; both text views are overwritten below.
            View fila = super.getView(position, convertView, parent);
            Status tweet = getItem(position);
            // Day/month and 24-hour time, e.g. a tweet from 5 March at 18:07 shows as 05/03 18:07.
            String cuando = DateFormat.format("dd/MM HH:mm", tweet.getCreatedAt()).toString();
            ((TextView) fila.findViewById(android.R.id.text1)).setText("@" + tweet.getUser().getScreenName() + " · " + cuando);
            ((TextView) fila.findViewById(android.R.id.text2)).setText(tweet.getText());
            return fila;
        }
    }
}
