// Stand-in for Amazon in-app purchasing's PurchaseResponse: a purchase request's outcome, with
// the receipt and the buyer when it succeeded.
package com.amazon.inapp.purchasing;

public class PurchaseResponse {

    public enum PurchaseRequestStatus {
        SUCCESSFUL,
        FAILED,
        INVALID_SKU,
        ALREADY_ENTITLED
    }

    private final PurchaseRequestStatus mStatus;
    private final Receipt mReceipt;
    private final String mUserId;

    PurchaseResponse(PurchaseRequestStatus status, Receipt receipt, String userId) {
        mStatus = status;
        mReceipt = receipt;
        mUserId = userId;
    }

    public PurchaseRequestStatus getPurchaseRequestStatus() {
        return mStatus;
    }

    public Receipt getReceipt() {
        return mReceipt;
    }

    public String getUserId() {
        return mUserId;
    }
}
