/*
 * Drives the upload activity through uploads of a cover file and a profile content URI. The
 * Facebook runner used here posts each photo on its own thread, writes it under files/me/photos
 * with a new id, and reports progress to Util.handler. It only replies once the main looper has
 * handled that progress, so the tests pump the looper with idleUntil. The profile is read from a
 * pipe that blocks until feedProfile writes and closes it, so each test decides when the profile
 * can finish. The tests cover a missing cover, which leads to a retry, and an expired stored
 * token, which leads to a new login.
 */
package com.alvorio.fb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.alvorio.app.AppProcess;
import com.facebook.android.Facebook;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UploadFbActivityTest {

	/**
	 * 3000 bytes fit in one 8192-byte chunk, so the cover sends a single progress message; 20000
	 * takes three (8192, 8192, 3616).
	 */
	private static final int COVER_SIZE = 3000;
	// More than one 8 KB chunk, so the profile upload reports progress before it is done.
	private static final int PROFILE_SIZE = 20000;
	/**
	 * Served by the shadow content resolver from the pipe registered in setUp.
	 */
	private static final Uri PROFILE = Uri.parse("content://media/external/images/media/7");

	private Application app;
	/**
	 * Exists only after writeCover, so a test that skips that call meets the missing-file path.
	 */
	private File cover;
	private UploadFbActivity activity;
	// The profile photo is read from a stream that only ends once the test feeds it.
	private final PipedOutputStream profileFeed = new PipedOutputStream();

	@Before
	public void setUp() throws IOException {
		app = RuntimeEnvironment.getApplication();
		cover = new File(app.getCacheDir(), "cover.jpg");
		// The pipe buffer holds the whole profile, so feedProfile can write all 20000 bytes even
		// before any upload thread reads, as storedSessionUploadsWithoutLoggingInAgain does.
		shadowOf(app.getContentResolver()).registerInputStream(PROFILE,
				new PipedInputStream(profileFeed, PROFILE_SIZE));
	}

	@After
	public void endProcess() throws Exception {
		AppProcess.end();
	}

	@Test
	public void uploadsBothPhotosAndOpensTheirActivationPages() throws Exception {
		// Written before start, so the cover upload succeeds on the first attempt.
		writeCover();
		start();
		idleUntil(() -> button("fb_btn_activate_cover").isEnabled());
		// No session was stored, so signing in during start left a new token in the session prefs.
		assertNotNull(session().getString("access_token", null));
		// The profile upload is still blocked reading the pipe.
		assertFalse(button("fb_btn_activate_profile").isEnabled());
		// The profile's progress comes after the cover's success.
		feedProfile();
		idleUntil(() -> button("fb_btn_activate_profile").isEnabled());
		assertActivationButtonsEnabled();
		File[] kept = photos();
		assertEquals(2, kept.length);
		// The two photos differ by length, 20000 bytes against 3000, and each file's name is the
		// id the Graph reply returned.
		String profileId = (kept[0].length() == PROFILE_SIZE ? kept[0] : kept[1]).getName();
		button("fb_btn_activate_profile").performClick();
		// opened() takes started intents in order, so this must come right after the profile
		// click.
		assertEquals("http://www.facebook.com/photo.php?fbid=" + profileId + "&makeprofile=1", opened());
		button("fb_btn_activate_cover").performClick();
		assertEquals("http://www.facebook.com/profile.php", opened());
	}

	@Test
	public void missingPhotoShowsFileNotFoundAndRetryUploadsItAlone() throws Exception {
		start();
		awaitMissingCoverAndKeptProfile();
		// A retry while the cover is still missing fails again; the profile stays uploaded.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// The cover is still missing here.
		button("fb_btn_retry_upload").performClick();
		// The retry button reappears only when this second attempt has failed too.
		idleUntil(() -> button("fb_btn_retry_upload").getVisibility() == View.VISIBLE);
		// The cover exists from now on, so the next retry can succeed.
		writeCover();
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		button("fb_btn_retry_upload").performClick();
		idleUntil(() -> button("fb_btn_activate_cover").isEnabled());
		assertActivationButtonsEnabled();
		assertEquals(View.GONE, button("fb_btn_retry_upload").getVisibility());
		// There is one file per photo, and the profile was kept from the first attempt.
		assertEquals(2, photos().length);
	}

	@Test
	public void graphErrorOnRetryAfterTheStoredTokenExpiredAsksToLogInAgain() throws Exception {
		// A stored token close to its end: valid when the activity restores it on resume, and its
		// first uploads go out at once, before the first (slow) layout of visible().
		ActivityController<UploadFbActivity> upload = launch().create().start().postCreate(null);
		// The token has 3 seconds left, enough for the first uploads but run out by the time of
		// the retry.
		long expires = System.currentTimeMillis() + 3000;
		// Stored before resume so that the activity restores it.
		storeSession("stored-token", expires);
		upload.resume();
		// Runs the work that resume posted before the view becomes visible.
		shadowOf(Looper.getMainLooper()).idle();
		activity = upload.visible().get();
		awaitMissingCoverAndKeptProfile();
		assertEquals("stored-token", session().getString("access_token", null));
		// The user retries once the token has run out; the activity still holds that session.
		Thread.sleep(Math.max(0, expires + 1 - System.currentTimeMillis()));
		// With the cover present, the retry can only fail because of the token.
		writeCover();
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		button("fb_btn_retry_upload").performClick();
		idleUntil(() -> button("fb_btn_login").getVisibility() == View.VISIBLE);
		// The Graph error's message and type, followed by the advice to log in again.
		assertEquals("Error validating access token: OAuthException Try login again", dialogMessage());
		assertEquals(View.GONE, button("fb_btn_retry_upload").getVisibility());
		// The expired token is removed from the stored session.
		assertFalse(session().contains("access_token"));
		// Back on screen, it waits for the login button instead of signing in again by itself.
		upload.pause().resume();
		// Runs whatever resume posted before the screen is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, button("fb_btn_login").getVisibility());
	}

	@Test
	public void storedSessionUploadsWithoutLoggingInAgain() throws Exception {
		// The token is valid for 24 hours, 86,400,000 ms, so no sign-in is needed.
		storeSession("stored-token", System.currentTimeMillis() + 24L * 60 * 60 * 1000);
		writeCover();
		// Fed before start; this relies on the pipe buffer holding every byte.
		feedProfile();
		start();
		idleUntil(() -> button("fb_btn_activate_cover").isEnabled() && button("fb_btn_activate_profile").isEnabled());
		assertActivationButtonsEnabled();
		assertEquals(2, photos().length);
		// The stored token was used as it was, not replaced by a new sign-in.
		assertEquals("stored-token", session().getString("access_token", null));
	}

	/** With the cover missing, the file-not-found dialog and retry button show; then the profile is kept. */
	private void awaitMissingCoverAndKeptProfile() throws Exception {
		// The cover attempt fails first, because the profile is still waiting on the pipe.
		idleUntil(() -> button("fb_btn_retry_upload").getVisibility() == View.VISIBLE);
		// startsWith, because the message goes on after the path.
		assertTrue(dialogMessage().startsWith("File not found exception:" + cover.getPath()));
		assertEquals(View.GONE, button("fb_btn_activate_cover").getVisibility());
		feedProfile();
		idleUntil(() -> button("fb_btn_activate_profile").isEnabled());
	}

	/**
	 * Builds the controller without running any lifecycle step, so
	 * graphErrorOnRetryAfterTheStoredTokenExpiredAsksToLogInAgain can store a session between
	 * create and resume.
	 */
	private ActivityController<UploadFbActivity> launch() {
		Intent upload = new Intent("com.alvorio.fb.UPLOAD")
				.putExtra("cover_img_uri", Uri.fromFile(cover).toString())
				.putExtra("prifile_img_uri", PROFILE.toString());
		return Robolectric.buildActivity(UploadFbActivity.class, upload);
	}

	private void start() {
		// The full lifecycle; activity then backs button().
		activity = launch().setup().get();
	}

	private void writeCover() throws IOException {
		try (FileOutputStream out = new FileOutputStream(cover)) {
			// Zero bytes; only the length is checked later.
			out.write(new byte[COVER_SIZE]);
		}
	}

	private void feedProfile() throws IOException {
		profileFeed.write(new byte[PROFILE_SIZE]);
		// Closing makes the upload's read return -1. The pipe cannot be reopened, so this can be
		// called only once per test.
		profileFeed.close();
	}

	private void storeSession(String token, long expires) {
		Facebook stored = new Facebook("app");
		stored.setAccessToken(token);
		stored.setAccessExpires(expires);
		// session() then reads the token back, as
		// graphErrorOnRetryAfterTheStoredTokenExpiredAsksToLogInAgain checks.
		SessionStore.save(stored, app);
	}

	private SharedPreferences session() {
		return app.getSharedPreferences("facebook-session", Context.MODE_PRIVATE);
	}

	private File[] photos() {
		// The Graph path becomes a folder under the files dir; listFiles gives null when nothing
		// was ever uploaded.
		return new File(app.getFilesDir(), "me/photos").listFiles();
	}

	private Button button(String tag) {
		return (Button) activity.getWindow().getDecorView().findViewWithTag(tag);
	}

	private void assertActivationButtonsEnabled() {
		for (String tag : new String[] { "fb_btn_activate_cover", "fb_btn_activate_profile" }) {
			// The tag is the message, so a failure names the button.
			assertTrue(tag, button(tag).isEnabled());
			assertEquals(tag, View.VISIBLE, button(tag).getVisibility());
		}
		assertEquals("Activate cover", button("fb_btn_activate_cover").getText().toString());
		assertEquals("Activate profile picture", button("fb_btn_activate_profile").getText().toString());
	}

	private String opened() {
		// Each call takes the next started intent, so repeated calls see opens in order.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertNotNull("nothing was opened", started);
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		return started.getDataString();
	}

	private static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Lets the main looper handle what the upload threads send until done holds. */
	private static void idleUntil(BooleanSupplier done) throws InterruptedException {
		// Polls every 5 ms for up to 10 seconds, and checks done before each idle, so nothing is
		// pumped once it holds.
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(5)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Runs the progress messages and the Runnable that each upload thread waits on before
			// it replies; without this, the upload threads would never finish.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
