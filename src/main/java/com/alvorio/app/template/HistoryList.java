/*
 * Fragment listing past snapshots, each row showing a layered cover-and-profile preview and a
 * relative time. Each onStart builds a fresh adapter and an AsyncTask that reads every snapshot
 * newest first, deletes rows whose profile image is gone and adds the rest to the adapter one at a
 * time. onStop cancels the task and detaches the adapter. Tapping a row starts the preview
 * activity with that snapshot's two image URIs.
 */
package com.alvorio.app.template;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.alvorio.app.R;
import com.alvorio.app.domain.HistorySnapshot;
import com.alvorio.app.util.DatabaseHelper;
import com.alvorio.fb.TakePicture;
import com.google.analytics.tracking.android.EasyTracker;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;

import roboguice.util.Ln;

public class HistoryList extends SherlockListFragment {
	
	final static String GA_CATEGORY = "Snapshot History";
	
	Dao<HistorySnapshot, Integer> dao;
	
	HistorySnapshotListAdapter mAdapter;
	
	AsyncTask<Void, HistorySnapshot, Void> loadHistorySnapshotsAsync;
	
	/**
	 * Decoding options shared by every adapter and by the static decoder; RGB_565 uses 2 bytes per
	 * pixel, so a 640x480 image takes 614,400 bytes instead of 1,228,800 with ARGB_8888.
	 */
	final static BitmapFactory.Options opts = new BitmapFactory.Options();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The lifecycle always runs onCreate before onStart, so these options are set before any
		// decode starts.
		opts.inInputShareable = true;
		opts.inPurgeable = true;
		opts.inScaled = true;
		opts.inDither = true;
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		
		try {
			this.dao = getHelper().getHistorySnapshotDao();
		} catch (SQLException e) {
			Ln.e(e);
		}
	}

	
	@Override
	public void onStart() {
		super.onStart();
		
		// The adapter exists before the task starts, so progress updates always find one; because
		// both are rebuilt on every start, the list is reread from the database each time the
		// fragment becomes visible.
		mAdapter = new HistorySnapshotListAdapter(getActivity());
		loadHistorySnapshotsAsync = new LoadHistorySnapshotsAsync().execute();
		setListAdapter(mAdapter);
	}

	@Override
	public void onStop() {
		super.onStop();
		
		// cancel(false) does not interrupt the worker, which stops at its next isCancelled check;
		// a cancelled task gets onCancelled instead of onPostExecute.
		if (!AsyncTask.Status.FINISHED.equals(loadHistorySnapshotsAsync.getStatus()))
			loadHistorySnapshotsAsync.cancel(false);
		
		mAdapter.notifyDataSetInvalidated();
		mAdapter = null;
		setListAdapter(null);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		
		Intent intent = new Intent("com.alvorio.fb.PREVIEW");
		
		HistorySnapshot histElement = (HistorySnapshot) getListView().getItemAtPosition(position);
		
		// Whatever handles com.alvorio.fb.PREVIEW must read exactly these two extra keys.
		intent.putExtra("cover_img_uri", histElement.getCoverUri());
        intent.putExtra("prifile_img_uri", histElement.getProfileUri());
        
        startActivity(intent);
        
        // The label carries the snapshot id, for example "cover 7", with value 1.
        EasyTracker.getTracker().trackEvent(GA_CATEGORY, "select", "cover " + histElement.getId(), 1L);
        
        Ln.d("Item position %d and id %d clicked", position, id);
	}



	private DatabaseHelper databaseHelper;
	/**
	 * Opened lazily and counted by OpenHelperManager; the one acquisition made here is matched by
	 * the single releaseHelper in onDestroy.
	 */
	private final DatabaseHelper getHelper() {	
		if (databaseHelper == null)
			databaseHelper = OpenHelperManager.getHelper(getActivity(), DatabaseHelper.class);
		return databaseHelper;
	}



	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases only if this fragment actually acquired the helper, which keeps
		// OpenHelperManager's count balanced.
		if (databaseHelper != null){
			OpenHelperManager.releaseHelper();
			databaseHelper = null;
		}
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		setEmptyText("No History");
		
        // Shows the progress indicator until onPostExecute calls setListShown(true); the empty
        // text appears if no rows arrived by then.
        setListShown(false);
	}
	
	class LoadHistorySnapshotsAsync extends AsyncTask<Void, HistorySnapshot, Void> {

		// Taken when onStart makes the task; getActivity() is null once the fragment is detached.
		final ContentResolver resolver = getActivity().getContentResolver();

		@Override
		protected Void doInBackground(Void... params) {
			
			List<HistorySnapshot> all;
			try {
				// Passing false sorts descending, so the newest picture comes first; publishing
				// rows one by one lets the list fill while later files are still being checked.
				all = dao.queryBuilder().orderBy("pictureTaken", false).query();
				for (HistorySnapshot historySnapshot : all) {
					// snapshots whose profile image no longer exists are removed from the history
					try {
						// Opening the descriptor only checks that the file exists; the descriptor
						// is closed unread.
						resolver.openFileDescriptor(Uri.parse(historySnapshot.getProfileUri()), "r").close();
						publishProgress(historySnapshot);
					} catch (FileNotFoundException e) {
						// Deleting the row keeps it out of later loads too; if the delete itself
						// throws SQLException, the whole loop ends.
						dao.delete(historySnapshot);
					} catch (IOException e) {
						// Other I/O errors are only logged, so the row is neither shown nor
						// deleted.
						Ln.e(e);
					}
					// Checked after each row, so a cancelled task finishes only the row it was
					// working on.
					if (this.isCancelled())
						break;
				}
				
			} catch (SQLException e) {
				Ln.e(e);
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(HistorySnapshot... snapshots) {
			super.onProgressUpdate(snapshots);
			// Rows that arrive after onStop cancelled the task have no adapter to go to.
			if (isCancelled())
				return;
			for (HistorySnapshot historySnapshot : snapshots)
				mAdapter.add(historySnapshot);
		}


		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// Runs only when the task was not cancelled, so mAdapter is still set here.
			mAdapter.notifyDataSetChanged();
			
			setListShown(true);
		}
	}
	
	static class HistorySnapshotListAdapter extends ArrayAdapter<HistorySnapshot>{
		
		private LayoutInflater inflater;
		private FragmentActivity context;

		public HistorySnapshotListAdapter(FragmentActivity context) {
			super(context, android.R.layout.simple_list_item_1);
			this.inflater = (LayoutInflater) context.getSystemService(FragmentActivity.LAYOUT_INFLATER_SERVICE);
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			 //List and text array has <i>all</i> the entries
			 //convertView contains only a few objects to recycle
			 
			RefHolder rh = null;
			
			if (convertView == null)
			{
				rh = new RefHolder();
				
				rh.view = inflater.inflate(R.layout.history_tab_list_item, parent ,false);
				rh.img = (ImageView) rh.view.findViewById(R.id.history_tab_list_item_img);					
				rh.date = (TextView) rh.view.findViewById(R.id.history_tab_list_item_text);
				
				rh.view.setTag(rh);
			}
			else
			{
				// A recycled row still holds the previous row's bitmaps; they are recycled before
				// new ones load, unless they are the placeholder's, which the resources share.
				rh = (RefHolder) convertView.getTag();
				LayerDrawable layer = (LayerDrawable) rh.img.getDrawable();
				// placeholder is reassigned on every bind below, so only bitmaps installed by
				// loadImageToLayer are recycled; if that load failed, the row still shows the
				// placeholder and nothing is recycled.
				if (layer != rh.placeholder) {
					BitmapDrawable cover = (BitmapDrawable) layer.getDrawable(0);
					cover.getBitmap().recycle();
					BitmapDrawable profile = (BitmapDrawable) layer.getDrawable(1);
					profile.getBitmap().recycle();
				}
			}
				
			
			HistorySnapshot historySnapshot = getItem(position);
			// A fresh placeholder is shown first and remembered, so the next reuse of this row can
			// tell it apart from loaded bitmaps.
			LayerDrawable fakeLayers = (LayerDrawable) rh.view.getResources().getDrawable(R.drawable.fb_layer_result_preview);
			rh.img.setImageDrawable(fakeLayers);
			rh.placeholder = fakeLayers;
			// Runs synchronously; on success it replaces the placeholder with a filled layer
			// drawable.
			loadImageToLayer(historySnapshot.getCoverUri(), historySnapshot.getProfileUri(), rh.img, position);
			
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(historySnapshot.getPictureTaken());
			// With SECOND resolution, a picture taken 300,000 ms before now reads like "5 minutes
			// ago".
			CharSequence timeElapsed = DateUtils.getRelativeTimeSpanString(
					calendar.getTimeInMillis(),
					System.currentTimeMillis(),
					DateUtils.SECOND_IN_MILLIS);
			rh.date.setText(timeElapsed);
			
			return rh.view;
		}
		
		/**
		 * Decodes the cover at its own size and the profile scaled to a TakePicture.FB_FRAME_SIZE
		 * square, then sets both into the layers of a drawable freshly loaded from the same
		 * resource, matching them by layer id. On IOException the error is logged and the view
		 * keeps the placeholder.
		 */
		void loadImageToLayer(String coverUri, String profileUri, ImageView view, int position) {
			// Both streams are closed at the end, the cover's also when the profile can't be opened.
			try (InputStream coverIs = context.getContentResolver().openInputStream(Uri.parse(coverUri));
					InputStream profileIs = context.getContentResolver().openInputStream(Uri.parse(profileUri))) {
				
				BitmapDrawable drawableCover;
				BitmapDrawable drawableProfile;
				LayerDrawable layer;
				
				drawableCover = decodeSampledBitmapFromResource(context, coverIs, 0);
				drawableProfile = decodeSampledBitmapFromResource(context, profileIs, TakePicture.FB_FRAME_SIZE);
				
				layer = (LayerDrawable) view.getResources().getDrawable(R.drawable.fb_layer_result_preview);
				
				layer.setDrawableByLayerId(R.id.fb_layer_list_item_cover, drawableCover);
				layer.setDrawableByLayerId(R.id.fb_layer_list_item_profile, drawableProfile);
				
				view.setImageDrawable(layer);
			} catch (IOException e) {
				Ln.e(e);
			}
		}	
		
		// a size greater than zero scales the decoded bitmap to a size x size square
		public static final BitmapDrawable decodeSampledBitmapFromResource(Context context, InputStream is, int size) {	
			
			BitmapDrawable decoded= (BitmapDrawable) BitmapDrawable.createFromResourceStream(
					context.getResources(), null, is, null, opts);
			BitmapDrawable drawable = decoded;
			// For example, size 100 turns a 640x480 profile into 100x100 without keeping its
			// aspect ratio; the full decode is recycled right away because only the scaled copy is
			// kept.
			if (size > 0) {
				drawable = new BitmapDrawable(context.getResources(), Bitmap.createScaledBitmap(decoded.getBitmap(), size, size, true));
				decoded.getBitmap().recycle();
			}
			// A non-fill gravity draws the bitmap at its own size in the top-left corner of its
			// layer instead of stretching it to the layer bounds.
			drawable.setGravity(Gravity.TOP | Gravity.LEFT);
			
			return drawable;
		}
		
		/**
		 * View holder kept as the row view's tag, so reused rows skip findViewById; placeholder is
		 * the drawable most recently set from resources and is compared on reuse.
		 */
		public static class  RefHolder {
			public ImageView img;
			public LayerDrawable placeholder;
			public TextView date;
			
			public View view;
		}	
		
	}
}
