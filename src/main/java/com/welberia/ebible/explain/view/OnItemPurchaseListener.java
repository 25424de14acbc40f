/*
 * Callback that ExplainPurchaseView calls when its purchase button is tapped, passing the product
 * it is showing.
 */
package com.welberia.ebible.explain.view;

import com.welberia.ebible.Product;

public interface OnItemPurchaseListener {
	abstract public void onPurchaseButtonClicked(Product product);
}
