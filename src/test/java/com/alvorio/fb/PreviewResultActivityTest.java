/*
 * Runs the preview activity with real JPEG files written to the cache dir and checks two things:
 * the profile preview image stacks the cover and a scaled profile picture as layers, and the
 * upload button hands the same two URIs on to the upload action. It also checks that without a
 * profile extra the preview stays empty and retake still finishes the activity.
 */
package com.alvorio.fb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.alvorio.app.AppProcess;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics makes the JPEGs from image() decode to their real pixel sizes, which the layer
 * width checks depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewResultActivityTest {

	/**
	 * The Robolectric application, whose cache dir holds the test images.
	 */
	Context context = RuntimeEnvironment.getApplication();

	@After
	public void endProcess() throws Exception {
		AppProcess.end();
	}

	@Test
	public void showsCoverAndProfileAndUploadsThem() throws Exception {
		String cover = image("cover", 851, 315);
		String profile = image("profile", 300, 300);
		// The extra keys are spelled exactly as the activity reads them, including
		// "prifile_img_uri".
		PreviewResultActivity preview = start(new Intent("com.alvorio.fb.PREVIEW")
				.putExtra("cover_img_uri", cover).putExtra("prifile_img_uri", profile));

		LayerDrawable layers = (LayerDrawable) ((ImageView) view(preview, "fb_profile_preview_img_view")).getDrawable();
		Bitmap coverLayer = ((BitmapDrawable) layers.findDrawableByLayerId(R.id.fb_layer_list_item_cover)).getBitmap();
		Bitmap profileLayer = ((BitmapDrawable) layers.findDrawableByLayerId(R.id.fb_layer_list_item_profile)).getBitmap();
		assertEquals(851, coverLayer.getWidth());
		// The 300 by 300 profile comes back 160 by 160, so the activity scales it down, while the
		// 851-pixel cover keeps its width.
		assertEquals(160, profileLayer.getWidth());
		assertEquals(160, profileLayer.getHeight());

		view(preview, "fb_preview_btn_img_upload").performClick();
		// Gives the intent that the click started.
		Intent upload = shadowOf(preview).getNextStartedActivity();
		assertEquals("com.alvorio.fb.UPLOAD", upload.getAction());
		assertEquals(cover, upload.getStringExtra("cover_img_uri"));
		assertEquals(profile, upload.getStringExtra("prifile_img_uri"));
		assertTrue(preview.isFinishing());
	}

	@Test
	public void withoutTheProfileExtraShowsNoImageAndRetakeStillFinishes() throws Exception {
		PreviewResultActivity preview = start(new Intent("com.alvorio.fb.PREVIEW")
				.putExtra("cover_img_uri", image("cover", 851, 315)));

		// With the profile missing, not even the cover is shown: there is no drawable at all.
		assertNull(((ImageView) view(preview, "fb_profile_preview_img_view")).getDrawable());
		view(preview, "fb_preview_btn_reretake").performClick();
		assertTrue(preview.isFinishing());
	}

	private static PreviewResultActivity start(Intent intent) {
		// setup() runs create, start, resume and makes the activity visible, so its views are
		// attached and can be found.
		return Robolectric.buildActivity(PreviewResultActivity.class, intent).setup().get();
	}

	private static View view(PreviewResultActivity activity, String tag) {
		// Searches the whole window, so views in any layout are found; an absent tag gives null
		// and the caller then fails.
		return activity.getWindow().getDecorView().findViewWithTag(tag);
	}

	private String image(String name, int width, int height) throws Exception {
		File file = new File(context.getCacheDir(), name + ".jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// The bitmap is blank and only its size matters; both tests reuse "cover.jpg" and
			// overwrite it.
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return Uri.fromFile(file).toString();
	}
}
