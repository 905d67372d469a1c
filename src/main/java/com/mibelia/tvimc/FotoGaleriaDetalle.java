/*
 * Shows photos in a swipeable pager, with one FotoGaleriaInfatePageView fragment per item. The
 * items come from a "fotos" list plus a "pos" start index, or from a single "data" item, or the
 * pager stays empty. The adapter gets the same list, and the pager opens at pos.
 */
package com.mibelia.tvimc;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;

import com.mibelia.tvimc.Utilities.UtilsSocket;
import com.mibelia.tvimc.VVS.Parcelables.FotoGaleriasItem;

import java.util.ArrayList;

import org.parceler.Parcels;

public class FotoGaleriaDetalle extends ActionBarActivity {


	private ViewPager mPager;

	private ArrayList<FotoGaleriasItem> fotos;
	private int pos;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fotogaleria_slide);

		setTitle(R.string.detalle_foto_galeria);

		UtilsSocket.contextActual = FotoGaleriaDetalle.this;


		Bundle extras = getIntent().getExtras();
		Intent intent = getIntent();
		// "fotos" wins over "data" when both are present.
		if (intent.hasExtra("fotos")) {

			this.fotos = Parcels.unwrap(getIntent().getParcelableExtra("fotos"));
			// extras cannot be null here because the intent has at least the "fotos" extra; a
			// missing "pos" reads as 0.
			this.pos = extras.getInt("pos");

		}else if(intent.hasExtra("data")){

			FotoGaleriasItem fotoGaleriasItem = Parcels.unwrap(getIntent().getParcelableExtra("data"));
			this.fotos = new ArrayList<FotoGaleriasItem>();
			
			this.fotos.add(fotoGaleriasItem);
			this.pos = 0;
		}else{
			// With neither extra, getCount returns 0 and the pager shows nothing.
			this.fotos = new ArrayList<FotoGaleriasItem>();
			this.pos = 0;
		}


		this.mPager = (ViewPager) findViewById(R.id.pager);
		// One page is kept alive on each side of the current one, so at most three page fragments
		// exist at once.
		mPager.setOffscreenPageLimit(1);

		ScreenSlidePagerAdapter mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager(), fotos);
		mPager.setAdapter(mPagerAdapter);
		// Called after setAdapter so the position is known to the pager; ViewPager clamps an index
		// past the end to the last page.
		mPager.setCurrentItem(pos);


	}

	private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
		private final ArrayList<FotoGaleriasItem> fotos;

		public ScreenSlidePagerAdapter(FragmentManager fm, ArrayList<FotoGaleriasItem> fotos ) {

			super(fm);
			this.fotos = fotos;

		}

		@Override
		public int getItemPosition(Object object) {

			// POSITION_NONE makes every notifyDataSetChanged destroy and rebuild all pages instead
			// of reusing them.
			return POSITION_NONE;
		}

		@Override
		public Fragment getItem(int position) {

			// Each page receives the whole list and its own index, and looks up its item itself.
			return FotoGaleriaInfatePageView.newInstance(fotos, FotoGaleriaDetalle.this, position);
		}

		@Override
		public int getCount() {
			return this.fotos.size();
		}
	}

}
