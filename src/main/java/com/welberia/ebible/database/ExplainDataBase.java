/*
 * Looks up dictionary entries, verse commentaries and Strong's data in one SQLite file named
 * explain, which is found on external storage first and internal storage second. A lazily built
 * singleton keeps one shared SQLiteDatabase handle, and getInstance reopens it whenever it has
 * been closed. Searches pass through getQueryString, which removes stop words from the caller's
 * list and joins the rest into a full-text MATCH expression. They then run through
 * SQLiteQueryBuilder with a projection map that renames rowid to _id and a cursor factory that
 * returns one of the nested ExplainCursor subclasses. Those cursors give every table family the
 * same getTitle, getDescription and getShortDescription, so result lists can treat dictionary,
 * commentary and Strong's hits alike.
 */
package com.welberia.ebible.database;

import android.app.SearchManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQuery;
import android.database.sqlite.SQLiteQueryBuilder;
import android.provider.BaseColumns;

import com.welberia.ebible.CustomApplication;
import com.welberia.ebible.R;
import com.welberia.ebible.explain.parsers.CommentaryParser;
import com.welberia.ebible.explain.view.StrongMeaning;
import com.welberia.ebible.utils.PhoneStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class ExplainDataBase{
	public static final String DATABASE_FILE_NAME = "explain";
	public static final String TORREYS_BIBLE_VIRTUAL_TABLE = "torrey_bible_dictionary";
	public static final String SMITHS_BIBLE_VIRTUAL_TABLE = "smiths_bible_dictionary";
	public static final String NAVES_BIBLE_VIRTUAL_TABLE = "naves_bible_dictionary";
	public static final String EASTONS_BIBLE_VIRTUAL_TABLE = "eastons_bible_dictionary";
	
	public static final String DICTIONARY_WORD = "word";
	public static final String DICTIONARY_WORD_MEANING = "meaning";
	public static final String DICTIONARY_WORD_SHORT_MEANING = "meaning_short";
	public static final String DICTIONARY_ID = "rowid";

	/**
	 * Projection maps built once at class load for SQLiteQueryBuilder. Each requested column must
	 * be a key here, and the value is the SQL text put in the SELECT list, so _id and the
	 * search-suggestion ids are served from the table's rowid.
	 */
	private static final HashMap<String,String> mDictColumnMap = buildDictColumnMap();
	private static final HashMap<String,String> mCmntColumnMap = buildCmntColumnMap();
	private static final HashMap<String,String> mStrongsPairColumnMap = buildStrongPairColumnMap();
	/**
	 * Shared singleton, created on the first getInstance call.
	 */
	private static ExplainDataBase instance = null;
	
	public static final String COMMENTARY_MATTHEW_HENRY_CONCISE_TABLE_NAME = "matthew_henry_commentaries";
	public static final String COMMENTARY_CRITICAL_TABLE_NAME = "critical_commentaries";
	public static final String COMMENTARY_ID = "rowid";
	public static final String COMMENTARY_TITLE = "title";
	public static final String COMMENTARY_BOOK = "book";
	public static final String COMMENTARY_CHAPTER = "chapter";
	public static final String COMMENTARY_START_VERSE = "start_verse";
	public static final String COMMENTARY_END_VERSE = "end_verse";
	public static final String COMMENTARY_COMMENTARY = "commentary";
	
	public static final String STRONG_TABLE_NAME = "strongs";
	public static final String STRONG_MEANING_TABLE_NAME = "strongs_meanings";
	public static final String STRONG_PAIRS_TABLE_NAME = "strong_pairs";
	public static final String STRONG_ID = "rowid";
	public static final String STRONG_VERSE_ID = "verse_id";
	public static final String STRONG_VERSE_TEXT = "strong";
	public static final String STRONG_LANGUAGE = "language";
	public static final String STRONG_WORD = "word";
	public static final String STRONG_PRONUNCIATION = "pronunciation";
	public static final String STRONG_MEANING = "meaning";
	public static final String STRONG_CODE = "code";
	public static final String STRONG_PAIR_WORD = "word";
	public static final String STRONG_PAIR_CODE = "code";
	
	
	/**
	 * The one open handle that every query method uses. It is null until getInstance opens it and
	 * again after close().
	 */
	SQLiteDatabase mDatabase =null;

	private ExplainDataBase() {}
	/**
	 * Calls openDataBase on every call, not only on the first, so a handle closed through close()
	 * is reopened transparently the next time any caller asks for the instance.
	 */
	public static ExplainDataBase getInstance() {
		if (instance==null) {
			instance = new ExplainDataBase();
		}
		instance.openDataBase();
		return instance;
	}
	
	/**
	 * Maps a product number to the table that holds its data. IDs 5/9, 6/10, 7/11 and 8/12 share a
	 * table, and any number outside 2 to 12 gives null, for example getProductTableNameByID(9)
	 * returns critical_commentaries.
	 */
	public String getProductTableNameByID(int productID) {
		String tableName=null;
		switch(productID) {
		case 2:
			tableName = COMMENTARY_MATTHEW_HENRY_CONCISE_TABLE_NAME;
			break;
		case 3:
			tableName = EASTONS_BIBLE_VIRTUAL_TABLE;
			break;
		case 4:
			tableName = STRONG_TABLE_NAME;
			break;
		case 5:		case 9:
			tableName = COMMENTARY_CRITICAL_TABLE_NAME;
			break;
		case 6:		case 10:
			tableName = NAVES_BIBLE_VIRTUAL_TABLE;
			break;
		case 7:		case 11:
			tableName = SMITHS_BIBLE_VIRTUAL_TABLE;
			break;
		case 8:		case 12:
			tableName = TORREYS_BIBLE_VIRTUAL_TABLE;
			break;
		}
		
		
		return tableName;
	}
	
	/**
	 * Full-text searches the commentary column of the given table for any of the words.
	 * @return A cursor positioned on the first match, or null if nothing matches
	 */
	public ExplainCursor searchWordsInCommentary(String tablename, ArrayList<String> words, int max_records, boolean bPrefix) {
		// The caller owns the returned cursor and must close it. The caller's word list is
		// filtered in place by getQueryString.
		ExplainCursor cursor = null;
		try {
			// The emptiness check runs before stop words are removed, so a list of only stop words
			// still reaches the query with an empty MATCH string.
			if (words!=null && !words.isEmpty())
			{
				String selection = COMMENTARY_COMMENTARY + " MATCH ?";
	
				String queryString = getQueryString(words, bPrefix);
				String[] selectionArgs = new String[] {queryString};
				String[] columns = new String[]{BaseColumns._ID, COMMENTARY_TITLE, COMMENTARY_COMMENTARY};
				SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
				builder.setTables(tablename);
				builder.setProjectionMap(mCmntColumnMap);
				builder.setCursorFactory(new ExplainCommentaryCursor.Factory());
				String sortOrder = null;
				// The limit rides on the ORDER BY clause, for example max_records 20 gives ORDER
				// BY _id LIMIT 20, and -1 means no limit.
				if (max_records != -1)
					sortOrder = BaseColumns._ID + " LIMIT " + max_records;

				// The cast holds because the factory set above makes the builder return an
				// ExplainCommentaryCursor.
				cursor = (ExplainCursor) builder.query(mDatabase, columns, selection, selectionArgs, null, null, sortOrder);
				if (cursor == null) {
					return null;
				} else if (!cursor.moveToFirst()) {
					cursor.close();
					return null;
				}
			}
		} catch (SQLiteException e) {
			// A failed query is reported to the caller as null, the same as no match.
			if (cursor != null) cursor.close();
			cursor = null;
		}
		
		return cursor;
	}
	
	/**
	 * Looks up one commentary row by rowid and appends its parsed text and title to the two
	 * builders. Nothing is appended when no row has that id.
	 */
	public void getCommentaryTableRow(String tablename,String key,StringBuilder explain, StringBuilder title) {
		String selection = COMMENTARY_ID+" = ?";
		String[] selectionArgs =new String[] { key };
		key.toLowerCase();
		String[] columns = new String[]{COMMENTARY_ID, COMMENTARY_TITLE, COMMENTARY_COMMENTARY};
		
		// queryWithFactory makes the result an ExplainCommentaryCursor, so getDescription and
		// getTitle below use the commentary column logic.
		ExplainCursor cursor = (ExplainCursor) mDatabase.queryWithFactory(new ExplainCommentaryCursor.Factory(),
                true, tablename, columns, selection, selectionArgs, null,
                null, null, null);
		
		if (cursor != null) {
			if (!cursor.moveToFirst()) {
				cursor.close();
			}
			else {
				explain.append(cursor.getDescription());
				title.append(cursor.getTitle());
				cursor.close();
			}
		}
	}
	
	/**
	 * Returns the rowid of the first row for the book whose verse range contains verse, having
	 * appended its parsed commentary and title. Otherwise it appends the no_commentary string to
	 * explain and returns null.
	 */
	public String  getCommentaryForVerse(String tablename,String book, int verse, StringBuilder explain, StringBuilder title) {
		// Full-text MATCH on the book column, so every row of that book comes back and the verse
		// range is checked in Java below.
		String selection = COMMENTARY_BOOK+" MATCH ?";
		String[] selectionArgs = new String[] {book};
		String[] columns = new String[]{BaseColumns._ID, COMMENTARY_TITLE, COMMENTARY_COMMENTARY, COMMENTARY_START_VERSE, COMMENTARY_END_VERSE};
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(tablename);
		builder.setProjectionMap(mCmntColumnMap);
		Cursor cursor = builder.query(mDatabase, columns, selection, selectionArgs, null, null, null);
		
		
		if (cursor == null) {
			explain.append(CustomApplication.getAppContext().getString(R.string.no_commentary));
			return null;
		} else if (!cursor.moveToFirst()) {
			cursor.close();
			explain.append(CustomApplication.getAppContext().getString(R.string.no_commentary));
			return null;
		}
		
		String exactRowId = null;
		// Find the entry whose verse range covers the requested verse
		for (int i=0;i<cursor.getCount();i++) {
			cursor.moveToPosition(i);
			// Indexes 3 and 4 follow the order of the columns array, start_verse then end_verse.
			// With rows covering 1 to 5 and 6 to 12, verse 7 picks the second row.
			int start = Integer.parseInt(cursor.getString(3));
			int end = Integer.parseInt(cursor.getString(4));
			if (start<=verse && verse<=end) {
				exactRowId = cursor.getString(0); 
				explain.append(cursor.getString(2));
				CommentaryParser parser = new CommentaryParser();
				// The parser gets the whole builder, so any text the caller already put in explain
				// is passed along with the new commentary.
				parser.parse(explain);
				title.append(cursor.getString(1));
				cursor.close();
				return exactRowId;
			}
		}
		
		// Reached only when no row's range covers the verse.
		explain.append(CustomApplication.getAppContext().getString(R.string.no_commentary));
		
		cursor.close();
		return exactRowId;
	}
	
	/**
	 * Counts full-text matches of the commentary column for the same query string the search
	 * builds. The table name is placed straight into the SQL text, while the query string goes in
	 * as a bound argument.
	 */
	public int getCmntWordMatchesCount(String tablename,ArrayList<String> words, boolean bPrefix) {
		String allArgs = "SELECT count(*) FROM " + tablename + " WHERE " + COMMENTARY_COMMENTARY + " MATCH ?";
		String queryString = getQueryString(words, bPrefix);
		String[] selectionArgs = new String[] {queryString};
		Cursor cursor = mDatabase.rawQuery(allArgs, selectionArgs);

		if (cursor == null) {
			return 0;
		} else if (!cursor.moveToFirst()) {
			cursor.close();
			return 0;
		}
		
		// count(*) always yields one row, read here as text and parsed into an int.
		String count = cursor.getString(0);
		cursor.close();
		int wordsCount = Integer.parseInt(count);
		return wordsCount;
	}
	
	/**
	 * Finds the first row whose verse_id matches the decimal form of id, appends its Strong's text
	 * to explain and returns its rowid. It returns null when no row matches.
	 */
	public String getVerseStrongs(int id, StringBuilder explain) {
		String rowid=null;
		String selection = STRONG_VERSE_ID+" MATCH ?";
		String[] selectionArgs =new String[] { Integer.toString(id) };
		String[] columns = new String[]{STRONG_ID, STRONG_VERSE_ID, STRONG_VERSE_TEXT};
				
		
		Cursor cursor = mDatabase.query(STRONG_TABLE_NAME,columns, selection, selectionArgs, null,
                null, null);
		
		if (cursor != null) {
			if (!cursor.moveToFirst()) {
				cursor.close();
			}
			else {
				// After a successful moveToFirst the count is at least one, so this branch always
				// runs.
				if (cursor.getCount()>0)
				{
					String str = cursor.getString(2);
					rowid = cursor.getString(0);
					explain.append(str);
				}
				cursor.close();
				
			}
		}
		return rowid;
	}
	
	/**
	 * Appends the strong column of the row with the given rowid in tablename to explain. It
	 * appends nothing when no row has that id.
	 */
	public void getStrongsTableRow(String tablename,String key,StringBuilder explain) {
		String selection = STRONG_ID+" = ?";
		String[] selectionArgs =new String[] { key };
		key.toLowerCase();
		String[] columns = new String[]{STRONG_ID, STRONG_VERSE_ID, STRONG_VERSE_TEXT};
		
		Cursor cursor = mDatabase.query(true,tablename,columns, selection, selectionArgs, null,
                null, null, null);
		
		if (cursor != null) {
			if (!cursor.moveToFirst()) {
				cursor.close();
			}
			else {
				if (cursor.getCount()>0)
				{
					String str = cursor.getString(2);
					explain.append(str);
				}
				cursor.close();
				
			}
		}
	}
	
	/**
	 * Returns the first strongs_meanings row whose code column matches code, or null when none
	 * does. ExplainStrongsCursor calls this once for each description it reads.
	 */
	public StrongMeaning getStrongsMeaning(String code) {
		String selection = STRONG_CODE+" MATCH ?";
		String[] selectionArgs =new String[] { code };
		String[] columns = new String[]{STRONG_CODE, STRONG_LANGUAGE, STRONG_WORD, 
										STRONG_PRONUNCIATION, STRONG_MEANING};
		Cursor cursor = mDatabase.query(STRONG_MEANING_TABLE_NAME,columns, selection, selectionArgs, null,
                null, null);
		
		StrongMeaning stm = null;
		if (cursor != null) {
			if (!cursor.moveToFirst()) {
				cursor.close();
			}
			else {
				stm = new StrongMeaning();
				// Column indexes follow the columns array: code, language, word, pronunciation,
				// meaning.
				stm.code = cursor.getString(0);
				stm.language = cursor.getString(1);
				stm.word = cursor.getString(2);
				stm.pronunciation = cursor.getString(3);
				stm.meaning = cursor.getString(4);				
				cursor.close();
				
			}
		}
		
		return stm;
		
	}

	
	/**
	 * Returns a cursor on the first matching strong_pairs row, or null when the word list is null
	 * or empty, nothing matches, or SQLite throws. The caller closes the cursor.
	 */
	public ExplainCursor searchWordsInStrongs(ArrayList<String> words, int max_records, boolean bPrefix) {
		ExplainStrongsCursor cursor = null;
		try {
			if (words!=null && !words.isEmpty()) {
				// With the FTS table name on the left of MATCH, the expression is matched against
				// every column of the table rather than one.
				String selection = STRONG_PAIRS_TABLE_NAME + " MATCH ?";
				String queryString = getQueryString(words, bPrefix);
				String[] selectionArgs = new String[] {queryString};
				String[] columns = new String[]{BaseColumns._ID, STRONG_PAIR_WORD, STRONG_PAIR_CODE};
				SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
				builder.setTables(STRONG_PAIRS_TABLE_NAME);
				builder.setProjectionMap(mStrongsPairColumnMap);
				builder.setCursorFactory(new ExplainStrongsCursor.Factory());
				String sortOrder = null;
				if (max_records != -1)
					sortOrder = BaseColumns._ID + " LIMIT " + max_records;

				cursor = (ExplainStrongsCursor) builder.query(mDatabase, columns, selection, selectionArgs, null, null, sortOrder);
				if (cursor == null) {
					return null;
				} else if (!cursor.moveToFirst()) {
					cursor.close();
					return null;
				}
			}
		} catch (SQLiteException e) {
			cursor = null;
		}
		
		return cursor;
	}
	
	/**
	 * Counts strong_pairs rows whose word column matches the built query string. Like the other
	 * count methods, it also filters the caller's word list in place.
	 */
	public int getStrongsWordMatchesCount(ArrayList<String> words, boolean bPrefix) {
		String allArgs = "SELECT count(*) FROM " + STRONG_PAIRS_TABLE_NAME + " WHERE " + STRONG_PAIR_WORD + " MATCH ?";
		String queryString = getQueryString(words, bPrefix);
		String[] selectionArgs = new String[] {queryString};
		
		Cursor cursor = mDatabase.rawQuery(allArgs, selectionArgs);

		if (cursor == null) {
			return 0;
		} else if (!cursor.moveToFirst()) {
			cursor.close();
			return 0;
		}
		
		String count = cursor.getString(0);
		cursor.close();
		int wordsCount = Integer.parseInt(count);
		return wordsCount;
	}
	
	/**
	 * _id and the two SearchManager suggestion columns are aliases of rowid, which is what
	 * CursorAdapter and search suggestions need to read from these tables.
	 */
	private static HashMap<String,String> buildDictColumnMap() {
		HashMap<String,String> map = new HashMap<String,String>();
		map.put(DICTIONARY_WORD, DICTIONARY_WORD);
		map.put(DICTIONARY_WORD_MEANING, DICTIONARY_WORD_MEANING);
		map.put(DICTIONARY_WORD_SHORT_MEANING, DICTIONARY_WORD_SHORT_MEANING);
		map.put(BaseColumns._ID, DICTIONARY_ID + " AS " + BaseColumns._ID);
		map.put(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID, DICTIONARY_ID + " AS " +
                SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID);
		map.put(SearchManager.SUGGEST_COLUMN_SHORTCUT_ID, DICTIONARY_ID + " AS " +
                SearchManager.SUGGEST_COLUMN_SHORTCUT_ID);
		return map;
	}
	
	/**
	 * Same aliasing as the dictionary map, extended with the commentary columns that the
	 * commentary queries may request.
	 */
	private static HashMap<String,String> buildCmntColumnMap() {
		HashMap<String,String> map = new HashMap<String,String>();
		map.put(COMMENTARY_BOOK, COMMENTARY_BOOK);
		map.put(COMMENTARY_CHAPTER, COMMENTARY_CHAPTER);
		map.put(COMMENTARY_TITLE, COMMENTARY_TITLE);
		map.put(COMMENTARY_START_VERSE, COMMENTARY_START_VERSE);
		map.put(COMMENTARY_END_VERSE, COMMENTARY_END_VERSE);
		map.put(COMMENTARY_COMMENTARY, COMMENTARY_COMMENTARY);
		map.put(BaseColumns._ID, COMMENTARY_ID + " AS " + BaseColumns._ID);
		map.put(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID, COMMENTARY_ID + " AS " +
                SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID);
		map.put(SearchManager.SUGGEST_COLUMN_SHORTCUT_ID, COMMENTARY_ID + " AS " +
                SearchManager.SUGGEST_COLUMN_SHORTCUT_ID);
		return map;
	}
	
	/**
	 * Lets the Strong's pair search project _id, word and code, with _id taken from rowid.
	 */
	private static HashMap<String,String> buildStrongPairColumnMap() {
		HashMap<String,String> map = new HashMap<String,String>();
		map.put(STRONG_PAIR_WORD, STRONG_PAIR_WORD);
		map.put(STRONG_PAIR_CODE, STRONG_PAIR_CODE);
		map.put(BaseColumns._ID, STRONG_ID + " AS " + BaseColumns._ID);
		map.put(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID, STRONG_ID + " AS " + SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID);
		map.put(SearchManager.SUGGEST_COLUMN_SHORTCUT_ID, STRONG_ID + " AS " +
                SearchManager.SUGGEST_COLUMN_SHORTCUT_ID);
		return map;
	}
	
	public boolean passFilterWord(String word) {
		String [] list = new String[] {"of", "the", "and", "in", "a", "", "to", 
				"for", "that", "or", "on", "by", "no", "at"};
		
		for (String str : list) {
			// The length test sits inside the loop, so it is checked against each stop word, but
			// the result is the same as a single check.
			if (str.equalsIgnoreCase(word) || word.length()<=1) return false;
		}
		return true;
	}
	
	/**
	 * Removes rejected words through the iterator, which changes the caller's list without a
	 * ConcurrentModificationException.
	 */
	public void passFilterArray(ArrayList<String> words) {
		
		for(Iterator<String> it= words.iterator();it.hasNext();) {
			String word = it.next();
			if (!passFilterWord(word))
				it.remove();
		}		

	}
	
	/**
	 * Filters words in place, then joins the rest with OR inside single quotes, with a trailing
	 * asterisk on each word when bPrefix is set for prefix matching. For example, [the, grace,
	 * love] with bPrefix gives 'grace* OR love*'.
	 */
	String getQueryString(ArrayList<String> words, boolean bPrefix) {
		String queryString = "'";
		String pre = "";
		if (bPrefix) pre="*";
		
		passFilterArray(words);
		
		// When every word was filtered out, an empty string is returned, without quotes.
		if (words.isEmpty()) return "";
		
		queryString += words.get(0)+pre;
		for (int i=1; i<words.size(); i++){
			queryString += " OR ";
			String element = words.get(i);
			queryString +=  element + pre ;
		}
		queryString +="'" ;
		
		return queryString;
		
	}
	
	
	/**
	 * Returns a cursor on the dictionary row with the given rowid, holding its rowid and meaning
	 * and positioned on that row, or null when no row has that id. The caller closes it.
	 */
	public Cursor getDictTableRow(String tablename, String key) {
		String selection = DICTIONARY_ID+" = ?";
		String[] selectionArgs =new String[] { key };
		key.toLowerCase();
		String[] columns = new String[]{DICTIONARY_ID, DICTIONARY_WORD_MEANING};
		
		Cursor cursor = mDatabase.query(tablename,columns, selection, selectionArgs, null,
                null, null);
		
		if (cursor != null) {
			if (!cursor.moveToFirst()) {
				cursor.close();
				cursor = null;
			}
		}
		return cursor;
		
	}

	/**
	 * Exact equality on the word column rather than full-text MATCH. It returns a cursor on the
	 * first hit or null, and null also when SQLite throws.
	 */
	public Cursor getDictWord(String tableName, String word) {
		
		try {
			String selection = DICTIONARY_WORD + " = ?";
			String[] selectionArgs = new String[] { String.valueOf(word) };
			String[] columns = new String[]{BaseColumns._ID, DICTIONARY_WORD, DICTIONARY_WORD_MEANING};
			SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
			builder.setTables(tableName);
			builder.setProjectionMap(mDictColumnMap);
			Cursor cursor = builder.query(mDatabase, columns, selection, selectionArgs, null, null, null);

			if (cursor == null) {
				return null;
			} else if (!cursor.moveToFirst()) {
				cursor.close();
				return null;
			}
			return cursor;
		} catch (SQLiteException e) {
			return null;
		}
	}
	
	/**
	 * Dictionary counterpart of searchWordsInCommentary: MATCH on the word column, the same
	 * optional LIMIT, and an ExplainDictionaryCursor on the first row or null.
	 */
	public ExplainCursor searchWordsInDictionary(String tablename, ArrayList<String> words, int max_records, boolean bPrefix) {
		ExplainDictionaryCursor cursor=null;
		try {
			if (words!=null && !words.isEmpty()) {
				String selection = DICTIONARY_WORD + " MATCH ?";
				String queryString = getQueryString(words, bPrefix);
				String[] selectionArgs = new String[] {queryString};
				queryString.toLowerCase();
				String[] columns = new String[]{BaseColumns._ID, DICTIONARY_WORD, DICTIONARY_WORD_MEANING, DICTIONARY_WORD_SHORT_MEANING};

				SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
				builder.setTables(tablename);
				builder.setProjectionMap(mDictColumnMap);
				builder.setCursorFactory(new ExplainDictionaryCursor.Factory());
				String sortOrder = null;
				if (max_records != -1)
					sortOrder = BaseColumns._ID + " LIMIT " + max_records;

				// The cast holds because of the ExplainDictionaryCursor factory set just above.
				cursor = (ExplainDictionaryCursor) builder.query(mDatabase, columns, selection, selectionArgs, null, null, sortOrder);
				if (cursor == null) {
					return null;
				} else if (!cursor.moveToFirst()) {
					cursor.close();
					return null;
				}
			}
		} catch (SQLiteException e) {
			if (cursor != null) cursor.close();
			cursor = null;
		}
		
		return cursor;
	}

	/**
	 * Counts dictionary rows whose word column matches the built query. Callers can use it
	 * alongside a limited searchWordsInDictionary to know the total number of hits.
	 */
	public int getDictionaryWordMatchesCount(String tablename,ArrayList<String> words, boolean bPrefix) {
		String allArgs = "SELECT count(*) FROM " + tablename + " WHERE " + DICTIONARY_WORD + " MATCH ?";
		String queryString = getQueryString(words, bPrefix);
		String[] selectionArgs = new String[] {queryString};
		Cursor cursor = mDatabase.rawQuery(allArgs, selectionArgs);

		if (cursor == null) {
			return 0;
		} else if (!cursor.moveToFirst()) {
			cursor.close();
			return 0;
		}
		
		String count = cursor.getString(0);
		cursor.close();
		int wordsCount = Integer.parseInt(count);
		return wordsCount;
	}
	
	/**
	 * Reuses the current handle while it is open, otherwise opens the file at getDbPath.
	 */
	private SQLiteDatabase openDataBase()  {
		
		 if(mDatabase!=null && mDatabase.isOpen())
		 {
			 return mDatabase;
		 }
		 	 
		 // NO_LOCALIZED_COLLATORS lets Android open the file without the locale metadata table it
		 // otherwise expects.
		 mDatabase = SQLiteDatabase.openDatabase(getDbPath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
	     return mDatabase;
	}
	
	/**
	 * Checks that the path resolves and that the file exists.
	 */
	public static boolean isDataBaseExist() {
		String path = getDbPath();
		return path != null && new File(path).exists();
	}
	
	
	/**
	 * Nulls the handle after closing so the next getInstance opens a new one.
	 */
	public void close() {
		if (mDatabase!=null && mDatabase.isOpen()) {
			mDatabase.close();
			mDatabase = null;
		}
	}
	
	/**
	 * getDbPath returns a path only for an existing file, so this gives the same answer as
	 * isDataBaseExist.
	 */
	public static boolean isDatabaseExist() {
			 
		return getDbPath()!=null;
	}
	
	/**
	 * Deletes both the external and the internal copy, if present, so getDbPath then finds
	 * neither.
	 */
	public static void removeDatabase() {
		File dbfile = getDBPathOnExternalStorage();
		if (dbfile!=null && dbfile.exists()) {
			dbfile.delete();
		}
		dbfile = getDBPathOnInternalStorage();
		if (dbfile!=null && dbfile.exists()) {
			dbfile.delete();
		}
	}
	
	/**
	 * Base cursor for all search results. Only getRowId has real behavior here, reading the _id
	 * column, so every query behind it must project _id. The subclasses supply the text accessors.
	 */
	public static class ExplainCursor extends SQLiteCursor {

		private ExplainCursor(SQLiteDatabase db, SQLiteCursorDriver driver,
				String editTable, SQLiteQuery query) {
			super(db, driver, editTable, query);
		}
		
		public String getRowId() {
			int id = this.getColumnIndexOrThrow(BaseColumns._ID);
			return this.getString(id);

		}
		
		/**
		 * Defaults for cursors that are not one of the three subclasses below.
		 */
		public String getShortDescription() {
			return "";
		}
		
		public String getDescription() {
			return null;
		}
		
		public String getTitle() {
			return null;
		}

	}
	/**
	 * Reads dictionary rows, so its query must include word, meaning and meaning_short, or
	 * getColumnIndexOrThrow throws.
	 */
	public static class ExplainDictionaryCursor extends ExplainCursor {

		private ExplainDictionaryCursor(SQLiteDatabase db, SQLiteCursorDriver driver,
				String editTable, SQLiteQuery query) {
			super(db, driver, editTable, query);
		}
		
		@Override
		public String getShortDescription() {
			int index = this.getColumnIndexOrThrow(DICTIONARY_WORD_SHORT_MEANING);
			return this.getString(index);
		}
		
		@Override
		public String getDescription() {
			int index = this.getColumnIndexOrThrow(DICTIONARY_WORD_MEANING);
			return this.getString(index);
		}
		
		@Override
		public String getTitle() {
			int index = this.getColumnIndexOrThrow(DICTIONARY_WORD);
			String title = this.getString(index);
			return title;
		}

		/**
		 * Passed to setCursorFactory so SQLiteQueryBuilder builds this subclass. Its constructor
		 * is private, so a factory like this is the way to create one.
		 */
		public static class Factory implements SQLiteDatabase.CursorFactory {
			@Override
			public Cursor newCursor(SQLiteDatabase db,
					SQLiteCursorDriver masterQuery, String editTable,
					SQLiteQuery query) {
				return new ExplainDictionaryCursor(db, masterQuery, editTable, query);
			}
		};
	}
	
	/**
	 * Reads commentary rows. The short description is the raw commentary text, and the full
	 * description is that text after parsing.
	 */
	public static class ExplainCommentaryCursor extends ExplainCursor {
		
		private ExplainCommentaryCursor(SQLiteDatabase db, SQLiteCursorDriver driver,
				String editTable, SQLiteQuery query) {
			super(db, driver, editTable, query);
		}
		
		@Override
		public String getShortDescription() {
			int index = this.getColumnIndexOrThrow(COMMENTARY_COMMENTARY);
			return this.getString(index);
		}
		
		@Override
		public String getDescription() {
			// A new builder on each call, so repeated calls parse the stored text afresh and never
			// build on earlier output.
			StringBuilder explain = new StringBuilder();
			int index = this.getColumnIndexOrThrow(COMMENTARY_COMMENTARY);
			explain.append(this.getString(index));
			CommentaryParser parser = new CommentaryParser();
			parser.parse(explain);
			
			return explain.toString();
		}
		
		@Override
		public String getTitle() {
			int bookIndex = this.getColumnIndexOrThrow(COMMENTARY_TITLE);
			String title = this.getString(bookIndex);
			return title;
		}
		
		public static class Factory implements SQLiteDatabase.CursorFactory {
			@Override
			public Cursor newCursor(SQLiteDatabase db,
					SQLiteCursorDriver masterQuery, String editTable,
					SQLiteQuery query) {
				return new ExplainCommentaryCursor(db, masterQuery, editTable, query);
			}
		};
	}
	
	/**
	 * Reads strong_pairs rows. The description text comes from a separate strongs_meanings lookup
	 * by the row's code.
	 */
	public static class ExplainStrongsCursor extends ExplainCursor {

		private ExplainStrongsCursor(SQLiteDatabase db, SQLiteCursorDriver driver,
				String editTable, SQLiteQuery query) {
			super(db, driver, editTable, query);
		}
		
		@Override
		public String getShortDescription() {
			int index = this.getColumnIndexOrThrow(STRONG_PAIR_CODE);
			String code = this.getString(index);
			// Goes through getInstance, which reopens the shared database if it was closed, and
			// runs one query each time this is called.
			StrongMeaning meaning = ExplainDataBase.getInstance().getStrongsMeaning(code);
			return meaning.meaning;
		}
		
		/**
		 * Returns null when strongs_meanings has no row for this code.
		 */
		public StrongMeaning getStrongMeaning() {
			int index = this.getColumnIndexOrThrow(STRONG_PAIR_CODE);
			String code = this.getString(index);
			StrongMeaning meaning = ExplainDataBase.getInstance().getStrongsMeaning(code);
			return meaning;
			
		}
		
		@Override
		public String getDescription() {
			int index = this.getColumnIndexOrThrow(STRONG_PAIR_CODE);
			String code = this.getString(index);
			StrongMeaning meaning = ExplainDataBase.getInstance().getStrongsMeaning(code);
			return meaning.meaning;
		}
		
		public String getCode() {
			int index = this.getColumnIndexOrThrow(STRONG_PAIR_CODE);
			String code = this.getString(index);
			return code;
		}

		@Override
		public String getTitle() {
			int index = this.getColumnIndexOrThrow(STRONG_PAIR_WORD);
			String title = this.getString(index);
			// Joins the word and its code with a single space, for example a word and code G26
			// become word G26.
			return title+" "+getCode();
		}
		
		public static class Factory implements SQLiteDatabase.CursorFactory {
			@Override
			public Cursor newCursor(SQLiteDatabase db,
					SQLiteCursorDriver masterQuery, String editTable,
					SQLiteQuery query) {
				return new ExplainStrongsCursor(db, masterQuery, editTable, query);
			}
		};
		
	}
	
	/**
	 * External storage wins when it is available and holds the file. Otherwise the internal copy
	 * is used, and null means neither exists.
	 */
	public static String getDbPath() {
		File file = getDBPathOnExternalStorage();
		if (file!=null && file.exists()) {
			return file.getAbsolutePath();
		}
		else {
			file = getDBPathOnInternalStorage();
			if (file!=null && file.exists()) {
				return file.getAbsolutePath();
			}
		}
		return null;
	}

	/**
	 * Performs the same lookup as getDbPath and returns the database file's path.
	 */
	public static String getDbDirPath() {
		File file = getDBPathOnExternalStorage();
		if (file!=null && file.exists()) {
			return file.getAbsolutePath();
		}
		else {
			file = getDBPathOnInternalStorage();
			if (file!=null && file.exists()) {
				return file.getAbsolutePath();
			}
		}
		return null;
	}

	/**
	 * Folder for the external copy, as reported by PhoneStorage.
	 */
	public static String getDBDirOnExternalStorage() {
		return PhoneStorage.getExternalFilesDir();
	}
	
	/**
	 * The databases folder under the app's internal files folder.
	 */
	public static String getDBDirOnInternalStorage() {
		String DATABASE_ENGINE_DIR = PhoneStorage.getInternalFileDir() + "/databases/";
		return DATABASE_ENGINE_DIR;
	}
	
	/**
	 * Null when external storage is not available. Otherwise it is the file's location, whether or
	 * not the file exists there.
	 */
	public static File getDBPathOnExternalStorage() {
		
		File file = null;
		if (PhoneStorage.isExternaleStorageAvailable()) {
			file = new File(PhoneStorage.getExternalFilesDir(),DATABASE_FILE_NAME);
			
		}
		
		return file;
	}

	/**
	 * Always returns a File; callers check exists() themselves.
	 */
	public static File getDBPathOnInternalStorage() {
		
		String DATABASE_ENGINE_DIR = PhoneStorage.getInternalFileDir() + "/databases/";
		File file = new File(DATABASE_ENGINE_DIR,DATABASE_FILE_NAME);
		return file;
	}
	
}
