/*
 * Holds the one writable SQLite database for explain data and its FTS3 tables: two commentary
 * tables, three Strong's tables and four dictionary tables. getInstance builds the object on first
 * use, and its private constructor opens the database through the nested helper, whose onCreate
 * runs the create statements when the file is new. The insert methods build ContentValues with the
 * column names defined here and add one row each. The query methods return a cursor already on its
 * first row, or null when nothing matched. close releases the helper and clears the singleton, so
 * the next getInstance opens the database again.
 */
package com.welberia.ebible.explain.parsers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQuery;

import com.welberia.ebible.CustomApplication;

public class CreateExplainDataBase {
	/**
	 * Set in the constructor and cleared by close.
	 */
	CreateExplainDataBaseHelper openHelper = null;

	public static final String MATTHEW_HENRY_TABLE_NAME = "matthew_henry_commentaries";
	public static final String CRITICAL_TABLE_NAME = "critical_commentaries";
	public static final String STRONG_TABLE_NAME = "strongs";
	public static final String STRONG_MEANING_TABLE_NAME = "strongs_meanings";
	public static final String STRONG_PAIRS_TABLE_NAME = "strong_pairs";// virtual table
    public static final String FTS_EASTONS_BIBLE_VIRTUAL_TABLE = "eastons_bible_dictionary";
    public static final String FTS_NAVES_BIBLE_VIRTUAL_TABLE = "naves_bible_dictionary";
    public static final String FTS_SMITHS_BIBLE_VIRTUAL_TABLE = "smiths_bible_dictionary";
    public static final String FTS_TORREYS_BIBLE_VIRTUAL_TABLE = "torrey_bible_dictionary";

	/**
	 * rowid is the implicit row id of an FTS3 table, so the ID keys name it instead of a declared
	 * column.
	 */
	public static final String KEY_COMMENTARY_ID = "rowid";
	public static final String KEY_COMMENTARY_BOOK = "book";
	public static final String KEY_COMMENTARY_CHAPTER = "chapter";
	public static final String KEY_COMMENTARY_TITLE = "title";
	public static final String KEY_COMMENTARY_START_VERSE = "start_verse";
	public static final String KEY_COMMENTARY_END_VERSE = "end_verse";
	public static final String KEY_COMMENTARY_COMMENTARY = "commentary";

	public static final String KEY_STRONG_ID = "rowid";
	public static final String KEY_STRONG_CODE = "code";
	public static final String KEY_STRONG_WORD = "word";

	public static final String KEY_DICTIONARY_ID = "rowid";
	public static final String KEY_DICTIONARY_WORD = "word";
	public static final String KEY_DICTIONARY_MEANING = "meaning";
	public static final String KEY_DICTIONARY_MEANING_SHORT = "meaning_short";
	
	/**
	 * Created on first use by getInstance and reset by close.
	 */
	private static CreateExplainDataBase instance = null;

	public static CreateExplainDataBase getInstance() {
		if (instance == null) {
			instance = new CreateExplainDataBase();
		}
		return instance;
	}

	// These constants are for database operations
	public static final String CREATE_STRONGS_TABLE_SQL = "CREATE VIRTUAL TABLE "
			+ STRONG_TABLE_NAME + " USING fts3 (verse_id INTEGER, strong TEXT  )";

	public static final String CREATE_STRONGS_MEANINGS_TABLE_SQL = "CREATE VIRTUAL TABLE "
		+ STRONG_MEANING_TABLE_NAME + " USING fts3 (" + KEY_STRONG_CODE + " TEXT, "
		+ "language" + " TEXT, " + KEY_STRONG_WORD + " TEXT, " + "pronunciation TEXT, " + "meaning TEXT  )";

	public static final String CREATE_PAIRS_TABLE_SQL = "CREATE VIRTUAL TABLE " + STRONG_PAIRS_TABLE_NAME + " USING fts3 ("
			+ KEY_STRONG_WORD + " TEXT, " + KEY_STRONG_CODE + " TEXT  )";

