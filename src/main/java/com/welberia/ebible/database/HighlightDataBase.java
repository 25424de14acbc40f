/*
 * Keeps journal items, both highlights and notes, in one SQLite table and merges server payloads
 * into it. A lazily created singleton holds the database handle from CustomApplication, and every
 * read goes through HighlightCursor. item_status records sync state: rows merged from the server
 * are written with 0, the sync query returns rows whose status is not 0, and status 2 rows are
 * left out of the highlight and note lists and out of getHighlightByID. The newest server
 * updated_at seen is kept in SharedPreferences and is reset to 0 whenever rows are wiped.
 */
package com.welberia.ebible.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welberia.ebible.CustomApplication;
import com.welberia.ebible.scripture.data.JournalItem;
import com.welberia.ebible.scripture.data.Scripture;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HighlightDataBase {
    public static final String TABLE_NAME = "highlight";
    public static final String LAST_UPDATE_TIME = "LAST_UPDATE_TIME";
    /**
     * The table has no primary key or unique constraint; insertToCache checks existInCache first.
     * _id is written from item.getId(), and lookups compare it with the server id, while
     * default_id is the local key that updates match on.
     */
    public static final String CREATE_SQL = "CREATE TABLE " + TABLE_NAME + " ( " +
            "_id INTEGER, default_id TEXT, item_status INTEGER, category INTEGER, " +
            "translation TEXT, start_book TEXT, start_chapter INTEGER, end_book " +
            "TEXT, end_chapter INTEGER, highlight TEXT, highlighted_phrase TEXT " +
            " )";
    /**
     * Highlights are every category except 2, and notes are category 2. Both lists leave out
     * status 2 rows and put the highest _id first.
     */
    public static final String SELECT_HIGHLIGHTS_SQL = "SELECT * FROM "
            + TABLE_NAME + " WHERE (category != 2 AND item_status != 2) ORDER BY _id DESC;";
    public static final String SELECT_NOTES_SQL = "SELECT * FROM "
            + TABLE_NAME + " WHERE (category = 2 AND item_status != 2) ORDER BY _id DESC;";
    public static final String SELECT_ALL_HIGHLIGHTS_SQL = "SELECT * FROM "
            + TABLE_NAME;
    /**
     * A row matches on either its server id in _id or its local default_id.
     */
    public static final String SELECT_HIGHLIGHT_BY_ID_SQL = "SELECT * FROM "
            + TABLE_NAME + " WHERE _id = ? OR default_id = ?;";
    /**
     * Seven placeholders, bound in order as translation, then book and chapter three times. The
     * query finds rows in this translation that start or end in the chapter, plus notes that start
     * in it.
     */
    public static final String SELECT_SCRIPTURE_HIGHLIGHTS_SQL = "SELECT * FROM "
            + TABLE_NAME + " WHERE (translation = ?) AND "
            + "(((start_book = ? AND start_chapter = ?) OR (end_book = ? AND end_chapter = ?)) "
            + "OR (category = 2 AND (start_book = ? AND start_chapter = ?)))";
    /**
     * Takes the same chapter arguments but matches non-note rows whose translation differs from
     * the given one.
     */
    public static final String SELECT_SCRIPTURE_SHADOW_HIGHLIGHTS_SQL = "SELECT * FROM "
    		+ TABLE_NAME + " WHERE (category != 2 AND translation != ?) AND "
    		+ "(((start_book = ? AND start_chapter = ?) OR (end_book = ? AND end_chapter = ?)) "
    		+ "OR (category = 2 AND (start_book = ? AND start_chapter = ?)))";
    /**
     * Bound with 0, so it returns every row whose status is anything other than 0.
     */
    public static final String SELECT_HIGHLIGHT_TO_SYNC_SQL = "SELECT * FROM "
            + TABLE_NAME + " WHERE item_status != ?;";
    private static final String FILE_NAME = "HIGHLIGHT_FILE";
    
    /**
     * Created on the first getInstance call and dropped by releaseObject, so the next call opens
     * the database again.
     */
    private static HighlightDataBase instance = null;
    private SQLiteDatabase db = null;

    private HighlightDataBase () {
        db = CustomApplication.openDataBase ();
    }

    public static HighlightDataBase getInstance () {
        if (instance == null) {
            instance = new HighlightDataBase ();
        }
        
        return instance;
    }
    
    /**
     * Skips the insert when any row, including one with status 2, already carries the item's
     * server id or default id.
     */
    public void insertToCache (JournalItem item, JSONObject json) {
    	if (!existInCache(item)) {
    	    ContentValues initialValues = getContentValues(item, json);
    	    db.insert(TABLE_NAME, null, initialValues);
    	}
    }
    
    /**
     * Merges a server payload. lastUpdateTime tracks the newest updated_at among valid items. It
     * is stored after the loop, even when a JSONException ends it early. If a non-empty list has
     * no valid item, 0 is stored.
     */
    public void updateDataBase (JSONObject obj) {
        // Starts at 0, so the first valid item always raises it. For example, items with
        // updated_at times 100 and 250 leave 250.
        long lastUpdateTime = 0;

        if (obj != null) {
            try {
                JSONArray array = obj.getJSONArray("journals");
                // An empty list returns without storing a time. With no earlier sync time it
                // first removes only synced rows, keeping unsynced local edits.
                if (array.length() == 0) {
                    long lastSyncTime = getLastUpdateTime(CustomApplication
                            .getAppContext());

                    if (lastSyncTime == 0) {
                        deleteAllSynced();
                    }
                    return;
                }

                // For each valid item: an existing row is removed if the item is deleted,
                // otherwise it is overwritten with status 0. A new row is inserted only for an
                // item that is not deleted.
                for (int i = 0; i < array.length(); i++) {
                    JSONObject itemJson = array.getJSONObject(i);
                    JournalItem item = new JournalItem();
                    boolean success = item.init(itemJson);

                    if (success) {
                        if (lastUpdateTime < item.getUpdatedAtUnixTime()) {
                            lastUpdateTime = item.getUpdatedAtUnixTime();
                        }

                        boolean exist = existInCache(item);
						if (exist) {
                            if (item.getDeleted()) {
                                removeItem(item);
                            } else {
                                updateItem(item, itemJson, 0);
                            }
                        } else {
                            if (!item.getDeleted()) {
                                // Items from the server have no local id yet, so a random UUID
                                // becomes their default_id.
                                String defaultId = UUID.randomUUID().toString();
                                item.setDefaultId(defaultId);

                                // notes carry no highlighted phrase
                                if (item.getCategoryInt() != 2) {
                                    // The asset folder is the book name with spaces removed and
                                    // lowercased. "Song of Solomon" chapter 3 becomes
                                    // "songofsolomon" and 3, which loadScriptureJson turns into
                                    // kjv/songofsolomon/3.json. Only the start verse's text is
                                    // stored as the phrase.
                                    JSONObject scriptureJson = loadScriptureJson(
                                            item.getStartBook().replace(" ",
                                                    "").toLowerCase(),
                                            item.getStartChapter()
                                    );
                                    if (scriptureJson != null) {
                                        Scripture scripture = new Scripture(
                                                item.getStartBook(),
                                                item.getStartChapter(),
                                                scriptureJson
                                        );
                                        String phrase = scripture
                                                .getVerseContentString(item
                                                        .getStartVerse());
                                        item.setHighlightedPhrase(phrase);
                                    } else {
                                        // An empty phrase is stored when the chapter asset can't
                                        // be read or parsed.
                                        item.setHighlightedPhrase("");
                                    }
                                }

                                // Status 0 marks the row as synced, so getHighlightsToSync skips
                                // it and deleteAllSynced may remove it.
                                item.setItemSyncStatus(0);
                                insertToCache(item, itemJson);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Placed outside the try so the time is stored even when a JSONException stops the
            // loop.
            setLastUpdateTime(CustomApplication.getAppContext(), lastUpdateTime);
        }
    }
    
    /**
     * Keeps the stored row's default id and phrase, takes every other column from the item and
     * itemJson, and sets the given status. Nothing is written when no row matches or the match has
     * status 2. The update matches on default_id only.
     */
    public void updateItem (JournalItem item, JSONObject itemJson,
            int item_status) {
        JournalItem dbItem = getHighlightByID(item.getServerId(),
                item.getDefaultId());

        if (dbItem != null && dbItem.getItemSyncStatus() != 2) {
            item.setDefaultId(dbItem.getDefaultId());
            item.setHighlightedPhrase(dbItem.getHighlightedPhrase());
            item.setItemSyncStatus(item_status);

            ContentValues updateValues = getContentValues(item, itemJson);
            db.update(TABLE_NAME, updateValues, "default_id = ?",
                    new String[] { item.getDefaultId() });
        }
    }

    public ArrayList<JournalItem> getHighlightsToSync () {
        ArrayList<JournalItem> highlights = new ArrayList<JournalItem> ();

        // Returns unsynced rows, whatever their non-zero status.
        HighlightCursor cursor = (HighlightCursor) db.rawQueryWithFactory(
                new HighlightCursor.Factory(), SELECT_HIGHLIGHT_TO_SYNC_SQL,
                new String[] { Integer.toString(0) },
                null
        );

        cursor.moveToFirst();

        // The count bounds the loop, so an empty result runs no iterations after moveToFirst
        // fails.
        for (int i = 0; i < cursor.getCount(); i++) {
            JournalItem item = new JournalItem();

            JSONObject jsonObj = cursor .getHighlight();

            item.setDefaultId(cursor.getHighlightDefaultId());
            item.setHighlightedPhrase(cursor.getHighlightedPhrase());
            item.setItemSyncStatus(cursor.getHighlightSyncStatus());
            item.init(jsonObj);

            highlights.add(item);
            cursor.moveToNext();
        }

        cursor.close();
        return highlights;
    }
    
    /**
     * The caller owns the returned cursor and must close it. The same holds for the other
     * Cursor-returning methods below.
     */
    public Cursor getHighlightsCursor () {
    	Cursor cursor = (HighlightCursor) db.rawQueryWithFactory(
                new HighlightCursor.Factory(), SELECT_HIGHLIGHTS_SQL,
                null, null);
    	
    	return cursor;
    }
    
    public Cursor getNotesCursor () {
    	Cursor cursor = (HighlightCursor) db.rawQueryWithFactory(
                new HighlightCursor.Factory(), SELECT_NOTES_SQL,
                null, null);
    	
    	return cursor;
    }
    
    public Cursor getScriptureShadowHighlights (Scripture scripture) 
    {
    	Cursor cursor = (HighlightCursor) db.rawQueryWithFactory(
    			new HighlightCursor.Factory(), SELECT_SCRIPTURE_SHADOW_HIGHLIGHTS_SQL,
    			new String[] {
    					scripture.getTranslation(),
    					scripture.getBook(),
                        Integer.toString(scripture.getChapter()),
                        scripture.getBook(),
                        Integer.toString(scripture.getChapter()),
                        scripture.getBook(),
                        Integer.toString(scripture.getChapter())
    			}, null);
    	
    	return cursor;
    }
    
    public Cursor getScriptureShadowHighlights1 (Scripture scripture) 
    {
    	// Runs the same query with the same arguments as getScriptureShadowHighlights.
    	Cursor cursor = (HighlightCursor) db.rawQueryWithFactory(
    			new HighlightCursor.Factory(), SELECT_SCRIPTURE_SHADOW_HIGHLIGHTS_SQL,
    			new String[] {
    					scripture.getTranslation(),
    					scripture.getBook(),
                        Integer.toString(scripture.getChapter()),
                        scripture.getBook(),
                        Integer.toString(scripture.getChapter()),
                        scripture.getBook(),
                        Integer.toString(scripture.getChapter())
    			}, null);
    	return cursor;
    }
    
    /**
     * Unlike the list queries, this one has no status filter, so rows with status 2 are returned
     * as well.
     */
    public ArrayList<JournalItem> getScriptureHighlights (Scripture scripture) {
    	ArrayList<JournalItem> scriptureHighlights = new ArrayList<JournalItem> ();

        HighlightCursor cursor = (HighlightCursor) db.rawQueryWithFactory(
                new HighlightCursor.Factory(), SELECT_SCRIPTURE_HIGHLIGHTS_SQL,
                new String[] { scripture.getTranslation(),
                        scripture.getBook(),
                        Integer.toString(scripture.getChapter()),
                        scripture.getBook(),
                        Integer.toString(scripture.getChapter()),
                        scripture.getBook(),
                        Integer.toString(scripture.getChapter()) },
                null);

        cursor.moveToFirst();

        for (int i = 0; i < cursor.getCount(); i++) {
            JournalItem item = new JournalItem();

            JSONObject jsonObj = cursor.getHighlight();

            item.setDefaultId(cursor.getHighlightDefaultId());
            item.setHighlightedPhrase(cursor.getHighlightedPhrase());
            item.setItemSyncStatus(cursor.getHighlightSyncStatus());
            item.init(jsonObj);

            scriptureHighlights.add(item);
            cursor.moveToNext();
        }

        cursor.close();
        return scriptureHighlights;
    }

    public JournalItem getHighlightByID (String serverID, String defaultID) {
        JournalItem item = null;

        HighlightCursor cursor = (HighlightCursor) db.rawQueryWithFactory(
                new HighlightCursor.Factory(),
                SELECT_HIGHLIGHT_BY_ID_SQL,
                new String[] { serverID == null ? "" : serverID,
                               defaultID == null ? "" : defaultID },
                null
        );

        cursor.moveToFirst();

        // When several rows match either id, only the first is read.
        if (cursor.getCount() > 0) {
            // A row marked 2 is reported as absent.
            if (cursor.getHighlightSyncStatus() == 2) {
                cursor.close();
                return null;
            } else {
                item = new JournalItem();
                JSONObject jsonObj = cursor
                        .getHighlight();

                item.setItemSyncStatus(cursor.getHighlightSyncStatus());
                item.setDefaultId(cursor.getHighlightDefaultId());
                item.setHighlightedPhrase(cursor.getHighlightedPhrase());
                item.init(jsonObj);
            }
        
        }

        cursor.close();

        return item;
    }

    /**
     * Any match counts as existing, status 2 included, so a server item whose row is marked 2
     * locally is not reinserted by updateDataBase.
     */
    public boolean existInCache (JournalItem item) {
        boolean exist = false;

        HighlightCursor cursor = (HighlightCursor) db.rawQueryWithFactory(
                new HighlightCursor.Factory(),
                SELECT_HIGHLIGHT_BY_ID_SQL,
                new String[] {
                    item.getServerId() == null ? "" : item.getServerId(),
                    item.getDefaultId() == null ? "" : item.getDefaultId()
                },
                null
        );

        cursor.moveToFirst();

        if (cursor.getCount() > 0) {
            if (cursor.getHighlightSyncStatus() == 2) {
                cursor.close();
                exist = true;
            } else {
                cursor.close();
                exist = true;
            }
        } else {
            cursor.close();
        }

        return exist;
    }
    
    /**
     * Resetting the time to 0 means the next empty server list also triggers deleteAllSynced.
     */
    public void deleteAll () {
        db.delete(TABLE_NAME, null, null);
        setLastUpdateTime(CustomApplication.getAppContext(), 0);
    }

    /**
     * Only rows with status 0 are removed, so unsynced local edits survive.
     */
    public void deleteAllSynced () {
        db.delete(TABLE_NAME, "item_status = ?",
                new String[] { Integer.toString(0) }
        );
        setLastUpdateTime(CustomApplication.getAppContext(), 0);
    }
    
    /**
     * Deletes every row whose _id equals the server id or whose default_id equals the local id.
     */
    public void removeItem (JournalItem h) {
        db.delete(TABLE_NAME,
                "_id = ? OR default_id = ?", 
                new String[] { h.getServerId() == null ? "" : h.getServerId(),
                               h.getDefaultId() == null ? "" : h.getDefaultId() }
        );
    }
    
    public long getLastUpdateTime(Context context) {
        SharedPreferences sharePreferences = context.getSharedPreferences(
                FILE_NAME, Context.MODE_PRIVATE
        );

        // Returns 0 when no time has been stored yet, which updateDataBase reads as "never
        // synced".
        long lastUpdateTime = sharePreferences.getLong(LAST_UPDATE_TIME, 0);

        return lastUpdateTime;
    }

    public void setLastUpdateTime(Context context, long lastUpdateTime) {
        SharedPreferences sharePreferences = context.getSharedPreferences(
                FILE_NAME, Context.MODE_PRIVATE
        );
        SharedPreferences.Editor editor = sharePreferences.edit();

        editor.putLong(LAST_UPDATE_TIME, lastUpdateTime);
        // commit writes to disk synchronously before returning.
        editor.commit();
    }
    
    /**
     * Reads the asset kjv/<book>/<chapter>.json and parses it as one JSON object. It returns null
     * on an I/O or JSON error.
     */
    private JSONObject loadScriptureJson (String book, int chapter) {
        String scripturePath = "kjv/";
        InputStream inputStream = null;
        ByteArrayOutputStream outputStream = null;
        JSONObject result = null;

        scripturePath += book;
        scripturePath += "/";
        scripturePath += chapter;
        scripturePath += ".json";

        try {
            inputStream = CustomApplication
                    .getAppContext().getResources().getAssets()
                    .open(scripturePath);
        
            byte[] buffer = new byte[inputStream.available()];
            new DataInputStream(inputStream).readFully(buffer);
            outputStream = new ByteArrayOutputStream();
            outputStream.write(buffer);
            result = new JSONObject(outputStream.toString());
            inputStream.close();
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return result;
    }
    
    /**
     * Maps the item onto every column. The whole server JSON is kept as text in "highlight", which
     * HighlightCursor later parses back.
     */
    private ContentValues getContentValues (JournalItem item, JSONObject json) {
        ContentValues updateValues = new ContentValues();

		updateValues.put("_id", item.getId());
		updateValues.put("default_id", item.getDefaultId());
		updateValues.put("item_status", item.getItemSyncStatus());
		updateValues.put("category", item.getCategoryInt());
		updateValues.put("translation", item.getTranslation());
		updateValues.put("start_book", item.getStartBook());
		updateValues.put("start_chapter", item.getStartChapter());
		updateValues.put("end_book", item.getEndBook());
		updateValues.put("end_chapter", item.getEndChapter());
		updateValues.put("highlight", json.toString());
		updateValues.put("highlighted_phrase", item.getHighlightedPhrase());

        return updateValues;
    }
    
    /**
     * Only drops the cached instance; the next getInstance builds a new one.
     */
    public static void releaseObject () {
        if (instance != null) {
            instance = null;
        }
    }
}
