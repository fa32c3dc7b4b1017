/*
 * Stand-in for the Cast companion library, which no registry serves (a Cast device is not part of
 * this build). It keeps the settings it is given and connects to nothing.
 */
package com.google.android.libraries.cast.companionlibrary.cast;

import android.content.Context;

public abstract class BaseCastManager {

	protected final Context mContext;
	protected final String mApplicationId;
	private int mFeatures;
	private boolean mStopOnDisconnect;

	protected BaseCastManager(Context context, String applicationId) {
		mContext = context.getApplicationContext();
		mApplicationId = applicationId;
	}

	public void enableFeatures(int features) {
		mFeatures = features;
	}

	public void setStopOnDisconnect(boolean stopOnDisconnect) {
		mStopOnDisconnect = stopOnDisconnect;
	}

	public boolean isFeatureEnabled(int feature) {
		return (mFeatures & feature) == feature;
	}
}
