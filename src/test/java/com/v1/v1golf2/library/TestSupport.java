/*
 * Holds the helpers the tests share. backend and offline set where the app's probeAddress
 * preference points before a screen starts. db builds provider URIs under the app's package. await
 * polls while idling the main looper. rows turns list rows into "first | second" strings for
 * comparison.
 */
package com.v1.v1golf2.library;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

import standin.Backend;

/** What the tests share: the backend stand-in, the app's settings and waiting for background work. */
final class TestSupport {

	private TestSupport() {
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	static Uri db(String path) {
		return Uri.parse("content://" + RuntimeEnvironment.getApplication().getPackageName() + ".library.db/" + path);
	}

	/** Starts the backend stand-in with its data set as shipped and points the app's probe at it. */
	static Backend backend() throws IOException {
		Backend backend = Backend.start();
		// reset brings back the shipped data, so table edits from an earlier test do not carry
		// over.
		backend.reset();
		prefs().edit().putString("probeAddress", backend.url()).commit();
		return backend;
	}

	/** Points the app's probe at a port where nothing listens: no connection. */
	static void offline() throws IOException {
		// Port 0 asks the system for a free port. Closing the socket leaves nothing listening
		// there, so connections to it are refused.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		prefs().edit().putString("probeAddress", "http://127.0.0.1:" + port + "/").commit();
	}

	/** Runs the main looper until the condition holds; background threads go on meanwhile. */
	static void await(Callable<Boolean> condition) throws Exception {
		// The 20-second deadline is checked only after the condition, so a condition that has just
		// become true still passes late.
		long deadline = System.currentTimeMillis() + 20000;
		while (true) {
			// Idling runs queued main-thread work, so results posted back to the main thread
			// arrive between checks.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			if (System.currentTimeMillis() > deadline)
				throw new AssertionError("timed out waiting");
			Thread.sleep(10);
		}
	}

	/** The two text lines of each row of a list built from locker_item_old. */
	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		// A null adapter yields an empty list rather than failing.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			// No convertView is passed, so each row view is built fresh.
			android.view.View row = adapter.getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.firstLine)).getText() + " | "
					+ ((TextView) row.findViewById(R.id.secondLine)).getText());
		}
		return rows;
	}
}
