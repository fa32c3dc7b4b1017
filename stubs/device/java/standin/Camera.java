/*
 * Stand-in for the device's camera app and media player (a device, not part of this build). When
 * an activity asks for a video capture, record() "records" by copying a small clip into the
 * storage directory's DCIM/Camera folder, adds it to the MediaStore stand-in and answers RESULT_OK;
 * cancel() answers RESULT_CANCELED. The media player plays any clip as one second long.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.VideoView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

public final class Camera {

	static final File CLIP = new File("stubs/device/data/clip.mp4");
	static final int CLIP_MILLIS = 1000;

	private Camera() {
	}

	/** Registers the MediaStore stand-in and the media player's answer; returns the MediaStore. */
	public static MediaStoreProvider install() {
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(CLIP_MILLIS, 0));
		return Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
	}

	private static Intent captureRequest(Activity activity) {
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		// Taken off the list of started activities too: the camera has answered it.
		shadowOf(activity).getNextStartedActivity();
		if (!MediaStore.ACTION_VIDEO_CAPTURE.equals(request.getAction()))
			throw new IllegalStateException("not a video capture request: " + request);
		return request;
	}

	/** Records a clip for the activity's capture request; returns the clip's file name. */
	public static String record(Activity activity, MediaStoreProvider media) throws IOException {
		Intent request = captureRequest(activity);
		String name = "VID_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".mp4";
		File folder = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
		folder.mkdirs();
		Files.copy(CLIP.toPath(), new File(folder, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
		media.add(name);
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent());
		return name;
	}

	/** The media player prepares the clip that the view was given, and tells the view's listener. */
	public static void play(VideoView view) throws IOException {
		MediaPlayer player = new MediaPlayer();
		player.setDataSource(shadowOf(view).getVideoPath());
		player.prepare();
		shadowOf(view).setDuration(player.getDuration());
		shadowOf(view).getOnPreparedListener().onPrepared(player);
	}

	/** The user backs out of the camera. */
	public static void cancel(Activity activity) {
		shadowOf(activity).receiveResult(captureRequest(activity), Activity.RESULT_CANCELED, null);
	}
}
