/*
 * Stand-in for the Cast companion library's VideoCastManager (a Cast device is not part of this
 * build): one manager per process, connecting to nothing.
 */
package com.google.android.libraries.cast.companionlibrary.cast;

import android.content.Context;

public class VideoCastManager extends BaseCastManager {

	private static VideoCastManager sInstance;

	private VideoCastManager(Context context, String applicationId) {
		super(context, applicationId);
	}

	public static synchronized VideoCastManager initialize(Context context, String applicationId,
			Class<?> targetActivity, String dataNamespace) {
		if (sInstance == null) {
			sInstance = new VideoCastManager(context, applicationId);
		}
		return sInstance;
	}
}
