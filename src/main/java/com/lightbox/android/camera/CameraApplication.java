package com.lightbox.android.camera;

import android.app.Application;

/**
 * The application class of the camera; the app's own application extends it.
 */
public class CameraApplication extends Application {
}
