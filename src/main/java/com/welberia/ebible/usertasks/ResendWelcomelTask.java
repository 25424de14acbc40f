/*
 * Asks the server to resend the welcome message. A null reply sets error code 0; otherwise the raw
 * reply text is wrapped in a JSON object under "RESPONSE".
 */
package com.welberia.ebible.usertasks;

import com.welberia.ebible.httpclients.JsonClient;

import org.json.JSONObject;

public class ResendWelcomelTask extends Task {

    TaskResults<JSONObject> result_ = new TaskResults<>();

    public ResendWelcomelTask(Runnable run) {
        result_.setTaskType(8);
        result_.setRunnable(run);
        result_.setErrorCode(1);
    }

    @Override
    public TaskResults<?> call() throws Exception {

        String url = URLMaker.getResendWelcomeURL();
        String resultString = JsonClient.SendHttpGet(url);
        if (resultString == null)
            result_.setErrorCode(0);
        else {
            // The reply is stored as a string and is not parsed, so non-JSON text is kept as well.
            JSONObject obj = new JSONObject();
            obj.put("RESPONSE", resultString);
            result_.setResult(obj);
        }
        return result_;
    }
}
