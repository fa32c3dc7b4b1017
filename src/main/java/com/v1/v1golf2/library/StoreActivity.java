package com.v1.v1golf2.library;

public class StoreActivity extends BaseFragmentActivity implements StoreListFragment.OnStoreItemSelectedListener {

	@Override
	public void onStoreItemSelected(String StoreID, boolean myBoolean, String itemType) {
	}
}
