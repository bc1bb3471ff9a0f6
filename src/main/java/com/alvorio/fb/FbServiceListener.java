/*
 * Turns Facebook service callbacks into messages on the given Handler. Success sends an empty
 * FB_LOGIN_SUCCESS message and drops the returned Bundle. Facebook errors become FB_LOGIN_ERROR
 * and other errors FB_ERROR, each with the error as the message object.
 */
package com.alvorio.fb;

import android.os.Bundle;
import android.os.Handler;

import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

public class FbServiceListener implements Facebook.ServiceListener {

    Handler handler;
    

    /**
     * The handler is stored without checks and is used by every callback.
     */
    public FbServiceListener(Handler fbResultHandler) {
        super();
        this.handler = fbResultHandler;
    }

    @Override
    public void onComplete(Bundle values) {
        handler.sendEmptyMessage(FbCodes.FB_LOGIN_SUCCESS.ordinal()); 
    }

    @Override
    public void onFacebookError(FacebookError error) {
        handler.sendMessage(handler.obtainMessage(FbCodes.FB_LOGIN_ERROR.ordinal(),error));

    }

    @Override
    public void onError(Error error) {       
        handler.sendMessage(handler.obtainMessage(FbCodes.FB_ERROR.ordinal(),error));
    }

}
