/*
 * Deletes a journal item, choosing the path by its sync status. An item still at status 1 never
 * reached the server and is only removed locally. Otherwise a DELETE is sent when the app mode is
 * not 1; in mode 1 the item is kept in the cache with status 2.
 */
package com.welberia.ebible.usertasks;

import com.welberia.ebible.App;
import com.welberia.ebible.database.HighlightDataBase;
import com.welberia.ebible.httpclients.JsonClient;
import com.welberia.ebible.scripture.data.JournalItem;

import org.json.JSONObject;

public class JournalRemoveTask extends Task {

    JournalItem item_ = null;
    TaskResults<JSONObject> result_ = new TaskResults<>();

    public JournalRemoveTask(int type, JournalItem item, Runnable run) {
        result_.setTaskType(3);
        result_.setRunnable(run);
        result_.setErrorCode(1);
        item_ = item;
    }

    @Override
    public TaskResults<?> call() throws Exception {
        if (item_.getItemSyncStatus() == 1)
            HighlightDataBase.getInstance().removeItem(item_);
        else if (App.applicationMode != 1) {
            String url = URLMaker.getJournalRemoveURL(item_.getServerId());
            JSONObject resultString = JsonClient.SendHttpDelete(url);
            // The local copy is removed only after the server answers. A null reply keeps it and
            // sets error code 0.
            if (resultString != null) {
                result_.setResult(resultString);
                HighlightDataBase.getInstance().removeItem(item_);
            } else
                result_.setErrorCode(0);
        } else {
            HighlightDataBase.getInstance().updateItem(item_, item_.getJSONUpdateRequestParams(), 2);
        }

        return result_;
    }
}
