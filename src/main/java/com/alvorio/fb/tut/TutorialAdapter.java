package com.alvorio.fb.tut;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * One TutorialFragment per tutorial page, as many as its switch has images for.
 */
public class TutorialAdapter extends FragmentPagerAdapter {

	/**
	 * Positions run 0 to 12; this must match the pages TutorialFragment can show.
	 */
	private static final int PAGES = 13;

	public TutorialAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		// A new fragment each call; the adapter asks only for pages not already held by the
		// fragment manager.
		return new TutorialFragment(position);
	}

	@Override
	public int getCount() {
		return PAGES;
	}
}
