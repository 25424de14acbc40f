// Stand-in for the billing helper's IabResult: whether a billing operation succeeded, and why.
package com.android.vending.billing.helper;

public class IabResult {

    private final boolean mSuccess;
    private final String mMessage;

    IabResult(boolean success, String message) {
        mSuccess = success;
        mMessage = message;
    }

    public boolean isSuccess() {
        return mSuccess;
    }

    public boolean isFailure() {
        return !mSuccess;
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage;
    }
}
