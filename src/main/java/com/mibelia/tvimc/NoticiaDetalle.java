/*
 * Shows one news item passed in the launching Intent. onCreate unwraps the Parceler-wrapped
 * MomentosItem from the "data" extra and logs a view event with its title. It then fills the
 * image, title and body text and fades the layout in. Tapping the image opens either a photo
 * screen or a video player depending on hasVideo. Without the extra, the activity shows an error
 * toast and finishes before any view is touched.
 */
package com.mibelia.tvimc;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mibelia.tvimc.Customs.ActivityChatABS;
import com.mibelia.tvimc.Utilities.UtilsSocket;
import com.mibelia.tvimc.VVS.Analitycs.VVSAnalitycsTracker;
import com.mibelia.tvimc.VVS.Parcelables.MomentosItem;
import com.squareup.picasso.Picasso;

import java.util.List;

import org.parceler.Parcels;

public class NoticiaDetalle extends ActivityChatABS {

    private ImageView imageReto;
    private TextView txt_titulo;
    private TextView preparacion;
    private RelativeLayout rl_general;
    private ImageView imgPlay;
    private MomentosItem data;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.noticia_detalle);

        if (getIntent().hasExtra("data")) {
            data = Parcels.unwrap(getIntent().getExtras().getParcelable("data"));
            VVSAnalitycsTracker.trackEventWithData(this, VVSAnalitycsTracker.EVENT.VIEW_NEW, data.getTitle());
        } else {
            Toast.makeText(this, getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
            finish();
            // The return is needed because finish() does not stop onCreate, and every step below
            // dereferences data.
            return;
        }

        // On API levels above 9 this thread's StrictMode policy is replaced with one that permits
        // everything, so no thread checks are reported here.
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        // Publishes this activity as UtilsSocket's current context; the field is static and
        // shared, so whichever screen set it last is the one held.
        UtilsSocket.contextActual = this;

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.detalle_noticia));
        getSupportActionBar().setIcon(getResources().getDrawable(R.drawable.transparencia));
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(true);

        imageReto = (ImageView) findViewById(R.id.imageReto);
        txt_titulo = (TextView) findViewById(R.id.txt_estado);
        preparacion = (TextView) findViewById(R.id.preparacion);
        rl_general = (RelativeLayout) findViewById(R.id.rl_general);
        imgPlay = (ImageView) findViewById(R.id.imgPlay);

        // The tap target is chosen by hasVideo: photo items pass the image URL and title to
        // DetalleGeneralFoto, while video items pass only the video URL to ProgramaCompletoVideo.
        imageReto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!data.hasVideo()) {
                    startActivity(new Intent(NoticiaDetalle.this, DetalleGeneralFoto.class)
                            .putExtra("img", data.getImage())
                            .putExtra("texto", data.getTitle()));
                } else {
                    startActivity(new Intent(NoticiaDetalle.this, ProgramaCompletoVideo.class)
                            .putExtra("url", data.getVideo()));
                }
            }
        });
        // Picasso shows the placeholder until the image arrives; an exception thrown while
        // building the request is only logged, and the view keeps whatever it showed.
        try {
            Picasso.with(this).load(data.getImage()).placeholder(R.drawable.placeholder).into(imageReto);
        } catch (Exception e) {
            e.printStackTrace();
        }

        txt_titulo.setText(data.getTitle());
        // Each paragraph is followed by a blank line, so ["A","B"] becomes "A\n\nB\n\n"; a null
        // list leaves the body empty.
        StringBuilder stringBuilder = new StringBuilder();
        List<String> noticiaTextList = data.getText();
        if (noticiaTextList != null) {
            for (int i = 0; i < noticiaTextList.size(); i++) {
                stringBuilder.append(noticiaTextList.get(i) + "\n\n");
            }
        }

        preparacion.setText(stringBuilder.toString());

        // The play icon is only made visible here; nothing in this class hides it.
        if (data.hasVideo()) {
            imgPlay.setVisibility(View.VISIBLE);
        }

        Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_quiz);
        rl_general.startAnimation(anim);
        rl_general.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();

        // The home/up button enabled in onCreate closes this screen rather than navigating to a
        // parent activity.
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
