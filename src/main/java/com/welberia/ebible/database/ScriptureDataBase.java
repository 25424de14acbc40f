/*
 * Two-level cache of chapters: an in-memory, access-ordered LinkedHashMap of at most 20 Scripture
 * objects keyed by translation, book and chapter, backed by the SQLite scripture table read
 * through ScriptureCursor. The lookups existInCache and retrieveFromCache try the map first, then
 * load the row from SQLite and add it to the map. insertToCache writes to the map and upserts the
 * row. access_date, in epoch milliseconds, drives both levels: populateCacheFromDB deletes rows
 * untouched for 30 days and refills the map with the 10 most recently accessed rows, and
 * retrieveFromCache renews it on each hit.
 */
package com.welberia.ebible.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.welberia.ebible.App;
import com.welberia.ebible.CustomApplication;
import com.welberia.ebible.OnProgressUpdateListener;
import com.welberia.ebible.QueryResult;
import com.welberia.ebible.scripture.data.JournalItem;
import com.welberia.ebible.scripture.data.Scripture;
import com.welberia.ebible.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class ScriptureDataBase {
    public static final String TABLE_NAME = "scripture";

    /**
     * The three JSON columns hold the text of org.json values, an array for verses and objects for
     * x_refs and foot_notes, which ScriptureCursor parses back. access_date holds epoch
     * milliseconds.
     */
    public static final String CREATE_SQL = "CREATE TABLE scripture ( id INTEGER PRIMARY KEY AUTOINCREMENT, translation TEXT, book TEXT, chapter INTEGER, verses TEXT, x_refs TEXT, foot_notes TEXT, access_date INTEGER  )";

    public static final String SELECT_ALL_SQL = "SELECT * FROM scripture ORDER BY id;";
    public static final String SELECT_LAST_10_SQL = "SELECT * FROM scripture ORDER BY access_date DESC LIMIT 10;";
    /**
     * The placeholders bind translation, book and chapter in that order, matching every selectArgs
     * array built for this query below.
     */
    public static final String SELECT_SCRIPTURE_SQL = "SELECT * FROM scripture WHERE translation = ? AND book = ? AND chapter = ?;";
    public static final String SELECT_LAST_1_SQL = "SELECT * FROM scripture ORDER BY access_date DESC LIMIT 1;";

    private final String TAG = this.getClass().getSimpleName();
    /**
     * Upper bound on map entries. insertToHashMap evicts one entry whenever a new key pushes the
     * size above it.
     */
    private final int CACHE_MAX_SIZE = 20;
    private static ScriptureDataBase instance = null;
    private LinkedHashMap<String, Scripture> scriptureKeyMap;
    private SQLiteDatabase db;
    private final float DEFAULT_LOAD_FACTOR = 0.75f;

    private ScriptureDataBase() {
        // The handle is opened once, when the singleton is built. Every method except
        // getScripturesCount checks db.isOpen() before using it.
        this.db = CustomApplication.openDataBase();

        if (scriptureKeyMap == null) {
            // access-ordered map, so the first entry is the least recently used one
            scriptureKeyMap = new LinkedHashMap<String, Scripture>(1, DEFAULT_LOAD_FACTOR, true);
        }
        Utils.LOGE(TAG, "Constructor ScriptureKeyMap size: " + scriptureKeyMap.size());
    }

    /**
     * Lazily creates the single instance on the first call. After releaseObject, the next call
     * builds a fresh one and calls openDataBase again.
     */
    public static ScriptureDataBase getInstance() {
        if (instance == null) {
            instance = new ScriptureDataBase();
        }

        return instance;
    }

    /**
     * Rebuilds the memory cache from SQLite. It clears the map, purges stale rows, then loads the
     * most recently accessed rows, reporting progress as a percentage to the optional listener.
     * Nothing happens when the database is closed.
     */
    public void populateCacheFromDB(OnProgressUpdateListener mProgressListener) {
        Utils.LOGD(TAG, "populating scripture cache from SQLite DB");
        if (db.isOpen()) {
            scriptureKeyMap.clear();
            // The cutoff is now minus 30 days in epoch milliseconds, the same unit
            // retrieveFromCache writes into access_date, so the delete drops rows not read within
            // that window.
            Calendar date = Calendar.getInstance();
            date.add(Calendar.DAY_OF_MONTH, -30);
            String selectArgs[] = new String[]{Long.toString(date.getTimeInMillis())};
            try {
                int cursorInt = db.delete(ScriptureDataBase.TABLE_NAME, "access_date < ?", selectArgs);
                Utils.LOGD(TAG, cursorInt + " old records (greater than 30 days old) flushed from cache");
            } catch (SQLException e) {
                // A failed purge is only logged, and the reload below still runs.
                App.logError(TAG, "failed to reset SQLite DB scripture cache to 30 days or newer", e);
            }
            ScriptureCursor cursor = (ScriptureCursor) db.rawQueryWithFactory(new ScriptureCursor.Factory(), SELECT_LAST_10_SQL, null, null);
            cursor.moveToFirst();
            // With no rows the loop never runs, so 100 is reported here to let the listener still
            // see completion.
            if (cursor.getCount() == 0) {
                if (mProgressListener != null) {
                    mProgressListener.onProgress(100);
                }
            }
            Utils.LOGD(TAG, cursor.getCount() + " records to insert into cache");
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                Scripture scripture = new Scripture(cursor.getTranslation(), cursor.getBook(), cursor.getChapter());
                scripture.setVerses(cursor.getVerses());
                scripture.setXRefs(cursor.getxRefs());
                scripture.setFootNotes(cursor.getFootNotes());
                scripture.setCacheId(cursor.getId());
                // Unlike the lookup paths, this path also copies access_date from the row. parse()
                // runs before the object enters the map.
                scripture.setAccessDate(cursor.getAccessDate());
                scripture.parse();
                String key = scripture.createStringKey();
                // The map was just cleared and the query returns at most 10 rows, so the 20-entry
                // cap cannot trigger eviction during this reload.
                insertToHashMap(scripture);
                Utils.LOGD(TAG, "added " + key + " to cache");
                // The float cast avoids integer division, which would give 0 until the last row.
                // Example with 3 rows: round(33.3)=33, then round(66.7)=67, then 100, so the last
                // row always reports 100.
                int percentileProgress = Math.round((i + 1) / (float) cursor.getCount() * 100);
                Utils.LOGD(TAG, "cache progress: " + percentileProgress + "%");
                if (mProgressListener != null) {
                    mProgressListener.onProgress(percentileProgress);
                }
            }
            cursor.close();
            // Highlights are attached in one pass after every row is in the map.
            loadHighlights();
        }
    }

    /**
     * count(*) always yields exactly one row, so reading column 0 after moveToFirst is enough.
     */
    public int getScripturesCount() {
        String countQuery = "select count(*) from " + TABLE_NAME;
        Cursor cursor = db.rawQuery(countQuery, null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();

        return count;
    }

    /**
     * Reports whether a chapter is cached at either level. A SQLite hit is pulled into the map as
     * a side effect, but its access_date is not renewed here. containsKey is not an access in
     * LinkedHashMap, so a memory hit leaves the LRU order unchanged.
     */
    public boolean existInCache(String translation, String book, Integer chapter) {
        boolean blnResult = false;

        if (db.isOpen()) {
            String key = Scripture.createStringKey(translation, book, chapter);
            if (scriptureKeyMap.containsKey(key)) {
                blnResult = true;
                Utils.LOGD(TAG, "found " + key + " in memory cache");
            } else {
                String selectArgs[] = new String[]{translation, book, chapter.toString()};
                ScriptureCursor cursor = (ScriptureCursor) db.rawQueryWithFactory(new ScriptureCursor.Factory(), SELECT_SCRIPTURE_SQL, selectArgs, null);
                cursor.moveToFirst();
                // getCount() decides whether there is a hit. If several rows share the same
                // translation, book and chapter, only the first is used.
                if (cursor.getCount() > 0) {
                    Scripture scripture = new Scripture(cursor.getTranslation(), cursor.getBook(), cursor.getChapter());
                    scripture.setVerses(cursor.getVerses());
                    scripture.setXRefs(cursor.getxRefs());
                    scripture.setFootNotes(cursor.getFootNotes());
                    scripture.setCacheId(cursor.getId());
                    scripture.parse();
                    insertToHashMap(scripture);
                    blnResult = true;
                    Utils.LOGD(TAG, "SQLite DB hit! Adding " + key + " to memory cache");
                }
                cursor.close();
            }
        }

        return blnResult;
    }

    /**
     * Returns the chapter wrapped in a QueryResult, or null when the database is closed or the
     * chapter is in neither the map nor SQLite.
     */
    public QueryResult retrieveFromCache(String translation, String book, Integer chapter) {
        QueryResult queryResult = null;
        Scripture scripture = null;
        Utils.LOGD(TAG, "checking to see if scripture exists in cache");

        if (db.isOpen()) {
            String key = Scripture.createStringKey(translation, book, chapter);
            // get() on the access-ordered map moves a hit to the most-recently-used end, away from
            // eviction.
            scripture = scriptureKeyMap.get(key);
            if (scripture == null) {
                String selectArgs[] = new String[]{translation, book, chapter.toString()};
                ScriptureCursor cursor = (ScriptureCursor) db.rawQueryWithFactory(new ScriptureCursor.Factory(), SELECT_SCRIPTURE_SQL, selectArgs, null);
                cursor.moveToFirst();
                if (cursor.getCount() > 0) {
                    scripture = new Scripture(cursor.getTranslation(), cursor.getBook(), cursor.getChapter());
                    scripture.setVerses(cursor.getVerses());
                    scripture.setXRefs(cursor.getxRefs());
                    scripture.setFootNotes(cursor.getFootNotes());
                    scripture.setCacheId(cursor.getId());
                    scripture.parse();
                    insertToHashMap(scripture);
                    Utils.LOGD(TAG, "SQLite DB hit! Adding " + key + " to memory cache");
                }
                cursor.close();
            } else {
                Utils.LOGD(TAG, "memory cache hit!");
            }
            if (scripture != null) {
                // Renews access_date in SQLite, and on the object only if a row was updated. This
                // keeps the chapter out of the 30-day purge and near the top of the reload query.
                // A failed update is logged, and the chapter is still returned.
                Long accessDate = new Date().getTime();
                ContentValues initialValues = new ContentValues();
                initialValues.put("access_date", accessDate);
                try {
                    String selectArgs[] = new String[]{Long.toString(scripture.getCacheId())};
                    int cursorInt = db.update(ScriptureDataBase.TABLE_NAME, initialValues, "id = ?", selectArgs);
                    if (cursorInt > 0) {
                        Utils.LOGD(TAG, "renewed access_date");
                        scripture.setAccessDate(accessDate);
                    }
                } catch (SQLException e) {
                    App.logError(TAG, "failed to update SQLite DB scripture with newer access date", e);
                }
                // Highlights are fetched again on every retrieval, replacing any list set earlier.
                ArrayList<JournalItem> journalItemList = HighlightDataBase.getInstance().getScriptureHighlights(scripture);
                scripture.setHighlightList(journalItemList);
                queryResult = new QueryResult();
                queryResult.setScripture(scripture);
            }
        }

        return queryResult;
    }

    /**
     * Stores a chapter at both levels and returns its SQLite row id, or -1 when the database is
     * closed or the SQL fails. The map entry is made first, so it stays even when the SQL write
     * fails.
     */
    public long insertToCache(Scripture scripture) {
        long scriptureId;

        if (!db.isOpen()) {
            scriptureId = -1;
        } else {
            scripture.parse();
            insertToHashMap(scripture);
            ArrayList<JournalItem> journalItemList = HighlightDataBase.getInstance().getScriptureHighlights(scripture);
            scripture.setHighlightList(journalItemList);

            ContentValues initialValues = new ContentValues();
            initialValues.put("translation", scripture.getTranslation());
            initialValues.put("book", scripture.getBook());
            initialValues.put("chapter", scripture.getChapter());
            // The JSON values are stored as their toString() text, which ScriptureCursor parses
            // back on read.
            initialValues.put("verses", scripture.getVerses().toString());
            initialValues.put("x_refs", scripture.getXRefs().toString());
            initialValues.put("foot_notes", scripture.getFootNotes().toString());
            initialValues.put("access_date", scripture.getAccessDate());
            ScriptureCursor cursor = null;
            try {
                // This is an upsert keyed on translation, book and chapter rather than on id. An
                // existing row is overwritten in place and keeps its id; otherwise a new row is
                // inserted and its generated id is copied into the Scripture.
                String selectArgs[] = new String[]{scripture.getTranslation(), scripture.getBook(), scripture.getChapter().toString()};
                cursor = (ScriptureCursor) db.rawQueryWithFactory(new ScriptureCursor.Factory(), SELECT_SCRIPTURE_SQL, selectArgs, null);
                cursor.moveToFirst();
                if (cursor.getCount() > 0) {
                    scripture.setCacheId(cursor.getId());
                    String sqlArgs[] = new String[]{Long.toString(scripture.getCacheId())};
                    db.update(ScriptureDataBase.TABLE_NAME, initialValues, "id = ?", sqlArgs);
                    scriptureId = cursor.getId();
                    cursor.close();
                } else {
                    scriptureId = db.insertOrThrow(ScriptureDataBase.TABLE_NAME, null, initialValues);
                    scripture.setCacheId(scriptureId);
                    cursor.close();
                }
            } catch (SQLException e) {
                App.logError(TAG, "failed to insert scripture to SQLite DB", e);
                if (cursor != null) {
                    cursor.close();
                }
                scriptureId = -1;
            }
        }

        return scriptureId;
    }

    /**
     * Adds or replaces the entry under the scripture's string key while holding the map's lock.
     * Replacing an existing key does not grow the map, so only a new key can trigger eviction.
     */
    private void insertToHashMap(Scripture scripture) {
        String key = scripture.createStringKey();
        if (scriptureKeyMap != null) {
            synchronized (scriptureKeyMap) {
                if (scriptureKeyMap.containsKey(key)) {
                    Utils.LOGE(TAG, key + " already exist in SQLite DB. Update data in the Map");
                    scriptureKeyMap.put(key, scripture);
                } else {
                    scriptureKeyMap.put(key, scripture);
                    Utils.LOGE(TAG, "inserted " + key + " to memory cache");
                    // Example: with 20 entries, a new 21st key makes the size 21, so one entry is
                    // removed to bring it back to 20. The new key sits at the tail, so the head
                    // entry taken next is never the one just inserted.
                    if (scriptureKeyMap.size() > CACHE_MAX_SIZE) {
                        Set<Map.Entry<String, Scripture>> hashSet = scriptureKeyMap.entrySet();
                        Iterator<Map.Entry<String, Scripture>> iterator = hashSet.iterator();
                        Map.Entry mapEntry = iterator.next();
                        scripture = (Scripture) mapEntry.getValue();
                        // The key is recomputed from the evicted Scripture rather than read from
                        // the entry, so removal relies on createStringKey returning the key the
                        // object was stored under.
                        key = scripture.createStringKey();

                        scriptureKeyMap.remove(key);
                        Utils.LOGE(TAG, "removed " + key + " from the memory cache");
                    }
                }
            }
            Utils.LOGE(TAG, "InsertToHashMap ScriptureKeyMap size: " + scriptureKeyMap.size());
        }
    }

    /**
     * Replaces each cached chapter's highlight list with a fresh one from HighlightDataBase. It is
     * called after the reload fills the map.
     */
    private void loadHighlights() {
        if (db.isOpen()) {
            synchronized (scriptureKeyMap) {
                Collection<Scripture> collection = scriptureKeyMap.values();
                for (Scripture s : collection) {
                    ArrayList<JournalItem> journalItemList = HighlightDataBase.getInstance().getScriptureHighlights(s);
                    s.setHighlightList(journalItemList);
                }
            }
        }
    }

    /**
     * Clears and drops the map and the singleton so that the next getInstance() builds a new one.
     * The instance is discarded only while its map is set, so a second call does nothing.
     */
    public static void releaseObject() {
        if (instance != null) {
            if (instance.scriptureKeyMap != null) {
                instance.scriptureKeyMap.clear();
                instance.scriptureKeyMap = null;
                instance = null;
            }
        }
    }
}
