/*
 * Exposes rows of the scripture table as typed values, reading each column by name from the row
 * the cursor is currently on, so a caller must position it first (for example with moveToFirst or
 * moveToPosition). The three JSON text columns are parsed back into org.json values. The
 * constructor is private, so instances come only from the nested Factory, which ScriptureDataBase
 * passes to rawQueryWithFactory so the returned Cursor can be cast to this type.
 */
package com.welberia.ebible.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import com.welberia.ebible.App;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScriptureCursor extends SQLiteCursor {
    private final String TAG = this.getClass().getSimpleName();

    private ScriptureCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
        super(db, driver, editTable, query);
    }

    public long getId() {
        // getColumnIndexOrThrow throws IllegalArgumentException when the query did not select a
        // column with this name, so every getter needs a query that selects that column, as the
        // SELECT * queries in ScriptureDataBase do.
        long id = getLong(getColumnIndexOrThrow("id"));
        return id;
    }

    public String getTranslation() {
        String translation = getString(getColumnIndexOrThrow("translation"));
        return translation;
    }

    public String getBook() {
        String book = getString(getColumnIndexOrThrow("book"));
        return book;
    }

    public Integer getChapter() {
        Integer chapter = getInt(getColumnIndexOrThrow("chapter"));
        return chapter;
    }

    /**
     * Parses the verses column as a JSON array. Malformed text is logged and null is returned
     * instead of an exception, so callers must handle a null result.
     */
    public JSONArray getVerses() {
        JSONArray verses = null;
        String str = getString(getColumnIndexOrThrow("verses"));

        try {
            verses = new JSONArray(str);
        } catch (JSONException e) {
            App.logError(TAG, "failed to convert returning JSON result for verses", e);
        }

        return verses;
    }

    /**
     * Same pattern as getVerses, but x_refs holds a JSON object; the row is stored from the
     * object's toString() text.
     */
    public JSONObject getxRefs() {
        JSONObject xRefs = null;
        String str = getString(getColumnIndexOrThrow("x_refs"));

        try {
            xRefs = new JSONObject(str);
        } catch (JSONException e) {
            App.logError(TAG, "failed to convert returning JSON result for x refs", e);
        }

        return xRefs;
    }

    public JSONObject getFootNotes() {
        JSONObject footNotes = null;
        String str = getString(getColumnIndexOrThrow("foot_notes"));

        try {
            footNotes = new JSONObject(str);
        } catch (JSONException e) {
            App.logError(TAG, "failed to convert returning JSON result for foot notes", e);
        }

        return footNotes;
    }

    /**
     * Epoch milliseconds, as written by ScriptureDataBase when a chapter is inserted or renewed.
     */
    public long getAccessDate() {
        long access_date = getLong(getColumnIndexOrThrow("access_date"));
        return access_date;
    }

    /**
     * Handed to rawQueryWithFactory so that SQLite builds a ScriptureCursor instead of a plain
     * SQLiteCursor.
     */
    public static class Factory implements SQLiteDatabase.CursorFactory {
        @Override
        public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver masterQuery, String editTable, SQLiteQuery query) {
            return new ScriptureCursor(db, masterQuery, editTable, query);
        }
    }

}
