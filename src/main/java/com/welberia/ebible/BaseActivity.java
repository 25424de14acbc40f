/*
 * Abstract base for the app's activities, built on the purchase activity superclass. Each instance
 * creates and starts its own JobQueue in onCreate and quits that queue's looper in onDestroy, so
 * subclasses that override either must call through. It also offers shared helpers: a top-placed
 * long toast, a static network check, a camera check, the session cookie read from the shared HTTP
 * client, and a feedback dialog. The feedback text builds up in _aboutInfo. When a session cookie
 * exists, the dialog is shown from the callback of an asynchronous profile request instead of
 * right away, so it appears only after that request completes.
 */
package com.welberia.ebible;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Toast;

import com.welberia.ebible.httpclients.CustomHttpClient;
import com.welberia.ebible.utils.Utils;

import java.util.List;

import org.apache.http.cookie.Cookie;
import org.json.JSONObject;

public abstract class BaseActivity extends GooglePurchaseActivity {
    
    public static final boolean LOG_LIFECYCLE = false;
    public static final int VOICE_RECOGNITION_REQUEST_CODE = 1000;
    protected final String TAG = getClass().getSimpleName();
    protected JobQueue jobQueue;
    public int orientation;
    public Toast longToast;
    protected String _aboutInfo;
    
    /**
     * Only the message reaches the debug log; the exception argument is not written.
     */
    public static void logError(String TAG, String msg, Exception e) {
        if (msg != null)
            Utils.LOGD(TAG, msg);
    }

    public void sendToast(String msg) {

        Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
        // Centered horizontally at the top, shifted 250 pixels down from the top edge.
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 250);
        toast.show();
    }

    public static boolean isConnected() {
        // Uses the application context, so it works statically without an activity. It returns
        // true only when an active network exists, is available and is connected.
        ConnectivityManager cm = (ConnectivityManager)CustomApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected()) {
            return true;
        }
        return false;
    }
    
    public String sessionInfo() {
        String sessionID = null;
        CustomHttpClient _httpClient = CustomHttpClient.getInstance();
        // Scans the singleton client's cookie store for the first "_session_id" cookie; null means
        // no cookie matched, including when the store is empty.
        List<Cookie> cookiesList = _httpClient.getCookieStore().getCookies();
        
        if (!cookiesList.isEmpty()) {
            for (int i = 0; i < cookiesList.size(); i++) {
                Cookie cookie = cookiesList.get(i);
                if (cookie.getName().equals("_session_id")) {
                    sessionID = cookie.getValue();
                    break;
                }
            }
        } 
        return sessionID;
    }
    
    public void showFeedback() {
        PackageManager manager = this.getPackageManager();
        
        try {
            _aboutInfo = "Tech support:\nsupport@helpdesk.example\n\nSuggestions:\nhttp://feedback.helpdesk.example\n\n";
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            
            _aboutInfo += this.getResources().getString(R.string.app_name) + " " + info.versionName + "\n";
            
            if (isConnected()) {
                _aboutInfo += "Network: connected\n";
                if (sessionInfo() != null) {
                    // Only the last five characters are shown; Math.max keeps the start index at 0
                    // or above for shorter ids, so a 3-character id is shown whole.
                    _aboutInfo += "Session ID: ..." + sessionInfo().substring(Math.max(0, sessionInfo().length()-5)) + "\n";
                    // Check with the server whether the session is still logged in
                    UserTask task = new UserTask(BaseActivity.this, false, UserTask.USER_PROFILE, null, new SimpleDataTransferListener(this) {

                        @Override
                        public void onTaskComplete(JSONObject data, int errorCode) {
                            // When data is null or has no "user" key, the dialog still appears,
                            // just without a server status line.
                            if (data!=null && data.has("user")) {
                                if (data.isNull("user")) {
                                    _aboutInfo += "helpdesk.example: not connected";
                                } else {
                                    // A non-null user means the server still treats the session as
                                    // logged in, so the session is saved.
                                    CustomHttpClient.saveSession();
                                    _aboutInfo += "helpdesk.example: connected";
                                }
                            }
                            Alert.showAlert("Feedback", _aboutInfo.toString(), activity);
                        }
                    });
                    task.execute();
                    return;
                    
                } else {
                    _aboutInfo += "Session ID: none\n";
                }
            } else {
                _aboutInfo += "Network: not connected\n";
            }
            
            // Reached only when offline or when no session cookie exists.
            Alert.showAlert("Feedback", _aboutInfo.toString(), this);
            
        } catch (PackageManager.NameNotFoundException e) {
            App.logError(TAG, null, e);
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The orientation is captured once at creation and kept in a public field.
        orientation = this.getResources().getConfiguration().orientation;
        jobQueue = new JobQueue(); 
        // Each activity owns its queue; onDestroy stops it through the queue handler's looper.
        jobQueue.start();
    }
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Needs onCreate to have run; otherwise jobQueue is null here.
        jobQueue.handler.getLooper().quit();
    }
    
    public static boolean checkCameraHardware() {
        // Asks the package manager, through the application context, whether the device reports
        // the camera feature.
        if (CustomApplication.getAppContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)){
        // this device has a camera
            return true;
        } else {
            // no camera on this device
            return false;
        }
    }
}
