// Stand-in for the Facebook SDK 3 session states. Sessions here go from CREATED to CLOSED;
// OPENED is never reached.
package com.facebook;

public enum SessionState {
    CREATED,
    OPENED,
    CLOSED
}
