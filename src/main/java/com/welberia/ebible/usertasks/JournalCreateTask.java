/*
 * Saves a new journal item to the local highlight cache, then posts it to the server unless the
 * app mode is 1, and writes the server's copy back. The item's sync status carries the outcome: 1
 * while only the local copy exists, and 0 once the server has accepted it. An offline run or a
 * failed post therefore leaves the item at 1.
 */
package com.welberia.ebible.usertasks;

import com.welberia.ebible.App;
import com.welberia.ebible.database.HighlightDataBase;
import com.welberia.ebible.httpclients.JsonClient;
import com.welberia.ebible.journals.view.CreateNotesView;
import com.welberia.ebible.scripture.data.JournalItem;

import org.json.JSONObject;

public class JournalCreateTask extends Task {

    JournalItem item_ = null;
    CreateNotesView.ResultStatus status_ = null;
    TaskResults<JSONObject> result_ = new TaskResults<>();

    public JournalCreateTask(int type, JournalItem item, CreateNotesView.ResultStatus status, Runnable run) {
        result_.setTaskType(type);
        result_.setRunnable(run);
        result_.setErrorCode(1);
        item_ = item;
        status_ = status;
        // The caller's status starts as success. It is turned to failure only when the server
        // returns an error message.
        if (status_ != null)
            status_.bResult = true;
    }

    @Override
    public TaskResults<?> call() throws Exception {

        item_.setItemSyncStatus(1);

        HighlightDataBase.getInstance().insertToCache(item_, item_.getJSONCreateItemRequestParams());

        if (App.applicationMode != 1) {

            String ulr = URLMaker.getJournalCreateURL();

            JSONObject resultString = JsonClient.SendHttpPost(ulr, item_.getJSONCreateItemRequestParams());


            if (resultString != null) {
                result_.setResult(resultString);

                String sError = "";
                // A missing or empty "error" value counts as success. Any non-empty text fails the
                // task with error code 0 and is passed to the caller's status as the message.
                if (resultString.has("error"))
                    sError = resultString.getString("error");

                if (sError != null && sError.length() > 0) {
                    result_.setErrorCode(0);
                    if (status_ != null) {
                        status_.bResult = false;
                        status_.sMessage = sError;
                    }
                } else {
                    // The item is filled from the server response and then stored with status 0,
                    // so the cache holds the server's copy.
                    item_.init(resultString);
                    item_.setDefaultId(item_.getDefaultId());
                    item_.setHighlightedPhrase(item_.getHighlightedPhrase());
                    item_.setItemSyncStatus(0);
                    HighlightDataBase.getInstance().updateItem(item_, resultString, 0);
                }

            } else
                result_.setErrorCode(0);
        }

        return result_;
    }
}
