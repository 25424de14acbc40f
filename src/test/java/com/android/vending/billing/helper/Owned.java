package com.android.vending.billing.helper;

import org.json.JSONException;

/** Sets the billing stand-in to paid, for tests alone: the store then reports these purchases as owned. */
public final class Owned {

	private Owned() {
	}

	/** The store owns a purchase of the SKU, bought for the product id given as its developer payload. */
	public static void add(String sku, int productId) throws JSONException {
		synchronized (IabHelper.sOwnedForTests) {
			IabHelper.sOwnedForTests.add(new Purchase("{orderId:'GPA.test-" + productId + "',productId:'" + sku
					+ "',purchaseState:0,developerPayload:'" + productId + "',purchaseToken:'token-" + productId + "'}", "sig"));
		}
	}

	public static void clear() {
		synchronized (IabHelper.sOwnedForTests) {
			IabHelper.sOwnedForTests.clear();
		}
	}
}
