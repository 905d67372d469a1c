package com.mibelia.tvimc.Adapters;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.mibelia.tvimc.R;
import com.mibelia.tvimc.RetosParticipoFragment;
import com.mibelia.tvimc.RetosTodosFragment;
import com.viewpagerindicator.IconPagerAdapter;

public class RetoTitleAdapter extends FragmentStatePagerAdapter implements
		IconPagerAdapter {
	/**
	 * Only the length is read here, to start mCount at 2. The shown titles come from string
	 * resources.
	 */
	protected static final String[] CONTENT_RETOS = new String[] { "Todos",
			"Participo" };

	private int mCount = CONTENT_RETOS.length;

	private final Activity context;

	public RetoTitleAdapter(FragmentManager fm, Activity context) {
		super(fm);
		this.context = context;
	}

	@Override
	public int getCount() {
		return mCount;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return (position == 0) ? context.getResources()
				.getString(R.string.todos) : context.getResources().getString(
				R.string.participo);
	}

	@Override
	public int getIconResId(int index) {
		return 0;
	}

	public void setCount(int count) {
		// Counts outside 1 to 10 are ignored. notifyDataSetChanged makes the pager reread
		// getCount.
		if (count > 0 && count <= 10) {
			mCount = count;
			notifyDataSetChanged();
		}
	}

	@Override
	public Fragment getItem(int position) {
		Fragment fragmentRetos = null;
		fragmentRetos = (position == 0) ? RetosTodosFragment.newInstance()
				: RetosParticipoFragment.newInstance();
		return fragmentRetos;
	}

}
