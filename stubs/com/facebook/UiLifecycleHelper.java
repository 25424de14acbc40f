// Stand-in for the Facebook SDK 3 UiLifecycleHelper. onCreate makes a new session active, as
// the activity expects one to exist; the session never opens and the callback is never called.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {

    private final Activity mActivity;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        mActivity = activity;
    }

    public void onCreate(Bundle savedInstanceState) {
        Session active = Session.getActiveSession();
        if (active == null || active.isClosed()) {
            Session.setActiveSession(new Session(mActivity));
        }
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onDestroy() {
    }
}
