// Stand-in for the Facebook SDK 3 exception for a sign-in the user canceled.
package com.facebook;

public class FacebookOperationCanceledException extends RuntimeException {
    private static final long serialVersionUID = 1L;
}
