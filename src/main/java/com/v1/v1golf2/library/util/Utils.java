/*
 * Package-name test for the pro build: a name ending in "pro" returns true.
 */
package com.v1.v1golf2.library.util;

import android.content.Context;

public class Utils {

	/**
	 * Whether the running build is the pro (instructor) app, whose package name ends in "pro".
	 */
	public static boolean isProApp(Context context) {
		return context.getPackageName().endsWith("pro");
	}
}
