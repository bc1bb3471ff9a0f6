/*
 * Stand-in for the Facebook SDK's AsyncFacebookRunner (the Graph server can't be had here): a
 * photo posted to a Graph path is read through Util.handler's context, reported in progress
 * messages to Util.handler, kept in the app's files dir under a new id, and answered as the Graph
 * would: {"id": ...}, or a Graph error object when there is no valid session.
 */
package com.facebook.android;

import android.net.Uri;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;

public class AsyncFacebookRunner {

	private static final int CHUNK = 8 * 1024;
	private static final AtomicLong lastId = new AtomicLong(System.currentTimeMillis());

	private final Facebook facebook;

	public AsyncFacebookRunner(Facebook facebook) {
		this.facebook = facebook;
	}

	public interface RequestListener {
		void onComplete(String response, Object state);

		void onIOException(IOException e, Object state);

		void onFileNotFoundException(FileNotFoundException e, Object state);

		void onMalformedURLException(MalformedURLException e, Object state);

		void onFacebookError(FacebookError e, Object state);
	}

	/**
	 * httpMethod is ignored, unlike the SDK, which sends it with the request; every call here is
	 * handled as a photo post.
	 */
	public void request(final String graphPath, final Bundle parameters, final String httpMethod,
			final RequestListener listener, final Object state) {
		new Thread() {
			@Override
			public void run() {
				try {
					listener.onComplete(post(graphPath, parameters), state);
				} catch (FileNotFoundException e) {
					listener.onFileNotFoundException(e, state);
				} catch (IOException e) {
					listener.onIOException(e, state);
				} catch (InterruptedException e) {
					listener.onIOException(new IOException(e), state);
				}
			}
		}.start();
	}

	private String post(String graphPath, Bundle parameters) throws IOException, InterruptedException {
		if (!facebook.isSessionValid())
			return "{\"error\":{\"type\":\"OAuthException\",\"message\":\"Error validating access token\"}}";
		UploadContext progress = Util.handler;
		int what = parameters.getInt("what");
		byte[] photo = read((Uri) parameters.getParcelable("picture"), progress);

		String id = String.valueOf(lastId.incrementAndGet());
		File dir = new File(progress.getContext().getFilesDir(), graphPath);
		dir.mkdirs();
		OutputStream out = new FileOutputStream(new File(dir, id));
		try {
			for (int sent = 0; sent < photo.length;) {
				int n = Math.min(CHUNK, photo.length - sent);
				out.write(photo, sent, n);
				sent += n;
				progress.sendMessage(progress.obtainMessage(what, photo.length, sent));
			}
		} finally {
			out.close();
		}
		// The reply comes once the progress reported so far has been handled.
		final CountDownLatch handled = new CountDownLatch(1);
		progress.post(new Runnable() {
			@Override
			public void run() {
				handled.countDown();
			}
		});
		handled.await();
		return "{\"id\":\"" + id + "\"}";
	}

	private static byte[] read(Uri picture, UploadContext context) throws IOException {
		InputStream in = context.getContext().getContentResolver().openInputStream(picture);
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[CHUNK];
			for (int n; (n = in.read(buffer)) != -1;)
				bytes.write(buffer, 0, n);
			return bytes.toByteArray();
		} finally {
			in.close();
		}
	}
}
