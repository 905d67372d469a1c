/*
 * Shows one photo full screen on a black background, with a caption under it. The image address
 * and caption text arrive as the "img" and "texto" intent extras. onCreate builds the views and
 * starts a Picasso load into the target field. When the bitmap arrives, that callback hides the
 * progress bar, fills the image and caption, and fades both in.
 */
package com.mibelia.tvimc;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mibelia.tvimc.Objects.Amigo;
import com.mibelia.tvimc.Utilities.UtilsSocket;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;

public class DetalleGeneralFoto extends ActionBarActivity {

	private ImageView imageReto;
	private TextView txt_titulo;
	private ProgressBar progres;
	private ViewPager mPager;

	private String img;
	private String texto;
	private ArrayList<Amigo> fotos;
	private int pos;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		View contentview = getLayoutInflater().inflate(R.layout.foto_galeria_detalle, null);

		// The layout is inflated by hand so its root view can be given the black background before
		// it becomes the content view.
		contentview.setBackgroundColor(this.getResources().getColor(R.color.Black));//sets the background color
		setContentView(contentview);

		getSupportActionBar().hide();
		// Publishes this activity in UtilsSocket's static contextActual field.
		UtilsSocket.contextActual = DetalleGeneralFoto.this;

		Bundle extras = getIntent().getExtras();
		// With no extras, img and texto both stay null.
		if (extras != null) {
			
			img= extras.getString("img");
			texto = extras.getString("texto");
		}

		imageReto = (ImageView) findViewById(R.id.fotoCompleta);
		txt_titulo = (TextView) findViewById(R.id.titulo);
		progres = (ProgressBar) findViewById(R.id.progres);


		// The load runs asynchronously, so the image and caption stay empty until the target below
		// is called.
		Picasso.with(this)
		.load(img)
		.into(target);

	}

	/**
	 * Kept in a field so Picasso, which holds its targets only weakly, does not lose the callback
	 * while the load runs.
	 */
	private Target target = new Target() {
		@Override
		public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
			// The spinner is hidden only on success; the failure and prepare callbacks below leave
			// every view as it is.
			progres.setVisibility(View.GONE);
			final Animation anim = AnimationUtils.loadAnimation(DetalleGeneralFoto.this, R.anim.fade_quiz);

			imageReto.setImageBitmap(bitmap);
			txt_titulo.setText(texto);
			imageReto.startAnimation(anim);
			txt_titulo.startAnimation(anim);

		}

		@Override
		public void onBitmapFailed(Drawable drawable) {
			
		}

		@Override
		public void onPrepareLoad(Drawable drawable) {
			
		}
	};

}
