/*
 * Part of the stand-in for Google Play in-app billing (see IabHelper): one purchase.
 */
package com.v1.v1golf2.library.util;

public class Purchase {

	public static final int STATE_PURCHASED = 0;

	private final String mSku;
	private final int mPurchaseState;

	public Purchase(String sku, int purchaseState) {
		mSku = sku;
		mPurchaseState = purchaseState;
	}

	public String getSku() {
		return mSku;
	}

	public int getPurchaseState() {
		return mPurchaseState;
	}

	@Override
	public String toString() {
		return "Purchase " + mSku + " (state " + mPurchaseState + ")";
	}
}
