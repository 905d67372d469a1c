/*
 * Displays one badge passed in the intent: a title saying whether it was earned, its first
 * description, and its large image, loaded behind a spinner and faded in. Tapping the principal
 * layout closes the screen.
 */
package com.mibelia.tvimc;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.espiandev.showcaseview.ShowcaseView;
import com.mibelia.tvimc.Customs.ActivityChat;
import com.mibelia.tvimc.Objects.Badget;
import com.mibelia.tvimc.Utilities.Utils;
import com.mibelia.tvimc.Utilities.UtilsSocket;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;

public class BadgesDetails extends ActivityChat implements ShowcaseView.OnShowcaseEventListener{
	
	private String img;
	private String titulo;
	private String[] desc;
	private Badget badget;
	private TextView titu;
	private TextView descrip;
	private ImageView image;
	private ProgressBar progres;
	/**
	 * Single-slot argument array that carries the progress value into the not-earned title.
	 */
	private String[] arg = new String[1];
	private LinearLayout principal;
	private DisplayImageOptions defaultOptions;

	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.badges_main_details);
		// Stretches the window to fill the screen in both directions.
		this.getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		UtilsSocket.contextActual = this;

		// CONFIG IMAGE LOADER
		// Create global configuration and initialize ImageLoader with this configuration
		File cacheDir = StorageUtils.getOwnCacheDirectory(getApplicationContext(), "/MasterChef/.nomedia/");

		// This screen requests no memory or disk caching; the stub is transparent and the
		// displayer fades bitmaps in over 400 ms.
		defaultOptions = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.transparencia)
				.displayer(new FadeInBitmapDisplayer(400))
				.build();

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
				.threadPoolSize(10)
				.memoryCacheExtraOptions(480, 800) // width, height
				.memoryCache(new WeakMemoryCache())
				.discCache(new UnlimitedDiscCache(cacheDir))
				.defaultDisplayImageOptions(defaultOptions)
				.build();

		ImageLoader.getInstance().init(config);

		Bundle bundle = this.getIntent().getExtras();
		// The badget extra is required, because the title, description and image below all read
		// from it.
		if (bundle != null)
		{
			this.badget = (Badget) bundle.get("badget");
			this.titulo = badget.getTitulo();
			this.img = badget.getImg_grande();		
			this.desc = badget.getDescripcion();
		}

		principal = (LinearLayout) findViewById(R.id.principal);
		principal.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				BadgesDetails.this.finish();
			}
		});

		titu = (TextView) findViewById(R.id.titulo);
		// Exactly 100 counts as earned. Any other progress, for example 40, is put into arg[0] as
		// "40", formatted into the not-earned template by Utils.stringFormat, and followed by the
		// badge name.
		if (badget.getProgres() == 100)
			titu.setText(getResources().getString(R.string.tu_has_conseguido_el_logro) + " " + titulo);
		else
		{
			arg[0] = "" + badget.getProgres();
			String frase = Utils.stringFormat(getResources().getString(R.string.tu_no_has_conseguido_el_logro), arg);
			titu.setText(frase + " " + titulo);				
		}

		descrip = (TextView) findViewById(R.id.desc);
		// Only the first description entry is shown, whatever the badge's state.
		descrip.setText(desc[0]);

		image = (ImageView) findViewById(R.id.img);
		progres = (ProgressBar) findViewById(R.id.progres);

		// The bitmap is fetched without a target view. On success the listener hides the spinner
		// and fades the image in with fade_quiz; a failed load leaves the spinner visible.
		ImageLoader.getInstance().loadImage(Utils.urlImage + img, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				progres.setVisibility(View.GONE);
				Animation anim = AnimationUtils.loadAnimation(BadgesDetails.this, R.anim.fade_quiz);
				image.startAnimation(anim);
				image.setImageBitmap(loadedImage);
			}
		});
	}

	/**
	 * The ShowcaseView callbacks do nothing.
	 */
	@Override
	public void onShowcaseViewHide(ShowcaseView showcaseView) {
	}

	@Override
	public void onShowcaseViewShow(ShowcaseView showcaseView) {		
	}
}
