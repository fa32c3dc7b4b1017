/*
 * Robolectric tests that drive CaptureVideo2 through a recorded clip and check what ends up on
 * disk, in the video table and in the gallery. Further tests cover the three trim-dialog buttons,
 * the skip-trim setting, a cancelled capture, and the TrimVideo and AnalyzeActivity screens that
 * follow. Each capture test calls capture(), which records through Camera and blocks until the
 * screen settles. row() and column() then read the single stored row, found by swingId under V1GA,
 * and answer() presses a dialog button and returns whatever activity it started.
 */
package com.v1.v1golf2.library;

import static com.v1.v1golf2.library.TestSupport.await;
import static com.v1.v1golf2.library.TestSupport.db;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.SeekBar;
import android.widget.VideoView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import standin.Camera;
import standin.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest {

	private MediaStoreProvider media;
	private CaptureVideo2 screen;
	private String swingId;

	@Before
	public void setUp() {
		// Camera.install returns the media store whose gallery rows the tests count after a
		// capture.
		media = Camera.install();
	}

	/** Opens the capture screen, records a clip and waits for the copy to be stored. */
	private void capture() throws Exception {
		screen = Robolectric.buildActivity(CaptureVideo2.class).setup().get();
		String name = Camera.record(screen, media);
		// Removes a four-character extension: "clip.mp4" gives "clip", which the stored copy
		// reuses with ".3gp".
		swingId = name.substring(0, name.length() - 4);
		// Storing happens in the background, so the wait ends when the screen closes or when a
		// dialog other than the progress dialog appears, such as the trim question.
		await(() -> screen.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
	}

	private Cursor row() {
		Cursor cursor = screen.getContentResolver().query(db("fetch_swing_swingid/" + swingId + "/V1GA"), null, null, null, null);
		// Exactly one row shows the capture was stored once, not duplicated.
		assertEquals(1, cursor.getCount());
		return cursor;
	}

	private static String column(Cursor cursor, String name) {
		return cursor.getString(cursor.getColumnIndexOrThrow(name));
	}

	private Intent answer(int button) {
		// idleMainLooper runs the click's posted work before the next started activity is read;
		// the result is null when the button started nothing.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		ShadowLooper.idleMainLooper();
		return shadowOf(screen).getNextStartedActivity();
	}

	@Test
	public void aCaptureStoresTheCopyAndItsRowAndRemovesTheGalleryRow() throws Exception {
		capture();
		File copy = DownloadTest.stored(swingId + ".3gp");
		// A length equal to the source clip shows the whole file was copied.
		assertEquals(new File("stubs/device/data/clip.mp4").length(), copy.length());
		Cursor cursor = row();
		assertEquals("3", column(cursor, "Organize"));
		assertEquals("2", column(cursor, "SwingType"));
		assertEquals(swingId + ".3gp", column(cursor, "Path"));
		assertEquals("Captured Video", column(cursor, "Description"));
		assertEquals("0", column(cursor, "StudentID"));
		cursor.close();
		// No gallery rows remain, so the captured video was taken out of the media store after
		// copying.
		assertEquals(0, media.count());
		assertEquals(screen.getString(R.string.trim_header),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void theClipJustRecordedIsImportedWhateverTheGalleryOrder() throws Exception {
		// An older gallery video whose name sorts after the new clip's.
		media.add("holiday.mp4");
		capture();
		row().close();
		// The one row left is the older video, so only the new clip was imported and removed.
		assertEquals(1, media.count());
	}

	@Test
	public void aFailedCopyKeepsTheGalleryVideoAndStoresNothing() throws Exception {
		// The app's files folder can't be written: a file stands in its place.
		File files = DownloadTest.stored("x").getParentFile();
		files.delete();
		files.createNewFile();
		capture();
		// A failed copy reports unable_save, closes the screen, keeps the gallery row and inserts
		// no video row.
		assertEquals(screen.getString(R.string.unable_save), ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
		assertEquals(1, media.count());
		Cursor cursor = screen.getContentResolver().query(db("fetch_all_video/0/0"), null, null, null, null);
		assertEquals(0, cursor.getCount());
		cursor.close();
	}

	@Test
	public void aStudentsCaptureKeptInTheGallery() throws Exception {
		// With savegallery set, the gallery row stays, and the current student and the logged-in
		// instructor are copied from preferences onto the stored row.
		TestSupport.prefs().edit().putBoolean("savegallery", true).putString("currentStudent_StudentID", "77")
				.putString("LoggedInUser_ISA", "6000").putString("FullName", "Coach Smith").commit();
		capture();
		Cursor cursor = row();
		assertEquals("77", column(cursor, "StudentID"));
		assertEquals("6000", column(cursor, "InstructorID"));
		assertEquals("Coach Smith", column(cursor, "InstructorName"));
		cursor.close();
		assertEquals(1, media.count());
	}

	@Test
	public void trimNowOpensTrimVideo() throws Exception {
		capture();
		Intent trim = answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(TrimVideo.class.getName(), trim.getComponent().getClassName());
		assertEquals(swingId + ".3gp", trim.getStringExtra("Encoded_Path"));
		assertEquals(2, trim.getIntExtra("swing_type", 0));
		assertEquals("Captured Video", trim.getStringExtra("desc"));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void trimNowWithTheNewTrimOpensAnalyze() throws Exception {
		// With newTrim set to "2", the positive button goes straight to AnalyzeActivity with
		// TrimFlag 1 instead of opening TrimVideo.
		TestSupport.prefs().edit().putString("newTrim", "2").commit();
		capture();
		Intent analyze = answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(AnalyzeActivity.class.getName(), analyze.getComponent().getClassName());
		assertEquals(1, analyze.getIntExtra("TrimFlag", 0));
		assertEquals(swingId + ".3gp", analyze.getStringExtra("Encoded_Path"));
	}

	@Test
	public void trimLaterCloses() throws Exception {
		capture();
		// The neutral button starts nothing, so answer returns null.
		assertEquals(null, answer(AlertDialog.BUTTON_NEUTRAL));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void recordAnotherStartsANewCapture() throws Exception {
		capture();
		assertEquals(CaptureVideo2.class.getName(), answer(AlertDialog.BUTTON_NEGATIVE).getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void skipTrimAnalyzesTheWholeClip() throws Exception {
		// With skiptrim set, no dialog appears: AnalyzeActivity opens at once with TrimFlag 2 and
		// the range 0 to 1000.
		TestSupport.prefs().edit().putBoolean("skiptrim", true).commit();
		capture();
		Intent analyze = shadowOf(screen).getNextStartedActivity();
		assertEquals(AnalyzeActivity.class.getName(), analyze.getComponent().getClassName());
		assertEquals(2, analyze.getIntExtra("TrimFlag", 0));
		assertEquals(0f, analyze.getFloatExtra("Trim_Start", -1), 0);
		assertEquals(1000f, analyze.getFloatExtra("Trim_Finish", -1), 0);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void aCancelledCaptureStoresNothing() throws Exception {
		screen = Robolectric.buildActivity(CaptureVideo2.class).setup().get();
		Camera.cancel(screen);
		assertTrue(screen.isFinishing());
		Cursor cursor = screen.getContentResolver().query(db("fetch_all_video/0/0"), null, null, null, null);
		assertEquals(0, cursor.getCount());
		cursor.close();
	}

	@Test
	public void trimmingOpensAnalyzeWithThePartChosen() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TrimVideo.class)
				.putExtra("Encoded_Path", "clip.3gp").putExtra("swing_type", 2).putExtra("desc", "Captured Video");
		TrimVideo trim = Robolectric.buildActivity(TrimVideo.class, intent).setup().get();
		// Camera.play fires the prepared callback, which gives the bars their range. The
		// setProgress calls that follow are not from the user, so nothing seeks, and the click
		// reads 2 and 7 tenths as 0.2 and 0.7 seconds.
		Camera.play((VideoView) trim.findViewById(R.id.trim_video));
		((SeekBar) trim.findViewById(R.id.trim_end)).setProgress(7);
		((SeekBar) trim.findViewById(R.id.trim_start)).setProgress(2);
		trim.findViewById(R.id.trim_analyze).performClick();
		Intent analyze = shadowOf(trim).getNextStartedActivity();
		assertEquals(AnalyzeActivity.class.getName(), analyze.getComponent().getClassName());
		assertEquals(0.2f, analyze.getFloatExtra("Trim_Start", -1), 0.001);
		assertEquals(0.7f, analyze.getFloatExtra("Trim_Finish", -1), 0.001);
		assertEquals(1, analyze.getIntExtra("TrimFlag", 0));
		assertEquals("clip.3gp", analyze.getStringExtra("Encoded_Path"));
	}

	@Test
	public void analyzePlaysFromTheStartToTheFinish() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AnalyzeActivity.class)
				.putExtra("Encoded_Path", "clip.3gp").putExtra("Trim_Start", 0.3f).putExtra("Trim_Finish", 0.8f)
				.putExtra("desc", "Captured Video");
		AnalyzeActivity analyze = Robolectric.buildActivity(AnalyzeActivity.class, intent).setup().get();
		assertEquals("Captured Video", analyze.getTitle().toString());
		VideoView video = analyze.findViewById(R.id.analyze_video);
		assertTrue(shadowOf(video).getVideoPath().endsWith("/files/clip.3gp"));
		Camera.play(video);
		// Playback begins at Trim_Start: 0.3 s becomes position 300 ms.
		assertEquals(300, video.getCurrentPosition());
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
		// After a seek to Trim_Finish (800 ms) and 100 ms of looper time, the video must be paused
		// at the finish.
		video.seekTo(800);
		ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());
	}
}
