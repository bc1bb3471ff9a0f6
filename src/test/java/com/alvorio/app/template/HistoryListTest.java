/*
 * Drives the history tab of CoverTabsPager against snapshots written straight into the database,
 * using JPEG files made in the cache directory. The list loads through an AsyncTask. The first
 * test waits for that load by polling. The other tests capture the task with holdLoads and run it
 * by hand, so a file or the activity's state can change between the background load and the
 * delivery of its result on the main looper. After each test, AppProcess.end keeps the shared
 * database helper and ACRA state from reaching the next test.
 */
package com.alvorio.app.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvorio.app.AppProcess;
import com.alvorio.app.R;
import com.alvorio.app.domain.CoverTemplate;
import com.alvorio.app.domain.HistorySnapshot;
import com.alvorio.app.util.DatabaseHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HistoryListTest {

	Context context = RuntimeEnvironment.getApplication();

	@After
	public void endProcess() throws Exception {
		AppProcess.end();
	}

	@Test
	public void rowsShowTheSnapshotsNewestFirstAndOpenTheirPreview() throws Exception {
		Dao<HistorySnapshot, Integer> dao = OpenHelperManager.getHelper(context, DatabaseHelper.class).getHistorySnapshotDao();
		CoverTemplate template = OpenHelperManager.getHelper(context, DatabaseHelper.class).getCoverTemplateDao().queryForId(1);
		long now = System.currentTimeMillis();
		String cover = image("cover", 851, 315);
		dao.create(new HistorySnapshot(new Date(now - 2 * 3600000), cover, image("old", 160, 160), template));
		// This snapshot points at gone.jpg, which is never written; the test expects the row to be
		// dropped from both the list and the database.
		dao.create(new HistorySnapshot(new Date(now - 3600000), cover, Uri.fromFile(new File("gone.jpg")).toString(), template));
		String newest = image("new", 160, 160);
		dao.create(new HistorySnapshot(new Date(now - 5 * 60000), cover, newest, template));

		CoverTabsPager pager = Robolectric.buildActivity(CoverTabsPager.class).setup().get();
		ListView list = historyList(pager);
		// The loop waits at most 200 passes of 20 ms, about 4 s, until two rows are laid out and
		// the broken snapshot is deleted; each pass idles the looper so results get delivered.
		for (int i = 0; i < 200 && (list.getChildCount() < 2 || dao.countOf() > 2); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}

		assertEquals(2, list.getCount());
		assertEquals(2, dao.countOf());
		// The newest snapshot comes first; with the one-hour-old snapshot gone, row 1 is the
		// two-hour-old one.
		assertEquals("5 minutes ago", text(list, 0));
		assertEquals("2 hours ago", text(list, 1));
		// Tapping row 0 should start a PREVIEW intent that carries that row's cover and profile
		// URIs under these extra keys.
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		Intent preview = shadowOf(pager).getNextStartedActivity();
		assertEquals("com.alvorio.fb.PREVIEW", preview.getAction());
		assertEquals(cover, preview.getStringExtra("cover_img_uri"));
		assertEquals(newest, preview.getStringExtra("prifile_img_uri"));
	}

	@Test
	public void aRowWhoseProfileIsGoneKeepsItsPlaceholderIntactAndClosesTheCoverStream() throws Exception {
		Uri cover = Uri.parse("content://media/external/images/media/8");
		AtomicBoolean coverClosed = new AtomicBoolean();
		// The registered stream is empty, so no image decodes from it; overriding close records
		// whether the list closes the stream.
		shadowOf(context.getContentResolver()).registerInputStream(cover, new ByteArrayInputStream(new byte[0]) {
			@Override
			public void close() {
				coverClosed.set(true);
			}
		});
		File profile = new File(Uri.parse(image("profile", 160, 160)).getPath());
		snapshot(cover.toString(), Uri.fromFile(profile).toString());
		// holdLoads must be in place before the activity is built, so that the first history load
		// is captured instead of run.
		List<Runnable> loads = holdLoads();
		CoverTabsPager pager = Robolectric.buildActivity(CoverTabsPager.class).setup().get();
		// The background part runs on the test thread; its result stays posted and undelivered
		// until the main looper is idled.
		loads.get(0).run();
		// The profile goes between the load's check and the row's bind.
		profile.delete();
		// Idling delivers the load's result, which was checked while the profile file still
		// existed, after that file is gone.
		shadowOf(Looper.getMainLooper()).idle();

		ListView list = historyList(pager);
		View row = list.getChildAt(0);
		assertTrue(coverClosed.get());
		// Bound again, as a recycled row is, it shows the placeholder, whose bitmaps the resources share.
		list.getAdapter().getView(0, row, list);
		LayerDrawable shown = (LayerDrawable) ((ImageView) row.findViewById(R.id.history_tab_list_item_img)).getDrawable();
		assertFalse(((BitmapDrawable) shown.getDrawable(0)).getBitmap().isRecycled());
		assertFalse(((BitmapDrawable) shown.getDrawable(1)).getBitmap().isRecycled());
	}

	@Test
	public void rowsLoadedWhileTheTabStopsAreDroppedAndLoadAgainOnStart() throws Exception {
		snapshot(image("cover", 851, 315), image("profile", 160, 160));
		List<Runnable> loads = holdLoads();
		// setup goes through resume, which starts a load that holdLoads keeps as loads.get(0).
		ActivityController<CoverTabsPager> pager = Robolectric.buildActivity(CoverTabsPager.class).setup();
		loads.get(0).run();
		// The activity is stopped before its result is delivered; the test expects that result to
		// be dropped.
		pager.pause().stop();
		shadowOf(Looper.getMainLooper()).idle();

		// Starting again should queue a second load, which is captured as loads.get(1).
		pager.start();
		loads.get(1).run();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, historyList(pager.get()).getCount());
	}

	/** Keeps the history loads for the test to run, on its own thread, when it chooses. */
	private static List<Runnable> holdLoads() {
		List<Runnable> loads = new ArrayList<>();
		// This swaps the executor for the AsyncTasks started after this call, so each task's work
		// is added to the list instead of being run.
		ShadowPausedAsyncTask.overrideExecutor(loads::add);
		return loads;
	}

	private void snapshot(String cover, String profile) throws Exception {
		DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
		helper.getHistorySnapshotDao().create(new HistorySnapshot(new Date(), cover, profile, helper.getCoverTemplateDao().queryForId(1)));
		// This balances getHelper, so the activity opens the helper itself.
		OpenHelperManager.releaseHelper();
	}

	private static ListView historyList(CoverTabsPager pager) {
		return ((HistoryList) pager.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.cover_tabs_pager + ":1")).getListView();
	}

	private static String text(ListView list, int row) {
		return ((TextView) list.getChildAt(row).findViewById(R.id.history_tab_list_item_text)).getText().toString();
	}

	private String image(String name, int width, int height) throws Exception {
		File file = new File(context.getCacheDir(), name + ".jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// The images are blank: only their size and the fact that they decode matter.
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return Uri.fromFile(file).toString();
	}
}
