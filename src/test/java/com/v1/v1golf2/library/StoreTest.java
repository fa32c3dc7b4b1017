package com.v1.v1golf2.library;

import static com.v1.v1golf2.library.TestSupport.await;
import static com.v1.v1golf2.library.TestSupport.db;
import static com.v1.v1golf2.library.TestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.Backend;
import com.v1.v1golf2.library.util.IabHelper;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {

	private StoreActivity store;
	private ListView list;

	private void open() throws Exception {
		store = Robolectric.buildActivity(StoreActivity.class).setup().get();
		list = ((StoreListFragment) store.getSupportFragmentManager().findFragmentById(R.id.store_list_fragment)).getListView();
		// Waits for all four rows, so every test starts from the full list and not a partial one.
		await(() -> rows(list).size() == 4);
	}

	/** Each row's section header, if it shows one, before its texts. */
	private List<String> sections() {
		List<String> headers = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each row view is made fresh with no convertView, so the separator's visibility is
			// what the adapter set for that position alone.
			TextView separator = adapter.getView(i, null, list).findViewById(R.id.separator);
			headers.add(separator.getVisibility() == View.VISIBLE ? separator.getText().toString() : "");
		}
		return headers;
	}

	private View preview(int id) {
		return store.getSupportFragmentManager().findFragmentById(R.id.store_preview_fragment).getView().findViewById(id);
	}

	private String purchasedFlag(String storeId) {
		Cursor cursor = store.getContentResolver().query(db("fetch_store/" + storeId + "/"), null, null, null, null);
		// Reads without moveToFirst, relying on the cursor already standing on its first row.
		String flag = cursor.getString(cursor.getColumnIndexOrThrow("PurchasedFlag"));
		cursor.close();
		return flag;
	}

	private Intent pick(int position) {
		// The view is null and the position doubles as the id. The click puts the item in the
		// preview before buy is pressed.
		list.performItemClick(null, position, position);
		Button buy = (Button) preview(R.id.buy);
		buy.performClick();
		// Null when the purchase path started no activity, as in the unpaid case.
		return shadowOf(store).getNextStartedActivity();
	}

	@Test
	public void listsTheItemsInSectionsWithTheirPrices() throws Exception {
		TestSupport.backend();
		open();
		assertEquals(Arrays.asList("Tour Pro Model Pack | $4.99USD", "Putting Model Pack | $1.99USD",
				"Impact Drill Pack | $2.99USD", "Alignment Sticks | $19.99USD"), rows(list));
		// A header shows only where the item type changes. The two model packs share "Model
		// content", so the second row shows none.
		assertEquals(Arrays.asList("Model content", "", "Drill content", "Hard goods"), sections());
	}

	@Test
	public void aRefreshedListKeepsEachSectionHeaderWhereTheItemTypeChanges() throws Exception {
		Backend backend = TestSupport.backend();
		open();
		// Copies the first store row, a model pack, and gives it StoreID 306 and a new title, so
		// it falls in the same section.
		Map<String, String> pack = new LinkedHashMap<String, String>(backend.table("store").get(0));
		pack.put("StoreID", "306");
		pack.put("Title", "Bunker Model Pack");
		backend.table("store").add(pack);
		SwipeRefreshLayout pull = store.findViewById(R.id.pull_to_refresh_listview);
		((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(pull, "mListener")).onRefresh();
		await(() -> rows(list).size() == 5);
		// The added pack joins the model section without a header of its own, so the headers stay
		// where the item type changes.
		assertEquals(Arrays.asList("Model content", "", "", "Drill content", "Hard goods"), sections());
	}

	@Test
	public void aFailedBillingSetupStillDismissesTheLoadingDialog() throws Exception {
		TestSupport.backend();
		// Billing setup fails while this is set, and the finally block clears it so later tests
		// get working billing.
		IabHelper.setUnavailable(true);
		try {
			open();
			final Dialog loading = ShadowDialog.getLatestDialog();
			// At this point the latest dialog is the loading dialog with the Store1 message, and
			// the wait checks that it closes even after the failed setup.
			assertEquals(store.getString(R.string.Store1), shadowOf((ProgressDialog) loading).getMessage().toString());
			await(() -> !loading.isShowing());
		} finally {
			IabHelper.setUnavailable(false);
		}
	}

	@Test
	public void tappingTheSecondItemPreviewsIt() throws Exception {
		TestSupport.backend();
		open();
		list.performItemClick(null, 1, 1);
		assertEquals("Putting Model Pack", ((TextView) preview(R.id.store_title)).getText().toString());
		assertEquals("Putting strokes from three angles.", ((TextView) preview(R.id.store_desc)).getText().toString());
		assertEquals("$1.99USD", ((TextView) preview(R.id.store_price)).getText().toString());
		assertEquals(View.VISIBLE, preview(R.id.tab_layout).getVisibility());
	}

	@Test
	public void buyingUnpaidLeavesTheItemUnpurchasedAndDeletesThePurchase() throws Exception {
		final Backend backend = TestSupport.backend();
		open();
		assertEquals(null, pick(1));
		await(() -> backend.requests().contains("/android/store_purchase.asp?Delete=1&PurchaseAccount=0&StoreID=304"));
		assertEquals("0", purchasedFlag("304"));
		assertEquals("Putting Model Pack | $1.99USD", rows(list).get(1));
	}

	@Test
	public void aRecordedPurchaseMarksTheItemPurchased() throws Exception {
		final Backend backend = TestSupport.backend();
		// The billing stand-in keeps it for the whole run: no other test buys this product.
		IabHelper.recordPurchase("com.v1.pack.tourpro");
		// Written as false first, so the later true can only come from this purchase.
		TestSupport.prefs().edit().putBoolean("modelsDrillsChanged", false).commit();
		open();
		pick(0);
		await(() -> backend.requests().contains("/android/store_purchase.asp?Paid=1&PurchaseAccount=0&StoreID=301"));
		assertEquals("1", purchasedFlag("301"));
		assertEquals(true, TestSupport.prefs().getBoolean("modelsDrillsChanged", false));
		await(() -> rows(list).get(0).equals("Tour Pro Model Pack | Purchased"));
	}

	@Test
	public void aPurchasedDrillPackOpensTheDrillsPage() throws Exception {
		Backend backend = TestSupport.backend();
		Map<String, String> bought = new LinkedHashMap<String, String>();
		bought.put("PurchaseAccount", "7100");
		bought.put("StoreID", "302");
		bought.put("PurchasedFlag", "1");
		// A paid purchase of 302 for account 7100, plus 7100 stored as LoggedInUser_ISA, makes the
		// list show it as purchased before any click.
		backend.table("purchases").add(bought);
		TestSupport.prefs().edit().putString("LoggedInUser_ISA", "7100").commit();
		open();
		assertEquals("Impact Drill Pack | Purchased", rows(list).get(2));
		Intent library = pick(2);
		// Picking a purchased drill pack opens the library with showDrills true and finishes the
		// store.
		assertEquals(LibraryActivity.class.getName(), library.getComponent().getClassName());
		assertEquals(true, library.getBooleanExtra("showDrills", false));
		assertTrue(store.isFinishing());
	}

	@Test
	public void aHardGoodsItemOpensItsUrl() throws Exception {
		TestSupport.backend();
		open();
		Intent viewer = pick(3);
		// A hard-goods item opens a view intent on the item's URL instead of going to billing.
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("http://shop.swing-portal.example/alignment-sticks", viewer.getDataString());
	}

	@Test
	public void anUnknownItemClosesThePreview() throws Exception {
		TestSupport.backend();
		open();
		// An ID that is not in the list closes the store.
		store.onStoreItemSelected("999", false, "0");
		assertTrue(store.isFinishing());
	}
}
