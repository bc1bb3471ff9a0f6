/*
 * Handler base whose subclasses must also supply an Android Context.
 */
package com.facebook.android;

import android.content.Context;
import android.os.Handler;

public abstract class UploadContext extends Handler {
	public abstract Context getContext();
}
