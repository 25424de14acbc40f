/*
 * Stores question records in a SQLite table and reads them back by ranges of verse ids. The
 * singleton only holds the database connection and keeps no cache, so every call goes straight to
 * the table. Writes turn a Question into column values with getContentValues. Reads go through
 * QuestionCursor, a typed cursor built by its Factory, and readQuestionFromCursor copies one row
 * into a new Question. Updates and deletes match rows on the id column, while range queries and
 * the range delete match only on start_verse_id.
 */
package com.welberia.ebible.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import com.welberia.ebible.CustomApplication;
import com.welberia.ebible.Question;

import java.util.ArrayList;

public class QuestionsDatabase {
	
	/**
	 * Connection from CustomApplication.openDataBase, opened once when the singleton is built.
	 */
	private SQLiteDatabase db;
	public final static String TABLE_NAME = "questions";
	/**
	 * The id column has no key or unique constraint, so the table itself does nothing to stop two
	 * rows from sharing an id.
	 */
	public final static String CREATE_SQL = "CREATE TABLE " + TABLE_NAME + " ( " +
		"last_updated_date TEXT, " +
		"anonymous INTEGER, " +
		"approved INTEGER, " +
		"book TEXT, " +
		"category TEXT, " +
		"content TEXT, " +
		"created_at TEXT, " +
		"end_verse_id INTEGER, " +
		"featured TEXT, " +
		"featured_email_sent TEXT, " +
		"featured_emailed TEXT, " +
		"featured_updated_at TEXT, " +
		"flag INTEGER, " +
		"flag_time TEXT, " +
		"gq_article_id INTEGER, " +
		"id INTEGER, " +
		"parent_id INTEGER, " +
		"rating INTEGER, " +
		"chapter INTEGER, " +
		"rating_history TEXT, " +
		"section_id INTEGER, " +
		"spam_count INTEGER, " +
		"spam_history TEXT, " +
		"start_verse_id INTEGER, " +
		"title TEXT, " +
		"translation TEXT, " +
		"updated_at TEXT, " +
		"user_id INTEGER " +
		" )";
	
	/**
	 * Both bounds are inclusive and only start_verse_id is tested: for the range 1001 to 1030, a
	 * question starting at 1030 matches even if it ends later, and one starting at 1031 does not.
	 */
	public final static String SELECT_QUESTIONS_FOR_RANGE = "SELECT * FROM " + TABLE_NAME + " WHERE (? <= start_verse_id AND start_verse_id <= ?)";
	/**
	 * Same range test, but it keeps only the row with the largest start_verse_id, for example 1030
	 * out of rows starting at 1005 and 1030.
	 */
	public final static String SELECT_A_QUESTION_FOR_RANGE = "SELECT * FROM " + TABLE_NAME + " WHERE (? <= start_verse_id AND start_verse_id <= ?) ORDER BY start_verse_id DESC LIMIT 1";
	/**
	 * Exact match on both ends, unlike the range queries, which ignore end_verse_id.
	 */
	public final static String SELECT_CHAPTER_QUESTIONS = "SELECT * FROM " + TABLE_NAME + " WHERE (start_verse_id = ? AND end_verse_id = ?)";
			
	/**
	 * Holds no state besides the connection, so dropping it in releaseObject costs only the
	 * reopening of the database on the next getInstance.
	 */
	private static QuestionsDatabase instance = null;

	public static QuestionsDatabase getInstance() {
		if (instance == null) {
			instance = new QuestionsDatabase();
		}
		return instance;
	}

	/**
	 * No data is loaded here; every method below queries or writes the table directly.
	 */
	private QuestionsDatabase() {
		db = CustomApplication.openDataBase();
	}	
	
	
	/**
	 * Always returns true and does not check for an existing row with the same id, so calling it
	 * twice for one question stores two rows.
	 */
	public boolean insertQuestion(Question quest) {		    
	    // insert into database
		ContentValues initialValues = getContentValues(quest);
		db.insert(TABLE_NAME, null, initialValues);
        return true;
	}
	
	/**
	 * Every row whose id matches is overwritten with all of the question's columns; if no row
	 * matches, nothing is written.
	 */
	public void updateQuestion(Question quest) {
		ContentValues initialValues = getContentValues(quest);
		db.update(TABLE_NAME, initialValues, "id = ?", new String[] { Integer.toString(quest.id) });		
	}
		
	/**
	 * Matches on id only, so all rows that share this question's id are removed.
	 */
	public void deleteQuestion(Question quest) {
		String[] whereArgs = { Integer.toString(quest.id) };
		db.delete(TABLE_NAME, "id = ?", whereArgs);
	}	
	
	/**
	 * Uses the same inclusive test on start_verse_id as SELECT_QUESTIONS_FOR_RANGE, so it deletes
	 * exactly the rows getQuestionsForRange would return for the same bounds.
	 */
	public void deleteQuestionsForRange(int start_verse_id, int end_verse_id) {		
		String[] whereArgs = { Integer.toString(start_verse_id), Integer.toString(end_verse_id) };
		db.delete(TABLE_NAME, "(? <= start_verse_id AND start_verse_id <= ?)", whereArgs);
	}	
	
