// Stand-in for the billing helper's Purchase: one purchase read from the store's purchase JSON.
package com.android.vending.billing.helper;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.vending.billing.util.Consts;

public class Purchase {

    private final String mOrderId;
    private final String mSku;
    private final int mPurchaseState;
    private final String mDeveloperPayload;
    private final String mToken;

    public Purchase(String purchaseJson, String signature) throws JSONException {
        JSONObject o = new JSONObject(purchaseJson);
        mOrderId = o.optString("orderId");
        mSku = o.optString("productId");
        mDeveloperPayload = o.optString("developerPayload");
        mToken = o.optString("purchaseToken");
        // The store writes 0 for purchased, 1 for canceled and 2 for refunded.
        Consts.PurchaseState state;
        switch (o.optInt("purchaseState", -1)) {
        case 0:
            state = Consts.PurchaseState.PURCHASED;
            break;
        case 1:
            state = Consts.PurchaseState.CANCELED;
            break;
        case 2:
            state = Consts.PurchaseState.REFUNDED;
            break;
        default:
            state = Consts.PurchaseState.NOTPURCHASED;
            break;
        }
        // The store's 0 (purchased) is kept as 1, the ordinal of PURCHASED, and a missing or
        // unknown state as 0.
        mPurchaseState = state.ordinal();
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getSku() {
        return mSku;
    }

    /** The ordinal of a Consts.PurchaseState. */
    public int getPurchaseState() {
        return mPurchaseState;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getToken() {
        return mToken;
    }
}
