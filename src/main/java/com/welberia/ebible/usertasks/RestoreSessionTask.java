/*
 * Posts an empty request to the server's user profile endpoint. It returns the reply, which may be
 * null, as result type 4 without setting an error code.
 */
package com.welberia.ebible.usertasks;

import com.welberia.ebible.App;
import com.welberia.ebible.httpclients.JsonClient;
import com.welberia.ebible.utils.Utils;

import org.json.JSONObject;

public class RestoreSessionTask  extends Task {

    public RestoreSessionTask() {
    }

    @Override
    public TaskResults<?> call() throws Exception {
        TaskResults<JSONObject> result = new TaskResults<>();
        result.setTaskType(4);
        String url = "https://" + App.getServer() + "/users/profile";
        JSONObject resultString = JsonClient.SendHttpPost(url, null);
        result.setResult(resultString);
        Utils.LOGD("Sessino Restored", "Sessino Restored");
        return result;
    }
}
