package com.mibelia.tvimc;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * Pager adapter of the login carousel. Every page is a LoginFragment; the last one carries the
 * login buttons.
 */
public class LoginFragmentAdapter extends FragmentPagerAdapter {

	private final int count;

	public LoginFragmentAdapter(FragmentManager fm, int count) {
		super(fm);
		this.count = count;
	}

	@Override
	public Fragment getItem(int position) {
		return LoginFragment.newInstance(position == count - 1, position);
	}

	@Override
	public int getCount() {
		return count;
	}
}
