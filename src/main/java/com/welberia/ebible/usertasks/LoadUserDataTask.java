/*
 * Refreshes a logged-in user's data. With a connection it reloads the profile, logs in again if
 * that fails, saves the session, and fetches the product list and purchases. With or without a
 * connection it then refreshes offline translation states and, for non-supporters, deletes
 * translations that were not purchased. Nothing happens for a logged-out user, and the result
 * always keeps error code 1.
 */
package com.welberia.ebible.usertasks;

import com.welberia.ebible.BaseActivity;
import com.welberia.ebible.BibleEngine;
import com.welberia.ebible.CustomApplication;
import com.welberia.ebible.User;
import com.welberia.ebible.database.ProductsDatabase;
import com.welberia.ebible.httpclients.CustomHttpClient;
import com.welberia.ebible.httpclients.JsonClient;
import com.welberia.ebible.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class LoadUserDataTask extends Task {

    TaskResults<JSONObject> result_ = new TaskResults<>();

    public LoadUserDataTask(Runnable run) {
        result_.setTaskType(12);
        result_.setRunnable(run);
        result_.setErrorCode(1);
    }

    @Override
    public TaskResults<?> call() throws Exception {
        User user = CustomApplication.getUser_2();
        if ( user.isLoggedIn()) {
            if ( BaseActivity.isConnected() ) {
                boolean result = updateUsersProfile(user);

                // The re-login result is not checked. The session is saved and products are
                // fetched either way.
                if (!result)
                    reloginUser(user);

                CustomHttpClient.saveSession();
                BibleEngine.getProductList(null);
                BibleEngine.getUserPurchases();
            }
            ProductsDatabase.getInstance().refreshOfflineTranslationsStates();
            if (!user.isSupporter())
                Utils.deleteNonPurchasedTranslations();
        }
        return result_;
    }

    /**
     * Returns true when the reply has a non-null "user" object. A JSON error while syncing that
     * object is printed and still counts as success.
     */
    private boolean updateUsersProfile( User user ) {
        JSONObject jsonResult = JsonClient.SendHttpPost( URLMaker.getUserProfileURL(), null );
        boolean bResult = false;
        if ( jsonResult != null && jsonResult.has( "user" ) && !jsonResult.isNull( "user" )) {
            try {
                JSONObject userJson = jsonResult.getJSONObject( "user" );
                user.syncProfile(userJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            bResult = true;
        }
        return bResult;
    }

    private boolean reloginUser( User user ) {
        // The old session is dropped before the stored login parameters are posted, so the login
        // request starts without it.
        CustomHttpClient.deleteSession();
        JSONObject loginParams = user.getLoginJson();
        String url = URLMaker.getUserLoginURL();
        JSONObject jsonResult = JsonClient.SendHttpPost(url, loginParams);
        boolean bResult = false;
        if ( jsonResult != null && jsonResult.has( "user" ) && !jsonResult.isNull( "user" )) {
            try {
                JSONObject userJson = jsonResult.getJSONObject( "user" );
                user.syncProfile(userJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            bResult = true;
        }
        return bResult;

    }

}
