// Stand-in for the old Google Analytics tracker. Nothing is recorded or sent.
package com.google.android.apps.analytics;

import android.content.Context;

public class GoogleAnalyticsTracker {

    private static final GoogleAnalyticsTracker sInstance = new GoogleAnalyticsTracker();

    private GoogleAnalyticsTracker() {
    }

    public static GoogleAnalyticsTracker getInstance() {
        return sInstance;
    }

    /**
     * Every method ignores its arguments and keeps no state.
     */
    public void startNewSession(String accountId, Context context) {
    }

    public void trackPageView(String pageUrl) {
    }

    public void trackEvent(String category, String action, String label, int value) {
    }

    public void dispatch() {
    }

    public void stopSession() {
    }
}
