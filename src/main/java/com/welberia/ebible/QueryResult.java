/*
 * Keeps a scripture, a JSON list of search items and their total in a Bundle. Each getter parses
 * its Bundle entry once and caches the result.
 */
package com.welberia.ebible;

import android.os.Bundle;

import com.welberia.ebible.scripture.data.Scripture;

import org.json.JSONArray;
import org.json.JSONException;

/* A simple wrapper for a Bundle object which can be used to populate views later. */
public class QueryResult {
	private final String TAG = getClass().getSimpleName();
	private Scripture scripture;
	public Bundle data;
	private JSONArray searchItems;
	private Integer searchItemsTotal;

	public QueryResult() {
		data = new Bundle();
	}
	
	/**
	 * Parses all three entries at once so the cached fields are set; a bad search_items string is
	 * logged here.
	 */
	public QueryResult(final Bundle bundle) {
		this.data = bundle;
		getScripture();
		getSearchItems();
		getSearchItemsTotal();
	}
	
	public Scripture getScripture() {
		if (scripture == null) {
			Bundle sc = data.getBundle("scripture");
			if (sc != null) {
				scripture = new Scripture(sc);
			}
		}
		return scripture;
	}
	
	public void setScripture(final Scripture scripture) {
		this.scripture = scripture;
		// The argument must be non-null, since its data bundle is stored.
		data.putBundle("scripture", scripture.data);
	}
	
	public JSONArray getSearchItems() {
		if (searchItems == null) {
			try {
				String si = data.getString("search_items");
				if (si != null) {
					searchItems = new JSONArray(data.getString("search_items"));
				}
			} catch (JSONException e) {
				// On a parse failure nothing is cached, so each later call parses the string
				// again.
				App.logError(TAG, "failed to convert returning JSON result for search_items", e);
				return null;
			}
		}
		return searchItems;
	}

	public void setSearchItems(JSONArray searchItems) {
		this.searchItems = searchItems;
		data.putString("search_items", searchItems.toString());
	}

	public int getSearchItemsTotal() {
		if (searchItemsTotal == null) {
			// Bundle.getInt returns 0 when the key is absent, so a missing total reads as 0 and is
			// cached.
			searchItemsTotal = data.getInt("search_items_total");
		}
		return searchItemsTotal;
	}

	public void setSearchItemsTotal(Integer searchItemsTotal) {
		this.searchItemsTotal = searchItemsTotal;
		data.putInt("search_items_total", searchItemsTotal);
	}
	

}
