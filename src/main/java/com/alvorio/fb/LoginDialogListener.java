/*
 * Acts as both a dialog and a service listener and relays each outcome to one Handler as an
 * FbCodes ordinal. A cancel becomes FB_LOGIN_CANCELED. Facebook errors map to FB_LOGIN_ERROR.
 * Dialog errors and plain errors both map to FB_ERROR, so a receiver can tell them apart only by
 * the class of the message object.
 */
package com.alvorio.fb;

import android.os.Bundle;
import android.os.Handler;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import roboguice.util.Ln;

/**
 * 
 * 
 * Login Dialog Listener class. Forwards login results and errors to the
 * given handler.
 * 
 * 
 */
class LoginDialogListener implements Facebook.DialogListener, Facebook.ServiceListener {
    public static final String TAG = LoginDialogListener.class.getSimpleName();

    private Handler handler;

    /**
     * Only the handler is kept; the Facebook and activity arguments are not stored.
     */
    public LoginDialogListener(Facebook facebook, UploadFbActivity context,
            Handler handler) {
        this.handler = handler;

    }

    public void onComplete(Bundle values) {
        // The message is queued before the log call, and the login Bundle is not forwarded.
        handler.sendEmptyMessage(FbCodes.FB_LOGIN_SUCCESS.ordinal());
        Ln.d("Success login Facebook");

    }

    public void onFacebookError(FacebookError error) {
        handler.sendMessage(handler.obtainMessage(
                FbCodes.FB_LOGIN_ERROR.ordinal(), error));
        Ln.d(error, "fb error");

    }

    public void onError(DialogError error) {

        handler.sendMessage(handler.obtainMessage(FbCodes.FB_ERROR.ordinal(),
                error));
        Ln.d(error, "error");
    }

    public void onCancel() {
        handler.sendEmptyMessage(FbCodes.FB_LOGIN_CANCELED.ordinal());
        Ln.d("Login Dialog was canceled");
    }

    @Override
    public void onError(Error e) {
        handler.sendMessage(handler.obtainMessage(FbCodes.FB_ERROR.ordinal(),
                e));

    }

}
