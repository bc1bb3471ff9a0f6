package com.alvorio.app.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ViewAnimator;

/**
 * Flips a ViewAnimator to its next child: the shown child turns away on the vertical axis, then
 * the next one turns in.
 */
public class AnimationFactory {

	public enum FlipDirection {
		LEFT_RIGHT;
	}

	/**
	 * One half of the flip; the whole flip takes twice this, 500 ms.
	 */
	private static final long HALF_FLIP_MILLIS = 250;

	public static void flipTransition(ViewAnimator viewAnimator, FlipDirection dir) {
		Animation out = new FlipAnimation(0, 90);
		Animation in = new FlipAnimation(-90, 0);
		// The incoming child waits for the outgoing one to reach 90 degrees, edge-on, before
		// turning in from -90.
		in.setStartOffset(HALF_FLIP_MILLIS);
		viewAnimator.setOutAnimation(out);
		viewAnimator.setInAnimation(in);
		viewAnimator.showNext();
	}

	/** Turns a view about its vertical centre line from one angle to another. */
	static class FlipAnimation extends Animation {
		private final float fromDegrees;
		private final float toDegrees;
		private final Camera camera = new Camera();
		private float centerX;
		private float centerY;

		FlipAnimation(float fromDegrees, float toDegrees) {
			this.fromDegrees = fromDegrees;
			this.toDegrees = toDegrees;
			setDuration(HALF_FLIP_MILLIS);
		}

		@Override
		public void initialize(int width, int height, int parentWidth, int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
			// Only here is the view's size known; the centre is kept for every frame.
			centerX = width / 2f;
			centerY = height / 2f;
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			Matrix matrix = t.getMatrix();
			// save and restore, so each frame starts from no rotation instead of adding to the
			// previous one.
			camera.save();
			// For the incoming half at interpolatedTime 0.5: -90 + (0 - -90) * 0.5 = -45 degrees.
			camera.rotateY(fromDegrees + (toDegrees - fromDegrees) * interpolatedTime);
			camera.getMatrix(matrix);
			camera.restore();
			// Camera rotates about the origin, the top-left corner; moving the centre there first
			// and back after turns the view about its centre.
			matrix.preTranslate(-centerX, -centerY);
			matrix.postTranslate(centerX, centerY);
		}
	}
}
