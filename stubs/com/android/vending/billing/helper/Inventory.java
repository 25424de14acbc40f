// Stand-in for the billing helper's Inventory: the purchases a query found, by SKU, and those
// the app restored from them, by product name.
package com.android.vending.billing.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Inventory {

    private final Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();
    private final Map<String, Purchase> mRestored = new HashMap<String, Purchase>();

    synchronized void addPurchase(Purchase purchase) {
        mPurchases.put(purchase.getSku(), purchase);
    }

    public synchronized Set<String> getSKUList() {
        return new HashSet<String>(mPurchases.keySet());
    }

    public synchronized Purchase getPurchase(String sku) {
        return mPurchases.get(sku);
    }

    public synchronized void clearRestoredSKU() {
        mRestored.clear();
    }

    public synchronized void addRestored(String productName, Purchase purchase) {
        mRestored.put(productName, purchase);
    }

    public synchronized Map<String, Purchase> getRestoredItemsListClone() {
        return new HashMap<String, Purchase>(mRestored);
    }
}
