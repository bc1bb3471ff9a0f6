/*
 * Keeps the action bar's tabs and a ViewPager's pages in step in both directions. A swipe to a
 * page selects the tab at the same position, and selecting a tab moves the pager to that page.
 * This works because tab positions and page positions are the same numbers: templates at 0 and
 * history at 1.
 */
package com.alvorio.app.template;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.alvorio.app.R;

/**
 * The two tabs of the app, templates and history, over a ViewPager: selecting a tab shows its
 * page, and swiping to a page selects its tab.
 */
public class CoverTabsPager extends SherlockFragmentActivity implements ActionBar.TabListener {

	ViewPager mViewPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cover_tabs_pager);

		// mViewPager is assigned before any tab is added, because onTabSelected, called as tabs
		// are selected, uses it.
		mViewPager = (ViewPager) findViewById(R.id.cover_tabs_pager);
		mViewPager.setAdapter(new TabsAdapter(getSupportFragmentManager()));
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// The page position is used directly as the tab index; this holds only while tabs
				// are added in adapter order.
				getSupportActionBar().setSelectedNavigationItem(position);
			}
		});

		ActionBar bar = getSupportActionBar();
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		bar.addTab(bar.newTab().setText(R.string.tab_templates).setTabListener(this));
		bar.addTab(bar.newTab().setText(R.string.tab_history).setTabListener(this));
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		mViewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	/**
	 * FragmentPagerAdapter calls getItem only the first time a position is needed, then finds that
	 * fragment again by the tag "android:switcher:<pager id>:<position>", which the tests rely on.
	 */
	static class TabsAdapter extends FragmentPagerAdapter {

		TabsAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Every position other than 0 gives the history list; getCount keeps positions to 0
			// and 1.
			return position == 0 ? new TemplateListFragment() : new HistoryList();
		}

		@Override
		public int getCount() {
			return 2;
		}
	}
}
