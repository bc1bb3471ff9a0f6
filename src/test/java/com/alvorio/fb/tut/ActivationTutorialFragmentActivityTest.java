/*
 * Opens the activation tutorial and checks that its pager has thirteen pages and that the last one
 * shows fb_tut_step12. It then recreates the activity and checks that the fragment rebuilt for
 * that page still shows the same image.
 */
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
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ActivationTutorialFragmentActivityTest {

	@After
	public void endProcess() throws Exception {
		AppProcess.end();
	}

	@Test
	public void opensWithThirteenPagesUpToTheLastImageAndKeepsThemWhenRecreated() {
		ActivityController<ActivationTutorialFragmentActivity> controller = Robolectric.buildActivity(ActivationTutorialFragmentActivity.class).setup();
		ViewPager pager = (ViewPager) controller.get().findViewById(R.id.fb_tut_pager);
		// Thirteen pages, positions 0 to 12.
		assertEquals(13, pager.getAdapter().getCount());

		// The pager creates fragments only near the current item, so the last page must be
		// selected before its fragment exists.
		pager.setCurrentItem(12);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.fb_tut_step12, lastPageImage(controller.get()));

		// As after a rotation: the fragment manager makes the pages anew from their saved state.
		controller.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.fb_tut_step12, lastPageImage(controller.get()));
	}

	private static int lastPageImage(ActivationTutorialFragmentActivity tutorial) {
		// "android:switcher:<pager id>:<position>" is the tag FragmentPagerAdapter gives the
		// fragment at each position.
		ViewGroup page = (ViewGroup) tutorial.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.fb_tut_pager + ":12").getView();
		ImageView last = (ImageView) page.getChildAt(0);
		// The resource id the drawable was loaded from, which is compared with fb_tut_step12.
		return shadowOf(last.getDrawable()).getCreatedFromResId();
	}
}
