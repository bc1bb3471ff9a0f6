package com.alvorio.fb.tut;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alvorio.app.AppProcess;
import com.alvorio.fb.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivationTutorialFragmentActivityTest {

	@After
	public void endProcess() throws Exception {
		AppProcess.end();
	}

	@Test
	public void opensWithThirteenPagesUpToTheLastImage() {
		ActivationTutorialFragmentActivity tutorial = Robolectric.buildActivity(ActivationTutorialFragmentActivity.class).setup().get();
		ViewPager pager = (ViewPager) tutorial.findViewById(R.id.fb_tut_pager);
		assertEquals(13, pager.getAdapter().getCount());

		pager.setCurrentItem(12);
		shadowOf(Looper.getMainLooper()).idle();

		ViewGroup page = (ViewGroup) tutorial.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.fb_tut_pager + ":12").getView();
		ImageView last = (ImageView) page.getChildAt(0);
		assertEquals(R.drawable.fb_tut_step12, shadowOf(last.getDrawable()).getCreatedFromResId());
	}
}
