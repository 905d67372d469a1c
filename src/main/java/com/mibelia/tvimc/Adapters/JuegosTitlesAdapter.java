package com.mibelia.tvimc.Adapters;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.mibelia.tvimc.JuegosFragment;
import com.mibelia.tvimc.Piques;
import com.mibelia.tvimc.R;

/**
 * Pager adapter with the games and challenges pages
 *
 */

public class JuegosTitlesAdapter extends FragmentPagerAdapter {
	/**
	 * Only its length, 2, is used, as the page count; the titles come from string resources
	 * instead.
	 */
	protected static final String[] CONTENT = new String[] { "Juegos", "Piques" };
	private final Activity context;
	public JuegosTitlesAdapter(FragmentManager fm, Activity context) {
		super(fm);
		this.context = context;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		if(position == 0)
			return context.getResources().getString(R.string.todos);
		else 
			return context.getResources().getString(R.string.piques);
	}

	@Override
	public int getCount() {
		return CONTENT.length;
	}

	@Override
	public Fragment getItem(int position) {
		if(position == 0)
			return JuegosFragment.newInstance();
		else
			return Piques.newInstance();
	}
}
