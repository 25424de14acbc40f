// Stand-in for the app's in-app billing helper (Google Play billing). No store is reached and
// nothing is granted: a purchase flow ends as not purchased, and a purchase query succeeds
// with nothing owned.
package com.android.vending.billing.helper;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.welberia.ebible.Product;

public class IabHelper {

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnIabRestorePurchases {
        void onIabRestoreGooglePurchases();
    }

    public abstract class QueryInventoryFinishedListener {
        public abstract void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    /**
     * The purchases a query reports as owned. No code of the app adds to it, so it stays empty;
     * only tests add to it, to play an owner of paid items.
     */
    static final List<Purchase> sOwnedForTests = new ArrayList<Purchase>();

    /** Whether the purchase button stays clickable during a purchase flow. */
    public boolean mFakePurchase = false;

    private OnIabPurchaseFinishedListener mPurchaseListener = null;

    public IabHelper(Context context) {
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        if (listener != null) {
            listener.onIabSetupFinished(new IabResult(true, "Setup finished"));
        }
    }

    public void setOnIabPurchaseFinishedListener(OnIabPurchaseFinishedListener purchaseListener,
            OnIabRestorePurchases restoreListener) {
        mPurchaseListener = purchaseListener;
    }

    /** Ends at once as not purchased: no store can be reached here. */
    public void launchPurchaseFlow(Activity activity, Product product, int requestCode) {
        if (mPurchaseListener != null) {
            mPurchaseListener.onIabPurchaseFinished(
                    new IabResult(false, "No store: not purchased"), null);
        }
    }

    /** No purchase activity is ever started, so no result is this helper's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void flagEndAsync() {
    }

    /** Answers on the main thread with a successful query of the owned purchases. */
    public void queryPurchasesAsync(final QueryInventoryFinishedListener listener) {
        final Inventory inventory = new Inventory();
        synchronized (sOwnedForTests) {
            for (Purchase purchase : sOwnedForTests) {
                inventory.addPurchase(purchase);
            }
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(true, "Inventory queried"), inventory);
            }
        });
    }

    public void dispose() {
        mPurchaseListener = null;
    }
}
