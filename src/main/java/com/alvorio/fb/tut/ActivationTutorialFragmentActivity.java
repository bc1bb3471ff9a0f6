package com.alvorio.fb.tut;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import com.alvorio.fb.R;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

public class ActivationTutorialFragmentActivity extends FragmentActivity {

	TutorialAdapter mAdapter;
	ViewPager mPager;
	PageIndicator mIndicator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fb_tut_pager);

		mAdapter = new TutorialAdapter(getSupportFragmentManager());

		mPager = (ViewPager) findViewById(R.id.fb_tut_pager);
		// The adapter is set before the indicator is bound below, because the indicator reads
		// the page count from the pager's adapter.
		mPager.setAdapter(mAdapter);

		CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.fb_tut_indicator);
		mIndicator = indicator;

		indicator.setViewPager(mPager);
		indicator.setSnap(true);

	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

}
