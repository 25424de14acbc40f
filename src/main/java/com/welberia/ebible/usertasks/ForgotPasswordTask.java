/*
 * Requests a password reset for an email and wraps the raw response text under RESPONSE, which the
 * executor's type 7 branch shows in a "Forgot password" alert.
 */
package com.welberia.ebible.usertasks;

import com.welberia.ebible.httpclients.JsonClient;

import org.json.JSONObject;

public class ForgotPasswordTask  extends Task {

	TaskResults<JSONObject> result_ = new TaskResults<JSONObject>();
	String email;
	
	@Override
	public TaskResults<?> call() throws Exception {

		String url = URLMaker.getForgotPasswordURL(email);
		
		String resultString = JsonClient.SendHttpGet(url);

		if (resultString == null) {
				// Error code 0 stops the executor from posting the runnable or showing the alert.
				result_.setErrorCode(0);
		}else 
		{
			JSONObject obj = new JSONObject();
			obj.put("RESPONSE", resultString);
			result_.setResult(obj);
		}
		
		return result_;
	}
	public ForgotPasswordTask(String email_, Runnable run) {
		this.result_.setTaskType(7);
		result_.setRunnable(run);
		result_.setErrorCode(1);

		email = email_;
	}
}
