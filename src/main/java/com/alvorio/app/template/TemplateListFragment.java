/*
 * Shows every stored cover template in a list and starts the Camera activity for the one the user
 * taps, passing its id. The database helper is obtained lazily in onCreate through getHelper and
 * released in onDestroy, while the adapter is rebuilt from a fresh queryForAll in onStart and
 * dropped in onStop. Each row shows the rating, the name and a demo image decoded at reduced size
 * with shared decode options. A detail button inflates the row's back face from a ViewStub and
 * flips the enclosing ViewAnimator.
 */
package com.alvorio.app.template;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SearchViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.actionbarsherlock.app.SherlockListFragment;
import com.alvorio.app.R;
import com.alvorio.app.animation.AnimationFactory;
import com.alvorio.app.domain.CoverTemplate;
import com.alvorio.app.util.DatabaseHelper;
import com.google.analytics.tracking.android.EasyTracker;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.lightbox.android.camera.activities.Camera;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.List;

import roboguice.util.Ln;

public class TemplateListFragment extends SherlockListFragment {

	static final String GA_CATEGORY = "Cover Selector";
	static final String RESOURCE_URI = "android.resource://com.alvorio.app/";
	Dao<CoverTemplate, Integer> dao;
	private DatabaseHelper databaseHelper;
	/**
	 * Static, so every adapter shares it; onCreate sets it before any decode. An inSampleSize of 2
	 * halves each side, so a 400x300 demo decodes to 200x150, and RGB_565 stores 2 bytes per pixel
	 * instead of 4.
	 */
	static final BitmapFactory.Options opts = new BitmapFactory.Options();

	SearchViewCompat.OnQueryTextListenerCompat mOnQueryTextListenerCompat;
	CoverTemplateListAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//init the shared bitmap factory options
		opts.inInputShareable = true;
		opts.inPurgeable = true;
		opts.inScaled = true;
		opts.inDither = true;
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		opts.inSampleSize = 2;
		
