/*
 * Stand-in for the device's MediaStore video table (a device, not part of this build), registered
 * under the MediaStore's authority by Camera.install(). Each recorded clip is a row of _ID and
 * DISPLAY_NAME. A query sorted by _ID lists them newest last; without a sort order the table, like a
 * device's, promises no order and lists them by name. A row can be deleted by its _id.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {

	private final List<Object[]> rows = new ArrayList<Object[]>();
	private long nextId = 1;

	/** Adds a clip to the gallery; returns its _id. */
	public synchronized long add(String displayName) {
		rows.add(new Object[] { nextId, displayName });
		return nextId++;
	}

	/** How many clips the table holds. */
	public synchronized int count() {
		return rows.size();
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(projection);
		List<Object[]> ordered = new ArrayList<Object[]>(rows);
		if (!MediaStore.Video.VideoColumns._ID.equals(sortOrder))
			ordered.sort(Comparator.comparing(row -> (String) row[1]));
		for (Object[] row : ordered) {
			MatrixCursor.RowBuilder out = cursor.newRow();
			for (String column : projection)
				out.add(column.equals(MediaStore.Video.VideoColumns._ID) ? row[0]
						: column.equals(MediaStore.Video.VideoColumns.DISPLAY_NAME) ? row[1] : null);
		}
		return cursor;
	}

	/** Deletes by "_id=?" only, as the gallery clean-up asks. */
	@Override
	public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
		if (!"_id=?".equals(selection))
			return 0;
		for (Object[] row : rows) {
			if (row[0].toString().equals(selectionArgs[0])) {
				rows.remove(row);
				return 1;
			}
		}
		return 0;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("clips come from Camera.record");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
