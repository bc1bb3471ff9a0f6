/*
 * Shows the camera preview under the overlay image of a template, chosen by the "template_id"
 * extra and loaded through the ORMLite helper. The hardware camera is opened in onResume and
 * released in onPause. The surface arrives separately through the SurfaceHolder callbacks.
 * startPreview is called from both sides and acts only once both are present, so the two may
 * arrive in either order. The helper taken in onCreate is released in onDestroy.
 */
package com.lightbox.android.camera.activities;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.alvorio.app.domain.CoverTemplate;
import com.alvorio.app.util.DatabaseHelper;
import com.alvorio.fb.TakePicture;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.lightbox.android.camera.R;
import com.polites.android.GestureImageView;

import java.io.IOException;

import roboguice.util.Ln;

/**
 * Camera preview with the chosen template's overlay on top; the shutter hands the picture to
 * TakePicture.
 */
public class Camera extends Activity implements SurfaceHolder.Callback {

	private DatabaseHelper databaseHelper;
	private CoverTemplate template;
	private android.hardware.Camera camera;
	private SurfaceHolder surfaceHolder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera);

		databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
		// With -1 as the default for a missing extra, an id with no row makes queryForId return
		// null, and the overlay line below then throws.
		template = databaseHelper.getCoverTemplateRuntimeDao().queryForId(getIntent().getIntExtra("template_id", -1));

		GestureImageView overlay = (GestureImageView) findViewById(R.id.gestureImageView);
		overlay.setImageURI(Uri.parse(template.getOverlayUri()));

		((SurfaceView) findViewById(R.id.camera_preview)).getHolder().addCallback(this);

		findViewById(R.id.shutter_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TakePicture takePicture = new TakePicture(Camera.this, template, databaseHelper);
				// One TakePicture serves as both the shutter callback and the jpeg callback, with
				// no raw callback; camera is non-null only between onResume and onPause.
				camera.takePicture(takePicture, null, takePicture);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		camera = android.hardware.Camera.open();
		startPreview();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The preview is stopped before release; nulling camera makes a later surfaceCreated do
		// nothing until onResume opens the camera again.
		camera.stopPreview();
		camera.release();
		camera = null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// This pairs with getHelper in onCreate; OpenHelperManager counts its users and closes the
		// helper when the count returns to zero.
		OpenHelperManager.releaseHelper();
		databaseHelper = null;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceHolder = holder;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Clearing the holder keeps an onResume after this from attaching the preview to a
		// destroyed surface.
		surfaceHolder = null;
	}

	/** The preview starts once both the camera is open and its surface exists. */
	private void startPreview() {
		if (camera == null || surfaceHolder == null)
			return;
		try {
			camera.setPreviewDisplay(surfaceHolder);
			camera.startPreview();
		} catch (IOException e) {
			// If the display cannot be attached, the error is only logged and the activity stays
			// open without a preview.
			Ln.e(e);
		}
	}
}
