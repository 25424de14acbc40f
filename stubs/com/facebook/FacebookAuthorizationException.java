// Stand-in for the Facebook SDK 3 exception for a refused sign-in.
package com.facebook;

public class FacebookAuthorizationException extends RuntimeException {
    private static final long serialVersionUID = 1L;
}
