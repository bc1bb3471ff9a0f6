/*
 * Receives the result of one photo POST from AsyncFacebookRunner on its request thread and turns
 * it into a message for the activity's handler. The request state is the SUCCESS code that
 * uploadImages passed in, so each message names which image it belongs to: a success carries the
 * new photo id, and the file, URL, connection and login errors put that code in arg1.
 */
package com.alvorio.fb;

import android.os.Handler;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.util.Ln;

class UploadListener implements AsyncFacebookRunner.RequestListener {

	private Handler handler;

	private static final String CLASS = UploadListener.class.getSimpleName();
	
	public UploadListener(Handler handler) {
		this.handler = handler;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.facebook.android.AsyncFacebookRunner.RequestListener#onComplete(java
	 * .lang.String, java.lang.Object)
	 */
	@Override
	public void onComplete(String response, Object state) {
		try {
			// Util.parseJson throws FacebookError when the response body is a Graph error rather
			// than a photo object.
			JSONObject jsonObject = Util.parseJson(response);
			String id = jsonObject.getString("id");
			// FbCodes.id(state) becomes the message code, so a cover result arrives as
			// FB_UPLOAD_COVER_SUCCESS with the id in obj.
			handler.sendMessage(handler.obtainMessage(FbCodes.id(state), id));
			Ln.d("upload is done RESPOSNE: %s STATE: %s " , response, state);
		} catch (FacebookError e) {
			// Sent as a login error because a Graph error in the response is handled like a failed
			// login; arg1 lets the activity clear that image's flags.
			handler.sendMessage(handler.obtainMessage(FbCodes.FB_LOGIN_ERROR
					.ordinal(), FbCodes.id(state), 0, e));
			Ln.d(e, "FacebookError in function onComplete: response: %s state %s ", response, state);
		} catch (JSONException e) {
			// Only logged; no message is sent for this case.
			Ln.d(e, "JSONException in function onComplete: response: %s state %s ", response, state);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.facebook.android.AsyncFacebookRunner.RequestListener#onIOException
	 * (java.io.IOException, java.lang.Object)
	 */
	@Override
	public void onIOException(IOException e, Object state) {
		// arg1 names the upload that failed. The activity shows a generic connection dialog and
		// does not read the message text.
		handler.sendMessage(handler.obtainMessage(FbCodes.FB_IO_ERROR.ordinal(),
				FbCodes.id(state), 0, e.getMessage()));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.facebook.android.AsyncFacebookRunner.RequestListener#onFileNotFoundException
	 * (java.io.FileNotFoundException, java.lang.Object)
	 */
	@Override
	public void onFileNotFoundException(FileNotFoundException e, Object state) {
		// arg1 names the failed image so its flags are cleared; obj is the exception text shown in
		// the dialog.
		handler.sendMessage(handler.obtainMessage(FbCodes.FB_FNF_EX.ordinal(),
				FbCodes.id(state), 0, e.getMessage()));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.facebook.android.AsyncFacebookRunner.RequestListener#onMalformedURLException
	 * (java.net.MalformedURLException, java.lang.Object)
	 */
	@Override
	public void onMalformedURLException(MalformedURLException e, Object state) {
		// Same layout as the file error: the image code goes in arg1 and the exception text in
		// obj.
		handler.sendMessage(handler.obtainMessage(FbCodes.FB_MFURL_EX.ordinal(),
				FbCodes.id(state), 0, e.getMessage()));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.facebook.android.AsyncFacebookRunner.RequestListener#onFacebookError
	 * (com.facebook.android.FacebookError, java.lang.Object)
	 */
	@Override
	public void onFacebookError(FacebookError e, Object state) {
		// the receiving handler reads FB_ERROR payloads as a Throwable
		handler.sendMessage(handler.obtainMessage(FbCodes.FB_ERROR.ordinal(), e));
	}
}
