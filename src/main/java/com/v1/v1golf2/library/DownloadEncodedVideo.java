/*
 * Downloads one video on a background task while a horizontal progress dialog shows the percent
 * done. The data goes first to a .part file beside the target and is renamed into place only after
 * the whole stream has been read. On success the library row for SwingID is updated through the
 * provider and the screen closes. On an I/O failure or a failed rename, an error dialog is shown
 * and its OK closes the screen.
 */
package com.v1.v1golf2.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads a model or drill video into the app's files folder, where the syncs look for it, and
 * marks its library row as on the device. Takes Path, SwingID, Description, AcademyID and
 * SwingType (10 models, 4 drills).
 */
public class DownloadEncodedVideo extends Activity {
	private ProgressDialog dialog;
	private String path;
	private String swingID;
	private String description;
	private int swingType;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		path = extras.getString("Path");
		swingID = extras.getString("SwingID");
		description = extras.getString("Description");
		// With no SwingType the video is treated as a model (10).
		swingType = extras.getInt("SwingType", 10);

		String myDirectory = ((V1GolfLib) getApplication()).getStorageDirectory();
		new DownloadVideo().execute(myDirectory + "/v1golf/Android/data/" + getPackageName() + "/files/" + path);
	}

	@Override
	protected void onDestroy() {
		// Dismissed here so a dialog still showing when the screen goes away is not left attached
		// to it.
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
		super.onDestroy();
	}

	private class DownloadVideo extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(DownloadEncodedVideo.this);
			dialog.setMessage(getString(R.string.downloading) + " " + description);
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setMax(100);
			// Not cancelable, so the dialog stays until the download either succeeds or fails.
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected Boolean doInBackground(String... target) {
			File file = new File(target[0]);
			// Written beside the target and renamed at the end, so a failed download stores nothing.
			File part = new File(target[0] + ".part");
			try {
				file.getParentFile().mkdirs();
				URLConnection ucon = new URL("http://www.videohost.example/SwingStore/" + path).openConnection();
				ucon.setConnectTimeout(3000);
				ucon.setReadTimeout(30000);
				// -1 when the server sends no length; progress is then never published and the bar
				// stays at 0.
				int length = ucon.getContentLength();
				InputStream is = ucon.getInputStream();
				OutputStream os = new FileOutputStream(part);
				byte[] buffer = new byte[32 * 1024];
				long done = 0;
				int read;
				while ((read = is.read(buffer)) != -1) {
					os.write(buffer, 0, read);
					done += read;
					if (length > 0)
						publishProgress((int) (done * 100 / length));
				}
				os.close();
				is.close();
				// False when the rename fails, which leads to the same error dialog as an I/O
				// failure.
				return part.renameTo(file);
			} catch (IOException e) {
				e.printStackTrace();
				part.delete();
				return false;
			}
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			dialog.setProgress(progress[0]);
		}

		@Override
		protected void onPostExecute(Boolean stored) {
			if (dialog.isShowing())
				dialog.dismiss();
			if (stored) {
				// Marked as the syncs mark a video found on the device.
				ContentValues values = new ContentValues();
				values.put("Downloaded_Flag", 1);
				// Any type other than 4 is stored as 10, so only the drill and model values are
				// ever written here.
				values.put("Organize", swingType == 4 ? 4 : 10);
				getContentResolver().update(Uri.parse("content://" + getPackageName()
						+ ".library.db/update_swing_misc/" + swingID), values, null, null);
				finish();
			} else {
				new AlertDialog.Builder(DownloadEncodedVideo.this)
						.setTitle(getString(R.string.error))
						.setMessage(getString(R.string.download_error))
						.setCancelable(false)
						.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface d, int which) {
								finish();
							}
						}).create().show();
			}
		}
	}
}
