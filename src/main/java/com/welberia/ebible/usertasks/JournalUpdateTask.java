/*
 * Records an edit to a journal item in the local cache and, unless the app mode is 1, sends it to
 * the server with a PUT. Items with any status other than 0 or 3 keep that status as 1 and are
 * cached with create parameters. Items at 0 or 3 are cached with update parameters and status 3. A
 * successful server reply is stored with status 0.
 */
package com.welberia.ebible.usertasks;

import com.welberia.ebible.App;
import com.welberia.ebible.database.HighlightDataBase;
import com.welberia.ebible.httpclients.JsonClient;
import com.welberia.ebible.journals.view.CreateNotesView;
import com.welberia.ebible.scripture.data.JournalItem;

import org.json.JSONObject;

public class JournalUpdateTask extends Task {

    JSONObject json_params_;
    JournalItem item_ = null;
    CreateNotesView.ResultStatus status_ = null;
    TaskResults<JSONObject> result_ = new TaskResults<>();

    public JournalUpdateTask(int type, JournalItem item, CreateNotesView.ResultStatus status, Runnable run) {
        result_.setTaskType(type);
        result_.setRunnable(run);
        result_.setErrorCode(1);
        item_ = item;
        status_ = status;
        if (status_ != null)
            status_.bResult = true;
    }

    @Override
    public TaskResults<?> call() throws Exception {
        // Status 1, which JournalCreateTask sets before its post, falls in this branch. An item
        // the server has not seen therefore keeps its full create payload.
        if (item_.getItemSyncStatus() != 0 && item_.getItemSyncStatus() != 3) {
            json_params_ = item_.getJSONCreateItemRequestParams();
            HighlightDataBase.getInstance().updateItem(item_, json_params_, 1);
        } else {
            json_params_ = item_.getJSONUpdateRequestParams();
            HighlightDataBase.getInstance().updateItem(item_, json_params_, 3);
        }

        if (App.applicationMode != 1) {

            String ulr = URLMaker.getJournalUpdateURL(item_.getServerId());

            JSONObject resultJson = JsonClient.SendHttpPut(ulr, json_params_);
            if (resultJson != null) {
                result_.setResult(resultJson);

                String sError = "";
                if (resultJson.has("error"))
                    sError = resultJson.getString("error");

                if (sError != null && sError.length() > 0) {
                    result_.setErrorCode(0);
                    if (status_ != null) {
                        status_.bResult = false;
                        status_.sMessage = sError;
                    }
                } else {
                    // A fresh item is built from the server reply and given item_'s default id
                    // before it is stored with status 0.
                    JournalItem updateItem = new JournalItem();
                    updateItem.init(resultJson);
                    updateItem.setDefaultId(item_.getDefaultId());
                    HighlightDataBase.getInstance().updateItem(updateItem, resultJson, 0);
                }

            } else
                result_.setErrorCode(0);
        }

        return result_;
    }
}
