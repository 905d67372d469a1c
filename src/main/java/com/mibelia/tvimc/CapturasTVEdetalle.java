/*
 * A full-screen pager over captures. It reads the list and start position from the extras
 * CapturasTVE sends, configures the shared ImageLoader, and shows one CapturasTVEinflatePageView
 * per item, starting at that position. While alive, it registers itself in
 * UtilsSocket.contextActual and clears that entry in onDestroy.
 */
package com.mibelia.tvimc;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.mibelia.tvimc.Objects.Amigo;
import com.mibelia.tvimc.Utilities.UtilsSocket;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;

public class CapturasTVEdetalle extends FragmentActivity {

	/**
	 * fotos comes from the "fotos" extra, and pos from the "pos" extra.
	 */
	private ArrayList<Amigo> fotos;
	private int pos;
	private ViewPager mPager;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fotogaleria_slide);

		File cacheDir = StorageUtils.getOwnCacheDirectory(this,
				"/MasterChef/.nomedia/");

		// Images fade in over 500 ms after loading.
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
				.cacheInMemory().displayer(new FadeInBitmapDisplayer(500))
				.cacheOnDisc().bitmapConfig(Bitmap.Config.RGB_565)
				.showStubImage(R.drawable.transparencia).build();

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				this).threadPoolSize(2).memoryCacheExtraOptions(480, 800)
				.memoryCache(new WeakMemoryCache())
				.discCache(new UnlimitedDiscCache(cacheDir))
				.defaultDisplayImageOptions(defaultOptions).build();

		ImageLoader.getInstance().init(config);

		// Introducimos el objeto a la clase estatica para poder controlar
		// correctamente el activity context
		UtilsSocket.contextActual = this;

		Bundle bundle = getIntent().getExtras();

		if (bundle != null) {

			fotos = (ArrayList<Amigo>) bundle.get("fotos");
			pos = bundle.getInt("pos");
			
		}

		mPager = (ViewPager) findViewById(R.id.pager);
		// Keeps one page on each side of the current one alive.
		mPager.setOffscreenPageLimit(1);
		ScreenSlidePagerAdapter mPagerAdapter;
		
		mPagerAdapter = new ScreenSlidePagerAdapter(
					getSupportFragmentManager(), fotos);
			mPager.setAdapter(mPagerAdapter);
			// Runs after setAdapter, so the pager already has pages to move to.
			mPager.setCurrentItem(pos);
	}

	@Override
	protected void onDestroy() {
		// Cleared only if it still points here, so a newer activity that registered itself in the
		// meantime keeps its entry.
		if (UtilsSocket.contextActual == this) {
			UtilsSocket.contextActual = null;
		}
		super.onDestroy();
	}
	
	
	private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

		private final ArrayList<Amigo> fotos;

		public ScreenSlidePagerAdapter(FragmentManager fm, ArrayList<Amigo> f) {
			super(fm);
			this.fotos = f;
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes every page be rebuilt whenever the adapter's data set is
			// reported changed.
			return POSITION_NONE;
		}

		@Override
		public Fragment getItem(int position) {
			
					// Each page gets the whole list plus its index, not just its own item.
					return CapturasTVEinflatePageView.newInstance(fotos, CapturasTVEdetalle.this, position);
		}

		@Override
		public int getCount() {
			return fotos.size();
		}
	}
}
