/*
 * Part of the stand-in for Google Play in-app billing (see IabHelper): a product's store listing.
 */
package com.v1.v1golf2.library.util;

public class SkuDetails {

	private final String mTitle;
	private final String mDescription;
	private final String mPrice;

	public SkuDetails(String title, String description, String price) {
		mTitle = title;
		mDescription = description;
		mPrice = price;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getDescription() {
		return mDescription;
	}

	public String getPrice() {
		return mPrice;
	}
}
