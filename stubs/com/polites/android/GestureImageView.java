/*
 * Stand-in for Jason Polites' GestureImageView (not served): an ImageView whose image is fitted
 * to the view and centred, reporting that fit as the widget does; it takes no gestures.
 */
package com.polites.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GestureImageView extends ImageView {

	public GestureImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.FIT_CENTER);
	}

	/** The scale that fits the image into the view. */
	public float getScale() {
		return Math.min((float) getWidth() / getImageWidth(), (float) getHeight() / getImageHeight());
	}

	/** The image's centre, in view pixels. */
	public float getImageX() {
		return getWidth() / 2f;
	}

	public float getImageY() {
		return getHeight() / 2f;
	}

	public int getImageWidth() {
		return getDrawable().getIntrinsicWidth();
	}

	public int getImageHeight() {
		return getDrawable().getIntrinsicHeight();
	}
}
