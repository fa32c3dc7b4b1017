/*
 * Stand-in for the PayPal upgrade payment (a billing service, not part of this build). It says so
 * on screen and closes; no payment is made, so PaidFlag stays as it was.
 */
package com.v1.v1golf2.library;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

public class MyPayPal extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Toast.makeText(this, "PayPal payment is not available in this build.", Toast.LENGTH_LONG).show();
		finish();
	}
}
