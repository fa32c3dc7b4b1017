/*
 * Shows the list of golf swing models kept in the app's library content provider, and rebuilds
 * that list from a server feed when needed. On create and on later resumes it counts the rows
 * behind fetch_models. If a preference marks the feed as changed, or the table is empty, it runs
 * SelectLibraryTask, which deletes all model rows, downloads and parses the XML, inserts one row
 * per model record, and then restarts loader 0. Loader 0 feeds EfficientAdapter, a static adapter
 * that reaches fragment state through static fields set in onCreate. Tapping a row either shows a
 * purchase dialog or starts DownloadEncodedVideo with that row's values.
 */
package com.v1.v1golf2.library;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.TimeUnit;

import org.apache.http.util.ByteArrayBuffer;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The fragment is the callback for loader 0. Its lifecycle methods decide whether to rebuild the
 * model table or only requery it.
 */
public class ModelsFragment extends BaseListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * Created in onActivityCreated with no cursor. onLoadFinished and onLoaderReset later swap its
	 * cursor.
	 */
	EfficientAdapter mAdapter;
	ListView theList;
	private FrameLayout viewer = null;
	SharedPreferences app_preferences;
	SharedPreferences.Editor editor;
	String mCurFilter;
	FragmentManager fm;
	/**
	 * Static reference set in onCreate. The static adapter uses it to get the activity's package
	 * name when it builds provider URIs.
	 */
	static ModelsFragment me;
	/**
	 * Login_String2 is sent as PurchaseAccount in the feed URL. myDirectory is the storage root
	 * that is put in front of relative paths, both when checking for a model video on disk and
	 * when rebasing thumbnail paths.
	 */
	static String Login_String = "0", Login_String2 = "0", myDirectory = "",
			_lastswingid = "";
	String currentSwingID = "", currentStatusID = "";
	/**
	 * Loaded in onCreate from R.color.list_time. It colours the second line of rows whose
	 * Downloaded_Flag is not 1.
	 */
	static ColorStateList csl;
	Boolean mDualPane, paidFlag;
	/**
	 * Holds the refresh task that is running. onPostExecute sets it back to null, so onStop only
	 * cancels and clears the table while a refresh has not finished.
	 */
	static SelectLibraryTask SelectLibraryTask_2;
	int visibleHolder = 1;
	private V1GolfLib application;
	/**
	 * Pending thumbnail saves. CreateThumbnail decrements it and restarts loader 0 when it reads
	 * zero.
	 */
	static int myCounter = 0;
	SwipeRefreshLayout pullToRefreshView;
	/**
	 * When true, SelectLibraryTask shows a progress panel or dialog before fetching.
	 * Pull-to-refresh sets it false because the swipe spinner already shows progress.
	 */
	Boolean dialogFlag = true;
	/**
	 * Assigned by every EfficientAdapter constructor and reset in onDestroy.
	 */
	private static DrawableBackgroundDownloader downloader;
	/**
	 * True from onCreate until the first onResume. That resume then skips the refresh check that
	 * onCreate has already made.
	 */
	private Boolean createFlag = false;

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Null until an adapter has been built, because only the adapter constructor assigns it.
		if (downloader != null)
			downloader.Reset();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		me = this;
		createFlag = true;
		application = (V1GolfLib) getActivity().getApplication();
		myDirectory = application.getStorageDirectory();
		app_preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		editor = app_preferences.edit();
		Login_String = app_preferences.getString("LoggedInUser", "0");
		Login_String2 = app_preferences.getString("LoggedInUser_ISA", "0");
		paidFlag = app_preferences.getBoolean("PaidFlag", true);
		try {
			// If parsing fails, the exception is only logged and csl keeps whatever value it had
			// before.
			XmlResourceParser xpp = getResources().getXml(R.color.list_time);
			csl = ColorStateList.createFromXml(getActivity().getResources(),
					xpp);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Keeps this instance, its fields and any running task across configuration changes.
		setRetainInstance(true);

		/*****CHECK IF WE NEED TO REFRESH THE SWING LIST *******/

		// get a cursor
		// loadInBackground runs the query right away on the calling thread. The count is needed
		// here, before any loader exists.
		Cursor mSwingsCursor = new CursorLoader(
				getActivity(),
				Uri.parse("content://"
						+ getActivity().getPackageName()
						+ ".library.db/fetch_models"), null, null, null, null)
				.loadInBackground();

		// Check the total count
		int cursorCount = 0;

		// A null cursor counts as zero rows, which forces a refresh below.
		if (mSwingsCursor != null) {
			cursorCount = mSwingsCursor.getCount();
			// Now close the cursor
			mSwingsCursor.close();
		}

		// The changed flag defaults to true, so a first run always fetches. SelectLibraryTask
		// clears it only after a parse that ends without an exception. Example: flag false and 12
		// rows means no task runs, and the loader started in onActivityCreated shows the existing
		// rows.
		if (app_preferences.getBoolean("modelsDrillsChanged", true)
				|| cursorCount == 0) {
			SelectLibraryTask_2 = new SelectLibraryTask();
			try {
				dialogFlag = true;
				SelectLibraryTask_2.execute();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Forces a full rebuild with the progress panel, like onCreate but without checking the count
	 * first.
	 */
	public void refreshMe() {
		SelectLibraryTask_2 = new SelectLibraryTask();
		try {
			dialogFlag = true;
			SelectLibraryTask_2.execute();
		} catch (Exception e) {

		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Stopping while a refresh is unfinished cancels it and deletes every model row, so a
		// partly inserted list is not kept. The next onResume then sees zero rows and fetches
		// again.
		if (SelectLibraryTask_2 != null) {
			SelectLibraryTask_2.cancel(true);
			try {
				getActivity()
						.getContentResolver()
						.delete(Uri.parse("content://"
								+ getActivity().getPackageName()
								+ ".library.db/delete_all_model/"), null, null);
			} catch (Exception ex) {
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Kept in viewer so that later methods and the task can look up the progress container,
		// the list layout and the loading text inside it.
		viewer = (FrameLayout) inflater.inflate(R.layout.list_view3, container,
				false);
		return viewer;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		pullToRefreshView = (SwipeRefreshLayout) viewer
				.findViewById(R.id.pull_to_refresh_listview);

		// A swipe starts a new refresh without the progress panel. onPostExecute turns the spinner
		// off again.
		pullToRefreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				SelectLibraryTask_2 = new SelectLibraryTask();
				try {
					dialogFlag = false;
					SelectLibraryTask_2.execute();
				} catch (Exception e) {
				}
			}
		});

		// The cursor comes later from the loader, so the adapter starts with null.
		mAdapter = new EfficientAdapter(getActivity(), null, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

		setListAdapter(mAdapter);
		registerForContextMenu(getListView());
		// Loader id 0 with this fragment as callbacks. Every refresh and resume restarts this same
		// id.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		int model_threshold;
		// The threshold comes out as 5 whether or not the isFan preference is set.
		Boolean fanFlag = app_preferences.getBoolean("isFan", false);
		if (fanFlag) {
			model_threshold = 5;

		} else {
			model_threshold = 5;
		}

		// Counts downloaded models, leaving out paid ones: each row whose Description contains "$"
		// is subtracted. Example: 6 rows with 2 containing "$" gives 4. Any exception, such as a
		// null cursor, leaves the count at whatever it reached.
		int downloaded_models = 0;
		try {
			Cursor aCursor = new CursorLoader(
					getActivity(),
					Uri.parse("content://"
							+ getActivity().getPackageName()
							+ ".library.db/count_downloaded_models"), null,
					null, null, null).loadInBackground();
			downloaded_models = aCursor.getCount();
			aCursor.moveToFirst();
			while (!aCursor.isAfterLast()) {
				if (aCursor.getString(aCursor.getColumnIndex("Description"))
						.contains("$"))
					downloaded_models--;
				aCursor.moveToNext();
			}
			aCursor.close();
		} catch (Exception ex) {
		}
		// Read again here because the purchase state may have changed since onCreate.
		paidFlag = app_preferences.getBoolean("PaidFlag", true);
		Log.d("V1", "fanFlag=" + fanFlag);
		// Reads the tapped row. An unpaid user who has reached the threshold and picks a row
		// without "$" that is not yet downloaded gets dialog 1 instead of a download.
		if (mAdapter.getCursor() != null && !mAdapter.getCursor().isClosed()) {
			// Moves the adapter's own cursor, so the reads below come from the tapped row.
			mAdapter.getCursor().moveToPosition(position);
			// this means they need to download another model
			if (!paidFlag
					&& downloaded_models >= model_threshold
					&& !mAdapter
							.getCursor()
							.getString(
									mAdapter.getCursor().getColumnIndexOrThrow(
											"Description")).contains("$")
					&& mAdapter
							.getCursor()
							.getString(
									mAdapter.getCursor().getColumnIndexOrThrow(
											"Downloaded_Flag")).equals("0")) {
				if (model_threshold == 2) {
					try {
						getActivity().showDialog(2);
					} catch (Exception ex) {

					}
				} else {
					try {
						getActivity().showDialog(1);
					} catch (Exception ex) {

					}
				}

			} else if (mAdapter.getCursor().getCount() > 0) {
				// we want to download the regular swing

				if (hasActiveInternetConnection(getActivity())) {
					// Hides the list behind the progress panel. onLoadFinished shows the list
					// again the next time loader 0 delivers.
					final LinearLayout mProgress = (LinearLayout) viewer
							.findViewById(R.id.progressContainer);
					final RelativeLayout mList = (RelativeLayout) viewer
							.findViewById(R.id.tab_layout);
					mProgress.setVisibility(View.VISIBLE);
					mList.setVisibility(View.GONE);

					// open the external video player

					try {
						// Passes the row's Path, SwingID, Description and AcademyID on. SwingType
						// 10 marks the models tab, the same value SelectLibraryTask stores in the
						// SwingType column.
						Intent m = new Intent(getActivity(),
								DownloadEncodedVideo.class);
						// send the video path to it
						m.putExtra(
								"Path",
								mAdapter.getCursor().getString(
										mAdapter.getCursor()
												.getColumnIndexOrThrow("Path")));
						m.putExtra(
								"SwingID",
								mAdapter.getCursor().getString(
										mAdapter.getCursor()
												.getColumnIndexOrThrow(
														"SwingID")));
						m.putExtra(
								"Description",
								mAdapter.getCursor().getString(
										mAdapter.getCursor()
												.getColumnIndexOrThrow(
														"Description")));
						// send the AcademyID to it
						m.putExtra(
								"AcademyID",
								mAdapter.getCursor().getString(
										mAdapter.getCursor()
												.getColumnIndexOrThrow(
														"AcademyID")));
						m.putExtra("SwingType", 10);
						// 10 - models tab
						startActivity(m);
					} catch (Exception ex) {
					}
				} else {
					Log.d("V1",
							"models fragment - has internet connection failed");
					Dialog net_error = new AlertDialog.Builder(getActivity())
							.setTitle(getString(R.string.error))
							.setPositiveButton(getString(R.string.ok), null)
							.setMessage(getString(R.string.network_reconnect))
							.create();
					try {
						net_error.show();
					} catch (Exception ex) {
					}
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// The first resume after onCreate only requeries. Later resumes repeat onCreate's check
		// and either rebuild the table or just requery.
		if (!createFlag) {

			// get a cursor
			Cursor mSwingsCursor = new CursorLoader(
					getActivity(),
					Uri.parse("content://"
							+ getActivity().getPackageName()
							+ ".library.db/fetch_models"), null, null, null,
					null).loadInBackground();

			// Check the total count
			int cursorCount = 0;

			if (mSwingsCursor != null) {
				cursorCount = mSwingsCursor.getCount();
				// Now close the cursor
				mSwingsCursor.close();
			}

			if (app_preferences.getBoolean("modelsDrillsChanged", true)
					|| cursorCount == 0) {
				SelectLibraryTask_2 = new SelectLibraryTask();
				try {
					dialogFlag = true;
					SelectLibraryTask_2.execute();
				} catch (Exception e) {

				}
			} else {
				try {
					getLoaderManager().restartLoader(0, null, this);
				} catch (Exception e) {

				}
			}
		} else {
			try {
				getLoaderManager().restartLoader(0, null, this);
			} catch (Exception e) {

			}
		}
		// Cleared last, so every later resume takes the check branch.
		createFlag = false;
	}

	@Override
	public void onPause() {
		super.onPause();

		System.gc();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Queries fetch_models with no projection, selection or sort order, the same URI used for
		// the count checks.
		return new CursorLoader(
				getActivity(),
				Uri.parse("content://"
						+ getActivity().getPackageName()
						+ ".library.db/fetch_models"), null, null, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		try {
			// swapCursor does not close the old cursor. The loader owns and closes the cursors it
			// delivers.
			mAdapter.swapCursor(data);
			final LinearLayout mProgress = (LinearLayout) viewer
					.findViewById(R.id.progressContainer);
			final RelativeLayout mList = (RelativeLayout) viewer
					.findViewById(R.id.tab_layout);
			final TextView mText = (TextView) viewer
					.findViewById(R.id.LoadingText);
			// Hides any panel that SelectLibraryTask or a row click showed, and brings the list
			// back.
			mText.setVisibility(View.GONE);
			mProgress.setVisibility(View.GONE);
			mList.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference before the loader closes the cursor it delivered.
		mAdapter.swapCursor(null);
	}

	/**
	 * Downloads one thumbnail from the store host and writes it as a JPEG to a local path.
	 * params[0] is returned whether or not the save worked.
	 */
	private class CreateThumbnail extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			Bitmap bitmap = null;
			URL urlz = null;
			if (hasActiveInternetConnection(getActivity())) {
				/*
				params[0] - save path
				params[1] - relative thumb path
				 */
				String image_URL = "http://www.videohost.example/SwingStore/"
						+ params[1];
				if (image_URL != null) {
					try {
						urlz = new URL(image_URL);
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
					try {
						BitmapFactory.Options options = new BitmapFactory.Options();
						// A sample size of 1 decodes at full resolution.
						options.inSampleSize = 1;
						options.inPurgeable = true;

						bitmap = BitmapFactory.decodeStream(
								urlz.openStream(), null, options);
					} catch (OutOfMemoryError ex) {
						ex.printStackTrace();
					} catch (IOException e) {
						// On an I/O failure the bundled icon is decoded instead, so a placeholder
						// is written to the save path.
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inSampleSize = 1;
						options.inPurgeable = true;
						try {
							bitmap = BitmapFactory.decodeResource(
									getResources(), R.drawable.icon, options);
						} catch (Exception ex) {

						}
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}

					if (bitmap != null) {
						// save the image to the external storage
						try {
							// Quality 100, written to params[0] and replacing any file already
							// there.
							bitmap.compress(Bitmap.CompressFormat.JPEG, 100,
									new FileOutputStream(new File(params[0])));
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (NullPointerException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
						try {
							// Recycled right after saving so the pixel memory is freed without
							// waiting for collection.
							bitmap.recycle();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				// Decremented whenever a connection was available, even if the download or save
				// failed.
				myCounter--;
			}
			return params[0];
		}

		/**
		 * Runs on the UI thread. The loader restarts only when the counter is zero, so the list
		 * requeries once after the last save rather than after each one.
		 */
		@Override
		protected void onPostExecute(String result) {
			// restart the loader once all thumbnails are saved on disk
			if (myCounter == 0) {

				try {
					getLoaderManager().restartLoader(0, null,
							ModelsFragment.this);
				} catch (Exception ex) {
				}
			}
		}

	}

	// ==================================================================
	// Adapters
	// ==================================================================

	static class ViewHolder {
		ImageView icon;
		TextView separator;
		TextView text;
		TextView text2;

	}

	/**
	 * Static, so it holds no fragment reference. It reads shared state through the static fields
	 * me, myDirectory, csl and downloader.
	 */
	private static class EfficientAdapter extends CursorAdapter {
		private final LayoutInflater mInflater;
		private final String stored_string;

		public EfficientAdapter(Context context, Cursor c, int flags) {

			super(context, c, flags);

			// Read once here and appended to the second line of each downloaded row.
			stored_string = context.getString(R.string.stored);
			mInflater = LayoutInflater.from(context);
			downloader = new DrawableBackgroundDownloader();
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			// The holder was attached in newView, so binding needs no findViewById calls.
			final ViewHolder viewCache = (ViewHolder) view.getTag();

			final int swingid_index = cursor.getColumnIndex("SwingID");
			final int desc_index = cursor.getColumnIndex("Description");
			final int date_index = cursor.getColumnIndex("Date");
			final int thumb_index = cursor.getColumnIndex("Thumb");
			final int downloaded_index = cursor
					.getColumnIndex("Downloaded_Flag");
			final int global_path_index = cursor.getColumnIndex("Path");
			final int storeid_index = cursor.getColumnIndex("StoreID");

			final String _swingid = cursor.getString(swingid_index);
			final String _desc = cursor.getString(desc_index);
			final String _date = cursor.getString(date_index);
			String _thumb = "";
			final String _path = cursor.getString(global_path_index);
			// Replaces the last three characters of Path with "jpg". For example,
			// "models/clip.mp4" becomes "models/clip.jpg". Path must have at least three
			// characters.
			final String _thumb_path2 = _path.substring(0, _path.length() - 3)
					+ "jpg";

			_thumb = cursor.getString(thumb_index);
			final String _storeid = cursor.getString(storeid_index);
			String myReturnPath = "";

			// Thumb must have at least seven characters for this substring. Example:
			// "/v1golf/a.jpg" becomes myDirectory + "/v1golf/a.jpg", and "/mnt/x/v1golf/a.jpg"
			// splits to "a.jpg" and becomes myDirectory + "/v1golf/a.jpg".
			if (_thumb.substring(0, 7).equals("/v1golf")) {
				// old style .. already has sdcard in it
				myReturnPath = myDirectory + _thumb;
			} else {
				// new style... need to extract the proper directory
				String[] separated = _thumb.split("/v1golf/");
				if (separated.length > 1) {
					myReturnPath = myDirectory + "/v1golf/" + separated[1];
				} else {
					myReturnPath = myDirectory + _thumb;
				}
			}

			final int _dl = cursor.getInt(downloaded_index);
			String _date_str = "";
			try {
				// StoreID "0" shows the included label. Any other ID is looked up in the store
				// table: with no row, Date is read as seconds and formatted (for example, "90"
				// becomes 90000 ms); with a row, its Title is shown. Any exception leaves the text
				// empty.
				if (_storeid.equals("0")) {
					_date_str = context.getString(R.string.included);
				} else {
					Cursor myCursor = new CursorLoader(
							context,
							Uri.parse("content://"
									+ ModelsFragment.me.getActivity()
											.getPackageName()
									+ ".library.db/fetch_store/" + _storeid
									+ "/"), null, null, null, null)
							.loadInBackground();

					if (myCursor.getCount() == 0) {
						// this means this model does not exist in our store
						// database
						_date_str = (String) DateFormat.format(
								"MM/dd/yyy hh:mm:ss a", TimeUnit.MILLISECONDS
										.convert(Integer.parseInt(_date),
												TimeUnit.SECONDS));
					} else {
						_date_str = myCursor.getString(myCursor
								.getColumnIndexOrThrow("Title"));
					}

					myCursor.close();
				}
			} catch (Exception exc) {
				// e.g. the _date string cannot be parsed as a number
			}

			// load the thumbnail from the store
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.cacheOnDisk(true).cacheInMemory(false)
					.resetViewBeforeLoading(true).build();
			// Loads from the store host by the derived relative path, with disk caching only. The
			// view is cleared first so that a reused row does not flash its previous image.
			ImageLoader.getInstance().displayImage(
					"http://www.videohost.example/SwingStore/" + _thumb_path2,
					viewCache.icon, options);

			// The separator is hidden for every row in this list.
			viewCache.separator.setVisibility(View.GONE);

			viewCache.text.setText(_desc);

			// A downloaded row reads, for example, "Included [stored]" in green. Other rows use
			// the list_time colours.
			if (_dl == 1) {
				viewCache.text2.setText(_date_str + " [" + stored_string + "]");
				viewCache.text2.setTextColor(Color.GREEN);
			} else {
				viewCache.text2.setText(_date_str);
				viewCache.text2.setTextColor(csl);
			}

			// Records the last bound SwingID in a static field.
			_lastswingid = _swingid;

		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Inflates the row layout and caches its child views in a ViewHolder tag for bindView
			// to reuse.
			final View view = mInflater.inflate(R.layout.locker_item_old,
					parent, false);
			final ViewHolder viewCache = new ViewHolder();
			viewCache.separator = (TextView) view.findViewById(R.id.separator);
			viewCache.icon = (ImageView) view.findViewById(R.id.icon2);
			viewCache.text = (TextView) view.findViewById(R.id.firstLine);
			viewCache.text2 = (TextView) view.findViewById(R.id.secondLine);
			view.setTag(viewCache);

			bindView(view, context, cursor);
			return view;
		}

	}

	/**
	 * Rebuilds the model table from the server. onPreExecute shows progress on the UI thread,
	 * doInBackground deletes, fetches, parses and inserts, and onPostExecute restarts loader 0.
	 */
	public class SelectLibraryTask extends AsyncTask<String, Void, String> {
		private ProgressDialog myProgressDialog = null;

		@Override
		protected void onPreExecute() {
			// The inner if has no braces, so the else belongs to the viewer check. When dialogFlag
			// is set but no view exists yet, as when onCreate runs the task before onCreateView, a
			// ProgressDialog is shown instead of the in-layout panel.
			if (dialogFlag)
				if (viewer != null) {
					final LinearLayout mProgress = (LinearLayout) viewer
							.findViewById(R.id.progressContainer);
					final RelativeLayout mList = (RelativeLayout) viewer
							.findViewById(R.id.tab_layout);
					final TextView mText = (TextView) viewer
							.findViewById(R.id.LoadingText);
					mProgress.setVisibility(View.VISIBLE);
					mText.setVisibility(View.VISIBLE);
					mText.setText(getString(R.string.Models1));
					mList.setVisibility(View.GONE);
				} else {
					if (dialogFlag) {
						try {
							myProgressDialog = new ProgressDialog(getActivity());
							myProgressDialog
									.setMessage(getString(R.string.Library1));
							myProgressDialog.setIndeterminate(true);
							myProgressDialog.setCanceledOnTouchOutside(false);
							// Cancelling the dialog, for example with the back key, dismisses it
							// and cancels the static task.
							myProgressDialog
									.setOnCancelListener(new DialogInterface.OnCancelListener() {

										@Override
										public void onCancel(
												DialogInterface arg0) {
											if (myProgressDialog != null
													&& myProgressDialog
															.isShowing()) {
												myProgressDialog.dismiss();
											}
											if (SelectLibraryTask_2 != null)
												SelectLibraryTask_2.cancel(true);

										}
									});

							myProgressDialog.show();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
		}

		@Override
		protected String doInBackground(String... args) {
			// Without a connection only an error dialog is posted, and the table is left as it
			// was.
			if (hasActiveInternetConnection(getActivity())) {

				BufferedInputStream bis;
				String currentTag = "";
				int current;
				InputStream is;
				Long currentDate = null;
				URL url;
				// These are instance fields, so they are reset here for each run.
				currentSwingID = "";
				currentStatusID = "";
				String currentPath = "", currentDesc = "", currentAcademy = "";
				String myString;
				Boolean modelFlag = false;
				String currentStoreID = "";

				// get the users Academy ID
				String desiredAcademyID = app_preferences.getString("AcademyID", "");

				// Every model row is deleted before the fetch, so the list stays empty until new
				// rows arrive. This happens even if the fetch then fails.
				try {
					getActivity()
							.getContentResolver()
							.delete(Uri.parse("content://"
									+ getActivity().getPackageName()
									+ ".library.db/delete_all_model/"), null,
									null);
				} catch (Exception ex) {
				}

				XmlPullParserFactory factory;

				try {

					try {
						// The v1sports package takes the sport and models account from
						// preferences. Other packages use string resources.
						if (getActivity().getPackageName().equals(
								"com.v1.v1sports")) {

							url = new URL(
									"https://secure.videohost.example/android/xml_locker_md_new2.asp?SportID="
											+ app_preferences.getString(
													"v1sports_SportID", "")
											+ "&ModelsAccount="
											+ app_preferences.getString(
													"v1sports_SportID_AccountID",
													"") + "&AcademyID="
											+ desiredAcademyID
											+ "&PurchaseAccount="
											+ Login_String2);
						} else {

							url = new URL(
									"https://secure.videohost.example/android/xml_locker_md_new2.asp?SportID="
											+ getString(R.string.sportID)
											+ "&ModelsAccount="
											+ getString(R.string.models_account)
											+ "&AcademyID="
											+ desiredAcademyID
											+ "&PurchaseAccount="
											+ Login_String2);
						}

						/* Open a connection to that URL. */
						URLConnection ucon = url.openConnection();

						// 3 s to connect and 30 s per read. A timeout reaches the outer handler as
						// SocketTimeoutException and shows the Models3 message.
						ucon.setConnectTimeout(3000);
						ucon.setReadTimeout(30000);

						/*
						 * Define InputStreams to read from the URLConnection.
						 */
						is = ucon.getInputStream();
						bis = new BufferedInputStream(is, 1024);

						/*
						 * Read bytes to the Buffer until there is nothing more
						 * to read(-1).
						 */
						ByteArrayBuffer baf = new ByteArrayBuffer(1024);
						// Reads the whole response into memory one byte at a time. The buffer
						// starts at 1024 bytes and grows as needed.
						while ((current = bis.read()) != -1) {
							baf.append((byte) current);
						}

						/* Convert the Bytes read to a String. */
						myString = new String(baf.toByteArray());

					} catch (java.net.SocketTimeoutException e) {
						// socket time out exception - cont and display failure
						throw (e);
					}

					// closing the stream
					bis.close();
					is.close();

					// We will get the XML from an input stream
					factory = XmlPullParserFactory.newInstance();
					factory.setNamespaceAware(true);
					XmlPullParser xpp = factory.newPullParser();

					// using the String we have read from the internet.
					xpp.setInput(new StringReader(myString));

					// Loops until the end of the document or a cancel request, whichever comes
					// first.
					int eventType = xpp.getEventType();
					while (eventType != XmlPullParser.END_DOCUMENT
							&& isCancelled() == false) {

						if (isCancelled()) {

							if (getActivity() != null)
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(
												getActivity()
														.getApplicationContext(),
												getString(R.string.Models2),
												Toast.LENGTH_LONG).show();
										onPostExecute(null);
									}
								});

							break;
						}

						// currentTag keeps the name of the last start tag. Each text event goes
						// into the field that tag names, so a record's fields may arrive in any
						// order.
						if (eventType == XmlPullParser.START_TAG) {

							currentTag = xpp.getName();

						} else if (eventType == XmlPullParser.TEXT) {

							if (currentTag.equals("SwingID")) {
								currentSwingID = xpp.getText();
							} else if (currentTag.equals("Path")) {
								currentPath = xpp.getText();
							} else if (currentTag.equals(
									"Description")) {
								currentDesc = xpp.getText();
							} else if (currentTag.equals(
									"StatusID")) {
								currentStatusID = xpp.getText();
							} else if (currentTag.equals(
									"Instructor")) {
								// used to differentiate models from normal
								// swings
								String currentInstructor = xpp.getText();
								// Only records whose Instructor text is exactly "NO NAME" are
								// saved. All other records are parsed and then dropped.
								if (currentInstructor.equals("NO NAME")) {
									modelFlag = true;
								}
							} else if (currentTag.equals("Date")) {
								// Non-numeric Date text throws here, which ends the parse in the
								// general catch.
								currentDate = Long.parseLong(xpp.getText());
							} else if (currentTag.equals("Academy")) {
								currentAcademy = xpp.getText();
							} else if (currentTag.equals("StoreID")) {
								currentStoreID = xpp.getText();
							}
						} else if (eventType == XmlPullParser.END_TAG) {
							// The end of each LockerRecord commits the fields collected since the
							// previous one.
							if ("LockerRecord".equals(xpp.getName())) {

								// Stored as a path under /v1golf. bindView later rebases it onto
								// myDirectory.
								final String currentThumb = "/v1golf/Android/data/"
										+ getActivity().getPackageName()
										+ "/files/"
										+ currentSwingID
										+ "_model.jpg";

								if (modelFlag) {
									// is this video existing
									if (new File(myDirectory
											+ "/v1golf/Android/data/"
											+ getActivity().getPackageName()
											+ "/files/" + currentPath).exists()) {

										ContentValues initialValues = new ContentValues();

										initialValues.put("SwingID",
												currentSwingID);
										initialValues.put("Path", currentPath);
										initialValues.put("Description",
												currentDesc);
										initialValues.put("StatusID", "0");
										initialValues.put("InstructorName", "1");
										initialValues.put("Date", currentDate);
										initialValues.put("AcademyID",
												currentAcademy);
										initialValues.put("Thumb", currentThumb);
										initialValues.put("DeleteFlag", false);
										initialValues.put("Organize", 0);
										initialValues.put("SwingType", 10); // 10 - models
										initialValues.put("AccountID", "0");
										initialValues.put("AccountID_ISA", "0");
										initialValues.put("Downloaded_Flag", 1);
										initialValues.put("Orientation", 0);
										initialValues.put("StoreID",
												currentStoreID);

										getActivity()
												.getContentResolver()
												.insert(Uri.parse("content://"
														+ getActivity()
																.getPackageName()
														+ ".library.db/create_video"),
														initialValues);

										// also set organize = 10 for models
										ContentValues myVal = new ContentValues();
										// Rows for videos already on disk get Organize 10 through
										// a second update by SwingID after being inserted with
										// Organize 0.
										myVal.put("Organize", 10);

										getActivity()
												.getContentResolver()
												.update(Uri.parse("content://"
														+ getActivity()
																.getPackageName()
														+ ".library.db/update_swing_misc/"
														+ currentSwingID),
														myVal, null, null);
									} else {
										// just normal insert
										ContentValues initialValues = new ContentValues();

										initialValues.put("SwingID",
												currentSwingID);
										initialValues.put("Path", currentPath);
										initialValues.put("Description",
												currentDesc);
										initialValues.put("StatusID", "0");
										initialValues.put("InstructorName", "1");
										initialValues.put("Date", currentDate);
										initialValues.put("AcademyID",
												currentAcademy);
										initialValues.put("Thumb", currentThumb);
										initialValues.put("DeleteFlag", false);
										initialValues.put("Organize", 0);
										initialValues.put("SwingType", 10); // 10 - models
										initialValues.put("AccountID", "0");
										initialValues.put("AccountID_ISA", "0");
										initialValues.put("Downloaded_Flag", 0);
										initialValues.put("Orientation", 0);
										initialValues.put("StoreID",
												currentStoreID);
										getActivity()
												.getContentResolver()
												.insert(Uri.parse("content://"
														+ getActivity()
																.getPackageName()
														+ ".library.db/create_video"),
														initialValues);
									}
								}

								// Reset after every record so that a field missing from the next
								// record does not inherit this record's value.
								currentSwingID = "";
								currentPath = "";
								currentDesc = "";
								currentStatusID = "";
								currentDate = null;
								currentAcademy = "";
								currentStoreID = "";
								modelFlag = false;
							}
						}
						eventType = xpp.next();
					}

					// Reached only when the loop ends without an exception. It stores the
					// response's hash and clears the changed flag, so later checks only requery
					// while rows exist.
					editor.putInt("modelsDrillsHash", myString.hashCode());
					editor.putBoolean("modelsDrillsChanged", false);
					editor.commit();

				} catch (SocketTimeoutException s) {

					// Posted to the UI thread because a dialog cannot be shown from
					// doInBackground. The null check covers a fragment that is no longer attached.
					if (getActivity() != null)
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {

								Dialog net_error = new AlertDialog.Builder(
										getActivity())
										.setTitle(
												getString(R.string.error))
										.setPositiveButton(
												getString(R.string.ok),
												null)
										.setMessage(
												getString(R.string.Models3))
										.create();
								try {
									net_error.show();
								} catch (Exception ex) {

								}

							}
						});
				} catch (Exception e) {
					// Any other failure, such as an I/O or parse error, shows the Drills4 message
					// and leaves the changed flag as it was.
					if (getActivity() != null)
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {

								try {
									Dialog net_error = new AlertDialog.Builder(
											getActivity())
											.setTitle(
													getString(R.string.error))
											.setPositiveButton(
													getString(R.string.ok),
													null)
											.setMessage(
													getString(R.string.Drills4))
											.create();

									net_error.show();
								} catch (Exception ex) {

								}

							}
						});

				}
			} else {

				if (getActivity() != null)
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Log.d("V1",
									"models fragment - has internet connection failed");
							Dialog net_error = new AlertDialog.Builder(
									getActivity())
									.setTitle(getString(R.string.error))
									.setPositiveButton(
											getString(R.string.ok), null)
									.setMessage(
											getString(R.string.network_reconnect))
									.create();
							try {
								net_error.show();
							} catch (Exception ex) {
							}
						}
					});
			}

			// Both success and failure paths reach onPostExecute, so the loader requeries whatever
			// rows the table now holds.
			return null;
		}

		@Override
		protected void onPostExecute(String myString) {
			// hide the dialog
			if (myProgressDialog != null && myProgressDialog.isShowing()) {
				try {
					myProgressDialog.dismiss();
				} catch (Exception ex) {

				}
			}

			try {
				// Puts screen orientation back under sensor control.
				if (getActivity() != null)
					getActivity().setRequestedOrientation(
							ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				pullToRefreshView.setRefreshing(false);
				// Requeries, so the list shows the rows this run inserted, or none if the fetch
				// failed after the delete.
				getLoaderManager().restartLoader(0, null, ModelsFragment.this);
				// Cleared so that a later onStop does not cancel the task or delete rows from a
				// refresh that has finished.
				SelectLibraryTask_2 = null;
			} catch (Exception ex) {
			}

		}

	}

}
