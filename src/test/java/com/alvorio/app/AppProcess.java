package com.alvorio.app;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.lang.reflect.Field;

import org.acra.ACRA;

/**
 * Robolectric keeps library statics from one test to the next, where a device would start a new
 * process: this ends the test's process-wide state (ACRA's init, ORMLite's shared helper).
 */
public class AppProcess {

	public static void end() throws Exception {
		// The field name must match ACRA's own private static field.
		Field application = ACRA.class.getDeclaredField("mApplication");
		application.setAccessible(true);
		// Static field, so the target object is null.
		application.set(null, null);
		// The next getHelper then builds a new helper on the new test's database.
		OpenHelperManager.setHelper(null);
	}
}
