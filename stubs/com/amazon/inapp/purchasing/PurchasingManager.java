// Stand-in for Amazon in-app purchasing's PurchasingManager. No Amazon store is reached: every
// purchase request is answered FAILED on the main thread, so nothing is ever bought.
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

public class PurchasingManager {

    private static BasePurchasingObserver sObserver = null;
    private static int sLastRequestId = 0;

    public static synchronized void registerObserver(BasePurchasingObserver observer) {
        sObserver = observer;
    }

    /** Returns the request id; the observer then gets a FAILED response for it. */
    public static synchronized String initiatePurchaseRequest(String sku) {
        final String requestId = Integer.toString(++sLastRequestId);
        final BasePurchasingObserver observer = sObserver;
        if (observer != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    observer.onPurchaseResponse(new PurchaseResponse(
                            PurchaseResponse.PurchaseRequestStatus.FAILED, null, null));
                }
            });
        }
        return requestId;
    }
}
