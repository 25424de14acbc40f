/*
 * Reads rows of the highlight table by column name and turns the current row into a JournalItem or
 * a JournalItemDetails. Instances come only from the nested Factory, which is handed to
 * rawQueryWithFactory so the returned Cursor can be cast to this type. The "highlight" column
 * holds JSON text: getHighlight parses it, and both builder methods combine that parse with plain
 * column values. Every getter reads whatever row the cursor points at, so callers must position it
 * first.
 */
package com.welberia.ebible.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import com.welberia.ebible.App;
import com.welberia.ebible.scripture.data.JournalItem;
import com.welberia.ebible.scripture.data.JournalItemDetails;

import org.json.JSONException;
import org.json.JSONObject;

public class HighlightCursor extends SQLiteCursor {
    private final String TAG = getClass().getSimpleName();

    /**
     * Private so that the only way to get an instance is through Factory.newCursor.
     */
    private HighlightCursor(SQLiteDatabase db, SQLiteCursorDriver driver,
                           String editTable, SQLiteQuery query) {
        super(db, driver, editTable, query);
    }

    public long getHighlightId () {
        // getColumnIndexOrThrow throws IllegalArgumentException when the column is absent from the
        // result, so these getters need a query that selects the column, such as the SELECT *
        // queries in HighlightDataBase.
        return getLong(getColumnIndexOrThrow("_id"));
    }
    
    public String getHighlightDefaultId () {
        return getString(getColumnIndexOrThrow("default_id"));
    }
    
    public int getHighlightSyncStatus () {
        return getInt(getColumnIndexOrThrow("item_status"));
    }
    
    public long getCategory () {
        return getLong(getColumnIndexOrThrow("category"));
    }   
    
    public String getTranslation () {
        return getString(getColumnIndexOrThrow("translation"));
    }
    
    public String getStartBook () {
        return getString(getColumnIndexOrThrow("start_book"));
    }
    
    public long getStartChapter () {
        return getLong(getColumnIndexOrThrow("start_chapter"));
    }
    
    public String getEndBook () {
        return getString(getColumnIndexOrThrow("end_book"));
    }

    public long getEndChapter () {
        return getLong(getColumnIndexOrThrow("end_chapter"));
    }
    
    /**
     * Returns null when the stored text is not a valid JSON object; the error is logged and
     * callers must handle the null.
     */
    public JSONObject getHighlight () {
        String json = getString(getColumnIndexOrThrow("highlight"));
        JSONObject result = null;
        
        try {
            result = new JSONObject(json);
        } catch (JSONException ex) {
            App.logError(TAG, "failed to convert returning JSON result for " +
                    "highlight", ex);
        }
        
        return result;
    }
    
    /**
     * The default id, phrase and sync status come from their own columns; everything else is left
     * to JournalItem.init, which gets the parsed JSON and may be passed null.
     */
    public JournalItem getJournalItem () {
    	JournalItem item = new JournalItem();
    	JSONObject jsonObj = getHighlight();
    	
    	item.setDefaultId(getHighlightDefaultId());
    	item.setHighlightedPhrase(getHighlightedPhrase());
    	item.setItemSyncStatus(getHighlightSyncStatus());
    	item.init(jsonObj);
    	
    	return item;
    }
    
    /**
     * Column values are set first, so the item stays usable even when the JSON is missing or
     * malformed; optional fields are then read from the nested "journal" object.
     */
    public JournalItemDetails getJournalItemDetails (){
		JournalItemDetails item = new JournalItemDetails();
		JSONObject jsonObj = getHighlight();
		
		item.setDefaultId(getHighlightDefaultId());
		item.setHighlightedPhrase(getHighlightedPhrase());
		item.setCategory(JournalItem.integerCategoryToString(getCategory()));
		item.setId(getHighlightId());
		item.setStartBook(getStartBook());
        item.setStartChapter(getStartChapter());
        item.setEndBook(getEndBook());
        item.setEndChapter(getEndChapter());
        item.setTranslation(getTranslation());
        // With no parsed JSON, only the column-backed fields are filled.
        if (jsonObj == null) {
            return item;
        }
        
        try {
	        // getJSONObject throws if there is no "journal" key; the catch below then leaves
	        // verses, updated_at, option and text unset.
	        JSONObject json = jsonObj.getJSONObject("journal");
	        
	        if (json.has("updated_at")) {
		        String updatedAt = json.getString("updated_at");
		        item.setUpdatedAt(updatedAt);
	        }
	        
	        if (json.has("start_verse")) {
		        int start_verse = json.getInt("start_verse");
		        item.setStartVerse(start_verse);
	        }
	        
	        if (json.has("end_verse")) {
		        int end_verse = json.getInt("end_verse");
		        item.setEndVerse(end_verse);
	        }
	        
	        // Category 1 reads "option" and category 2 reads "text"; any other category gets
	        // neither. getCategory re-reads the column on each call.
	        if (getCategory() == 1L) {
	        	if (json.has("option")) {
	        		String option = json.getString("option");
	        		item.setOption(option);
	        	}
	        } else if (getCategory() == 2L) {
	        	if (json.has("text")) {
	        		String text = json.getString("text");
	        		item.setText(text);
	        	}
	        }
        } catch (JSONException e) {
          e.printStackTrace();
        }

        return item;
	}
    
    public String getHighlightedPhrase () {
        return getString(getColumnIndexOrThrow("highlighted_phrase"));
    }
    
    /**
     * Every query run with this factory yields a HighlightCursor, which is what the casts in
     * HighlightDataBase rely on.
     */
    public static class Factory implements SQLiteDatabase.CursorFactory {

        @Override
        public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver,
                String editTable, SQLiteQuery query) {
            return new HighlightCursor (db, driver, editTable, query);
        }
    }
}
