/*
 * Runs one account request off the main thread and reports the outcome to a listener on the main
 * thread. The mode chosen at construction selects login, account creation, profile fetch or
 * profile update; doInBackground posts the JSON params and yields 0 for success, 1 when the reply
 * has an error key, or 2 for no response or failed follow-up syncing. An optional non-cancelable
 * spinner covers the call, and onPostExecute dismisses it before passing the raw response and the
 * code to the listener.
 */
package com.welberia.ebible;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.welberia.ebible.database.ProductsDatabase;
import com.welberia.ebible.database.ScriptureDataBase;
import com.welberia.ebible.httpclients.JsonClient;
import com.welberia.ebible.usertasks.URLMaker;

import org.json.JSONException;
import org.json.JSONObject;

public class UserTask extends AsyncTask<String, Integer, Integer> {

	public static final int USER_LOGIN=1;
	public static final int USER_CREATE=2;
	public static final int USER_PROFILE=3;
	public static final int USER_UPDATE = 4;
	private boolean showDialog;
	public App activity;
	private ProgressDialog progressDialog;
	private int mode;
	private DataTransferListener listener;
	private JSONObject jsonResult;
	private JSONObject params;
	
	/**
	 * The activity must be an App, since it is cast here and its user object receives synced
	 * profiles.
	 */
	public UserTask(Activity activity, boolean showDialog, int mode, JSONObject params, DataTransferListener listener){
		this.activity = (App) activity;
		this.showDialog = showDialog;
		this.mode = mode;
		this.listener = listener;
		this.params = params;
	}
	
	@Override
    protected void onPreExecute() {
        super.onPreExecute();
        if(showDialog){
        	progressDialog = new ProgressDialog(activity);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(activity.getResources().getString(R.string.syncing));
            progressDialog.show();
        }
    }
	
	@Override
	protected Integer doInBackground(String... arg) {
		// 0 = success, 1 = server reported an error, 2 = no response or sync failure
		int errorCode = 0;
		
		if(mode == USER_LOGIN){			
			String requestURL = URLMaker.getUserLoginURL();
			jsonResult = JsonClient.SendHttpPost(requestURL, params);
			if (jsonResult == null)
			{
				errorCode = 2;
			}
			else if(jsonResult.has("error"))
				errorCode = 1;
			else{
				boolean result = true;
				try {
					// A missing or malformed user object is only printed, and the follow-up syncs
					// below still run.
					activity.user.syncProfile(jsonResult.getJSONObject("user"));
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Each follow-up step is ANDed in, so any one returning false turns a successful
				// login into code 2.
				result &= BibleEngine.syncUserJournal();
				
				ScriptureDataBase.getInstance().populateCacheFromDB(null);
				result &= BibleEngine.getProductList(null);
	            result &= BibleEngine.getUserPurchases();

	            ProductsDatabase.getInstance().refreshOfflineTranslationsStates();
				
				if (!result)
				{
					errorCode = 2;
				}
			}
		}else if(mode == USER_CREATE){
			String requestURL;
			// The campaign query string differs only in its medium value, tablet or phone.
			if(App.isTablet()){
				requestURL = "https://" + App.getServer() + "/users?utm_campaign=eBible&utm_source=android&utm_medium=tablet";
			} else {
				requestURL = "https://" + App.getServer() + "/users?utm_campaign=eBible&utm_source=android&utm_medium=phone";
			}
			
			jsonResult = JsonClient.SendHttpPost(requestURL, params);
			if (jsonResult == null)
			{
				errorCode = 2;
			}
			else if(jsonResult.has("error")) {
				errorCode = 1;
			}
			
			else{
				try {
					activity.user.syncProfile(jsonResult.getJSONObject("user"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
	            // Its result is ignored, so account creation reports success whatever the product
	            // fetch returns.
	            BibleEngine.getProductList(null);
			}		
		}else if(mode == USER_PROFILE){
			// Profile fetch and update check only for a missing response; an error key in the
			// reply still yields 0, so the listener must inspect jsonResult.
			String requestURL = "https://" + App.getServer() + "/users/profile";
			jsonResult = JsonClient.SendHttpPost(requestURL, params);
			if (jsonResult == null)
			{
				errorCode = 2;
			}
		
		}else if(mode == USER_UPDATE){
			String requestURL = "https://" + App.getServer() + "/users/profile";
			jsonResult = JsonClient.SendHttpPut(requestURL, params);
			if (jsonResult == null)
			{
				errorCode = 2;
			}
		}
		return errorCode;
	}
	
	
	@Override
    protected void onPostExecute(Integer errorCode) {
		// The dialog exists only when showDialog was set, matching the guard in onPreExecute.
		if(showDialog){
			progressDialog.dismiss();
	        progressDialog = null;
		}    
        
        // Each of the four modes gets the same callback; any other mode value gets none.
        if(mode == USER_LOGIN){
        	listener.onTaskComplete(jsonResult, errorCode);
		}
        if(mode == USER_CREATE){
        	listener.onTaskComplete(jsonResult, errorCode);
		}
        if(mode == USER_PROFILE){
    		listener.onTaskComplete(jsonResult, errorCode);
    	}
        if(mode == USER_UPDATE){
    		listener.onTaskComplete(jsonResult, errorCode);
    	}
	}
}
