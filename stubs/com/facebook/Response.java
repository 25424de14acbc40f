// Stand-in for the Facebook SDK 3 Graph response: the raw body and the error of a request.
package com.facebook;

public class Response {

    private final String mRawResponse;
    private final String mError;

    Response(String rawResponse, String error) {
        mRawResponse = rawResponse;
        mError = error;
    }

    public String getRawResponse() {
        return mRawResponse;
    }

    /** Null when the request succeeded. */
    public String getError() {
        return mError;
    }
}
