/*
 * Parses one inline crossref tag and looks up its target references in a JSON map keyed by the
 * tag's cid. It turns those entries into locations and display strings through the bible type of
 * the translation. It can build a clickable "Cross References" list whose lines report taps to a
 * CrossRefClickListener. DataUtils creates these objects while it rewrites verse text, and it sets
 * offsetInString_ there.
 */
package com.welberia.ebible.scripture.data;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;

import com.welberia.ebible.Book;
import com.welberia.ebible.CustomApplication;
import com.welberia.ebible.ScriptureLocation;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CrossRef {
	String id_ = null;
	String letter_ = null;
	/**
	 * Set by DataUtils to the index of the shown marker letter in the rewritten verse text.
	 */
	int offsetInString_ = 0;
	int offsetInScripture_ = 0;
	/**
	 * Holds only the entries that passed verifyRef. It is never null after construction, so
	 * getCount and the loops can read its length directly.
	 */
	JSONArray xRefsArray_ = null;
	String translation_ = null;
	
	public CrossRef(String translation, JSONObject xRefs, String crossref) {
		String regExWithId = 
				"<crossref let=\"(.*?)\" cid=\"(.*?)\"/>";
		Pattern p = Pattern.compile(regExWithId);
		Matcher m = p.matcher(crossref);
		// If the tag lacks let or cid, letter_ and id_ stay null.
		if (m.find()) {
			letter_ = m.group(1);
			id_ = m.group(2);
		}
		
		// Retrieve from xRefs array the cid if one exists
		try {
			// getJSONArray throws when the cid has no array in xRefs; the catch then leaves an
			// empty array, so getCount returns 0.
			xRefsArray_ = xRefs.getJSONArray(id_);
			verifyRef();
		} catch (JSONException e) {
			xRefsArray_ = new JSONArray();
			e.printStackTrace();
		}
		
		translation_ = translation;
	}
	
	/**
	 * Keeps only entries whose start_ref_id has at least 7 characters. The array is replaced only
	 * after the whole loop, so any entry that fails to read leaves the unfiltered array in place.
	 */
	private void verifyRef() {
		try {
			JSONArray validRefs = new JSONArray();
			for (int i = 0; i < this.xRefsArray_.length(); i++) {
				JSONObject ref = this.xRefsArray_.getJSONObject(i);
				String refId = ref.getString("start_ref_id");
				if(refId.length() >= 7) {
					validRefs.put(ref);
				}
			}
			this.xRefsArray_ = validRefs;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Matches any crossref tag whatever its attributes, and DataUtils joins it with the footnote
	 * pattern.
	 */
	public final static String regEx = 
			"<crossref (.*?)/>";
	
	public static boolean isCrossRef(String text) {
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(text);
		return m.find();
	}
	
	/**
	 * One span per list line, holding the location it stands for. A tap does nothing when either
	 * the listener or the location is null.
	 */
	private class ReferenceSpan extends ClickableSpan {
		CrossRefClickListener listener = null;
		ScriptureLocation location = null;
		
		public ReferenceSpan(CrossRefClickListener listener, ScriptureLocation location) {
			this.listener = listener;
			this.location = location;
		}

		@Override
		public void onClick(View v) {
			if (listener != null && location != null) {
				listener.onCrossRefClicked(location);
			}
		}
	}

	public ScriptureLocation getRefLocation(int refNum) {
		ScriptureLocation refLocation = null;
		// Returns null when refNum is outside 0..count-1 or when the entry lacks start_ref_id.
		if (refNum >= 0 && refNum < this.xRefsArray_.length()) {
			try {
				JSONObject ref = this.xRefsArray_.getJSONObject(refNum);
				String refBookId = ref.getString("start_ref_id");
				refLocation = this.getRefLocation(this.translation_, refBookId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return refLocation;
	}
	
	public String getRefLocationString(int refNum) {
		String locationString = null;
		if (refNum >= 0 && refNum < this.xRefsArray_.length()) {
			try {
				JSONObject ref = this.xRefsArray_.getJSONObject(refNum);
				String start_refBookId = ref.getString("start_ref_id");
				String end_refBookId = ref.getString("end_ref_id");
				locationString = this.getRefLocationString(start_refBookId, end_refBookId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return locationString;
	}
	
	public int getCount() {
		return this.xRefsArray_.length();
	}
	
	public String getRefLatter() {
		return this.letter_;
	}
	
	/**
	 * Builds the header line, then one line per reference, each covered by its own span over
	 * exactly that line's characters.
	 */
	public Spanned buildCrossRef(CrossRefClickListener listener) {
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		ssb.append("Cross References");
		ssb.append("\n");
		// A JSONException ends the loop quietly, and the lines built so far are still returned.
		try {
			for (int i = 0; i < this.xRefsArray_.length(); i++) {
				JSONObject ref = this.xRefsArray_.getJSONObject(i);
				String start_refBookId = ref.getString("start_ref_id");
				String end_refBookId = ref.getString("end_ref_id");
				String refLocation = getRefLocationString(start_refBookId, end_refBookId);
				int start = ssb.length();
				String lineOfRef = refLocation;
				int length = lineOfRef.length();
				ssb.append(lineOfRef);
				
				ScriptureLocation refLocationInfo = getRefLocation(this.translation_, start_refBookId);
				ReferenceSpan refSpan = new ReferenceSpan(listener, refLocationInfo);
				ssb.setSpan(refSpan, start, start + length, 0);
				
				// A newline goes between lines but not after the last one.
				if (this.xRefsArray_.length() - 1 != i) {
					ssb.append("\n");
				}
			}
		} catch (JSONException e) {
		}
		return ssb;
	}

	/**
	 * The chapter and verse come from the Book that the id resolves to for this translation's
	 * bible type.
	 */
	private ScriptureLocation getRefLocation(String translation, String refBookId) {
		ScriptureLocation refLocationInfo = new ScriptureLocation(translation);
		String bibleType = CustomApplication.getBible().getBibleType(translation);
		Book b = Book.instanceOfBook(bibleType, refBookId);
		refLocationInfo.setBook(b.getBookName());
		refLocationInfo.setChapter(b.getCurrentChapter());
		refLocationInfo.setVerse(b.getCurrentVerse());
		return refLocationInfo;
	}

	/**
	 * With start book John, chapter 3, verse 16 and end verse 18 this gives "John 3:16-18". Only
	 * the end verse is appended, so the end chapter never shows.
	 */
	private String getRefLocationString(String start_refBookId, String end_refBookId) {
		String bibleType = CustomApplication.getBible().getBibleType(this.translation_);
		Book start_refBook = Book.instanceOfBook(bibleType, start_refBookId);
		Book end_refBook = Book.instanceOfBook(bibleType, end_refBookId);
		String refLocation = start_refBook.getBookName();
		refLocation += " " + start_refBook.getCurrentChapter() + ":" + start_refBook.getCurrentVerse();
		if (end_refBook != null) {
			refLocation += "-" + end_refBook.getCurrentVerse();
		}
		return refLocation;
	}
}
