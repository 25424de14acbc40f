/*
 * Login view that inflates its layout into itself and handles email and Facebook sign-in for the
 * hosting App activity. Email login checks the two fields, sends them in a UserTask, and on
 * success updates the shared User and the activity. Facebook data is gathered into mapFBData by
 * addFBData, checked by validateFacebookResponce and copied into a User by updateFacebookUserData;
 * loginFB then sends the stored access token. Both login paths share the same success steps: save
 * the session, refresh translation labels, sync bookmarks and plans, fetch the profile picture,
 * switch screens and start the explain download.
 */
package com.welberia.ebible;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.widget.LoginButton;
import com.welberia.ebible.ad.AdEngine;
import com.welberia.ebible.httpclients.CustomHttpClient;
import com.welberia.ebible.plans.PlanSyncEngine;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

// This class represents a view on the user interface.
public class LoginScreen extends LinearLayout implements View.OnClickListener, TextView.OnEditorActionListener{
    protected final String TAG = getClass().getSimpleName();

    /**
     * Bound to the looper of the thread that builds the view; loginFB posts its work to it.
     */
    public Handler handler;

    /**
     * Set by casting the constructor's Context, so this view can only be inflated inside an App
     * activity; any other Context fails the cast.
     */
    private App activity = null;
    public TextView forgotPassword = null;
    public TextView skipThisStep = null;
    public EditText emailBox = null;
    public EditText passwordBox = null;
    public Button loginButton = null;
    public TextView signupLink = null;
    public LoginButton facebookButton = null;

    /**
     * The shared user from CustomApplication; login writes the typed password and the synced
     * profile into this same object.
     */
    private User user = null;

    public LoginScreen(Context context, AttributeSet attrs) {
        super(context, attrs);

        // link this object to the calling Activity
        this.activity = (App) context;
        handler = new Handler();

        // create an instance of a layout inflater, which can load XML interface definitions 
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        // use the inflater to load the login_screen.xml file as a child of this view
        inflater.inflate(R.layout.login_screen, this, true);

        // register event handlers for all of the interactive UI control elements 
        this.forgotPassword = (TextView) this.findViewById(R.id.forgotPassword);
        // Clicks on forgotPassword and skipThisStep go to the activity's handler, not to this
        // class's onClick, which handles only the login button and the signup link.
        forgotPassword.setOnTouchListener(activity.touchListener);
        forgotPassword.setOnClickListener(activity.eventHandler);
        this.skipThisStep = (TextView) this.findViewById(R.id.skipThisStep);
        skipThisStep.setOnTouchListener(activity.touchListener);
        skipThisStep.setOnClickListener(activity.eventHandler);
        this.emailBox = (EditText) this.findViewById(R.id.editTextEmail);
        emailBox.setOnEditorActionListener(this);
        this.passwordBox = (EditText) this.findViewById(R.id.editTextPassword);
        passwordBox.setOnEditorActionListener(this);
        this.loginButton = (Button) this.findViewById(R.id.buttonLogin);
        loginButton.setOnClickListener(this);
        this.signupLink = (TextView) this.findViewById(R.id.signupLink);
        signupLink.setOnClickListener(this);
        signupLink.setOnTouchListener(new BasicOnTouchListener());
        facebookButton = (LoginButton) this.findViewById(R.id.buttonFacebookConnect);
        facebookButton.setOnClickListener(this);
        // The enum constant names serve as the permission strings.
        this.facebookButton.setReadPermissions(eFacebookPermissions.getPermissionsStringArray());

        // The fields are prefilled from the stored user, so saved credentials appear on screen
        // without typing.
        user = CustomApplication.getUser_2();
        this.emailBox.setText(user.email);
        this.passwordBox.setText(user.password);
    }

