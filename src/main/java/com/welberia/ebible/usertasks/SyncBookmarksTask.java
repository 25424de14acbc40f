/*
 * Replaces local bookmarks with the server's copy. It fetches pages 1, 2, 3 and so on, inserting
 * each bookmark, until a page comes back empty or the request fails.
 */
package com.welberia.ebible.usertasks;

import com.welberia.ebible.BaseActivity;
import com.welberia.ebible.Bookmark;
import com.welberia.ebible.database.BookmarksDatabase;
import com.welberia.ebible.httpclients.JsonClient;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncBookmarksTask extends Task {

    TaskResults<JSONObject> result_ = new TaskResults<>();

    public SyncBookmarksTask(Runnable run) {
        result_.setTaskType(11);
        result_.setRunnable(run);
        result_.setErrorCode(1);
    }

    @Override
    public TaskResults<?> call() throws Exception {
        // Local bookmarks are cleared only when connected, and this happens before any page is
        // fetched.
        if ( BaseActivity.isConnected() )
            BookmarksDatabase.getInstance().deleteAll();
        int page = 1;
        boolean run = true;
        while (run) {
            String url = URLMaker.getSyncBookmarksURL(page);
            String resultString = JsonClient.SendHttpGet(url);
            // A null reply ends the loop with error code 0, even when earlier pages were already
            // inserted.
            if (resultString == null) {
                result_.setErrorCode(0);
                run = false;
            } else {
                JSONObject obj = new JSONObject(resultString);
                JSONArray array = new JSONArray(obj.getString("bookmarks"));
                // One Bookmark object is refilled for every entry of the page before each insert.
                Bookmark b = new Bookmark();
                if (array.length() > 0) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject bookmarkJson = (JSONObject) array.get(i);
                        b.initBookMark(bookmarkJson);
                        BookmarksDatabase.getInstance().insertBookmark(b);
                    }
                } else run = false;
            }
            page++;
        }
        return result_;
    }
}
