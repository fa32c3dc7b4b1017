package com.v1.v1golf2.library;

import static com.v1.v1golf2.library.TestSupport.await;
import static com.v1.v1golf2.library.TestSupport.db;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.Backend;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

	private final V1GolfLib app = (V1GolfLib) RuntimeEnvironment.getApplication();
	private final TimeZone zone = TimeZone.getDefault();

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	/** SwingID to the row's columns, for the rows that the path returns. */
	private static Map<String, Map<String, String>> rows(Context context, String path) {
		// Rows that share a SwingID collapse into one entry and the last one read wins. Every
		// column is read as a string.
		Map<String, Map<String, String>> rows = new HashMap<String, Map<String, String>>();
		Cursor cursor = context.getContentResolver().query(db(path), null, null, null, null);
		for (boolean more = cursor.moveToFirst(); more; more = cursor.moveToNext()) {
			Map<String, String> row = new HashMap<String, String>();
			for (String column : cursor.getColumnNames())
				row.put(column, cursor.getString(cursor.getColumnIndexOrThrow(column)));
			rows.put(row.get("SwingID"), row);
		}
		cursor.close();
		return rows;
	}

	private void syncLocker(V1GolfLib lib) throws Exception {
		lib.buildLocker();
		// The sync counts as finished once the static SelectLockerTask is null. The main looper is
		// idled on each check so the sync's main-thread steps run.
		await(() -> V1GolfLib.SelectLockerTask == null);
	}

	private void logIn(Context context) {
		// Sets LoggedInUser 5000 and LoggedInUser_ISA 6000, the pair the fetch paths below are
		// built from.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("LoggedInUser", "5000")
				.putString("LoggedInUser_ISA", "6000").commit();
	}

	private static Map<String, String> locker(Backend backend, String swingId) {
		for (Map<String, String> row : backend.table("locker"))
			if (row.get("SwingID").equals(swingId))
				return row;
		// Fails the test, naming the missing SwingID.
		throw new AssertionError(swingId);
	}

	@Test
	public void aFirstLockerSyncStoresTheOpenSwings() throws Exception {
		// The New York zone makes the stored offset depend on daylight time.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		Backend backend = TestSupport.backend();
		locker(backend, "5002").put("Date", "1390000000");
		logIn(app);
		// A file already present under 5003's path gives its row Downloaded_Flag 1, while 5001 has
		// none and gets 0.
		DownloadTest.onDevice("5003/swing.mp4");
		syncLocker(app);
		Map<String, Map<String, String>> rows = rows(app, "fetch_all_video/5000/6000");
		assertEquals(3, rows.size());
		// In daylight time four hours are added, otherwise five.
		assertEquals(Long.toString(1400002000L + 4 * 3600), rows.get("5001").get("Date"));
		assertEquals(Long.toString(1390000000L + 5 * 3600), rows.get("5002").get("Date"));
		assertEquals("3", rows.get("5001").get("StatusID"));
		assertEquals("1", rows.get("5002").get("StatusID"));
		assertEquals("0", rows.get("5001").get("Downloaded_Flag"));
		assertEquals("1", rows.get("5003").get("Downloaded_Flag"));
		assertEquals("9", rows.get("5003").get("Organize"));
		assertEquals("9", rows.get("5001").get("SwingType"));
	}

	@Test
	public void aLaterLockerSyncUpdatesInsertsAndSweeps() throws Exception {
		Backend backend = TestSupport.backend();
		logIn(app);
		syncLocker(app);
		// Between the two syncs, 5003 leaves the server, two descriptions change, and 5005 is
		// added as a copy of 5001 with its own path.
		backend.table("locker").remove(locker(backend, "5003"));
		locker(backend, "5001").put("Description", "Driver lesson, edited");
		locker(backend, "5002").put("Description", "Iron practice");
		Map<String, String> added = new LinkedHashMap<String, String>(locker(backend, "5001"));
		added.put("SwingID", "5005");
		added.put("Path", "5005/swing.mp4");
		backend.table("locker").add(added);
		syncLocker(app);
		Map<String, Map<String, String>> rows = rows(app, "fetch_all_video/5000/6000");
		// Sorted through a TreeSet so the check does not depend on HashMap order. 5003 was swept
		// and 5005 inserted.
		assertEquals(Arrays.asList("5001", "5002", "5005"), new java.util.ArrayList<String>(new java.util.TreeSet<String>(rows.keySet())));
		// The local description stays unless exactly one side is "[Unbilled]".
		assertEquals("Driver lesson", rows.get("5001").get("Description"));
		assertEquals("Iron practice", rows.get("5002").get("Description"));
		// The surviving row's delete mark is cleared again after the sweep.
		assertEquals("0", rows.get("5001").get("DeleteFlag"));
	}

	@Test
	public void aFailedSyncReportsAndKeepsTheSwings() throws Exception {
		Backend backend = TestSupport.backend();
		logIn(app);
		syncLocker(app);
		// An empty StatusID on one swing makes the second sync fail. The Drills4 toast shows, and
		// all three stored swings stay.
		locker(backend, "5002").put("StatusID", "");
		syncLocker(app);
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(app.getString(R.string.Drills4), ShadowToast.getTextOfLatestToast());
		assertEquals(3, rows(app, "fetch_all_video/5000/6000").size());

		// Offline, the library sync reports the reconnect message instead.
		TestSupport.offline();
		app.buildLibrary();
		await(() -> app.getString(R.string.network_reconnect).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void theProAppStoresEveryStatusButThreeAsZero() throws Exception {
		Backend backend = TestSupport.backend();
		// A second V1GolfLib under the pro package name, whose getApplicationContext returns this
		// instance and not the test app.
		final V1GolfLib pro = new V1GolfLib();
		pro.attachBaseContext(new ContextWrapper(app) {
			@Override
			public String getPackageName() {
				return "com.v1.v1golf2.pro";
			}

			@Override
			public Context getApplicationContext() {
				return pro;
			}
		});
		pro.onCreate();
		// Registers a LibraryProvider under the authority ending in .pro.library.db.
		Robolectric.setupContentProvider(LibraryProvider.class, "com.v1.v1golf2.pro.library.db");
		// Default preferences are named after the package, so the wrapper's package name gives a
		// separate file, and the probe and login are set again here.
		PreferenceManager.getDefaultSharedPreferences(pro).edit().putString("probeAddress", backend.url()).commit();
		logIn(pro);
		syncLocker(pro);
		Map<String, Map<String, String>> rows = rows(pro, "fetch_all_video/5000/6000");
		assertEquals("3", rows.get("5001").get("StatusID"));
		// Status 1 is stored as 0 here, while the first locker test shows the normal app keeping
		// 1.
		assertEquals("0", rows.get("5002").get("StatusID"));
	}

	@Test
	public void theLibrarySyncMarksWhatIsOnTheDevice() throws Exception {
		TestSupport.backend();
		DownloadTest.onDevice("models/driver_face_on.mp4");
		DownloadTest.onDevice("drills/pump_drill.mp4");
		app.buildLibrary();
		await(() -> V1GolfLib.SelectLibraryTask == null);
		Map<String, Map<String, String>> models = rows(app, "fetch_models");
		Map<String, Map<String, String>> drills = rows(app, "fetch_drills");
		assertEquals(3, models.size());
		assertEquals(2, drills.size());
		// A file on the device gives Downloaded_Flag 1 and a non-zero Organize: 10 for model 9001
		// and 4 for drill 8002. Drill 8001 has no file and stays at 0.
		assertEquals("10", models.get("9001").get("Organize"));
		assertEquals("1", models.get("9001").get("Downloaded_Flag"));
		assertEquals("0", models.get("9002").get("Downloaded_Flag"));
		assertEquals("4", drills.get("8002").get("Organize"));
		assertEquals("1", drills.get("8002").get("Downloaded_Flag"));
		assertEquals("0", drills.get("8001").get("Organize"));
	}

	private int storeSize() {
		Cursor cursor = app.getContentResolver().query(db("fetch_all_store"), null, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	/** buildStore runs on a background thread, as the store's task runs it. */
	private void buildStore() throws Exception {
		// get() blocks until buildStore returns and rethrows its failure wrapped in an
		// ExecutionException.
		Executors.newSingleThreadExecutor().submit((Callable<String>) app::buildStore).get();
	}

	@Test
	public void theStoreIsRebuiltOnlyWhenItsXmlChanged() throws Exception {
		TestSupport.backend();
		buildStore();
		assertEquals(4, storeSize());
		// Four rows are stored but googlePlayIDs holds only the three packs, so the hard-goods
		// item is left out.
		assertEquals(Arrays.asList("com.v1.pack.tourpro", "com.v1.pack.impact", "com.v1.pack.putting"), app.googlePlayIDs);
		// With the server XML unchanged, a second build leaves the cleared table empty.
		// googlePlayIDs is emptied and storeChanged is written false.
		app.getContentResolver().delete(db("delete_all_store/"), null, null);
		buildStore();
		assertEquals(0, storeSize());
		assertTrue(app.googlePlayIDs.isEmpty());
		assertEquals(false, TestSupport.prefs().getBoolean("storeChanged", true));
	}

	@Test
	public void aFailedStoreSyncReportsItsMessage() throws Exception {
		Backend backend = TestSupport.backend();
		// A non-numeric Date in the first item makes the store sync fail, and the failure is shown
		// as the Drills4 toast.
		backend.table("store").get(0).put("Date", "soon");
		buildStore();
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(app.getString(R.string.Drills4), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aNonMarketBuildKeepsOnlyHardGoods() throws Exception {
		TestSupport.backend();
		PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		// A four-part versionName, once onCreate reads it again, gives a non-market code of 1, and
		// the store then keeps only item 303.
		info.versionName = "1.0.0.1";
		app.onCreate();
		assertEquals(1, app.getNonMarketCode());
		buildStore();
		Cursor cursor = app.getContentResolver().query(db("fetch_all_store"), null, null, null, null);
		assertEquals(1, cursor.getCount());
		assertEquals("303", cursor.getString(cursor.getColumnIndexOrThrow("StoreID")));
		cursor.close();
	}

	@Test
	public void theProAppCheckReadsTheThreeFlags() throws Exception {
		TestSupport.backend();
		// The three flags for academy V1GA and instructor 1200 come back as strings, in the order
		// the check returns them.
		assertArrayEquals(new String[] { "1", "0", "1" }, app.runProAppCheck("V1GA", "1200"));
	}
}