	/**
	 * Returns the last_updated_date of the question in the range with the highest start_verse_id,
	 * or null when the range has no questions.
	 */
	public String lastUpdateDateForRange(int start_verse_id, int end_verse_id) {		
		QuestionCursor cursor = (QuestionCursor)db.rawQueryWithFactory(
	        	new QuestionCursor.Factory(), SELECT_A_QUESTION_FOR_RANGE,
	            new String[] { Integer.toString(start_verse_id), Integer.toString(end_verse_id) }, null);

		cursor.moveToFirst();
		// The cursor is closed in both branches before the method returns.
		if(cursor.getCount() > 0) {			
			Question quest = readQuestionFromCursor(cursor);
			cursor.close();
			return quest.last_updated_date;
		} else {
			cursor.close();
			return null;
		}
	}
	
	public void deleteAll() {		        
		db.delete(TABLE_NAME, null, null);			
	}
	
	/**
	 * Returns an empty list, never null, when no question starts inside the range; order is
	 * whatever SQLite returns, since the query has no ORDER BY.
	 */
	public ArrayList<Question> getQuestionsForRange(int start_verse_id, int end_verse_id) {		
		ArrayList<Question> questions = new ArrayList<Question>();
		QuestionCursor cursor = (QuestionCursor)db.rawQueryWithFactory(
	        	new QuestionCursor.Factory(), SELECT_QUESTIONS_FOR_RANGE,
	            new String[] { Integer.toString(start_verse_id), Integer.toString(end_verse_id) }, null);

		cursor.moveToFirst();
		// The loop is bounded by getCount, so an empty result skips it even though moveToFirst
		// failed.
		for (int i = 0; i < cursor.getCount(); i++) {
			Question item = readQuestionFromCursor(cursor);
			questions.add(item);
			cursor.moveToNext();
		}

		cursor.close();
		return questions;
	}
	
	/**
	 * Reads the current row only; callers must position the cursor first. Each column is fetched
	 * by name, so the order of the assignments does not matter.
	 */
	private Question readQuestionFromCursor(QuestionCursor cursor) {
		Question quest = new Question();
		quest.last_updated_date = cursor.getLastUpdatedDate();
		quest.anonymous = cursor.getAnonymous();
		quest.approved = cursor.getApproved();
		quest.book = cursor.getBook();
		quest.category = cursor.getCategory();
		quest.content = cursor.getContent();
		quest.created_at = cursor.getCreatedAt();
		quest.end_verse_id = cursor.getEndVerseId();
		quest.featured = cursor.getFeatured();
		quest.featured_email_sent = cursor.getFeaturedEmailSent();
		quest.featured_emailed = cursor.getFeaturedEmailed();
		quest.featured_updated_at = cursor.getFeaturedUpdatedAt();
		quest.flag = cursor.getFlag();
		quest.flag_time = cursor.getFlagTime();
		quest.gq_article_id = cursor.getGqArticleId();
		quest.id = cursor.getId();
		quest.parent_id = cursor.getParentId();
		quest.rating = cursor.getRating();
		quest.chapter = cursor.getChapter();
		quest.rating_history = cursor.getRatingHistory();
		quest.section_id = cursor.getSectionId();
		quest.spam_count = cursor.getSpamCount();
		quest.spam_history = cursor.getSpamHistory();
		quest.start_verse_id = cursor.getStartVerseId();
		quest.title = cursor.getTitle();
		quest.translation = cursor.getTranslation();
		quest.updated_at = cursor.getUpdatedAt();
		quest.user_id = cursor.getUserId();			
					
		return quest;
	}	
	
	/**
	 * Keys must match the column names in CREATE_SQL; a key with no matching column makes the
	 * insert or update fail.
	 */
	private ContentValues getContentValues(Question quest) {
		ContentValues updateValues = new ContentValues();
		
		updateValues.put("last_updated_date", quest.last_updated_date);
		updateValues.put("anonymous", quest.anonymous);
		updateValues.put("approved", quest.approved);
		updateValues.put("book", quest.book);
		updateValues.put("category", quest.category);
		updateValues.put("content", quest.content);
		updateValues.put("created_at", quest.created_at);
		updateValues.put("end_verse_id", quest.end_verse_id);
		updateValues.put("featured", quest.featured);
		updateValues.put("featured_email_sent", quest.featured_email_sent);
		updateValues.put("featured_emailed", quest.featured_emailed);
		updateValues.put("featured_updated_at", quest.featured_updated_at);
		updateValues.put("flag", quest.flag);
		updateValues.put("flag_time", quest.flag_time);
		updateValues.put("gq_article_id", quest.gq_article_id);
		// This id is the value updateQuestion and deleteQuestion later match on.
		updateValues.put("id", quest.id);
		updateValues.put("parent_id", quest.parent_id);
		updateValues.put("rating", quest.rating);
		updateValues.put("chapter", quest.chapter);
		updateValues.put("rating_history", quest.rating_history);
		updateValues.put("section_id", quest.section_id);
		updateValues.put("spam_count", quest.spam_count);
		updateValues.put("spam_history", quest.spam_history);
		updateValues.put("start_verse_id", quest.start_verse_id);
		updateValues.put("title", quest.title);
		updateValues.put("translation", quest.translation);
		updateValues.put("updated_at", quest.updated_at);
		updateValues.put("user_id", quest.user_id);					
		
		return updateValues;
	}
	
