/*
 * Opens a stored video in a VideoView and plays only the trimmed span. onCreate reads the extras
 * and sets the path. Once the player is prepared, it seeks to the start, plays, and posts a poller
 * that checks the position every 100 ms and pauses at the finish. onDestroy cancels the poller.
 */
package com.v1.v1golf2.library;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.widget.VideoView;

/**
 * Plays a clip of the app's files folder (Encoded_Path), titled with desc, from Trim_Start to
 * Trim_Finish (seconds) when given.
 */
public class AnalyzeActivity extends Activity {
	private VideoView video;
	private int startMillis;
	private int finishMillis;
	private final Handler handler = new Handler();

	private final Runnable stopAtFinish = new Runnable() {
		@Override
		public void run() {
			if (video.getCurrentPosition() >= finishMillis)
				video.pause();
			else
				handler.postDelayed(this, 100);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		setTitle(extras.getString("desc"));
		setContentView(R.layout.analyze);

		// Seconds become whole milliseconds, e.g. Trim_Start 1.25 gives 1250. With no Trim_Start,
		// playback begins at 0.
		startMillis = (int) (extras.getFloat("Trim_Start", 0f) * 1000);
		// Without Trim_Finish the limit is Integer.MAX_VALUE, which no position reaches, so the
		// poller never pauses and the clip plays to its end.
		finishMillis = extras.containsKey("Trim_Finish") ? (int) (extras.getFloat("Trim_Finish") * 1000) : Integer.MAX_VALUE;

		String myDirectory = ((V1GolfLib) getApplication()).getStorageDirectory();
		video = (VideoView) findViewById(R.id.analyze_video);
		video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				video.seekTo(startMillis);
				video.start();
				handler.post(stopAtFinish);
			}
		});
		video.setVideoPath(myDirectory + "/v1golf/Android/data/" + getPackageName() + "/files/" + extras.getString("Encoded_Path"));
	}

	@Override
	protected void onDestroy() {
		// Stops the 100 ms poll, which would otherwise keep reposting itself on the handler and
		// reading a view whose screen is gone.
		handler.removeCallbacks(stopAtFinish);
		super.onDestroy();
	}
}
