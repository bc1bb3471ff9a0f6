/*
 * Sets the global DEBUG_MODE flag at startup from the package's debuggable flag, and turns on ACRA
 * crash reporting only when the build is not debuggable.
 */
package com.alvorio.app;

import android.content.pm.ApplicationInfo;

import com.lightbox.android.camera.CameraApplication;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey = "YOUR_ACRA_FORM_KEY")
public class AlvoRioApplication extends CameraApplication {
	
	public static boolean DEBUG_MODE = false;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		DEBUG_MODE = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		
		if (!DEBUG_MODE) {
			ACRA.init(this);
		}			
	}
}
