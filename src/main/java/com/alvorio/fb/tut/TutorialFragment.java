/*
 * Shows one tutorial page as a full-width image picked by its position, and sends an analytics
 * "display" event each time the fragment is created. The position comes from the constructor when
 * the page is first made, and from the saved state bundle under the "position" key when it is
 * rebuilt. onSaveInstanceState writes that key back. onCreate runs before onCreateView, so both
 * the event and the image see the restored position.
 */
package com.alvorio.fb.tut;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alvorio.fb.R;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

public final class TutorialFragment extends Fragment{

	/**
	 * Category under which the display events are sent.
	 */
	private String GA_CATEGORY = "TutorialView";
	
	
	/**
	 * Page index that picks the drawable; kept across recreation through the saved state bundle.
	 */
	private int position;

	/** Used when the fragment manager makes the page anew; onCreate restores its position. */
	public TutorialFragment() {
		super();
	}

	/**
	 * Sets the index for a newly made page; the no-argument constructor leaves it at 0 until
	 * onCreate reads the saved state.
	 */
	public TutorialFragment(int position) {
		super();
		this.position = position;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// On first creation the bundle is null, so the constructor's position stands.
		if (savedInstanceState != null)
			this.position = savedInstanceState.getInt("position");
		
		final Tracker easyTracker = EasyTracker.getTracker();
		// The label carries the position, so position 3 gives "tutorial-screen-3"; the event value
		// is always 0.
		easyTracker.trackEvent(this.GA_CATEGORY, "display", "tutorial-screen-"+this.position, 0L);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		ImageView view = new ImageView(this.getActivity());
		view.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		// Positions 0 to 12 each map to one drawable; any other value matches no case, so the view
		// is returned with no image.
		switch (this.position) {
		case 0:
			view.setImageDrawable(this.getResources().getDrawable(
					R.drawable.fb_tut_step0));

			break;

		case 1:
			view.setImageDrawable(this.getResources().getDrawable(
					R.drawable.fb_tut_step01));

			break;
		case 2:
			view.setImageDrawable(this.getResources().getDrawable(
					R.drawable.fb_tut_img_layer_step02));

			break;
		case 3:
			view.setImageDrawable(this.getResources().getDrawable(
					R.drawable.fb_tut_img_layer_step03));

			break;
		case 4:
			view.setImageDrawable(this.getResources().getDrawable(
					R.drawable.fb_tut_img_layer_step04));

			break;
		case 5:
			view.setImageDrawable(this.getResources().getDrawable(
					R.drawable.fb_tut_step05));

			break;
		case 6:
			view.setImageDrawable(this.getResources().getDrawable(
					R.drawable.fb_tut_step06));

			break;
		case 7:
			view.setImageDrawable(this.getResources().getDrawable(
					R.drawable.fb_tut_img_layer_step07));

			break;
		case 8:
			view.setImageDrawable(this.getResources().getDrawable(
					R.drawable.fb_tut_img_layer_step08));

			break;
		case 9:
			view.setImageDrawable(this.getResources().getDrawable(
					R.drawable.fb_tut_img_layer_step09));

			break;
		case 10:
			view.setImageDrawable(this.getResources().getDrawable(
					R.drawable.fb_tut_img_layer_step10));

			break;
		case 11:
			view.setImageDrawable(this.getResources().getDrawable(
					R.drawable.fb_tut_img_layer_step11));

			break;
		case 12:
			view.setImageDrawable(this.getResources().getDrawable(
					R.drawable.fb_tut_step12));

			break;

		}

		return view;

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Same key that onCreate reads back when the fragment is rebuilt.
		outState.putInt("position", this.position);
	}
}
