/*
 * Runs the capture path from the templates tab: tap "Darth Vader", build Camera with the intent
 * that tap starts, and press the shutter. Under the JpegCamera shadow, the jpeg callback receives
 * a generated blue picture. The test then checks the preview intent, the saved cover and profile
 * image sizes, and the history row, which arrives later and so is polled for. Without the shadow,
 * or with a picture only 100 high, the tests expect the "No picture taken" hint and no saved rows
 * or media images. JpegCamera.height is static, so endProcess resets it.
 */
package com.alvorio.fb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.ListFragment;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alvorio.app.AppProcess;
import com.alvorio.app.R;
import com.alvorio.app.domain.CoverTemplate;
import com.alvorio.app.domain.HistorySnapshot;
import com.alvorio.app.template.CoverTabsPager;
import com.alvorio.app.util.DatabaseHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.lightbox.android.camera.activities.Camera;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureTest {

	@After
	public void endProcess() throws Exception {
		AppProcess.end();
		// The static outlives the test within the JVM, so a height of 100 from one test would
		// reach the next without this reset.
		JpegCamera.height = 940;
	}

	/**
	 * Acts as the device camera: hands the jpeg callback a picture made by the test, 640 wide and
	 * 940 high unless a test sets another height. The app calls the 3-argument takePicture, the
	 * one ShadowCamera itself shadows.
	 */
	@Implements(android.hardware.Camera.class)
	public static class JpegCamera extends ShadowCamera {

		static int height = 940;

		@Implementation
		protected void takePicture(ShutterCallback shutter, PictureCallback raw, PictureCallback jpeg) {
			Bitmap picture = Bitmap.createBitmap(640, height, Bitmap.Config.ARGB_8888);
			picture.eraseColor(Color.BLUE);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			picture.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
			jpeg.onPictureTaken(bytes.toByteArray(), null);
		}
	}

	@Test
	@Config(shadows = JpegCamera.class)
	public void shutterOnATemplateSavesCoverAndProfileAndOpensThePreview() throws Exception {
		Camera camera = tapDarthVaderAndShoot();
		Intent preview = shadowOf(camera).getNextStartedActivity();
		assertEquals("com.alvorio.fb.PREVIEW", preview.getAction());
		String coverUri = preview.getStringExtra("cover_img_uri");
		String profileUri = preview.getStringExtra("prifile_img_uri");
		ContentResolver resolver = camera.getContentResolver();
		Bitmap cover = BitmapFactory.decodeStream(resolver.openInputStream(Uri.parse(coverUri)));
		// The cover is saved at 851×315 whatever the size of the 640×940 source picture.
		assertEquals(851, cover.getWidth());
		assertEquals(315, cover.getHeight());
		Bitmap profile = BitmapFactory.decodeStream(resolver.openInputStream(Uri.parse(profileUri)));
		assertEquals(profile.getWidth(), profile.getHeight());

		Dao<HistorySnapshot, Integer> history = OpenHelperManager.getHelper(camera, DatabaseHelper.class)
				.getHistorySnapshotDao();
		// The polling waits up to 5 s in steps of 20 ms; after a timeout the assertions below
		// still run and fail.
		long deadline = System.currentTimeMillis() + 5000;
		while (history.countOf() == 0 && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
		}
		List<HistorySnapshot> rows = history.queryForAll();
		OpenHelperManager.releaseHelper();
		assertEquals(1, rows.size());
		assertEquals(coverUri, rows.get(0).getCoverUri());
		assertEquals(profileUri, rows.get(0).getProfileUri());
		// The row must point to the template whose id opened the camera.
		assertEquals(camera.getIntent().getIntExtra("template_id", -1),
				rows.get(0).getCoverTemplateUsed().getId().intValue());
	}

	@Test
	public void emptyPictureShowsTheHintAndSavesNothing() throws Exception {
		// No JpegCamera here: the stock ShadowCamera takes the call, and the test expects the app
		// to treat its result as no picture.
		assertHintAndNothingSaved(tapDarthVaderAndShoot());
	}

	@Test
	@Config(shadows = JpegCamera.class)
	public void framesPastThePicturesBottomShowTheHintAndSaveNothing() throws Exception {
		// A 640×100 picture, which the test expects to be too short for the template's frames.
		JpegCamera.height = 100;
		assertHintAndNothingSaved(tapDarthVaderAndShoot());
	}

	private static void assertHintAndNothingSaved(Camera camera) throws Exception {
		ViewGroup content = (ViewGroup) camera.findViewById(android.R.id.content);
		// The hint is the content view's last child because OnScreenHint adds it with
		// addContentView.
		TextView hint = (TextView) content.getChildAt(content.getChildCount() - 1);
		assertTrue(hint.isShown());
		assertTrue(hint.getText().toString().startsWith("No picture taken"));
		assertNull(shadowOf(camera).getNextStartedActivity());

		DatabaseHelper helper = OpenHelperManager.getHelper(camera, DatabaseHelper.class);
		long rows = helper.getHistorySnapshotDao().countOf();
		OpenHelperManager.releaseHelper();
		assertEquals(0, rows);
		// The query expects no image to have been added to the external media store.
		Cursor media = camera.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				null, null, null, null);
		assertEquals(0, media.getCount());
		media.close();
	}

	/** Opens the templates tab, taps "Darth Vader" (cover and profile images), shoots. */
	private Camera tapDarthVaderAndShoot() {
		CoverTabsPager pager = Robolectric.buildActivity(CoverTabsPager.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = ((ListFragment) pager.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.cover_tabs_pager + ":0")).getListView();
		CoverTemplate darthVader = (CoverTemplate) list.getItemAtPosition(2);
		assertEquals("Darth Vader", darthVader.getName());
		list.performItemClick(list.getChildAt(2), 2, list.getItemIdAtPosition(2));

		Intent open = shadowOf(pager).getNextStartedActivity();
		assertEquals(Camera.class.getName(), open.getComponent().getClassName());
		assertEquals(darthVader.getId().intValue(), open.getIntExtra("template_id", -1));
		// setup runs onResume, which opens the camera and registers the preview callback.
		Camera camera = Robolectric.buildActivity(Camera.class, open).setup().get();
		camera.findViewById(R.id.shutter_button).performClick();
		// Idling runs what the shutter posted, so the hint or the preview start is in place when
		// the caller checks.
		shadowOf(Looper.getMainLooper()).idle();
		return camera;
	}
}
