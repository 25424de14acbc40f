/*
 * One bookmark's fields, filled from a JSON object and turned into a ScriptureLocation; -1 and
 * null mean a field was not set. type decides whether the section or the verse is applied on top
 * of the book and chapter.
 */
package com.welberia.ebible;

import org.json.JSONException;
import org.json.JSONObject;

public class Bookmark
{
    public static final int LAST_LOCATION = 0;
    public static final int SAVED = 1;


    public static final int SYNC_STATUS_CREATED = 0;
    public static final int SYNC_STATUS_CREATE_PENDING = 1;
    public static final int SYNC_STATUS_DELETE_PENDING = 2;


    public long id = -1;
    public String type = null;
    public String title = null;
    
    public String book = null;
    public int chapter = -1;
    public int section_id = -1;
    public int verse = -1;

    public int pending_status = -1;

    public Bookmark() {

    }

    /**
     * Always uses the user's current translation. A type of "section" adds section_id, "verse"
     * adds the verse, and any other type or null gives book and chapter only.
     */
    public ScriptureLocation getScriptureLocation()
    {
        ScriptureLocation location = new ScriptureLocation(CustomApplication.getUser_2().translation, book, chapter);
        if (type != null)
        {
        	if (type.equalsIgnoreCase("section"))
        	{
        		location.setSectionId(section_id);
        	}
        	else if (type.equalsIgnoreCase("verse"))
        	{
        		location.setVerse(verse);
        	} 
        }
        
        return location;
    }

    /**
     * If "title" or "start_chapter" is missing, the JSONException is printed. Fields assigned
     * before the failure keep their new values and the rest keep their defaults.
     */
    public void initBookMark(JSONObject bookmarkJson)
    {
		try
		{
			if (bookmarkJson.has("id"))
				id = bookmarkJson.getLong("id");
			
			title = bookmarkJson.getString("title");

			if (bookmarkJson.has("type") && !bookmarkJson.isNull("type"))
				type = bookmarkJson.getString("type");

			// A non-null "book" wins over "start_book"; with neither key present, book stays null.
			if (bookmarkJson.has("book") && !bookmarkJson.isNull("book"))
			{
				this.book = bookmarkJson.getString("book");
			}
			else if (bookmarkJson.has("start_book"))
			{
				book = bookmarkJson.getString("start_book");
			}

			chapter = bookmarkJson.getInt("start_chapter");
			
			if (bookmarkJson.has("section_id") && !bookmarkJson.isNull("section_id"))
			{
				section_id = bookmarkJson.getInt("section_id");
			}
			
			if (bookmarkJson.has("start_verse") && !bookmarkJson.isNull("start_verse"))
				verse = bookmarkJson.getInt("start_verse");

			// Any "section_id" key marks the bookmark as created, even a null one.
			if (bookmarkJson.has("section_id"))
			    this.pending_status = SYNC_STATUS_CREATED;
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
    }
    
}
