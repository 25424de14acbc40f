/*
 * As a type 10 task, deletes a bookmark on the server using the id of the local bookmark that
 * matches a book and chapter.
 */
package com.welberia.ebible.usertasks;

import com.welberia.ebible.Bookmark;
import com.welberia.ebible.database.BookmarksDatabase;
import com.welberia.ebible.httpclients.JsonClient;

import org.json.JSONObject;

public class DeleteBookmarkTask extends Task {

	TaskResults<JSONObject> result_ = new TaskResults<JSONObject>();
	String start_book;
	int start_chapter;

	@Override
	public TaskResults<?> call() throws Exception {
		// A local bookmark for this book and chapter must exist, since its id builds the URL.
		Bookmark b = BookmarksDatabase.getInstance().getBookMark(start_book, start_chapter);
		String url = URLMaker.getDeleteBookmarkURL(b.id);
		String result = JsonClient.SendHttpDelete_String(url);
		if (result == null) {
			result_.setErrorCode(0);
		}else
		{
			// The local copy is removed only after the server answers. A failed request leaves it
			// in place.
			BookmarksDatabase.getInstance().deleteBookMark(start_book, start_chapter);
		}
		return result_;
	}

	public DeleteBookmarkTask(String start_book, int start_chapter, Runnable run) {
		this.result_.setTaskType(10);
		result_.setRunnable(run);
		result_.setErrorCode(1);

		this.start_book = start_book;
		this.start_chapter = start_chapter;
	}

}
