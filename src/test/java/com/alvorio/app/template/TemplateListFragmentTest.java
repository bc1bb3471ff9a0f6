/*
 * Builds CoverTabsPager before each test and takes the templates page by its FragmentPagerAdapter
 * tag. The tests check that the rows show the seeded names and ratings, that a tap starts Camera
 * with the tapped template's id, and that the info button turns a row's ViewAnimator to its back
 * face and then back again.
 */
package com.alvorio.app.template;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.alvorio.app.AppProcess;
import com.alvorio.app.R;
import com.alvorio.app.domain.CoverTemplate;
import com.lightbox.android.camera.activities.Camera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TemplateListFragmentTest {

	CoverTabsPager pager;
	TemplateListFragment fragment;
	ListView list;

	@Before
	public void startTemplatesTab() {
		pager = Robolectric.buildActivity(CoverTabsPager.class).setup().get();
		// Idling lets the list load and lay out its rows before they are read.
		shadowOf(Looper.getMainLooper()).idle();
		fragment = (TemplateListFragment) pager.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.cover_tabs_pager + ":0");
		list = fragment.getListView();
	}

	@After
	public void endProcess() throws Exception {
		AppProcess.end();
	}

	@Test
	public void rowsShowTheTemplatesAndATapOpensTheCamera() {
		String[] names = { "Empty Facebook Frame", "Balloon Girl", "Darth Vader", "Ignite the flame" };
		float[] ratings = { 5, 3.5f, 4.5f, 4.5f };
		for (int i = 0; i < names.length; i++) {
			View row = list.getChildAt(i);
			assertEquals(names[i], ((TextView) row.findViewById(R.id.cover_tab_list_item_info_title)).getText());
			// The delta of 0 demands the exact rating.
			assertEquals(ratings[i], ((RatingBar) row.findViewById(R.id.cover_tab_list_item_info_ratingbar)).getRating(), 0);
		}

		// performItemClick runs the list's OnItemClickListener with the view, position and id, as
		// a tap would.
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));

		Intent started = shadowOf(pager).getNextStartedActivity();
		assertEquals(Camera.class.getName(), started.getComponent().getClassName());
		CoverTemplate second = (CoverTemplate) list.getItemAtPosition(1);
		// Camera reads this same extra with -1 as its default, so the id must come through
		// unchanged.
		assertEquals(second.getId().intValue(), started.getIntExtra("template_id", -1));
	}

	@Test
	public void theInfoButtonTurnsTheRowToItsBackFace() {
		View row = list.getChildAt(0);
		// The row itself is the ViewAnimator: child 0 is the front face and child 1 is the back.
		ViewAnimator animator = (ViewAnimator) row;
		assertEquals(0, animator.getDisplayedChild());

		row.findViewById(R.id.cover_tab_list_item_info_btn_detail).performClick();

		// showNext changes the displayed child at once, and hides the old child as GONE, even
		// while the animations are still to run.
		assertEquals(1, animator.getDisplayedChild());
		assertEquals(View.VISIBLE, animator.getChildAt(1).getVisibility());
		assertEquals(View.GONE, animator.getChildAt(0).getVisibility());

		// A second tap, as while the front still turns away, flips the row back.
		row.findViewById(R.id.cover_tab_list_item_info_btn_detail).performClick();
		// With two children, showNext wraps from 1 back to 0.
		assertEquals(0, animator.getDisplayedChild());
	}
}
