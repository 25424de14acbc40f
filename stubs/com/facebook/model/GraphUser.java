// Stand-in for the Facebook SDK 3 Graph user type; the app reads the user from the raw response.
package com.facebook.model;

public interface GraphUser {
}
