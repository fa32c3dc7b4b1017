package com.v1.v1golf2.library;

import static com.v1.v1golf2.library.TestSupport.await;
import static com.v1.v1golf2.library.TestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ModelsTabTest {

	static ModelsFragment models(LibraryActivity activity) {
		for (Fragment f : activity.getSupportFragmentManager().getFragments())
			if (f instanceof ModelsFragment)
				return (ModelsFragment) f;
		throw new AssertionError("no Models tab");
	}

	@Test
	public void listsTheServersModelsAfterTheSync() throws Exception {
		TestSupport.backend();
		LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
		final ListView list = models(activity).getListView();
		// The list fills only after the sync, so the test waits for exactly three rows instead of
		// reading at once.
		await(() -> rows(list).size() == 3);
		assertEquals(Arrays.asList("Driver, face on | Included", "7 iron, down the line | Included",
				"Wedge, face on | Included"), rows(list));
		// A default of true makes this check fail if the key is missing, so it passes only once
		// false has been written.
		assertEquals(false, TestSupport.prefs().getBoolean("modelsDrillsChanged", true));
	}

	@Test
	public void noConnectionShowsTheReconnectErrorAndListsNothing() throws Exception {
		TestSupport.offline();
		LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
		// The reconnect dialog appears only after the failed connection attempt, so the test waits
		// for it.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.network_reconnect), shadowOf(dialog).getMessage().toString());
		// rows gives an empty list for a null adapter as well as an empty one, so both count as
		// listing nothing.
		assertTrue(rows(models(activity).getListView()).isEmpty());
	}
}
