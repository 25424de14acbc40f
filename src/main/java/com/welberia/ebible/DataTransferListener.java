/*
 * Callbacks for a finished transfer task: no result, a file Uri, or a JSON status with an id.
 */
package com.welberia.ebible;

import android.net.Uri;

import org.json.JSONObject;

public interface DataTransferListener {
	public void onTaskComplete();
	public void onTaskComplete(Uri fileName);
	public void onTaskComplete(JSONObject statusMsg, int ID);
}
