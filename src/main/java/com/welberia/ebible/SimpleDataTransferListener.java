/*
 * A DataTransferListener whose three callbacks do nothing, so subclasses override only the one
 * they need; the public activity field lets those overrides reach the caller's activity.
 */
package com.welberia.ebible;

import android.app.Activity;
import android.net.Uri;

import org.json.JSONObject;

public class SimpleDataTransferListener implements DataTransferListener {

	public Activity activity;
	
	public SimpleDataTransferListener(Activity activity){
		this.activity = activity;
	}
	
	@Override
	public void onTaskComplete() {
		
	}

	@Override
	public void onTaskComplete(Uri uri) {
		
	}

	@Override
	public void onTaskComplete(JSONObject json_data, int error_code) {
		
	}

}
