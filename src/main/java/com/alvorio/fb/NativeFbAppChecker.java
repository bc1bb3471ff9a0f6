/*
 * Detects the native Facebook app by asking the PackageManager for the package info of
 * com.facebook.katana. A NameNotFoundException is logged and leaves info null, which yields false.
 */
package com.alvorio.fb;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import roboguice.util.Ln;

/**
 * 
 * 
 * Check if the Facebook native App is installed!
 * 
 * 
 */
public class NativeFbAppChecker {

    private final static String FB_PACKAGE_NAME = "com.facebook.katana";
    private static final String PREFS_NAME = "facebook_native_app";

    static boolean isInstalled(Context context) {
        PackageInfo info = null;
        try {
            // Flags of 0 request only the basic package info, which is enough to prove the package
            // is present.
            info = context.getPackageManager().getPackageInfo(FB_PACKAGE_NAME,
                    0);
        } catch (PackageManager.NameNotFoundException e) {
            Ln.v("Facebook Native App not found, switching to webview");
        }

        return info != null;
    }
}
