// Stand-in for the Facebook SDK 3 Graph request. No Graph API is reached: executeAsync answers
// on the main thread with a response that has no body and an error.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private final GraphUserCallback mCallback;

    private Request(GraphUserCallback callback) {
        mCallback = callback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(callback);
    }

    public void executeAsync() {
        if (mCallback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mCallback.onCompleted(null, new Response(null, "No Facebook session is open"));
            }
        });
    }
}