	/**
	 * All commentary tables share this one layout, built for each name, so the two commentary
	 * tables differ only in name; insertCommentaryToCache and getWordMatchesInCommentary rely on
	 * these column names.
	 */
	public String getCommentaryCreateSQL(String table_name) {
		String create_commentary_sql = "CREATE VIRTUAL TABLE " + table_name + " USING fts3 ("
				+ KEY_COMMENTARY_BOOK + " TEXT, "
				+ KEY_COMMENTARY_CHAPTER + " INTEGER, "
				+ KEY_COMMENTARY_TITLE + " TEXT, "
				+ KEY_COMMENTARY_START_VERSE + " INTEGER, "
				+ KEY_COMMENTARY_END_VERSE + " INTEGER, "
				+ KEY_COMMENTARY_COMMENTARY + " TEXT  )";
		return create_commentary_sql;
	}


	/**
	 * Dictionary tables declare the untyped columns word, meaning and meaning_short, which
	 * addWord, getRowBYId and getWordMatches use by name.
	 */
	public String getDictionaryCreateSQL(String table_name) {
		String create_dictionary_sql =
				"CREATE VIRTUAL TABLE " + table_name + " USING fts3 ("
						+ KEY_DICTIONARY_WORD + ", "
						+ KEY_DICTIONARY_MEANING + ", "
						+ KEY_DICTIONARY_MEANING_SHORT
						+ ");";
		return create_dictionary_sql;
	}
	
	/**
	 * Getting the writable database here creates the file and its tables on first run through
	 * CreateExplainDataBaseHelper.onCreate.
	 */
	private CreateExplainDataBase() {
		if(openHelper == null) {
			openHelper = new CreateExplainDataBaseHelper(CustomApplication.getAppContext());
		}
		db = openHelper.getWritableDatabase();
		db.setLockingEnabled(true);
	}
    
	/**
	 * Called from CommentaryParser.addCommentary; table_name chooses which commentary table gets
	 * the row.
	 */
	public void insertCommentaryToCache(String table_name, String book, int chapter,
			String title, int start_verse, int end_verse, String commentary) {
		ContentValues initialValues = getCommnetaryContentValues(
				book, chapter, title, start_verse, end_verse, commentary);
        db.insert(table_name, null, initialValues);
	}
	
	public void insertStrongsToCache(int verse, String strongs) {
		ContentValues initialValues = getStrongsContentValues(verse, strongs);
        db.insert(STRONG_TABLE_NAME, null, initialValues);
	}

	public void insertStrongMenaingToCache(String code, String language,
	String word, String pronunciation, String meaning) {
		ContentValues initialValues = getStrongMeaningContentValues(
			code, language, word, pronunciation, meaning);
    	db.insert(STRONG_MEANING_TABLE_NAME, null, initialValues);
	}


	private ContentValues getCommnetaryContentValues(String book, int chapter, String title, int start_verse, int end_verse, String commentary) {
		ContentValues updateValues = new ContentValues();
		
		// Assign values for each row.
		updateValues.put(KEY_COMMENTARY_BOOK, book);
		updateValues.put(KEY_COMMENTARY_CHAPTER, chapter);
		updateValues.put(KEY_COMMENTARY_TITLE, title);
		updateValues.put(KEY_COMMENTARY_START_VERSE, start_verse);
		updateValues.put(KEY_COMMENTARY_END_VERSE, end_verse);
		updateValues.put(KEY_COMMENTARY_COMMENTARY, commentary);
		
		return updateValues;
	}
	
	private ContentValues getStrongsPairContentValues(String word, String code) {
		ContentValues updateValues = new ContentValues();
		
		updateValues.put(KEY_STRONG_WORD, word);
		updateValues.put(KEY_STRONG_CODE, code);
		
		return updateValues;
	}
	
	private ContentValues getStrongsContentValues(int verse, String strongs) {
		ContentValues updateValues = new ContentValues();
		
		// Assign values for each row.
		updateValues.put("verse_id", verse);
		updateValues.put("strong", strongs);
		
		return updateValues;
	}

	private ContentValues getStrongMeaningContentValues(String code, String language,
	String word, String pronunciation, String meaning) {
		ContentValues updateValues = new ContentValues();
		// Assign values for each row.
		updateValues.put("code", code);
		updateValues.put("language", language);
		updateValues.put("word", word);
		updateValues.put("pronunciation", pronunciation);
		updateValues.put("meaning", meaning);

		return updateValues;
	}
    
	/**
	 * Returns the new rowid from SQLiteDatabase.insert, or -1 when the insert fails.
	 */
	public long addWord(String table_name, String word, String meaning, String meaning_short) {
		ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_DICTIONARY_WORD, word);
        initialValues.put(KEY_DICTIONARY_MEANING, meaning);
        initialValues.put(KEY_DICTIONARY_MEANING_SHORT, meaning_short);