	private static class QuestionCursor extends SQLiteCursor {        
        /**
         * Handed to rawQueryWithFactory so the returned cursor is a QuestionCursor and the casts
         * in the query methods succeed.
         */
        public static class Factory implements SQLiteDatabase.CursorFactory {
			@Override
			public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver masterQuery,
					String editTable, SQLiteQuery query) {
				return new QuestionCursor(db, masterQuery, editTable, query);
			}
        }

    	private QuestionCursor(SQLiteDatabase db, 
    			SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
            super(db, driver, editTable, query);
        }

    	/**
    	 * Each getter looks up its column by name on every call; getColumnIndexOrThrow throws
    	 * IllegalArgumentException if the result lacks that column.
    	 */
    	public String getLastUpdatedDate() {
        	return getString(getColumnIndexOrThrow("last_updated_date"));
        }
    	
    	public int getAnonymous() {
        	return getInt(getColumnIndexOrThrow("anonymous"));
        }
    	
    	public int getApproved() {
        	return getInt(getColumnIndexOrThrow("approved"));
        }    
    	
    	public String getBook() {
        	return getString(getColumnIndexOrThrow("book"));
        }
    	
    	public String getCategory() {
        	return getString(getColumnIndexOrThrow("category"));
        }    
    	
    	public String getContent() {
        	return getString(getColumnIndexOrThrow("content"));
        }
    	
    	public String getCreatedAt() {
        	return getString(getColumnIndexOrThrow("created_at"));
        }
    	
    	public int getEndVerseId() {
        	return getInt(getColumnIndexOrThrow("end_verse_id"));
        }
    	
    	public String getFeatured() {
        	return getString(getColumnIndexOrThrow("featured"));
        }    
    	
    	public String getFeaturedEmailSent() {
        	return getString(getColumnIndexOrThrow("featured_email_sent"));
        }
    	
    	public String getFeaturedEmailed() {
        	return getString(getColumnIndexOrThrow("featured_emailed"));
        }
    	
    	public String getFeaturedUpdatedAt() {
        	return getString(getColumnIndexOrThrow("featured_updated_at"));
        }
    	
    	public int getFlag() {
        	return getInt(getColumnIndexOrThrow("flag"));
        }    
    	
    	public String getFlagTime() {
        	return getString(getColumnIndexOrThrow("flag_time"));
        }
    	
    	public int getGqArticleId() {
        	return getInt(getColumnIndexOrThrow("gq_article_id"));
        }
    	
    	/**
    	 * Numeric columns are read with getInt, so a NULL value comes back as 0 rather than as a
    	 * missing value.
    	 */
    	public int getId() {
        	return getInt(getColumnIndexOrThrow("id"));
        }    
    	
    	public int getParentId() {
        	return getInt(getColumnIndexOrThrow("parent_id"));
        }
    	public int getRating() {
        	return getInt(getColumnIndexOrThrow("rating"));
        }
    	public int getChapter() {
        	return getInt(getColumnIndexOrThrow("chapter"));
        }    
    	
    	public String getRatingHistory() {
        	return getString(getColumnIndexOrThrow("rating_history"));
        }
    	
    	public int getSectionId() {
        	return getInt(getColumnIndexOrThrow("section_id"));
        }
    	
    	public int getSpamCount() {
        	return getInt(getColumnIndexOrThrow("spam_count"));
        }    
    	
    	public String getSpamHistory() {
        	return getString(getColumnIndexOrThrow("spam_history"));
        }
    	
    	public int getStartVerseId() {
        	return getInt(getColumnIndexOrThrow("start_verse_id"));
        }
    	
    	public String getTitle() {
        	return getString(getColumnIndexOrThrow("title"));
        }    
    	
    	public String getTranslation() {
        	return getString(getColumnIndexOrThrow("translation"));
        }
    	
    	public String getUpdatedAt() {
        	return getString(getColumnIndexOrThrow("updated_at"));
        }
    	
    	public int getUserId() {
        	return getInt(getColumnIndexOrThrow("user_id"));
        }
    	
	}
	
	/**
	 * Clearing the reference makes the next getInstance build a new instance, which opens the
	 * database again through CustomApplication.
	 */
	public static void releaseObject() {
	   	 if(instance != null) {
	   		 instance = null;
	   	 }
	}
	
}
