// Stand-in for Amazon in-app purchasing's Receipt: the type and token of a bought item. None is
// ever made here, as no purchase succeeds.
package com.amazon.inapp.purchasing;

public class Receipt {

    private final Item.ItemType mItemType;
    private final String mPurchaseToken;

    Receipt(Item.ItemType itemType, String purchaseToken) {
        mItemType = itemType;
        mPurchaseToken = purchaseToken;
    }

    public Item.ItemType getItemType() {
        return mItemType;
    }

    public String getPurchaseToken() {
        return mPurchaseToken;
    }
}
