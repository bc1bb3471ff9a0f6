/*
 * Checks the launch path end to end. The package's launch intent opens AlvoRioActivity, which
 * finishes itself and starts CoverTabsPager. That screen then shows two tabs, with the four seeded
 * templates listed on the first. AppProcess.end after each test clears the library state that
 * Robolectric would otherwise carry into the next test.
 */
package com.alvorio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.ListFragment;

import com.actionbarsherlock.app.ActionBar;
import com.alvorio.app.template.CoverTabsPager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@After
	public void endProcess() throws Exception {
		AppProcess.end();
	}

	@Test
	public void launcherOpensTheTabsWithTheSeededTemplates() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.alvorio.app");
		AlvoRioActivity launcher = Robolectric.buildActivity(AlvoRioActivity.class, launch).setup().get();
		// The launcher has finished by the end of setup, so it only hands off to the next screen.
		assertTrue(launcher.isFinishing());
		Intent next = shadowOf(launcher).getNextStartedActivity();
		assertEquals(CoverTabsPager.class.getName(), next.getComponent().getClassName());

		CoverTabsPager pager = Robolectric.buildActivity(CoverTabsPager.class, next).setup().get();
		// Idling lets the pager attach its page fragments and fill their lists before they are
		// looked up.
		shadowOf(Looper.getMainLooper()).idle();
		ActionBar bar = pager.getSupportActionBar();
		assertEquals(2, bar.getTabCount());
		assertEquals("Templates", bar.getTabAt(0).getText());
		assertEquals("History", bar.getTabAt(1).getText());
		ListFragment templates = (ListFragment) pager.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.cover_tabs_pager + ":0");
		// Four rows match the four templates that DatabaseHelperTest expects on a new install.
		assertEquals(4, templates.getListAdapter().getCount());
	}
}
