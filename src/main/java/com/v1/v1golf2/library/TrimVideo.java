/*
 * Lets the user pick a start and an end point in a stored clip and passes them on to
 * AnalyzeActivity. Once the player knows the clip's length, both seek bars get a range in tenths
 * of a second and the end bar is moved to the full length. Dragging either bar seeks the video to
 * that frame. The button sorts the two bars and sends the range in seconds.
 */
package com.v1.v1golf2.library;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.VideoView;

/**
 * Shows a clip of the app's files folder (Encoded_Path) with a start and an end control, in
 * tenths of a second, and opens AnalyzeActivity with the part chosen.
 */
public class TrimVideo extends Activity {
	private VideoView video;
	private SeekBar start;
	private SeekBar end;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Bundle extras = getIntent().getExtras();
		setTitle(extras.getString("desc"));
		setContentView(R.layout.trim);

		video = (VideoView) findViewById(R.id.trim_video);
		start = (SeekBar) findViewById(R.id.trim_start);
		end = (SeekBar) findViewById(R.id.trim_end);
		final Button analyze = (Button) findViewById(R.id.trim_analyze);

		video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// The duration in milliseconds is divided by 100 and truncated, so a 4,250 ms clip
				// gives 42 tenths and its last 50 ms can't be chosen.
				int tenths = mp.getDuration() / 100;
				start.setMax(tenths);
				end.setMax(tenths);
				end.setProgress(tenths);
				analyze.setEnabled(true);
			}
		});
		SeekBar.OnSeekBarChangeListener showFrame = new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				// Only drags by the user seek the video, so the setProgress in onPrepared doesn't
				// move playback to the end.
				if (fromUser)
					video.seekTo(progress * 100);
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar bar) {
			}
		};
		start.setOnSeekBarChangeListener(showFrame);
		end.setOnSeekBarChangeListener(showFrame);

		String myDirectory = ((V1GolfLib) getApplication()).getStorageDirectory();
		video.setVideoPath(myDirectory + "/v1golf/Android/data/" + getPackageName() + "/files/" + extras.getString("Encoded_Path"));

		analyze.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent e = new Intent(TrimVideo.this, AnalyzeActivity.class);
				e.putExtra("Encoded_Path", extras.getString("Encoded_Path"));
				// With min and max the user may drag start past end: start 7 and end 2 still send
				// 0.2 and 0.7 seconds.
				e.putExtra("Trim_Start", Math.min(start.getProgress(), end.getProgress()) / 10f);
				e.putExtra("Trim_Finish", Math.max(start.getProgress(), end.getProgress()) / 10f);
				e.putExtra("TrimFlag", 1);
				e.putExtra("swing_type", extras.getInt("swing_type"));
				e.putExtra("desc", extras.getString("desc"));
				startActivity(e);
				// Finishing here means Back from AnalyzeActivity skips this screen.
				finish();
			}
		});
	}
}
