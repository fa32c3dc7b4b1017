/*
 * Stand-in for the Facebook page prompt (a sign-in service, not part of this build). It says so on
 * screen and closes without an answer.
 */
package com.v1.v1golf2.library;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

public class Facebook_PopUp extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Toast.makeText(this, "Facebook sign-in is not available in this build.", Toast.LENGTH_LONG).show();
		finish();
	}
}
