package com.v1.v1golf2.library;

import android.app.Activity;

/**
 * Base of the app's screens that need no fragments.
 */
public class BaseActivity_Plain extends Activity {
}
