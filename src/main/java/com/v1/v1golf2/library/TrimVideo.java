package com.v1.v1golf2.library;

import android.app.Activity;

public class TrimVideo extends Activity {
}
