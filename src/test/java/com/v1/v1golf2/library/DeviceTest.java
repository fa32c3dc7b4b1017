/*
 * Robolectric tests of V1GolfLib's device helpers on the shared application instance in app. They
 * cover the storage root and folder layout, the removable-card scan, finding a captured clip and
 * the database backup. They also cover the network probe, Play Services, the cast managers,
 * display rotation and model detection.
 */
package com.v1.v1golf2.library;

import static com.v1.v1golf2.library.TestSupport.await;
import static com.v1.v1golf2.library.TestSupport.db;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.Display;
import android.view.Surface;

import com.google.android.libraries.cast.companionlibrary.cast.DataCastManager;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.Backend;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

	private final V1GolfLib app = (V1GolfLib) RuntimeEnvironment.getApplication();

	@Test
	public void storageIsThePrimaryVolumeWithTheAppFolder() {
		String root = app.getStorageDirectory();
		// The root is the primary external storage, and the app folder under v1golf must already
		// exist there.
		assertEquals(Environment.getExternalStorageDirectory().getPath(), root);
		assertTrue(new File(root + "/v1golf/Android/data/" + app.getPackageName() + "/files/").isDirectory());
		// No removable card was found, so the internal choice is kept.
		assertTrue(TestSupport.prefs().getBoolean("UseInternal", false));
		assertTrue(app.canWriteToStorage());
		assertEquals("/Android/data/" + app.getPackageName() + "/files/", app.getPathToDirectory());
	}

	@Test
	public void theMountScanFindsTheRemovableCard() throws Exception {
		assertNull(app.getExternalStorage());
		// The card scan runs in the background, so the value is null at first and then awaited.
		await(() -> app.getExternalStorage() != null);
		assertEquals("/mnt/sdcard-ext", app.getExternalStorage());
	}

	@Test
	public void theCaptureDirectoryIsWhereTheClipIs() throws Exception {
		String root = app.getStorageDirectory();
		File clip = new File(root + "/DCIM/100MEDIA/clip.3gp");
		clip.getParentFile().mkdirs();
		clip.createNewFile();
		// Finding the clip stores its folder, with a trailing slash, in capture_save_location; a
		// name that isn't found returns the fixed string "bumblebee".
		assertEquals(clip.getPath(), app.getCaptureDirectory("clip.3gp"));
		assertEquals(root + "/DCIM/100MEDIA/", TestSupport.prefs().getString("capture_save_location", ""));
		assertEquals("bumblebee", app.getCaptureDirectory("missing.3gp"));
	}

	@Test
	public void theDatabaseIsBackedUpIntoTheAppFolder() throws Exception {
		ContentValues row = new ContentValues();
		row.put("SwingID", "1");
		app.getContentResolver().insert(db("create_video"), row);
		app.backupDatabase();
		File copy = new File(app.getStorageDirectory() + "/v1golf/Android/data/" + app.getPackageName() + "/files/v1android");
		// The backup must be a byte-for-byte copy of the v1android database in the app's files
		// folder.
		assertArrayEquals(Files.readAllBytes(app.getDatabasePath("v1android").toPath()), Files.readAllBytes(copy.toPath()));
	}

	@Test
	public void onlyAnAnsweringProbeCountsAsOnline() throws Exception {
		Backend backend = TestSupport.backend();
		// Being online needs both a network and an answer from the probe address. Pointing
		// probeAddress at a missing page, or going offline, makes the check false.
		assertTrue(app.checkInternetConnection());
		assertTrue(app.hasActiveInternetConnection(app));
		TestSupport.prefs().edit().putString("probeAddress", backend.url() + "no/such/page").commit();
		assertFalse(app.hasActiveInternetConnection(app));
		TestSupport.offline();
		assertFalse(app.hasActiveInternetConnection(app));

		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A disconnected Wi-Fi network makes both checks false.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		assertFalse(app.checkInternetConnection());
		assertFalse(app.hasActiveInternetConnection(app));
		// No network at all counts as connected, and then the probe decides.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertTrue(app.checkInternetConnection());
	}

	@Test
	public void playServicesAreMissingHere() {
		assertFalse(app.servicesConnected(null));
		assertFalse(app.checkPlayServices());
	}

	@Test
	public void eachCastManagerIsMadeOnceWithItsFeatures() {
		VideoCastManager video = V1GolfLib.getCastManager(app);
		// A second call returns the same object, so each manager is made once and shared.
		assertSame(video, V1GolfLib.getCastManager(app));
		assertTrue(video.isFeatureEnabled(31));
		DataCastManager analyzer = V1GolfLib.getAnalyzerCastManager(app);
		assertSame(analyzer, V1GolfLib.getAnalyzerCastManager(app));
		assertTrue(analyzer.isFeatureEnabled(31));
	}

	@Test
	public void displayRotationAndOrientation() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Display display = activity.getWindowManager().getDefaultDisplay();
		// At 480x800 (portrait), V1GolfLib gives 0 and CaptureVideo2 gives 90. At 1920x1200 they
		// give 1 and 0, and turning that display by 90 makes CaptureVideo2 report 90.
		shadowOf(display).setWidth(480);
		shadowOf(display).setHeight(800);
		assertEquals(0, V1GolfLib.getDisplayRotation(activity));
		assertEquals(90, CaptureVideo2.getDisplayRotation(activity));
		shadowOf(display).setWidth(1920);
		shadowOf(display).setHeight(1200);
		assertEquals(1, V1GolfLib.getDisplayRotation(activity));
		assertEquals(0, CaptureVideo2.getDisplayRotation(activity));
		shadowOf(display).setRotation(Surface.ROTATION_90);
		assertEquals(90, CaptureVideo2.getDisplayRotation(activity));

		// Rounding snaps to the nearest quarter turn, with the boundary at 45: 44 gives 0, 45
		// gives 90, 200 gives 180 and 316 wraps to 0.
		assertEquals(0, CaptureVideo2.roundOrientation(44));
		assertEquals(90, CaptureVideo2.roundOrientation(45));
		assertEquals(180, CaptureVideo2.roundOrientation(200));
		assertEquals(0, CaptureVideo2.roundOrientation(316));
	}

	@Test
	public void aKindleFireIsAnAmazonFireModel() {
		// Only the manufacturer set here together with model KFTT counts; another model from the
		// same maker does not.
		assertFalse(V1GolfLib.isKindleFire());
		ShadowBuild.setManufacturer("Amazon");
		ShadowBuild.setModel("KFTT");
		assertTrue(V1GolfLib.isKindleFire());
		ShadowBuild.setModel("Echo");
		assertFalse(V1GolfLib.isKindleFire());
	}
}
