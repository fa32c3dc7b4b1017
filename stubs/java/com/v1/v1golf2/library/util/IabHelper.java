/*
 * Stand-in for the Google Play in-app billing helper (a billing service, not part of this build).
 * It answers unpaid: setup succeeds, an inventory query finds no purchase and lists no product, and
 * a purchase flow fails. Only a test's own call to recordPurchase makes a product count as bought,
 * and only a test's own call to setUnavailable makes setup fail as on a device without billing.
 * Every answer reaches its listener on the main thread after the caller has returned, as the real
 * service's answers do.
 */
package com.v1.v1golf2.library.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class IabHelper {

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	private static final Set<String> sPurchased = new HashSet<String>();
	private static volatile boolean sUnavailable;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog;
	private boolean mDisposed;
	private int mRequestCode = -1;

	public IabHelper(Context context, String base64PublicKey) {
	}

	/** For tests only: makes the product count as bought from now on. */
	public static synchronized void recordPurchase(String sku) {
		sPurchased.add(sku);
	}

	/** For tests only: whether setup fails from now on, as on a device without billing. */
	public static void setUnavailable(boolean unavailable) {
		sUnavailable = unavailable;
	}

	private static synchronized boolean isPurchased(String sku) {
		return sPurchased.contains(sku);
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		post(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(sUnavailable
						? new IabResult(IabResult.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing is unavailable.")
						: new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		});
	}

	public void queryInventoryAsync(boolean querySkuDetails, final List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		final Inventory inventory = new Inventory();
		if (moreSkus != null) {
			for (String sku : moreSkus) {
				if (isPurchased(sku))
					inventory.mPurchaseMap.put(sku, new Purchase(sku, Purchase.STATE_PURCHASED));
			}
		}
		post(new Runnable() {
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
			}
		});
	}

	public void launchPurchaseFlow(Activity activity, final String sku, int requestCode,
			final OnIabPurchaseFinishedListener listener, String extraData) {
		mRequestCode = requestCode;
		post(new Runnable() {
			public void run() {
				mRequestCode = -1;
				if (isPurchased(sku)) {
					listener.onIabPurchaseFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "Success"),
							new Purchase(sku, Purchase.STATE_PURCHASED));
				} else {
					listener.onIabPurchaseFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_USER_CANCELED,
							"No payment was made."), null);
				}
			}
		});
	}

	/**
	 * Whether the activity result answers this helper's own purchase request.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return requestCode == mRequestCode;
	}

	public void dispose() {
		mDisposed = true;
	}

	private void post(final Runnable answer) {
		mHandler.post(new Runnable() {
			public void run() {
				if (mDisposed)
					return;
				if (mDebugLog)
					Log.d("IabHelper", "billing stand-in answers");
				answer.run();
			}
		});
	}
}