		try {
			// A SQLException here is only logged.
			dao = getHelper().getCoverTemplateDao();
		} catch (SQLException ex) {
			Ln.e(ex);
		}
		
	}

	@Override
	public void onStart() {

		super.onStart();
		try {
			// The full table is reloaded on every start, so rows added while the fragment was
			// stopped appear on return.
			mAdapter = new CoverTemplateListAdapter(getActivity(), dao.queryForAll());
			setListAdapter(mAdapter);
		} catch (SQLException ex) {
			Ln.e(ex);
		}
	}

	@Override
	public void onStop() {

		super.onStop();
		// The adapter holds the whole template list and is rebuilt in onStart, so it is not kept
		// between a stop and the next start.
		mAdapter.notifyDataSetInvalidated();
		mAdapter = null;
		setListAdapter(null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		// setEmptyText shows this text while the list has no rows.
		setEmptyText("Loading...");
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		
		Ln.d("Item clicked: %d, Position %d", id, position);
		
		Intent i = new Intent(getActivity(), Camera.class);
		// The position indexes the adapter's list, which is in queryForAll order; only the
		// template id is handed to Camera, under "template_id".
		CoverTemplate coverTemplate = mAdapter.getItem(position);
		i.putExtra("template_id", coverTemplate.getId());
		startActivity(i);
		
		//do a gc here to free up most of the memory
		System.gc();
		
		//track this very important action
		EasyTracker.getTracker().trackEvent(GA_CATEGORY,
				"select",
				"cover " + coverTemplate.getName(), // Event label
				1L); // Event value
	}

	private final DatabaseHelper getHelper() {

		// The helper is created once per fragment instance and reused; onDestroy releases it and
		// clears this field, so each acquire is matched by one release.
		if (databaseHelper == null) {
			databaseHelper = OpenHelperManager.getHelper(getActivity(), DatabaseHelper.class);
		}
		return databaseHelper;
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onAttach(android.app.Activity)
	 */
	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);
	}

	static class CoverTemplateListAdapter extends ArrayAdapter<CoverTemplate> {

		final Context context;
		ViewAnimator viewAnimator;
		private final LayoutInflater mInflater;

		public CoverTemplateListAdapter(Context context, List<CoverTemplate> coverTemplates) {

			// simple_list_item_1 is passed only to the superclass; getView inflates
			// cover_tab_list_item for every row instead.
			super(context, android.R.layout.simple_list_item_1, coverTemplates);
			this.context = context;
			this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/* (non-Javadoc)
		 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final RefHolder rh;
			// A new row has its child views looked up once and cached in a RefHolder stored as the
			// view's tag, so recycled rows skip findViewById.
			if (convertView == null) {
				rh = new RefHolder();
				rh.convertView = mInflater.inflate(R.layout.cover_tab_list_item, parent, false);
				rh.ratingbar = (RatingBar) rh.convertView.findViewById(R.id.cover_tab_list_item_info_ratingbar);
				rh.title = (TextView) rh.convertView.findViewById(R.id.cover_tab_list_item_info_title);
				rh.img = (ImageView) rh.convertView.findViewById(R.id.cover_tab_list_item_info_img);
				rh.btnDetail = (ImageButton) rh.convertView.findViewById(R.id.cover_tab_list_item_info_btn_detail);

				//holders for back
				rh.backStub = (ViewStub) rh.convertView.findViewById(R.id.tab_list_item_back_stub);
				rh.convertView.setTag(rh);
			}
			else {
				// Each row decodes its own copy of the demo bitmap in loadBitmap, so the old
				// bitmap is recycled before this row is rebound.
				rh = (RefHolder) convertView.getTag();
				//free up memory, otherwise this will leak memory
				if (rh.img.getDrawable() instanceof BitmapDrawable) {
					((BitmapDrawable) rh.img.getDrawable()).getBitmap().recycle();
				}
			}
			CoverTemplate item = getItem(position);
			rh.ratingbar.setRating(item.getRating());
			rh.title.setText(item.getName());
			// The decode runs on the calling thread for every bind; a null result from loadBitmap
			// leaves the image view empty.
			Bitmap bmp = loadBitmap(Uri.parse(item.getDemoImageUri()));
			rh.img.setImageBitmap(bmp);
			//disable focus on this button
			rh.btnDetail.setFocusable(false);
			// A focusable child would take the row's clicks, and onListItemClick would then not
			// fire for taps on the rest of the row.
			rh.btnDetail.setFocusableInTouchMode(false);
			// A new listener is attached on each bind and captures the final rh, so it always
			// works on the views of the row it was bound to.
			rh.btnDetail.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Ln.d("click on info was called");
					// The row layout must place the button two levels below the ViewAnimator, or
					// this cast fails.
					ViewAnimator animator = (ViewAnimator) v.getParent().getParent();
					// A ViewStub can be inflated only once; it leaves its parent then, and a second
					// tap on the same row flips the back face already inflated.
					if (rh.backStub.getParent() != null)
						rh.backStub.inflate();

					AnimationFactory.flipTransition(animator, AnimationFactory.FlipDirection.LEFT_RIGHT);

				}
			});
			return rh.convertView;
		}

		/**
		 * Returns null on FileNotFoundException, or when the stream cannot be decoded; the opened
		 * stream is closed here.
		 */
		private Bitmap loadBitmap(Uri demoImageUri) {

			Bitmap bitmap = null;
			try {
				InputStream demoIs = context.getContentResolver().openInputStream(demoImageUri);
				bitmap = BitmapFactory.decodeStream(demoIs, null, opts);
				demoIs.close();
			}
			catch (IOException e) {
				Ln.e(e);
			}
			return bitmap;
		}

		/**
		 * Holds the view references of one row, stored as that row's tag.
		 */
		static class RefHolder {

			ImageButton btnDetail;
			ImageView img;
			TextView title;
			RatingBar ratingbar;
			View convertView;
			public ViewStub backStub;
		}
	}

	/* (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockListFragment#onDestroy()
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// releaseHelper runs only when getHelper actually acquired a helper.
		if (databaseHelper != null) {
			OpenHelperManager.releaseHelper();
			databaseHelper = null;
		}
	}
}
