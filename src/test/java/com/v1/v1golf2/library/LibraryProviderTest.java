/*
 * Exercises the library content provider through the app's content resolver, using paths appended
 * to the provider's URI. The swing helper inserts a video row with a fixed academy, partner
 * account and swing type. The tests check replace-on-insert, the mark-and-sweep delete, and the
 * order in which store items are listed.
 */
package com.v1.v1golf2.library;

import static com.v1.v1golf2.library.TestSupport.db;
import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryProviderTest {

	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	private void swing(String swingId, String account, String description) {
		ContentValues values = new ContentValues();
		values.put("SwingID", swingId);
		values.put("Description", description);
		values.put("AcademyID", "V1GA");
		values.put("AccountID", account);
		values.put("AccountID_ISA", "0");
		values.put("DeleteFlag", false);
		values.put("SwingType", 9);
		// Every row is inserted as not deleted, and only SwingID, account and description change
		// between calls.
		resolver.insert(db("create_video"), values);
	}

	private int count(String path) {
		// A null projection, selection and sort leave the choice of rows entirely to the path.
		Cursor cursor = resolver.query(db(path), null, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	@Test
	public void aSwingInsertedAgainReplacesTheOneHeld() {
		swing("1", "A", "first");
		swing("1", "A", "second");
		Cursor cursor = resolver.query(db("fetch_swing_swingid/1/V1GA"), null, null, null, null);
		assertEquals(1, cursor.getCount());
		// Callers read the first row without moving to it.
		assertEquals("second", cursor.getString(cursor.getColumnIndexOrThrow("Description")));
		cursor.close();
	}

	@Test
	public void markAndSweepDeletesOnlyTheAccountsRowsLeftMarked() {
		swing("1", "A", "kept");
		swing("2", "A", "gone from the server");
		swing("3", "B", "another account");
		// Marks every row of account A with partner account 0 for deletion, then clears the mark
		// on swing 1 alone. The sweep then removes only swing 2, and account B's row was never
		// marked.
		resolver.update(db("update_swings_mark/A/0"), null, null, null);
		ContentValues stillThere = new ContentValues();
		stillThere.put("DeleteFlag", false);
		resolver.update(db("update_swing_swingid/1"), stillThere, null, null);
		resolver.delete(db("delete_swings_mark/"), null, null);
		assertEquals(1, count("fetch_all_video/A/0"));
		assertEquals(1, count("fetch_swing_swingid/1/V1GA"));
		assertEquals(1, count("fetch_all_video/B/0"));
	}

	@Test
	public void theStoreListsByItemType() {
		for (String[] item : new String[][] { { "1", "2" }, { "2", "0" }, { "3", "1" }, { "4", "0" } }) {
			ContentValues values = new ContentValues();
			values.put("StoreID", item[0]);
			values.put("ItemType", item[1]);
			resolver.insert(db("create_store"), values);
		}
		Cursor cursor = resolver.query(db("fetch_all_store/"), null, null, null, null);
		StringBuilder order = new StringBuilder();
		// The do-while reads before moving, so it relies on the cursor already standing on the
		// first row.
		do {
			order.append(cursor.getString(cursor.getColumnIndexOrThrow("StoreID")));
		} while (cursor.moveToNext());
		cursor.close();
		// Item types 2, 0, 1, 0 for stores 1 to 4 come back as 2, 4, 3, 1: both type-0 items
		// first, then type 1, then type 2.
		assertEquals("2431", order.toString());
	}
}
