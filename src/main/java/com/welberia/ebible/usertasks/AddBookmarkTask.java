/*
 * Tracks its outcome in a TaskResults of type 9 whose error code starts at 1 and drops to 0 only
 * when the post returns nothing. A returned bookmark JSON is turned into a Bookmark and inserted
 * locally.
 */
package com.welberia.ebible.usertasks;

import com.welberia.ebible.Bookmark;
import com.welberia.ebible.database.BookmarksDatabase;
import com.welberia.ebible.httpclients.JsonClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts a chapter bookmark to the server and stores the bookmark the server returns.
 */
public class AddBookmarkTask extends Task {

	TaskResults<JSONObject> result_ = new TaskResults<JSONObject>();
	String start_book;
	int start_chapter;

	@Override
	public TaskResults<?> call() throws Exception {

		String url = URLMaker.getAddBookmarkURL();
		// The body holds the book, the chapter and the fixed type "chapter", e.g.
		// {"start_book":"John","start_chapter":3,"type":"chapter"}.
		JSONObject params = getAddBookmarkParams(start_book, start_chapter, "chapter");
		
		JSONObject result = JsonClient.SendHttpPost(url, params);
		if (result == null) {
			result_.setErrorCode(0);
		}else 
		{
			Bookmark b = new Bookmark();
			b.initBookMark(result);
			BookmarksDatabase.getInstance().insertBookmark(b);
		}
		
		return result_;
	}

	/**
	 * If a put fails, the trace is printed and null is returned instead of a partial object.
	 */
	JSONObject getAddBookmarkParams(String start_book, int start_chapter, String type)
	{
		 JSONObject obj = new JSONObject();
		 try {
			obj.put("start_book", start_book);
			obj.put("start_chapter", start_chapter);
			obj.put("type", type);
		} catch (JSONException e) {
			e.printStackTrace();
			obj = null;
		}
		return obj;
	}
	public AddBookmarkTask(String start_book, int start_chapter, Runnable run) {
		this.result_.setTaskType(9);
		result_.setRunnable(run);
		result_.setErrorCode(1);
		
		this.start_book = start_book;
		this.start_chapter = start_chapter;
	}

}
