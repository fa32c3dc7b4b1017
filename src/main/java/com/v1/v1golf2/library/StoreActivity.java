/*
 * Shows the store layout with the title set and the home button enabled. It passes each item the
 * list reports to the preview fragment, found by id in that layout, and uses only the StoreID.
 */
package com.v1.v1golf2.library;

import android.os.Bundle;

/**
 * The store: the item list beside the preview of the item picked.
 */
public class StoreActivity extends BaseFragmentActivity implements StoreListFragment.OnStoreItemSelectedListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store);
		loader(getString(R.string.store));
	}

	@Override
	public void onStoreItemSelected(String StoreID, boolean myBoolean, String itemType) {
		((StorePreviewFragment) getSupportFragmentManager().findFragmentById(R.id.store_preview_fragment))
				.setUpView(StoreID);
	}
}
