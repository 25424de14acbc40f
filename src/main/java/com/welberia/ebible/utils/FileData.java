/*
 * Keeps a set of string key-value settings in memory and mirrors it to one SharedPreferences file
 * named by the file name. A subclass fills the map with its keys and defaults in initParameters,
 * read replaces those defaults with stored values, and savePreferences overwrites the file with
 * the whole map. Typed setters and getters convert ints and Dates to and from strings and fall
 * back to 0 or null when a value is absent or unparsable.
 */
package com.welberia.ebible.utils;

import android.content.SharedPreferences;

import com.welberia.ebible.CustomApplication;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public abstract class FileData 
{
	protected final String TAG = getClass().getSimpleName();
	
	private String mFileName = "";
	private Map<String, String> mapData = new HashMap<String, String>(); 

	/**
	 * Only fills defaults; nothing is loaded until a file name is set and read is called.
	 * initParameters runs here before any subclass field initializers.
	 */
	public FileData()
    {
        initParameters();
    }

    public FileData(String sFileName)
    {
        setFileName(sFileName);
        read();
    }

    //установить имя файла
    public void setFileName(String sFileName)
    {
        this.mFileName = sFileName;
    }

    //получить имя файла
    public String getFileName()
    {
        return this.mFileName;
    }

    /**
     * Only keys present after initParameters are loaded; stored keys the subclass did not register
     * are ignored, and registered keys missing from the file keep their defaults.
     */
    public void read()
    {
        clear();
        initParameters();

        Utils.LOGD(TAG, "retrieving " + getFileName() + " preferences");
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences sp = CustomApplication.getAppContext().getSharedPreferences(this.getFileName(), 0);
        Map<String, String> map = (Map<String, String>) sp.getAll();

        for (String sKey : this.mapData.keySet())
        {
            if (map.containsKey(sKey))
            {
                this.mapData.put(sKey, map.get(sKey));
            }
        }
    }

    public void savePreferences()
    {
        Utils.LOGD(TAG, "saving " + getFileName() + " preferences");

        SharedPreferences sp = CustomApplication.getAppContext().getSharedPreferences(this.getFileName(), 0);
        SharedPreferences.Editor editor = sp.edit();

        // Clearing first drops any stored key that is no longer in the map, so the file ends up
        // holding exactly the map.
        editor.clear();

        for (String sKey : this.mapData.keySet())
        {
            String sValue = this.mapData.get(sKey);
            editor.putString(sKey, sValue);
        }

        // commit writes synchronously on the calling thread.
        editor.commit();
    }

    public void reset()
    {
        // Reapplies initParameters over the current map without clearing it, then persists the
        // result.
        this.initParameters();
        this.savePreferences();
    }

    public void set(String sKey, String sValue)
    {
        this.mapData.put(sKey, sValue);
    }

    public void set(String sKey, int iValue)
    {
        this.mapData.put(sKey, String.valueOf(iValue));
    }

    public void set(String sKey, Date oValue)
    {
        // Stored in Date.toString form, which getDate reads back with Date.parse; a null Date
        // becomes the text "null", which getDate turns back into null.
        this.mapData.put(sKey, String.valueOf(oValue));
    }

    public String get(String sKey)
    {
        return this.mapData.containsKey(sKey) ? (this.mapData.get(sKey)) : null;
    }

    public int getInt(String sKey)
    {
        if (this.mapData.containsKey(sKey))
        {
            try
            {
                int iValue = Integer.parseInt(this.mapData.get(sKey));
                return iValue;
            }
            catch (Exception e)
            {
            }
        }
        // Missing keys and non-integer text such as "12a" both yield 0, so 0 does not tell a
        // stored zero from an absent value.
        return 0;
    }

    public Date getDate(String sKey)
    {
        if (this.mapData.containsKey(sKey))
        {
            try
            {
                Date oValue = new Date(Date.parse(this.mapData.get(sKey)));
                return oValue;
            }
            catch (Exception e)
            {
            }
        }
        return null;
    }

    public boolean hasValue(String sKey)
    {
        return this.mapData.containsKey(sKey);
    }

    public void clear()
    {
        this.mapData.clear();
    }

    protected abstract void initParameters();
}
