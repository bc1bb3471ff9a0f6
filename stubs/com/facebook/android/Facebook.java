/*
 * Stand-in for the Facebook SDK's Facebook class (sign-in is a service that can't be had here):
 * it signs in at once on this machine, with a new access token and its expiry.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.UUID;

public class Facebook {

	private static final long TOKEN_LIFETIME_MILLIS = 60L * 24 * 60 * 60 * 1000;
	private static final long REFRESH_AFTER_MILLIS = 24L * 60 * 60 * 1000;

	private String accessToken;
	private long accessExpires;
	private long lastAccessUpdate;

	public Facebook(String appId) {
	}

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	public interface ServiceListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(Error e);
	}

	/**
	 * Calls back at once on the calling thread with a fresh token; the SDK opens a login dialog
	 * first.
	 */
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		listener.onComplete(newToken());
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	public boolean shouldExtendAccessToken() {
		return isSessionValid() && System.currentTimeMillis() - lastAccessUpdate >= REFRESH_AFTER_MILLIS;
	}

	/** True when the token needs nothing; else it is renewed and the listener told. */
	public boolean extendAccessTokenIfNeeded(Context context, ServiceListener listener) {
		if (!shouldExtendAccessToken())
			return true;
		listener.onComplete(newToken());
		return false;
	}

	private Bundle newToken() {
		setAccessToken(UUID.randomUUID().toString());
		setAccessExpires(System.currentTimeMillis() + TOKEN_LIFETIME_MILLIS);
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		values.putString("expires_in", String.valueOf(TOKEN_LIFETIME_MILLIS / 1000));
		return values;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		accessToken = token;
		lastAccessUpdate = System.currentTimeMillis();
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}
}
