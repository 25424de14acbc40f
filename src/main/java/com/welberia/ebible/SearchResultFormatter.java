package com.welberia.ebible;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Turns the server's search items, {"book":"John","chapter":3,"verse":16,"content":"For God so
 * loved..."}, into display rows: the reference in bold, then the verse text without markup.
 */
public class SearchResultFormatter {
	private final String TAG = getClass().getSimpleName();

	private String mTranslation;
	private JSONArray mSearchItems;

	public SearchResultFormatter(String translation, JSONArray searchItems) {
		mTranslation = translation;
		mSearchItems = searchItems;
	}

	/**
	 * Appends one location to outLocations per returned row, in the same order, so a row's
	 * position indexes its location. A malformed item is skipped in both lists.
	 */
	public ArrayList<CharSequence> parse(ArrayList<ScriptureLocation> outLocations) {
		ArrayList<CharSequence> rows = new ArrayList<CharSequence>();
		for (int i = 0; i < mSearchItems.length(); i++) {
			try {
				JSONObject item = mSearchItems.getJSONObject(i);
				String book = item.getString("book");
				int chapter = item.getInt("chapter");
				int verse = item.getInt("verse");
				String content = item.optString("content").replaceAll("<(.*?)>", "");

				SpannableStringBuilder row = new SpannableStringBuilder(book + " " + chapter + ":" + verse);
				row.setSpan(new StyleSpan(Typeface.BOLD), 0, row.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				row.append("\n").append(content);

				ScriptureLocation location = new ScriptureLocation(mTranslation, book, chapter);
				location.setVerse(verse);

				rows.add(row);
				outLocations.add(location);
			} catch (JSONException e) {
				App.logError(TAG, "unable to read search item " + i, e);
			}
		}
		return rows;
	}
}
