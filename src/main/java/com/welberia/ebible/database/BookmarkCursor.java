/*
 * Wraps a query result over the bookmarks table so each row can be read by column name or turned
 * into a Bookmark. It also holds the table's schema and the two queries run against it. The nested
 * Factory is passed to rawQueryWithFactory so the returned cursor is of this type, which is what
 * lets callers cast it. The getters read the row the cursor sits on, so a move such as moveToFirst
 * must succeed before they are called.
 */
package com.welberia.ebible.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import com.welberia.ebible.Bookmark;

public class BookmarkCursor extends SQLiteCursor
{
	private BookmarkCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String table, SQLiteQuery query) {
		super(db, driver, table, query);
	}

	public static class Factory implements SQLiteDatabase.CursorFactory
	{

		@Override
		public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String table, SQLiteQuery query) {

			return new BookmarkCursor(db, driver, table, query);
		}		
	}

	//Sql definitions
	public static final String TABLE_NAME = "bookmarks";

	/**
	 * SQLite fills in _id on insert, while id holds the bookmark's own id as a separate value.
	 */
	public static final String CREATE_SQL = "CREATE TABLE "
			+ TABLE_NAME + " ( "
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "id INTEGER, "
			+ "type TEXT, "
			+ "title TEXT, "
			+ "book TEXT, "
			+ "chapter INTEGER, "
			+ "section_id INTEGER, "
			+ "verse INTEGER, "
			+ "pending_status INTEGER "
			+ ")";


	/**
	 * Bookmarks are matched by book and chapter only, so if several rows share them the query
	 * returns all of them.
	 */
	public static final String SELECT_BOOKMARK_SQL = "SELECT * FROM " + TABLE_NAME + " WHERE book = ? AND chapter = ?;";

	public static final String SELECT_ALL_ASC_SQL = "SELECT * FROM " + TABLE_NAME + " ORDER BY _id ASC;";



	public long getId(){
		// Each getter resolves its column by name on every call and throws
		// IllegalArgumentException if the column is absent from the result.
		return getLong(getColumnIndexOrThrow("_id"));
	} 

	public long getBookmarkId(){
		return getLong(getColumnIndexOrThrow("id"));
	} 


	public String getType(){
		return getString(getColumnIndexOrThrow("type"));
	} 

	public String getTitle(){
		return getString(getColumnIndexOrThrow("title"));
	} 


	public String getBook(){
		return getString(getColumnIndexOrThrow("book"));
	}

	public Integer getChapter(){
		return getInt(getColumnIndexOrThrow("chapter"));		
	}


	public Integer getSectionId(){
		return getInt(getColumnIndexOrThrow("section_id"));		
	}

	public Integer getVerse(){
		return getInt(getColumnIndexOrThrow("verse"));		
	}

	public Integer getPendingStatus(){
		return getInt(getColumnIndexOrThrow("pending_status"));		
	}

	/**
	 * Copies every column except _id into a new Bookmark, so the row key is not carried over.
	 */
	public Bookmark getBookmark(){
		Bookmark bookmark = new Bookmark();

		bookmark.id = getBookmarkId();
		bookmark.type = getType();
		bookmark.title = getTitle();
		bookmark.book = getBook();
		bookmark.chapter = getChapter();
		bookmark.section_id = getSectionId();
		bookmark.verse = getVerse();
		bookmark.pending_status = getPendingStatus();

		return bookmark;
	}


}
