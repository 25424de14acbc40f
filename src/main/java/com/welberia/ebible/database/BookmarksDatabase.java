/*
 * Holds one shared handle to the app database and runs all bookmark reads and writes against the
 * bookmarks table through it. Lookups by book and chapter use BookmarkCursor's query and factory
 * and close their cursor before returning. getBookmarks instead hands an open cursor back to the
 * caller. releaseObject only drops the shared instance, so the next getInstance opens the database
 * again.
 */
package com.welberia.ebible.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welberia.ebible.Bookmark;
import com.welberia.ebible.CustomApplication;

public class BookmarksDatabase {

    private static BookmarksDatabase instance = null;
    private SQLiteDatabase db;

    // Private constructor to disable external instantiation
    private BookmarksDatabase() {
        db = CustomApplication.openDataBase();
    }

    /**
     * Creates the instance on the first call and returns the same one until releaseObject clears
     * it.
     */
    public static BookmarksDatabase getInstance() {
        if (instance == null) {
            instance = new BookmarksDatabase();
        }
        return instance;
    }

    
    //===================================
    // BOOKMARKS
    //	  
    public void insertBookmark(Bookmark bookmark){
		
		ContentValues initialValues = getBookMarkContentValues(bookmark);
		// The values leave out _id, so SQLite assigns the next autoincrement key.
		db.insert(BookmarkCursor.TABLE_NAME, null, initialValues);		

    }    
    
    public void deleteBookMark(String book, int chapter){

    	String selectStatement = "book = ? AND chapter = ?";
    	String[] selectArgs = new String[]{book, Integer.toString (chapter) };   
    	// Removes every row for the book and chapter, however many there are; the chapter is bound
    	// as a string argument.
    	db.delete(BookmarkCursor.TABLE_NAME, selectStatement, selectArgs);
    }
    
    
    public Bookmark getBookMark(String book, int chapter){    

    	BookmarkCursor cursor  = (BookmarkCursor) db.rawQueryWithFactory(
    			new BookmarkCursor.Factory(), 
    			BookmarkCursor.SELECT_BOOKMARK_SQL, 
    			new String[]{book, Integer.toString (chapter)}, null);
    	 
    	cursor.moveToFirst();
    	
    	Bookmark bookmark = null;
    	// The row count, not the result of moveToFirst, decides whether a bookmark exists. With
    	// several matches only the first row is returned, and with none the result is null.
    	if(cursor.getCount() > 0){
        	bookmark = cursor.getBookmark();
    	}
    	cursor.close();
    	
    	return bookmark;
    }
    
    
    /**
     * Only the bookmark's book and chapter are checked; fields such as verse or type play no part.
     */
    public boolean isBookMarked(Bookmark bookmark){
    	
    	BookmarkCursor cursor  = (BookmarkCursor) db.rawQueryWithFactory(
    			new BookmarkCursor.Factory(), 
    			BookmarkCursor.SELECT_BOOKMARK_SQL, 
    			new String[]{bookmark.book, Integer.toString( bookmark.chapter)}, null);
    	      	
    	cursor.moveToFirst();
    	
    	boolean isBookmarked = cursor.getCount() > 0;
    	cursor.close();
    	
    	return isBookmarked;
    }
    
    public boolean isBookMarked(String book, int chapter){
    	
    	BookmarkCursor cursor  = (BookmarkCursor) db.rawQueryWithFactory(
    			new BookmarkCursor.Factory(), 
    			BookmarkCursor.SELECT_BOOKMARK_SQL, 
    			new String[]{book, Integer.toString(chapter)}, null);
    	      	
    	cursor.moveToFirst();
    	
    	boolean isBookmarked = cursor.getCount() > 0;
    	cursor.close();
    	
    	return isBookmarked;
    }

    public BookmarkCursor getBookmarks(){

    	BookmarkCursor cursor  = (BookmarkCursor) db.rawQueryWithFactory(
    				new BookmarkCursor.Factory(), 
    				BookmarkCursor.SELECT_ALL_ASC_SQL, 
    				null, null);
		
		// Returns null for an empty table. Otherwise it returns an open cursor already on the
		// first row, and the caller must close it.
		if(cursor == null) return null;
		
		if(!cursor.moveToFirst()) {
			cursor.close();
			return null;
		}
		return cursor;  
    }
    
    public int getBookmarksCount(){

    	int count = 0;
    	
    	String quare =  "SELECT count(*) FROM " + BookmarkCursor.TABLE_NAME;
    	Cursor cursor = db.rawQuery(quare, null);
    	if (cursor != null) {
    		if (!cursor.moveToFirst()) {
    			cursor.close();
    		} else{
    			// count(*) is read as a string and parsed, so three rows give "3" and return 3. If
    			// no row comes back, the method falls back to 0.
    			String cntStr = cursor.getString(0);
    			cursor.close();
    			return Integer.parseInt(cntStr);
    		}
    	}
    	
    	return count;
    }
    
    private ContentValues getBookMarkContentValues(Bookmark bookmark) {
    	
        ContentValues updateValues = new ContentValues();

        updateValues.put("id", bookmark.id);
        updateValues.put("type", bookmark.type);
        updateValues.put("title", bookmark.title);
        updateValues.put("book", bookmark.book);
        updateValues.put("chapter", bookmark.chapter);
        updateValues.put("section_id", bookmark.section_id);        
        updateValues.put("verse", bookmark.verse);
        updateValues.put("pending_status", bookmark.pending_status);

        return updateValues;
    }
    
    public void deleteAll(){

    	db.delete(BookmarkCursor.TABLE_NAME, null, null);
    }
    
    /**
     * Only the reference is cleared; the database handle is not closed here.
     */
    public static void releaseObject() {
		if(instance != null) {
			instance = null;
		}
	}
    
}