    /**
     * Shows an alert and returns false when the text does not match Patterns.EMAIL_ADDRESS; an
     * empty field also fails.
     */
    private boolean isEmailValid() {
        boolean result = true;
        String email = this.emailBox.getText().toString();
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            Alert.showAlert("Error", "Invalid email format.\n", this.activity);
            result = false;
        }
        return result;
    }

    public void login() {
        String email = this.emailBox.getText().toString();
        String password = this.passwordBox.getText().toString();
        // The password is stored on the user before the blank checks, so it is kept even when
        // login does not proceed.
        user.password = password;

        // A request is sent only when both fields are non-empty; the email format is not checked
        // on this path.
        if (email.equals("")) {
            Alert.showAlert("Login", "email cannot be blank", this.activity);
        }
        else if (password.equals("")) {
            Alert.showAlert("Login", "password cannot be blank", this.activity); 
        }
        else {
            // Interstitial status is updated before the request is sent, whatever the result turns
            // out to be.
            AdEngine.getInstance().updateBlockInterstitialStatus();
            JSONObject json = new JSONObject();
            try
            {
                json.put("email", email);
                json.put("password", password);
            }
            catch(JSONException e)
            {
                App.logError(TAG, null, e);
                return;
            }
            // The task posts the JSON credentials; the listener receives the reply and an error
            // code, where 2 and 1 are handled apart and any other code counts as success.
            UserTask task = new UserTask(this.activity, true, UserTask.USER_LOGIN, json,
                    new SimpleDataTransferListener(this.activity) {
                        @Override
                        public void onTaskComplete(JSONObject jsonData, int errorCode) {
                            try {
                                if (errorCode == 2) {
                                    // session expired: nothing to do
                                }
                                else if (errorCode == 1) {
                                    // A failure reply with no "error" key gives no message to the
                                    // user.
                                    if (jsonData.has("error")) {
                                        Alert.showAlert("Login", jsonData.getString("error"), this.activity);
                                    }
                                }
                                else {
                                    // Needs a "user" object in the reply; if it is absent,
                                    // getJSONObject throws and the catch below only logs, leaving
                                    // the screen as it was.
                                    App activity = (App) this.activity;
                                    LoginScreen.this.user.syncProfile(jsonData.getJSONObject("user"));
                                    activity.user = LoginScreen.this.user;
                                    // The session is saved right after the profile sync, before
                                    // any other success step.
                                    CustomHttpClient.saveSession();
                                    activity.navigationSelector.buttonTranslation.setText(activity.user.translation);
                                    activity.scriptureTranslationView.setText(CustomApplication.getBible().translationMap.get(activity.user.translation));
                                    
                                    //Sync user bookmark data
                                    BibleEngine.syncUserBookmarks();

                                    if (CustomApplication.isNetworkAvailable()) {
                                        PlanSyncEngine handler = PlanSyncEngine.getInstance();
                                        handler.runNextUpdateWithoutChecking();
                                        PlanSyncEngine.getHandler().obtainMessage(107).sendToTarget();
                                    }

                                    // hide keyboard
                                    InputMethodManager imm = (InputMethodManager)activity.getSystemService(
                                          Context.INPUT_METHOD_SERVICE);
                                    // Uses the activity's loginScreen window token to close the
                                    // soft keyboard.
                                    imm.hideSoftInputFromWindow(activity.loginScreen.getWindowToken(), 0);
                                    // start downloading profile picture
                                    String imageUrl = "http://" + App.getServer() + "/users/" + LoginScreen.this.user.id + "/photo/extra_large";
                                    // The plain-HTTP URL is built from App.getServer() and the
                                    // synced user id, so it must come after syncProfile has set
                                    // the id.
                                    DownloadFileTask imageDownload = new DownloadFileTask(activity,
                                            false, "profile picture",
                                            new SimpleDataTransferListener(activity) {
                                                // Copies the downloaded file to final_avatar.jpg in
                                                // the external files directory, deleting any older
                                                // copy first; copy errors are only logged.
                                                public void onTaskComplete(Uri uri) {
                                                    File originalFile = new File(uri.getPath());
                                                    File finalFile = new File(this.activity.getExternalFilesDir(null), "final_avatar.jpg");
                                                    if (finalFile.exists()) {
                                                        finalFile.delete();
                                                    }
                                                    FileChannel src = null;
                                                    FileChannel dst = null;
                                                    try {
                                                        src = new FileInputStream(originalFile).getChannel();
                                                        dst = new FileOutputStream(finalFile).getChannel();
                                                        // Transfers from position 0 for the whole source
                                                        // size in one call.
                                                        dst.transferFrom(src, 0, src.size());
                                                    } catch (Exception ex) {
                                                        App.logError(LoginScreen.this.TAG, "failed to update final file for image", ex);
                                                    } finally {
                                                        // Each channel is closed in its own try, so a
                                                        // failure closing one still lets the other close.
                                                        try { if (src != null) src.close(); } catch (Exception e) { }
                                                        try { if (dst != null) dst.close(); } catch (Exception e) { }
                                                    }
                                                }
                                        }, null);
                                    // The download runs in the background, so the screen switch
                                    // and refresh below do not wait for the picture.
                                    imageDownload.execute(imageUrl);
                                    activity.toggleScreen(3);

                                    activity.getWindow().getDecorView().invalidate();
                                    activity.refreshView();
                                    activity.startDownloadingExplainDB();
                                }
                            } catch (JSONException e) {
                                App.logError(LoginScreen.this.TAG, "unable to authenticate user", e);
                            }
                        }
                    });
            task.execute();
        }
    }

    /**
     * Enum toString returns the constant name, so each name must equal the permission string it
     * requests; getPermissionsStringArray lists constants by hand, so a new constant must also be
     * added there.
     */
    private enum eFacebookPermissions {
        public_profile,

        email;

        public static String[] getPermissionsStringArray() {
            String[] arrPerm = {
                    public_profile.toString(),
                    email.toString(),
            };
            return arrPerm;
        }

    }

    /**
     * Pairs a required Facebook field with its error text, built as "Unable to get " plus the key
     * with underscores turned to spaces: "first_name" gives "Unable to get first name".
     */
    public class ValidationCheckAndResult {
        public String error = "Unable to get ";
        public boolean passed = false;
        public String key = "";

        public ValidationCheckAndResult(String key) {
            passed = false;
            this.key = key;
            error += key.replace('_', ' ');
        }

        /**
         * Scans the given key set for an exact match and records the outcome in passed; an empty
         * set fails.
         */
        public boolean check(Set<String> setKey) {
            boolean result = true;
            for (String theKey : setKey) {
                if (theKey.equals(key)) {
                    passed = true;
                    return result;
                }
            }
            passed = false;
            result = false;
            return result;
        }
    }

    /**
     * Array order decides which missing field is reported first, and these same five keys are the
     * only ones addFBData copies.
     */
    private ValidationCheckAndResult[] validationQueries =
        {
            new ValidationCheckAndResult("first_name"),
            new ValidationCheckAndResult("last_name"),
            new ValidationCheckAndResult("email"),
            new ValidationCheckAndResult("gender"),
            new ValidationCheckAndResult("id"),
    };
    /**
     * Filled by addFBData and emptied by cleanFBData; read by validation and by
     * updateFacebookUserData.
     */
    private Map<String, String> mapFBData = new HashMap<String, String>();

    /**
     * Returns null when all five keys are present, otherwise the error text of the first missing
     * one.
     */
    public String validateFacebookResponce() {
        String result = null;

        for (ValidationCheckAndResult query : validationQueries) {
            if (!query.check(mapFBData.keySet())) {
                result = query.error;
                return result;
            }
        }

        return result;
    }

    /**
     * Only posts the work to the handler and returns true at once, before the request is even
     * built, so the result says nothing about login success.
     */
    public boolean loginFB() {
        this.handler.post(new Runnable() {
            public void run() {
                JSONObject json = new JSONObject();
                try
                {
                    // Reads the token from activity.user, so it must be set on that object before
                    // the posted runnable runs.
                    json.put("access_token", LoginScreen.this.activity.user.facebookAccessToken);
                }
                catch(JSONException e)
                {
                    App.logError(LoginScreen.this.TAG, null, e);
                    return;
                }
                UserTask task = new UserTask(LoginScreen.this.activity, true, UserTask.USER_LOGIN, json,
                        new SimpleDataTransferListener(LoginScreen.this.activity) {
                            @Override
                            public void onTaskComplete(JSONObject jsonData, int errorCode) {
                                try {
                                    // Unlike email login, code 2 here closes the Facebook session
                                    // and clears its token.
                                    if (errorCode == 2) {
                                        com.facebook.Session.getActiveSession().closeAndClearTokenInformation();
                                    }
                                    else if (errorCode == 1) {
                                        // Code 1 clears the Facebook token only when the reply has
                                        // an "error" key; without it the session is kept and
                                        // nothing is shown.
                                        if (jsonData.has("error")) {
                                            Alert.showAlert("Login", jsonData.getString("error"), this.activity);
                                            com.facebook.Session.getActiveSession().closeAndClearTokenInformation();
                                        }
                                    }
                                    else {
                                        App activity = (App) this.activity;
                                        LoginScreen.this.user.syncProfile(jsonData.getJSONObject("user"));
                                        activity.user = LoginScreen.this.user;
                                        CustomHttpClient.saveSession();
                                        // On this path interstitial status is updated only after a
                                        // successful reply, while email login updates it before
                                        // the request.
                                        AdEngine.getInstance().updateBlockInterstitialStatus();
                                        if (CustomApplication.isNetworkAvailable()) {
                                            PlanSyncEngine handler = PlanSyncEngine.getInstance();
                                            handler.runNextUpdateWithoutChecking();
                                            PlanSyncEngine.getHandler().obtainMessage(107).sendToTarget();
                                        }

                                        activity.navigationSelector.buttonTranslation.setText(activity.user.translation);
                                        activity.scriptureTranslationView.setText(CustomApplication.getBible().translationMap.get(activity.user.translation));

                                        //Sync user bookmark data
                                        BibleEngine.syncUserBookmarks();

                                        // start downloading profile picture
                                        String imageUrl = "http://" + App.getServer() + "/users/" + LoginScreen.this.user.id + "/photo/extra_large";
                                        // Same profile picture fetch and copy as in email login;
                                        // the URL needs the id that syncProfile has just set.
                                        DownloadFileTask imageDownload = new DownloadFileTask(activity,
                                                false, "profile picture",
                                                new SimpleDataTransferListener(activity) {
                                                    public void onTaskComplete(Uri uri) {
                                                        File originalFile = new File(uri.getPath());
                                                        File finalFile = new File(this.activity.getExternalFilesDir(null), "final_avatar.jpg");
                                                        if (finalFile.exists()) {
                                                            finalFile.delete();
                                                        }
                                                        FileChannel src = null;
                                                        FileChannel dst = null;
                                                        try {
                                                            src = new FileInputStream(originalFile).getChannel();
                                                            dst = new FileOutputStream(finalFile).getChannel();
                                                            dst.transferFrom(src, 0, src.size());
                                                        } catch (Exception ex) {
                                                            App.logError(LoginScreen.this.TAG, "failed to update final file for image", ex);
                                                        } finally {
                                                            try { if (src != null) src.close(); } catch (Exception e) { }
                                                            try { if (dst != null) dst.close(); } catch (Exception e) { }
                                                        }
                                                    }
                                            }, null);
                                        imageDownload.execute(imageUrl);
                                        // Unlike email login, this path does not hide the soft
                                        // keyboard before switching screens.
                                        activity.toggleScreen(3);

                                        activity.getWindow().getDecorView().invalidate();
                                        activity.refreshView();
                                        activity.startDownloadingExplainDB();
                                    }
                                } catch (JSONException e) {
                                    App.logError(LoginScreen.this.TAG, "unable to authenticate user", e);
                                    // A malformed success reply clears the interstitial block
                                    // status set a few steps earlier.
                                    AdEngine.getInstance().cleanBlockInterstitialStatus();
                                }
                            }
                        });
                task.execute();
            }
        });
        return true;
    }

    /**
     * Copies the access token and the stored Facebook fields into the given user and saves its
     * preferences. A field missing from mapFBData is set to null, so validateFacebookResponce
     * should pass first. Any exception, such as having no active session, is swallowed and returns
     * false, and fields already written stay changed.
     */
    public boolean updateFacebookUserData(User user) {
        boolean result = false;

        try {
            com.facebook.Session session = com.facebook.Session.getActiveSession();
            user.facebookAccessToken = session.getAccessToken();
            user.firstName = mapFBData.get("first_name");
            user.lastName = mapFBData.get("last_name");
            user.gender = mapFBData.get("gender");
            user.email = mapFBData.get("email");
            if (mapFBData.containsKey("birthday")) {
                user.birthYear = Integer.valueOf(mapFBData.get("birthday").replace("\\", "").substring("06/11/".length()));
            }
            else {
                user.birthYear = 1900;
            }
            // Saving runs last, so a failure earlier in the block leaves the preferences unsaved.
            user.savePreferences();
            result = true;
        }
        catch(Exception ex) {

        }

        return result;
    }

    public void onClick(View view) {
        // Other view ids, including the Facebook button registered in the constructor, match no
        // case and do nothing here.
        switch (view.getId()) {
        case R.id.buttonLogin:
            this.login();
            break;

        case R.id.signupLink:
            this.activity.toggleScreen(5);
            break;
        }
    }

    // we will handle keyboard signing in 
    public boolean onEditorAction(TextView view, int actionID, KeyEvent event) {
        boolean result = false;

        // Any action other than NEXT, such as DONE or the Enter key, starts login and returns
        // false, so the default editor handling still runs.
        if (actionID != EditorInfo.IME_ACTION_NEXT) {
            login();
        }
        else { // if action is next one
            // Returning true consumes the NEXT action, so focus stays in the field while the email
            // is invalid; this check also runs when NEXT comes from the password box.
            result = !isEmailValid();
        }

        return result;
    }

    public void cleanFBData() {
        // Emptying the map makes every validation query fail until addFBData runs again.
        mapFBData.clear();
    }

    /**
     * Copies only the five validation keys from the reply; a key that getString cannot read throws
     * and is skipped, leaving any earlier value for it in the map.
     */
    public void addFBData(JSONObject json) {
        for (ValidationCheckAndResult dataFB : validationQueries) {
            try {
                String key = dataFB.key;
                String value = json.getString(key);
                mapFBData.put(key, value);
            }
            catch (Exception ex) {
            }
        }
    }
}
