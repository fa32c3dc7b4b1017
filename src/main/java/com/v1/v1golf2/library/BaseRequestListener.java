/*
 * Gives every Facebook request listener the same failure handling. Each of the four error
 * callbacks logs the exception with its message under the Facebook tag and ignores the request
 * state. Nothing else happens on failure, so a subclass that must react has to override the
 * callback.
 */
package com.v1.v1golf2.library;

import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Base of the app's Facebook request listeners: subclasses handle the answer, failures are logged.
 */
public abstract class BaseRequestListener implements AsyncFacebookRunner.RequestListener {

	@Override
	public void onFacebookError(FacebookError e, final Object state) {
		Log.e("Facebook", e.getMessage(), e);
	}

	@Override
	public void onFileNotFoundException(FileNotFoundException e, final Object state) {
		Log.e("Facebook", e.getMessage(), e);
	}

	@Override
	public void onIOException(IOException e, final Object state) {
		Log.e("Facebook", e.getMessage(), e);
	}

	@Override
	public void onMalformedURLException(MalformedURLException e, final Object state) {
		Log.e("Facebook", e.getMessage(), e);
	}
}
