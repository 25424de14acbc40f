/*
 * Downloads the questions for a verse range and replaces the stored ones for that range, unless
 * canFetch finds the data fresh or the user viewing another place. The runnable must be a
 * BibleNavigation.UpdateQuestionssRunnable, whose state is set to false on a failed request and
 * true otherwise. As type 16, its runnable is posted by the executor whatever the error code, so
 * it also runs when the fetch is skipped.
 */
package com.welberia.ebible.usertasks;

import com.welberia.ebible.BibleNavigation;
import com.welberia.ebible.CustomApplication;
import com.welberia.ebible.Question;
import com.welberia.ebible.User;
import com.welberia.ebible.database.QuestionsDatabase;
import com.welberia.ebible.httpclients.JsonClient;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChapterQuestionsTask extends Task {

	String start_book;
	TaskResults<JSONObject> result_ = new TaskResults<JSONObject>();
	int start_verse_id, end_verse_id;
	public String book;
	public int chapter;
	private boolean forceUpdate;

	@Override
	public TaskResults<?> call() throws Exception {
		if (canFetch())
		{
			String url = URLMaker.getChapterQuestionURL(start_verse_id, end_verse_id);

			String resultString = JsonClient.SendHttpGet(url);

			// The cast throws ClassCastException for any other runnable type, and it is reached
			// only when a fetch goes ahead.
			BibleNavigation.UpdateQuestionssRunnable runnable = ((BibleNavigation.UpdateQuestionssRunnable)result_.getRunnable());
			runnable.setState(true);
			if (resultString == null) {
				runnable.setState(false);
				result_.setErrorCode(0);
			}else 
			{
				JSONObject root = new JSONObject(resultString);

				JSONArray array  = root.getJSONArray("questions");


				// Deleting the range before inserting makes the stored set match the server's, so
				// an empty array leaves the range with no questions.
				QuestionsDatabase.getInstance().deleteQuestionsForRange(start_verse_id, end_verse_id);

				for (int i = 0; i < array.length(); i++)
				{
					// Each entry wraps its fields in a "question" object. A missing required field
					// throws JSONException out of call, which the executor gets as an
					// ExecutionException, so it posts nothing.
					JSONObject questItem = array.getJSONObject(i).getJSONObject("question");
					Question quest = new Question();

					// Update the time in which we last received this question
					SimpleDateFormat formater = new SimpleDateFormat("yyyyMMddHHmmssSS");
					// Uses the same pattern that canFetch parses, with a new stamp taken for each
					// question as it is built.
					quest.last_updated_date = formater.format(new Date());

					// Optional integer fields keep their default when missing
					quest.anonymous = questItem.getBoolean("anonymous")?1:0; 
					quest.approved = questItem.getBoolean("approved")?1:0;
					quest.book = questItem.getString("book");
					quest.category = questItem.getString("category");
					quest.content = questItem.getString("content");
					quest.created_at = questItem.getString("created_at");
					quest.end_verse_id = questItem.getInt("end_verse_id");
					quest.featured = questItem.getString("featured");
					quest.featured_email_sent = questItem.getString("featured_email_sent");
					quest.featured_emailed = questItem.getString("featured_emailed");
					quest.featured_updated_at = questItem.getString("featured_updated_at");
					try{quest.flag = questItem.getInt("flag");}catch(JSONException ex){}
					quest.flag_time = questItem.getString("flag_time");
					try{quest.gq_article_id = questItem.getInt("gq_article_id");}catch(JSONException ex){}
					quest.id = questItem.getInt("id");
					try{quest.parent_id = questItem.getInt("parent_id");}catch(JSONException ex){}	
					try{quest.rating = questItem.getInt("rating");}catch(JSONException ex){}		
					try{quest.chapter = questItem.getInt("chapter");}catch(JSONException ex){}	
					quest.rating_history = questItem.getString("rating_history");
					try{quest.section_id = questItem.getInt("section_id");}catch(JSONException ex){}	
					try{quest.spam_count = questItem.getInt("spam_count");}catch(JSONException ex){}	
					quest.spam_history = questItem.getString("spam_history");
					quest.start_verse_id = questItem.getInt("start_verse_id");
					quest.title = questItem.getString("title");
					quest.translation = questItem.getString("translation");
					quest.updated_at = questItem.getString("updated_at");
					quest.user_id = questItem.getInt("user_id");

					QuestionsDatabase.getInstance().insertQuestion(quest);
				}
			}
		}		
		return result_;
	}

	/**
	 * Returns true at once when forced. Otherwise it returns false if the range was stamped less
	 * than ten minutes ago or the user's book or chapter differs from this task's.
	 */
	boolean canFetch() {
		if (forceUpdate == false)
		{		
			User user = CustomApplication.getUser_2();

			String strDate = QuestionsDatabase.getInstance().lastUpdateDateForRange(start_verse_id, end_verse_id);
			SimpleDateFormat formater = new SimpleDateFormat("yyyyMMddHHmmssSS");

			// Skip if this range was updated in the last 10 minutes
			if(strDate != null){
				Date updatedDate;
				try {
					// Example: a stamp five minutes old gives 300000 ms, which is below 600000, so
					// there is no fetch. An unparsable stamp prints its trace and falls through to
					// the book check.
					updatedDate = formater.parse(strDate);
					Date nowDate = new Date();
					if ((nowDate.getTime() - updatedDate.getTime()) < (10 * 60 * 1000))
						return false;
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}

			// Now check book and chapter user is viewing
			if (user.book.compareToIgnoreCase(book) != 0 || user.chapter != chapter)
				return false;
		}
		
		return true;
	}

	/**
	 * The error code starts at 1 and forceUpdate at false; setForceUpdate must be called before
	 * the task runs to have any effect.
	 */
	public ChapterQuestionsTask(int start, int end, String b, int c, Runnable run) {
		this.result_.setTaskType(16);
		result_.setRunnable(run);
		result_.setErrorCode(1);
		start_verse_id = start;
		end_verse_id = end;
		book = b;
		chapter = c;
		forceUpdate = false;
	}

	public void setForceUpdate(boolean force) {
		this.forceUpdate  = force;
	}

}
