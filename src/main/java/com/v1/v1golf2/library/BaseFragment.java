/*
 * Fragments get the reachability check through the application context, which must be a V1GolfLib;
 * any other application class fails the cast with ClassCastException.
 */
package com.v1.v1golf2.library;

import android.content.Context;
import android.support.v4.app.Fragment;

/**
 * Base of the app's plain fragments.
 */
public class BaseFragment extends Fragment {

	/**
	 * Asks the application whether the server can be reached. Does network I/O: not on the main
	 * thread.
	 */
	public boolean hasActiveInternetConnection(Context context) {
		return ((V1GolfLib) context.getApplicationContext()).hasActiveInternetConnection(context);
	}
}
