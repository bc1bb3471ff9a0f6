/*
 * Builds a white-on-dark TextView for an activity. On show, it adds the view centred over the
 * activity's content and removes it again once the given number of milliseconds has passed.
 */
package com.lightbox.android.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A message shown over the screen for a while, like a toast that stays as long as it is told.
 */
public class OnScreenHint {

	private final Activity activity;
	private final TextView view;

	private OnScreenHint(Activity activity, CharSequence text) {
		this.activity = activity;
		this.view = new TextView(activity);
		view.setText(text);
		view.setTextColor(Color.WHITE);
		// In the ARGB format, this is black with alpha 0xcc, so the content behind shows through
		// slightly.
		view.setBackgroundColor(0xcc000000);
		view.setPadding(16, 16, 16, 16);
	}

	public static OnScreenHint makeText(Context context, CharSequence text) {
		// The context must be an Activity; any other Context throws ClassCastException here.
		return new OnScreenHint((Activity) context, text);
	}

	public void show(int millis) {
		activity.addContentView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		// The removal is posted to the view's own queue, so it runs on the main thread; it looks
		// up the parent at that time.
		view.postDelayed(new Runnable() {
			@Override
			public void run() {
				((ViewGroup) view.getParent()).removeView(view);
			}
		}, millis);
	}
}
