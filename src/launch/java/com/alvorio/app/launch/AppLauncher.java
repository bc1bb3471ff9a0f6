/*
 * Starts the app the way a device launcher would, but inside the Robolectric environment, and
 * saves a picture of the first real screen. main runs only the start method through JUnitCore, so
 * the class's runner annotation supplies the Android runtime and native graphics. start resolves
 * the package's launch intent to an activity and builds it through its lifecycle. It then builds
 * the activity that one started, drains the main looper, draws the window's decor view into a
 * bitmap and writes it as a PNG. The helper start(Intent) serves both steps, so both activities
 * are found the same way: by asking the package manager which activity the intent resolves to.
 */
package com.alvorio.app.launch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric, its host here, as Android would: the manifest's launcher
 * activity, then the activity it starts; writes that screen to target/start.png. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

	public static void main(String[] args) {
		// Request.method limits the run to start; JUnitCore honours @RunWith, which is what sets
		// up Android here.
		Result result = new JUnitCore().run(Request.method(AppLauncher.class, "start"));
		for (Failure failure : result.getFailures())
			System.err.println(failure.getTrace());
		// The exit code is 0 only when start passed and 1 otherwise, so a calling script can check
		// it.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity launcher = start(intent);
		// getNextStartedActivity gives the intent the launcher passed to startActivity; if it
		// started none, this is null and resolving it below fails.
		Activity screen = start(shadowOf(launcher).getNextStartedActivity());
		// Idling runs the work both activities posted to the main thread, so the screen is laid
		// out and filled before it is drawn.
		shadowOf(Looper.getMainLooper()).idle();

		View root = screen.getWindow().getDecorView();
		// createBitmap throws on a zero width or height, so this needs the decor view to have been
		// laid out with a size.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and the target directory must exist or
		// FileOutputStream throws.
		File png = new File("target/start.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println(png);
	}

	@SuppressWarnings("unchecked")
	private static Activity start(Intent intent) throws ClassNotFoundException {
		// If no activity resolves the intent, resolveActivity returns null and reading
		// activityInfo throws NullPointerException.
		String name = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
		// setup takes the activity through create, start, resume and visible, as a real launch
		// does.
		return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(name), intent).setup().get();
	}
}
