/*
 * Stand-in for the Cast companion library's DataCastManager (a Cast device is not part of this
 * build): one manager per process, connecting to nothing.
 */
package com.google.android.libraries.cast.companionlibrary.cast;

import android.content.Context;

public class DataCastManager extends BaseCastManager {

	private static DataCastManager sInstance;

	private DataCastManager(Context context, String applicationId) {
		super(context, applicationId);
	}

	public static synchronized DataCastManager initialize(Context context, String applicationId,
			String... namespaces) {
		if (sInstance == null) {
			sInstance = new DataCastManager(context, applicationId);
		}
		return sInstance;
	}
}
