// Stand-in for Amazon in-app purchasing's observer base class. The app is told of purchase
// responses through it; here every response is FAILED (see PurchasingManager).
package com.amazon.inapp.purchasing;

import android.content.Context;

public class BasePurchasingObserver {

    public BasePurchasingObserver(Context context) {
    }

    public void onSdkAvailable(boolean isSandboxMode) {
    }

    public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
    }
}
