/*
 * Robolectric tests for downloading library videos. Tapping a model or drill row starts
 * DownloadEncodedVideo with that row's path and swing type; the download stores the file in the
 * app folder and the list marks the row "[stored]". stored(), onDevice() and tap() are shared with
 * other test classes. download() runs a started download screen until it closes or shows a result
 * dialog. Further tests check that a failed download leaves no file, no .part file and no
 * downloaded row, and that the free-download limit applies to users without PaidFlag.
 */
package com.v1.v1golf2.library;

import static com.v1.v1golf2.library.TestSupport.await;
import static com.v1.v1golf2.library.TestSupport.db;
import static com.v1.v1golf2.library.TestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Backend;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	/**
	 * Builds the same path layout the app uses: storage root,
	 * v1golf/Android/data/<package>/files/, then the relative path.
	 */
	static File stored(String path) {
		V1GolfLib app = (V1GolfLib) RuntimeEnvironment.getApplication();
		return new File(app.getStorageDirectory() + "/v1golf/Android/data/" + app.getPackageName() + "/files/" + path);
	}

	/** Puts an empty file of that name into the app's files folder, as if downloaded. */
	static void onDevice(String path) throws IOException {
		stored(path).getParentFile().mkdirs();
		stored(path).createNewFile();
	}

	static void tap(ListView list, int position) {
		// A null view with the position as the id is enough to reach the fragments' item-click
		// handling.
		list.performItemClick(null, position, position);
	}

	/** Runs the download screen that the tap started, until it closes. */
	static DownloadEncodedVideo download(Intent started) throws Exception {
		assertEquals(DownloadEncodedVideo.class.getName(), started.getComponent().getClassName());
		final DownloadEncodedVideo screen = Robolectric.buildActivity(DownloadEncodedVideo.class, started).setup().get();
		// Same wait as a capture: the screen closes, or a dialog other than the progress dialog
		// appears.
		await(() -> screen.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
		return screen;
	}

	@Test
	public void tappingTheSecondModelDownloadsThatModel() throws Exception {
		TestSupport.backend();
		LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
		final ListView list = ModelsTabTest.models(activity).getListView();
		await(() -> rows(list).size() == 3);
		tap(list, 1);
		Intent started = shadowOf(activity).getNextStartedActivity();
		// The second row (position 1) gives its path and SwingType 10.
		assertEquals("models/iron_down_line.mp4", started.getStringExtra("Path"));
		assertEquals(10, started.getIntExtra("SwingType", 0));
		assertTrue(download(started).isFinishing());
		// The stored file must be non-empty, unlike the empty files onDevice creates.
		assertTrue(stored("models/iron_down_line.mp4").length() > 0);
		await(() -> rows(list).get(1).endsWith("[stored]"));
		// Only the tapped row gets the "[stored]" suffix.
		assertFalse(rows(list).get(0).endsWith("[stored]"));
	}

	@Test
	public void theDrillsTabListsAndDownloadsDrills() throws Exception {
		TestSupport.backend();
		// The showDrills extra opens the drills tab, and the loop picks DrillsFragment out of the
		// attached fragments.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LibraryActivity.class).putExtra("showDrills", true);
		LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class, intent).setup().get();
		DrillsFragment drills = null;
		for (Fragment f : activity.getSupportFragmentManager().getFragments())
			if (f instanceof DrillsFragment)
				drills = (DrillsFragment) f;
		final ListView list = drills.getListView();
		await(() -> rows(list).size() == 2);
		assertEquals(Arrays.asList("Towel drill | Included", "Pump drill | Included"), rows(list));
		tap(list, 0);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(4, started.getIntExtra("SwingType", 0));
		download(started);
		assertTrue(stored("drills/towel_drill.mp4").exists());
		await(() -> rows(list).get(0).equals("Towel drill | Included [stored]"));
	}

	@Test
	public void aFailedDownloadStoresNothing() throws Exception {
		TestSupport.backend();
		ContentValues row = new ContentValues();
		row.put("SwingID", "9009");
		row.put("Path", "models/not_on_the_server.mp4");
		row.put("SwingType", 10);
		row.put("Downloaded_Flag", 0);
		// The row is inserted as not downloaded; after the failure, count_downloaded_models must
		// still return no rows.
		RuntimeEnvironment.getApplication().getContentResolver().insert(db("create_video"), row);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DownloadEncodedVideo.class)
				.putExtra("Path", "models/not_on_the_server.mp4").putExtra("SwingID", "9009")
				.putExtra("Description", "Missing").putExtra("AcademyID", "V1GA").putExtra("SwingType", 10);
		DownloadEncodedVideo screen = download(intent);
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.getString(R.string.download_error), shadowOf(error).getMessage().toString());
		assertFalse(stored("models/not_on_the_server.mp4").exists());
		// Neither the final file nor a .part file may remain after the failure.
		assertFalse(stored("models/not_on_the_server.mp4.part").exists());
		Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(db("count_downloaded_models"), null, null, null, null);
		assertEquals(0, cursor.getCount());
		cursor.close();
	}

	/** Six free models on the server, the given number of them already on the device. */
	private void unpaidWithDownloaded(int downloaded) throws Exception {
		Backend backend = TestSupport.backend();
		// Three copies of the first library row make six models in all, numbered 9101 to 9103 with
		// paths extra1 to extra3.
		for (int i = 1; i <= 3; i++) {
			Map<String, String> model = new LinkedHashMap<String, String>(backend.table("library").get(0));
			model.put("SwingID", "910" + i);
			model.put("Path", "models/extra" + i + ".mp4");
			model.put("Description", "Extra model " + i);
			backend.table("library").add(model);
		}
		// At most five of the six go on the device, in this order, so the sixth, extra3, is never
		// among them.
		String[] paths = { "models/driver_face_on.mp4", "models/iron_down_line.mp4", "models/wedge_face_on.mp4",
				"models/extra1.mp4", "models/extra2.mp4" };
		for (int i = 0; i < downloaded; i++) {
			onDevice(paths[i]);
		}
		// With PaidFlag false, the free-download limit applies.
		TestSupport.prefs().edit().putBoolean("PaidFlag", false).commit();
	}

	/** Opens the Models tab and taps the sixth model, which is not on the device. */
	private LibraryActivity tapTheSixthModel() throws Exception {
		LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
		final ListView list = ModelsTabTest.models(activity).getListView();
		await(() -> rows(list).size() == 6);
		tap(list, 5);
		return activity;
	}

	@Test
	public void anUnpaidUserAtTheLimitGetsTheUpgradeDialog() throws Exception {
		// Five downloaded reaches the limit: the sixth tap shows not_paid and starts nothing until
		// the positive button opens MyPayPal.
		unpaidWithDownloaded(5);
		final LibraryActivity activity = tapTheSixthModel();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.not_paid), shadowOf(dialog).getMessage().toString());
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await(() -> shadowOf(activity).peekNextStartedActivity() != null);
		assertEquals(MyPayPal.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void anUnpaidUserBelowTheLimitDownloads() throws Exception {
		// With four downloaded, the sixth tap starts the download of extra3 right away.
		unpaidWithDownloaded(4);
		LibraryActivity activity = tapTheSixthModel();
		assertEquals("models/extra3.mp4", shadowOf(activity).getNextStartedActivity().getStringExtra("Path"));
	}
}
