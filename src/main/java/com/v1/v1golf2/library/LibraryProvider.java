/*
 * Backs the library with one SQLite database of two tables, created on first open. Each of query,
 * insert, update and delete switches on the first path segment to choose a table and a where
 * clause, and binds the later segments as its arguments. The caller's own selection, arguments and
 * sort order are never used. Every write notifies the authority's root URI, and every query cursor
 * watches that same URI, so any write makes every open library cursor reload, whatever table it
 * read.
 */
package com.v1.v1golf2.library;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.List;

/**
 * The local library database at content://<package>.library.db/: the video table (swings, models,
 * drills and captures) and the store table. The first path segment names the operation and the
 * segments after it are its values. Query cursors come back on their first row and are told of
 * every later change.
 */
public class LibraryProvider extends ContentProvider {

	static final String DATABASE_NAME = "v1android";
	private static final int DATABASE_VERSION = 1;

	private SQLiteOpenHelper mOpenHelper;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// SwingID is UNIQUE, which is what lets create_video replace an existing swing instead
			// of adding a second row.
			db.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY AUTOINCREMENT, SwingID TEXT UNIQUE, Path TEXT,"
					+ " Description TEXT, StatusID TEXT, InstructorName TEXT, InstructorID TEXT, StudentID TEXT, Date INTEGER,"
					+ " AcademyID TEXT, Thumb TEXT, DeleteFlag INTEGER DEFAULT 0, Organize INTEGER DEFAULT 0, SwingType INTEGER,"
					+ " AccountID TEXT, AccountID_ISA TEXT, Downloaded_Flag INTEGER DEFAULT 0, Orientation INTEGER DEFAULT 0,"
					+ " StoreID TEXT)");
			// The store table has no unique column, so create_store never replaces a row and each
			// insert adds one.
			db.execSQL("CREATE TABLE store (_id INTEGER PRIMARY KEY AUTOINCREMENT, StoreID TEXT, AccountID_ISA TEXT,"
					+ " Title TEXT, Description TEXT, SportID TEXT, AcademyID TEXT, ItemType TEXT, Date INTEGER,"
					+ " PurchasedFlag INTEGER DEFAULT 0, Price TEXT, AndroidProductID TEXT, ProductURL TEXT, PackStoreIDs TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	@Override
	public boolean onCreate() {
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	private Uri changes() {
		return Uri.parse("content://" + getContext().getPackageName() + ".library.db");
	}

	private void notifyChange() {
		getContext().getContentResolver().notifyChange(changes(), null);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<String> segments = uri.getPathSegments();
		String table = "video";
		String where;
		String[] args;
		String order = "_id";
		// A URI with no path segments, or fewer than its case reads, throws
		// IndexOutOfBoundsException from the list lookup; an unknown first segment throws
		// IllegalArgumentException.
		switch (segments.get(0)) {
		case "fetch_all_video":
			where = "AccountID = ? AND AccountID_ISA = ?";
			args = new String[] { segments.get(1), segments.get(2) };
			break;
		case "fetch_swing_swingid":
			where = "SwingID = ? AND AcademyID = ?";
			args = new String[] { segments.get(1), segments.get(2) };
			break;
		case "fetch_models":
			where = "SwingType = 10";
			args = null;
			break;
		case "fetch_drills":
			where = "SwingType = 4";
			args = null;
			break;
		case "count_downloaded_models":
			where = "SwingType = 10 AND Downloaded_Flag = 1";
			args = null;
			break;
		case "fetch_store":
			table = "store";
			where = "StoreID = ?";
			args = new String[] { segments.get(1) };
			break;
		case "fetch_all_store":
			table = "store";
			where = null;
			args = null;
			// The list draws a section header wherever ItemType changes.
			order = "ItemType, _id";
			break;
		case "fetch_store_productid":
			table = "store";
			where = "AndroidProductID = ?";
			args = new String[] { segments.get(1) };
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// Unless a case sets another order, rows come back by _id, which is insertion order. A
		// swing replaced through create_video moves to the end, because the replace gives it a new
		// _id.
		Cursor cursor = mOpenHelper.getReadableDatabase().query(table, projection, where, args, null, null, order);
		cursor.setNotificationUri(getContext().getContentResolver(), changes());
		// The cursor is left on its first row so that callers reading a single row, such as the
		// store title lookup, need not move it. Callers walking all rows must start with
		// moveToFirst or moveToPosition, since a plain moveToNext would skip that row.
		cursor.moveToFirst();
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table;
		switch (uri.getPathSegments().get(0)) {
		case "create_video":
			table = "video";
			break;
		case "create_store":
			table = "store";
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// A swing with a SwingID already held replaces the row held.
		long id = mOpenHelper.getWritableDatabase().insertWithOnConflict(table, null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
		notifyChange();
		// Returns the root URI plus the table and row id, e.g. video/7; the id is -1 if the insert
		// failed.
		return Uri.withAppendedPath(changes(), table + "/" + id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		List<String> segments = uri.getPathSegments();
		String table = "video";
		String where;
		String[] args;
		switch (segments.get(0)) {
		case "update_swing_swingid":
		case "update_swing_misc":
			where = "SwingID = ?";
			args = new String[] { segments.get(1) };
			break;
		case "update_swings_mark":
			// The caller's values are discarded; this case only sets DeleteFlag to 1 on every
			// swing of the two accounts in the path. Together with delete_swings_mark this sweeps
			// rows. A swing re-sent through create_video in between is replaced by a fresh row
			// whose DeleteFlag is back to 0 unless the values set it, so only swings that were not
			// re-sent are deleted.
			values = new ContentValues();
			values.put("DeleteFlag", 1);
			where = "AccountID = ? AND AccountID_ISA = ?";
			args = new String[] { segments.get(1), segments.get(2) };
			break;
		case "update_store_productid":
			table = "store";
			where = "AndroidProductID = ?";
			args = new String[] { segments.get(1) };
			break;
		case "update_store_purchased":
			table = "store";
			where = "StoreID = ?";
			args = new String[] { segments.get(1) };
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		int count = mOpenHelper.getWritableDatabase().update(table, values, where, args);
		notifyChange();
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String table = "video";
		String where;
		switch (uri.getPathSegments().get(0)) {
		case "delete_all_model":
			where = "SwingType = 10";
			break;
		case "delete_swings_mark":
			where = "DeleteFlag = 1";
			break;
		// A null where removes every store row, and the count returned is the number removed.
		case "delete_all_store":
			table = "store";
			where = null;
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		int count = mOpenHelper.getWritableDatabase().delete(table, where, null);
		notifyChange();
		return count;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
