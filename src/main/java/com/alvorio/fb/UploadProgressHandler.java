/*
 * Installed by UploadFbActivity as Util.handler to get byte counts for a photo upload. It writes
 * them into the activity's shared notification on the UI thread. While bytes are still being sent,
 * it forwards each step to the activity's handler; once every byte is sent, it shows a waiting
 * state and posts the notification.
 */
package com.alvorio.fb;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.facebook.android.UploadContext;

import roboguice.util.Ln;

class UploadProgressHandler extends UploadContext {
	NotificationManager nm;
	Notification notification;
	UploadFbActivity context;
	private Handler handler;

	public UploadProgressHandler(UploadFbActivity uploadFbActivity, Handler handler) {
		this.context = uploadFbActivity;
		this.nm = context.notificationManager;
		this.notification = context.notification;
		this.handler = handler;
	}

	@Override
	public void handleMessage(Message msg) {
		// arg1 is the total size and arg2 the bytes sent so far; what is the upload's own code.
		final int size = msg.arg1;
		final int done = msg.arg2;
		final int what = msg.what;
		Ln.d("Fb uplaad progress: %d/%d bytes", done, size);

		// Moves the update to the UI thread, where the activity also uses the same notification
		// object.
		context.runOnUiThread(new Runnable() {
			public void run() {
				// For example, with 1000 of 1000 bytes sent, the bar turns indeterminate and shows
				// a waiting text; the notification is posted under id what.
				if (size == done) {
					notification.contentView.setProgressBar(R.id.status_progress,
							100, 100, true);
					notification.contentView
							.setTextViewText(R.id.notification_status_text,
									getContext().getString(
											R.string.waiting_for_facebook_response));
					nm.notify(what, context.notification);

				} else {
					// For example, 400 of 1000 bytes sets max 1000 and progress 400 in the
					// RemoteViews without posting the notification.
					notification.contentView.setProgressBar(R.id.status_progress,
							size, done, false);
					// Forwarded under the upload's own what, with arg1 as done and arg2 as size,
					// the reverse of the incoming order.
					handler.sendMessage(handler.obtainMessage(what, done, size));
				}
			}
		});

	}

	@Override
	public Context getContext() {
		// Returns the activity, which serves as the Context for string lookups above.
		return context;
	}

}
