// Stand-in for the Facebook SDK 3 session. Facebook sign-in is not rebuilt here: a session is
// created by UiLifecycleHelper.onCreate and never opens, so it has no access token.
package com.facebook;

import android.content.Context;

public class Session {

    /** Told of session state changes; this stand-in never calls it, as no session opens. */
    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static Session sActiveSession = null;

    private SessionState mState = SessionState.CREATED;

    Session(Context context) {
    }

    public static synchronized Session getActiveSession() {
        return sActiveSession;
    }

    static synchronized void setActiveSession(Session session) {
        sActiveSession = session;
    }

    public synchronized boolean isClosed() {
        return mState == SessionState.CLOSED;
    }

    public synchronized void closeAndClearTokenInformation() {
        mState = SessionState.CLOSED;
    }

    /** Null: the session never opens, so no token was ever granted. */
    public String getAccessToken() {
        return null;
    }
}