        return db.insert(table_name, null, initialValues);
	}
    
    /**
     * rowId is bound as a string parameter against the FTS rowid. The cursor holds the four
     * dictionary columns and is on its first row, or is null when no row has that id; the caller
     * closes a cursor that isn't null.
     */
    public Cursor getRowBYId(String table_name, String rowId) {
        Cursor cursor = null;
        String selection = "rowid = ?";
        String[] selectionArgs = {rowId};

        String[] columns = {KEY_DICTIONARY_ID, 
                KEY_DICTIONARY_WORD,
                KEY_DICTIONARY_MEANING,
                KEY_DICTIONARY_MEANING_SHORT};
        cursor = db.query(table_name, columns,
                selection, selectionArgs, null, null, null);

        if (cursor != null) {
            if (!cursor.moveToFirst()) {
                cursor.close();
                cursor = null;
            }
        }

        return cursor;
    }
    
    /**
     * Quoting the word makes it an FTS phrase query, so MATCH finds rows whose word column
     * contains that phrase, not only rows equal to it. The loop then compares each row's code with
     * code, ignoring case. Once a cursor exists, it is closed before every return.
     */
    public boolean isPairExist(String tbl_name, String word, String code) {
        
    	String selection = KEY_STRONG_WORD + " MATCH ?";
        String[] selectionArgs = {"\"" + word + "\""};
        
        String[] columns = {KEY_STRONG_CODE};
        Cursor cursor = db.query(tbl_name, columns,
                selection, selectionArgs, null, null, null);
        
        if (cursor == null) {
        	return false;
        } else if (cursor.moveToFirst()) {
        	for(int i = 0; i < cursor.getCount(); i++) {
        		cursor.moveToPosition(i);
        		String entryCode = cursor.getString(0);
        		if(entryCode.equalsIgnoreCase(code)) {
        			cursor.close();
        			return true;
        		}
        	}
        	cursor.close();
        	return false;
        }
        cursor.close();
        return false;
    }

    public void insertPair(String tbl_name, String word, String code) {
		ContentValues initialValues = 
				getStrongsPairContentValues(word, code);
        db.insert(tbl_name, null, initialValues);
    }

    /**
     * Quoting the query makes it an FTS phrase, so a query of several words matches only those
     * words in that order. The cursor holds id, word, meaning and meaning_short, or is null when
     * nothing matches.
     */
    public Cursor getWordMatches(String tbl_name, String query) {
        Cursor cursor = null;
        String selection = KEY_DICTIONARY_WORD + " MATCH ?";
        String[] selectionArgs = {"\"" + query + "\""};
        
        query = query.toLowerCase();
        String[] columns = {KEY_DICTIONARY_ID, 
                KEY_DICTIONARY_WORD,
                KEY_DICTIONARY_MEANING,
                KEY_DICTIONARY_MEANING_SHORT};
        cursor = db.query(tbl_name, columns,
                selection, selectionArgs, null, null, null);
        
        if (cursor != null) {
            if (!cursor.moveToFirst()) {
                cursor.close();
                cursor = null;
            }
        }
        
        return cursor;
    }
    
    
    /**
     * Same phrase search as getWordMatches, but over the commentary column of a commentary table;
     * the cursor holds rowid and the commentary text.
     */
    public Cursor getWordMatchesInCommentary(String tbl_name, String query) {
        
    	Cursor cursor = null;
        String selection = KEY_COMMENTARY_COMMENTARY + " MATCH ?";
        String[] selectionArgs = {"\"" + query + "\""};
        
        query = query.toLowerCase();
        String[] columns = {KEY_COMMENTARY_ID, 
                KEY_COMMENTARY_COMMENTARY};

        cursor = db.query(tbl_name, columns,
                selection, selectionArgs, null, null, null);
        
        if (cursor != null) {
            if (!cursor.moveToFirst()) {
                cursor.close();
                cursor = null;
            }
        }
        return cursor;
    }
    
    /**
     * Counts the rows of the named table whose commentary contains the fixed phrase God's; the
     * count is column 0 of the single row. The table name is joined into the SQL text.
     */
    public Cursor getMatchingWordsCount(String tbl_name) {
        
    	Cursor cursor = null;
        String sql = "SELECT count(*) FROM " + tbl_name
        		+ " WHERE " + KEY_COMMENTARY_COMMENTARY + " MATCH \"" + "God's" + "\"";
        cursor = db.rawQuery(sql, null);
        
        if (cursor == null) {
        	return null;
        } else if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        return cursor;
    }
    /**
     * Searches a table that has the Strong's word column and returns a cursor of code values on
     * its first row, or null when nothing matches.
     */
    public Cursor getWordMatchesInStrong(String tbl_name, String word) {
        Cursor cursor = null;
        String selection = KEY_STRONG_WORD + " MATCH ? ";
        String[] selectionArgs = {"'" + word + "'"};
        
        String[] columns = {KEY_STRONG_CODE};
        cursor = db.query(tbl_name, columns,
                selection, selectionArgs, null, null, null);
        
        if (cursor != null) {
            if (!cursor.moveToFirst()) {
                cursor.close();
                cursor = null;
            }
        }
        
        return cursor;
    }

    /**
     * With no WHERE clause, delete removes every row and keeps the table.
     */
    public void deleteTable(String tbl_name) {
    	db.delete(tbl_name, null, null);
    }
    
    /**
     * Used with the CREATE constants or the get*CreateSQL builders; a plain CREATE makes execSQL
     * throw SQLException if the table already exists.
     */
    public void createTable(String sql_create_table_statement) {
    	db.execSQL(sql_create_table_statement);
    }

	/**
	 * Clears instance only while it still refers to this object, so the next getInstance builds a
	 * new object that opens the database again.
	 */
	public void close() {
		if(openHelper != null) {
			openHelper.close();
		}
		openHelper = null;
		if (instance == this) {
			instance = null;
		}
	}

    /**
     * A non-static inner class, so onCreate can call the enclosing object's get*CreateSQL
     * builders; the file is named explain and is at version 1.
     */
    public class CreateExplainDataBaseHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "explain";
        private static final int DATABASE_VERSION = 1;
        
        public CreateExplainDataBaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Runs once, when the database file does not exist yet, and creates all nine virtual
         * tables in one pass.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
        	db.execSQL(getCommentaryCreateSQL(MATTHEW_HENRY_TABLE_NAME));
            db.execSQL(getCommentaryCreateSQL(CRITICAL_TABLE_NAME));
			db.execSQL(CREATE_STRONGS_TABLE_SQL);
			db.execSQL(CREATE_STRONGS_MEANINGS_TABLE_SQL);
        	db.execSQL(CREATE_PAIRS_TABLE_SQL);
        	
            db.execSQL(getDictionaryCreateSQL(FTS_EASTONS_BIBLE_VIRTUAL_TABLE));
            db.execSQL(getDictionaryCreateSQL(FTS_NAVES_BIBLE_VIRTUAL_TABLE));
            db.execSQL(getDictionaryCreateSQL(FTS_SMITHS_BIBLE_VIRTUAL_TABLE));
            db.execSQL(getDictionaryCreateSQL(FTS_TORREYS_BIBLE_VIRTUAL_TABLE));
        }

		/**
		 * Empty, so raising DATABASE_VERSION would call this and change no tables.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
    }
    
	/**
	 * The handle that every insert and query uses, assigned once in the constructor.
	 */
	private SQLiteDatabase db;
	
	/**
	 * A SQLiteCursor that reads dictionary columns by name; a query run with its Factory as the
	 * cursor factory returns these cursors.
	 */
	public static class EastonBibleCursor extends SQLiteCursor {
    	public static class Factory implements SQLiteDatabase.CursorFactory {
			@Override
			public Cursor newCursor(SQLiteDatabase db,
					SQLiteCursorDriver masterQuery, String editTable,
					SQLiteQuery query) {
				return new EastonBibleCursor(db, masterQuery, editTable, query);
			}
    	}
		
		private EastonBibleCursor(SQLiteDatabase db,
				SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
			super(db, driver, editTable, query);
		}

		/**
		 * getColumnIndexOrThrow throws IllegalArgumentException when the query did not select the
		 * column.
		 */
		public String getWord() {
            return getString(getColumnIndexOrThrow(KEY_DICTIONARY_WORD));
		}
		
		public String getMeaning() {
            return getString(getColumnIndexOrThrow(KEY_DICTIONARY_MEANING));
		}
	}
    

}
