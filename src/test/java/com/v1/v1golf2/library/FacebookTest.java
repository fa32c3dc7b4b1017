/*
 * Robolectric tests of V1GolfLib's Facebook helpers: the login and permission checks, the fan
 * check that also writes the isFan preference, and photo and video uploads that report through a
 * notification. setUp starts the test backend and clears the active session, so every test begins
 * signed out. signIn() opens a session from a token and a list of permissions, and the outcome of
 * each check depends on the token used.
 */
package com.v1.v1golf2.library;

import static com.v1.v1golf2.library.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Session;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {

	private final V1GolfLib app = (V1GolfLib) RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		TestSupport.backend();
		Session.setActiveSession(null);
	}

	/** The sign-in service is not part of this build: a test opens the session itself. */
	private static void signIn(Context context, String token, String... permissions) {
		Session session = new Session.Builder(context).setApplicationId("100000000000002").build();
		session.open(AccessToken.createFromExistingAccessToken(token, null, null, AccessTokenSource.TEST_USER,
				java.util.Arrays.asList(permissions)), null);
		Session.setActiveSession(session);
	}

	private String notice() throws Exception {
		final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Uploads finish in the background, so the test waits for notification 7423. cancelAll
		// then clears it, so the next call waits for a new one.
		await(() -> shadowOf(manager).getNotification(7423) != null);
		String text = shadowOf(manager).getNotification(7423).extras.getString(Notification.EXTRA_TEXT);
		manager.cancelAll();
		return text;
	}

	@Test
	public void withoutASessionNothingIsAllowed() {
		// isFan is set to true first, to show that the failed check resets it to false.
		TestSupport.prefs().edit().putBoolean("isFan", true).commit();
		assertFalse(app.isFacebookLoggedIn());
		assertFalse(app.hasLikesPermission());
		assertFalse(app.hasPublishPermission());
		assertFalse(app.checkFacebookPublish());
		assertFalse(app.checkFacebookFan());
		assertFalse(TestSupport.prefs().getBoolean("isFan", true));
	}

	@Test
	public void aFanWhoMayPublishIsFoundAFan() {
		signIn(app, "FAN-TOKEN", "user_likes", "publish_actions");
		assertTrue(app.isFacebookLoggedIn());
		// With user_likes and publish_actions, both checks pass and isFan is stored as true.
		assertTrue(app.checkFacebookPublish());
		assertTrue(app.checkFacebookFan());
		assertTrue(TestSupport.prefs().getBoolean("isFan", false));
	}

	@Test
	public void aMemberIsNoFanWithOrWithoutTheLikesPermission() {
		signIn(app, "MEMBER-TOKEN", "user_likes");
		// A member token can't publish and is no fan, and the fan check resets isFan. Without
		// user_likes, the likes check fails as well.
		assertFalse(app.checkFacebookPublish());
		TestSupport.prefs().edit().putBoolean("isFan", true).commit();
		assertFalse(app.checkFacebookFan());
		assertFalse(TestSupport.prefs().getBoolean("isFan", true));
		signIn(app, "MEMBER-TOKEN");
		assertFalse(app.hasLikesPermission());
		assertFalse(app.checkFacebookFan());
	}

	@Test
	public void uploadsReportThroughANotification() throws Exception {
		signIn(app, "FAN-TOKEN", "publish_actions");
		app.postImageToFacebook(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), "My swing");
		assertEquals(app.getString(R.string.fb_upload_photo2), notice());
		File clip = new File(app.getCacheDir(), "swing.mp4");
		// The clip is copied into the cache folder so the video upload reads a real file.
		Files.copy(new File("stubs/device/data/clip.mp4").toPath(), clip.toPath());
		app.postVideoToFacebook(clip.getPath(), "My swing");
		assertEquals(app.getString(R.string.fb_upload_video2), notice());

		// An expired token makes both uploads report their error strings instead.
		signIn(app, "EXPIRED-TOKEN", "publish_actions");
		app.postImageToFacebook(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), "My swing");
		assertEquals(app.getString(R.string.fb_upload_photo_error), notice());
		app.postVideoToFacebook(clip.getPath(), "My swing");
		assertEquals(app.getString(R.string.fb_upload_video_error), notice());
	}
}
