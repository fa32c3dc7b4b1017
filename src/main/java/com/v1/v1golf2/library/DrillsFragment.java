/*
 * Shows every drill row of the local library in a pull-to-refresh list. onCreate counts the drills
 * once and starts a library sync when the table is empty or the modelsDrillsChanged preference is
 * set. A CursorLoader then supplies the rows. Every provider write notifies the same root URI, so
 * the loader reloads as the sync writes, and that reload is also what ends the refresh spinner.
 * Tapping a row starts DownloadEncodedVideo for that drill with SwingType 4 when the server can be
 * reached; otherwise an error dialog asks the user to reconnect.
 */
package com.v1.v1golf2.library;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * The Drills tab: the drills of the local library, synced by V1GolfLib.buildLibrary. The list
 * follows the provider's change notices, so it fills as the sync writes.
 */
public class DrillsFragment extends BaseListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * Root of the inflated layout, kept so onActivityCreated can find the refresh view inside it.
	 */
	private FrameLayout viewer = null;
	private SwipeRefreshLayout pullToRefreshView;
	private DrillsAdapter mAdapter;
	private V1GolfLib application;

	private Uri drills() {
		return Uri.parse("content://" + getActivity().getPackageName() + ".library.db/fetch_drills");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application = (V1GolfLib) getActivity().getApplication();
		SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// The fragment instance is kept across configuration changes, so onCreate and its sync
		// check run once for it rather than on every rotation.
		setRetainInstance(true);

		// Same refresh rule as the Models tab: an empty table or a change flagged by the store.
		Cursor mDrillsCursor = new CursorLoader(getActivity(), drills(), null, null, null, null).loadInBackground();
		int cursorCount = 0;
		if (mDrillsCursor != null) {
			cursorCount = mDrillsCursor.getCount();
			mDrillsCursor.close();
		}
		// The preference defaults to true, so a fresh install always syncs. With the flag clear, a
		// table holding e.g. 12 drills is left as it is, while a table with 0 drills syncs.
		if (app_preferences.getBoolean("modelsDrillsChanged", true) || cursorCount == 0)
			application.buildLibrary();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		viewer = (FrameLayout) inflater.inflate(R.layout.list_view3, container, false);
		return viewer;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		pullToRefreshView = (SwipeRefreshLayout) viewer.findViewById(R.id.pull_to_refresh_listview);
		pullToRefreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// The spinner is not stopped here; it stays until onLoadFinished receives the
				// cursor that the sync's writes cause the loader to reload.
				application.buildLibrary();
			}
		});

		mAdapter = new DrillsAdapter(getActivity());
		setListAdapter(mAdapter);
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Cursor cursor = mAdapter.getCursor();
		// The cursor can be null before the first load or already swapped out; without this guard
		// the column reads below would throw.
		if (cursor == null || cursor.isClosed() || !cursor.moveToPosition(position))
			return;

		if (hasActiveInternetConnection(getActivity())) {
			Intent m = new Intent(getActivity(), DownloadEncodedVideo.class);
			m.putExtra("Path", cursor.getString(cursor.getColumnIndexOrThrow("Path")));
			m.putExtra("SwingID", cursor.getString(cursor.getColumnIndexOrThrow("SwingID")));
			m.putExtra("Description", cursor.getString(cursor.getColumnIndexOrThrow("Description")));
			m.putExtra("AcademyID", cursor.getString(cursor.getColumnIndexOrThrow("AcademyID")));
			// 4 - drills tab
			m.putExtra("SwingType", 4);
			startActivity(m);
		} else {
			new AlertDialog.Builder(getActivity())
					.setTitle(getString(R.string.error))
					.setPositiveButton(getString(R.string.ok), null)
					.setMessage(getString(R.string.network_reconnect))
					.create().show();
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new CursorLoader(getActivity(), drills(), null, null, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		mAdapter.swapCursor(data);
		// Any delivered cursor ends a pull-to-refresh, including the first load when no refresh is
		// running.
		pullToRefreshView.setRefreshing(false);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's hold on the cursor before the loader closes it.
		mAdapter.swapCursor(null);
	}

	/**
	 * One locker_item_old row per drill: its description, then "Included" or the title of the
	 * store pack it came with, marked "[stored]" in green once it is on the device.
	 */
	private static class DrillsAdapter extends CursorAdapter {
		private final LayoutInflater mInflater;
		private final ColorStateList csl;

		DrillsAdapter(Context context) {
			super(context, null, FLAG_REGISTER_CONTENT_OBSERVER);
			mInflater = LayoutInflater.from(context);
			csl = context.getResources().getColorStateList(R.color.list_time);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return mInflater.inflate(R.layout.locker_item_old, parent, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			String path = cursor.getString(cursor.getColumnIndexOrThrow("Path"));
			String storeId = cursor.getString(cursor.getColumnIndexOrThrow("StoreID"));

			String origin = context.getString(R.string.included);
			// StoreID "0" marks a drill that ships with the app; any other id is looked up in the
			// store table to get the pack title.
			if (!"0".equals(storeId)) {
				Cursor store = context.getContentResolver().query(Uri.parse("content://" + context.getPackageName()
						+ ".library.db/fetch_store/" + storeId + "/"), null, null, null, null);
				// The provider returns its cursor already on the first row, so Title can be read
				// without moving. When no store row matches, the origin is left blank.
				origin = store.getCount() > 0 ? store.getString(store.getColumnIndexOrThrow("Title")) : "";
				store.close();
			}

			DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisk(true).cacheInMemory(false)
					.resetViewBeforeLoading(true).build();
			// The thumbnail shares the video's name with its last three characters swapped for
			// jpg, e.g. drill.mp4 becomes drill.jpg. Resetting the view first keeps a recycled row
			// from showing the previous drill's image while this one loads.
			ImageLoader.getInstance().displayImage("http://www.videohost.example/SwingStore/"
					+ path.substring(0, path.length() - 3) + "jpg", (ImageView) view.findViewById(R.id.icon2), options);

			view.findViewById(R.id.separator).setVisibility(View.GONE);
			((TextView) view.findViewById(R.id.firstLine)).setText(cursor.getString(cursor.getColumnIndexOrThrow("Description")));
			TextView second = (TextView) view.findViewById(R.id.secondLine);
			if (cursor.getInt(cursor.getColumnIndexOrThrow("Downloaded_Flag")) == 1) {
				second.setText(origin + " [" + context.getString(R.string.stored) + "]");
				second.setTextColor(Color.GREEN);
			} else {
				second.setText(origin);
				// Resetting the color matters because rows are recycled: a row last bound to a
				// stored drill would otherwise stay green.
				second.setTextColor(csl);
			}
		}
	}
}
