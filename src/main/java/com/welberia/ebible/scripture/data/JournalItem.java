/*
 * Models one journal annotation (a highlight, underline or note) tied to a span of scripture in
 * one translation. The span runs from a start book, chapter, verse, location, paragraph and
 * section to the matching end values. Items are filled from a server JSON reply through init,
 * copied through update or clone, and turned back into request bodies whose "journal" object comes
 * from the shared getJSONRequestParams. The category string picks the body shape by way of
 * getCategoryInt. Timestamps are held as UTC strings in the form yyyy-MM-ddTHH:mm:ssZ and read
 * back as Unix seconds, and equals and hashCode rest on the default id alone.
 */
package com.welberia.ebible.scripture.data;

import android.annotation.SuppressLint;

import com.welberia.ebible.App;
import com.welberia.ebible.CustomApplication;
import com.welberia.ebible.ScriptureLocation;
import com.welberia.ebible.TypeInfo;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Supplies getDefaultId, getTitle and getText for the TypeInfo interface; the rest is plain state
 * with its JSON mapping.
 */
public class JournalItem implements TypeInfo {
	/**
	 * Values stored in item_sync_status_; apart from the UNDEFINED default, this class only stores
	 * and returns them, so callers set and compare them.
	 */
	public final static int ITEM_STATUS_SYNCED 				= 0;
	public final static int ITEM_STATUS_CREATE_PENDING 		= 1;
	public final static int ITEM_STATUS_DELETE_PENDING 		= 2;
	public final static int ITEM_STATUS_UPDATE_PENDING 		= 3;
	public final static int ITEM_STATUS_UNDEFINED 			= -1;
	
	/**
	 * Values for highlightType_. Only HIGHLIGHT_TYPE_SHADOW is tested here, by isShadowHighlight,
	 * and HIGHLIGHT_TYPE_EMPTY is the default set by every constructor.
	 */
	public final static int HIGHLIGHT_TYPE_ACTUAL 	= 1;
	public final static int HIGHLIGHT_TYPE_EMPTY 	= -1;
	public final static int HIGHLIGHT_TYPE_SHADOW 	= 0;
	
	/**
	 * Numeric category codes paired with the strings below. getCategoryInt and
	 * integerCategoryToString map only highlight, underline and note, so "shadow_highlight"
	 * becomes 0 and 8 becomes null.
	 */
	public final static int CAT_HIGHLIGHT_INT 			= 1;
	public final static int CAT_UNDERLINE_INT 			= 4;
	public final static int CAT_NOTE_INT 				= 2;
	public final static int CAT_SHADOW_HIGHLIGHT_INT 	= 8;
	
	public final static String CAT_HIGHLIGHT 			= "highlight";
	public final static String CAT_UNDERLINE 			= "underline";
	public final static String CAT_NOTE 				= "note";
	public final static String CAT_SHADOW_HIGHLIGHT 	= "shadow_highlight";
	
 	String category_;
 	int end_section_id_;
	String end_book_;
	int end_chapter_;
 	int end_location_;
 	int end_paragraph_id_;
 	int end_verse_;
 	int end_verse_id_;
 	/**
 	 * Minus one marks an item with no server id. getServerId turns it into null, while the JSON
 	 * bodies still send it as "id": -1.
 	 */
 	long id_ = -1;
 	String option_;
 	String share_;
 	String start_book_;
	int start_chapter_;
	int start_location_;
	int start_paragraph_id_;
	int start_verse_;
	int start_verse_id_;
	int start_section_id_;
	String translation_;
	String text_;
	String title_;
	boolean deleted_;
	/**
	 * Holds one of the ITEM_STATUS_* values, set by callers through setItemSyncStatus.
	 */
	int item_sync_status_ = ITEM_STATUS_UNDEFINED;
	int highlightType_;
	
	boolean approveButtonState_ = false;
	String highlighted_phrase_;
	
	/**
	 * Sole key for equals and hashCode, so two items with the same default id compare equal
	 * whatever else differs.
	 */
	String default_id_;
	
	/**
	 * Timestamps in UTC text form. The Date setters write them and the UnixTime getters parse them
	 * back.
	 */
	String created_at_;
	String updated_at_;
	String url_;
	
	int user_id_;
	
	public JournalItem() {
		deleted_ = false;
		item_sync_status_ = ITEM_STATUS_UNDEFINED;
		highlightType_ = HIGHLIGHT_TYPE_EMPTY;
	}
	
	/**
	 * Leaves every location field at zero and the category null until setters or init fill them.
	 */
	public JournalItem(String default_id) {
		this.default_id_ = default_id;
		item_sync_status_ = ITEM_STATUS_UNDEFINED;
		highlightType_ = HIGHLIGHT_TYPE_EMPTY;
	}
	
	/**
	 * The Integer chapter arguments are unboxed on assignment, so passing null throws
	 * NullPointerException. Verses, locations, paragraph and verse ids stay zero.
	 */
	public JournalItem(String category, String end_book, Integer end_chapter, int end_section_id, String start_book, Integer start_chapter, int start_section_id, String translation) {
		category_ = category;
		end_section_id_ = end_section_id;
		end_book_ = end_book;
		end_chapter_ = end_chapter;
		start_section_id_ = start_section_id;
		start_book_ = start_book;
		start_chapter_ = start_chapter;
		translation_ = translation;
		deleted_ = false;
		item_sync_status_ = ITEM_STATUS_UNDEFINED;
		highlightType_ = HIGHLIGHT_TYPE_EMPTY;
	}
	
	public void setHighlightedPhrase(String phrase) {
		highlighted_phrase_ = phrase;
	}
	
	public String getHighlightedPhrase() {
		return highlighted_phrase_;
	}
	
	public void setItemSyncStatus(int item_status) {
		item_sync_status_ = item_status;
	}
	
	public int getItemSyncStatus() {
		return item_sync_status_;
	}
	
	public void setApproveButtonState(boolean approveButtonState) {
		approveButtonState_ = approveButtonState;
	}
	
	public boolean getApproveButtonState() {
		return approveButtonState_;
	}
	
	public int getHighlightType() {
		return highlightType_;
	}
	
	public void setHighlightType(int highlightType) {
		highlightType_ = highlightType;
	}
	
	/**
	 * True only for HIGHLIGHT_TYPE_SHADOW (0). The category string plays no part in this test.
	 */
	public boolean isShadowHighlight() {
		return highlightType_ == HIGHLIGHT_TYPE_SHADOW; 
	}
	
	public String getCategory() {
		return category_;
	}
	
	/**
	 * Matches the category string with compareTo, so the match is exact and case-sensitive:
	 * "highlight" gives 1, "underline" 4 and "note" 2. Any other value, "shadow_highlight"
	 * included, gives 0, and the request builders return null for 0.
	 */
	public int getCategoryInt() {
		return getCategory().compareTo(CAT_HIGHLIGHT) == 0 ? CAT_HIGHLIGHT_INT : getCategory().compareTo(CAT_UNDERLINE) == 0 ? CAT_UNDERLINE_INT : getCategory().compareTo(CAT_NOTE) == 0 ? CAT_NOTE_INT : 0;
	}
		
	/**
	 * Inverse of getCategoryInt for the three mapped codes; any other number, 0 and 8 included,
	 * returns null.
	 */
	public static String integerCategoryToString(long category) {
		return category == CAT_HIGHLIGHT_INT ? CAT_HIGHLIGHT : category == CAT_UNDERLINE_INT ? CAT_UNDERLINE : category == CAT_NOTE_INT ? CAT_NOTE : null;
	}
	
	public void setCategory(String category) {
		category_ = category;
	}
	
	public void setDefaultId(String default_id) {
		default_id_ = default_id;
	}
	
	@Override
	public String getDefaultId() {
		return default_id_;
	}
	
	/**
	 * Both keys come from Scripture.createIntegerKey with the same translation, so the start and
	 * end keys can differ only through book or chapter.
	 */
	public int getScriptureStartKey() {
		return Scripture.createIntegerKey(translation_, start_book_, start_chapter_);
	}
	
	public int getScriptureEndKey() {
		return Scripture.createIntegerKey(translation_, end_book_, end_chapter_);
	}
	
	public void setOption(String option) {
		option_ = option;
	}
	
	public String getOption() {
		return option_;
	}
	
	public void setId(long id) {
		id_ = id;
	}
	
	public long getId() {
		return id_;
	}
	
	/**
	 * Example: id 42 gives "42"; the default -1 gives null.
	 */
	public String getServerId() {
		return id_ == -1 ? null : Long.toString(id_);
	}
	
	public void setCreatedAt(String time) {
		created_at_ = time;
	}
	
	/**
	 * Formats in UTC whatever the device zone, so the Unix epoch becomes "1970-01-01T00:00:00Z". A
	 * new SimpleDateFormat is built on each call.
	 */
	@SuppressLint("SimpleDateFormat")
	public void setCreatedAt(Date d) {
		final String DATEFORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
		DateFormat df = new SimpleDateFormat(DATEFORMAT);  
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		created_at_ = df.format(d);
	}
	
	@SuppressLint("SimpleDateFormat")
	public void setUpdatedAt(Date d) {
		final String DATEFORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
		DateFormat df = new SimpleDateFormat(DATEFORMAT);  
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		updated_at_ = df.format(d);
	}
	
	public String getCreatedAt() {
		return created_at_;
	}
	
	/**
	 * Returns seconds since the epoch, or -1 when the text is null or does not parse; see
	 * getUnixTime.
	 */
	public long getCreatedAtUnixTime() {
		return getUnixTime(created_at_);
	}
	
	public void setUpdatedAt(String time) {
		updated_at_ = time;
	}
	
	public String getUpdatedAt() {
		return updated_at_;
	}
	
	public long getUpdatedAtUnixTime() {
		return getUnixTime(updated_at_);
	}
	
	public void setEndBook(String end_book) {
		end_book_ = end_book;
	}
	
	public String getEndBook() {
		return end_book_;
	}
	
	/**
	 * Setters that take Integer unbox on assignment, so a null argument throws
	 * NullPointerException rather than storing zero.
	 */
	public void setEndChapter(Integer end_chapter) {
		end_chapter_ = end_chapter;
	}
	
	public int getEndChapter() {
		return end_chapter_;
	}
	
	public void setEndLocation(Integer end_location) {
		end_location_ = end_location;
	}
	
	public int getEndLocation() {
		return end_location_;
	}
	
	public void setEndParagraphId(Integer end_paragraph_id) {
		end_paragraph_id_ = end_paragraph_id;
	}
	
	public int getEndParagraphId() {
		return end_paragraph_id_;
	}
	
	public void setEndSectionId(int end_section_id) {
		end_section_id_ = end_section_id;
	}
	
	public int getEndSectionId() {
		return end_section_id_;
	}
	
	public void setEndVerse(Integer end_verse) {
		end_verse_ = end_verse;
	}
	
	/**
	 * A value of zero or below reads back as 1. getJSONRequestParams and getVerseLocationString
	 * still use the raw value.
	 */
	public int getEndVerse() {
		return end_verse_ <= 0 ? 1 : end_verse_;
	}
	
	public void setEndVerseId(Integer end_verse_id) {
		end_verse_id_ = end_verse_id;
	}
	
	public int getEndVerseId() {
		return end_verse_id_;
	}
	
	public void setStartBook(String start_book) {
		start_book_ = start_book;
	}
	
	public String getStartBook() {
		return start_book_;
	}
	
	public void setStartChapter(Integer start_chapter) {
		start_chapter_ = start_chapter;
	}
	
	public int getStartChapter() {
		return start_chapter_;
	}
	
	public void setStartLocation(Integer start_location) {
		start_location_ = start_location;
	}
	
	/**
	 * Same clamp as the verse getters: a location of 0 or below reads as 1, and the stored value
	 * is left as it is.
	 */
	public int getStartLocation() {
		return start_location_ <= 0 ? 1 : start_location_;
	}
	
	public void setStartParagraphId(Integer start_paragraph_id) {
		start_paragraph_id_ = start_paragraph_id;
	}
	
	public int getStartParagraphId() {
		return start_paragraph_id_;
	}
	
	public void setStartSectionId(int start_section_id) {
		start_section_id_ = start_section_id;
	}
	
	public int getStartSectionId() {
		return start_section_id_;
	}
	
	public void setStartVerse(Integer start_verse) {
		start_verse_ = start_verse;
	}
	
	public int getStartVerse() {
		return start_verse_ <= 0 ? 1 : start_verse_;
	}
	
	public void setStartVerseId(Integer start_verse_id) {
		start_verse_id_ = start_verse_id;
	}
	
	public int getStartVerseId() {
		return start_verse_id_;
	}
	
	public void setTranslation(String translation) {
		translation_ = translation;
	}
	
	public String getTranslation() {
		return translation_;
	}
	
	public void setDeleted(boolean deleted) {
		deleted_ = deleted;
	}
	
	public boolean getDeleted() {
		return deleted_;
	}
	
	public void setTitle(String title) {
		title_ = title;
	}
	
	@Override
	public String getTitle() {
		return title_;
	}
	
	public void setText(String text) {
		text_ = text;
	}
	
	@Override
	public String getText() {
		return text_;
	}
	
	/**
	 * Chooses the create body by category: notes add text and title, while highlights and
	 * underlines send only the shared fields. Each body has the form {"translation": ...,
	 * "journal": {...}}, and category code 0 gives null.
	 */
	public JSONObject getJSONCreateItemRequestParams() {
		JSONObject obj;
		switch(getCategoryInt()) {
			case CAT_NOTE_INT:
				obj = getJSONCreateNoteRequestParams();
				break;
			case CAT_HIGHLIGHT_INT:
				obj = getJSONCreateHighlightRequestParams();
				break;
			case CAT_UNDERLINE_INT:
				obj = getJSONCreateUnderlineRequestParams();
				break;
			default:
				obj = null;
		}
		return obj;
	}
	
	private JSONObject getJSONCreateHighlightRequestParams() {
		JSONObject result = new JSONObject();
		JSONObject obj = getJSONRequestParams();
		try {
			result.put("translation", translation_);
			// accumulate on a key not yet present stores the value as put would, so "journal"
			// holds one object, not an array.
			result.accumulate("journal", obj);
		} catch(Exception e) {
			// Any exception, not only JSONException, yields null here.
			result = null;
		}
		return result;
	}
	
	private JSONObject getJSONCreateUnderlineRequestParams() {
		JSONObject result = new JSONObject();
		JSONObject obj = getJSONRequestParams();
		try {
			result.put("translation", translation_);
			result.accumulate("journal", obj);
		} catch(Exception e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}
	
	private JSONObject getJSONCreateNoteRequestParams() {
		JSONObject result = new JSONObject();
		JSONObject obj = getJSONRequestParams();
		try {
			// Text and title go inside the journal object beside the shared fields, while
			// translation stays at the top level.
			obj.put("text", text_);
			obj.put("title", title_);
			result.put("translation", translation_);
			result.accumulate("journal", obj);
		} catch(JSONException e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}
	
	/**
	 * Highlights and underlines share one update body. Unlike the create bodies, translation sits
	 * inside "journal" and the item id also appears at the top level.
	 */
	public JSONObject getJSONUpdateRequestParams() {
		JSONObject obj;
		switch(getCategoryInt()) {
			case CAT_NOTE_INT:
				obj = getJSONUpdateNoteRequestParams();
				break;
			case CAT_HIGHLIGHT_INT:
			case CAT_UNDERLINE_INT:
				obj = getJSONUpdateHighlightRequestParams();
				break;
			default:
				obj = null;
		}
		return obj;
	}
	
	private JSONObject getJSONUpdateHighlightRequestParams() {
		JSONObject obj = getJSONRequestParams();
		JSONObject result = new JSONObject();
		try {
			obj.put("translation", translation_);
			result.put("id", this.id_);
			result.accumulate("journal", obj);
		} catch (JSONException e) {
			// On JSONException the partly filled result is still returned, not null.
			e.printStackTrace();
		}
		
		return result;
	}
	
	private JSONObject getJSONUpdateNoteRequestParams() {
		JSONObject obj = getJSONRequestParams();
		JSONObject result = new JSONObject();
		try {
			obj.put("translation", translation_);
			obj.put("text", text_);
			obj.put("title", title_);
			result.put("id", this.id_);
			result.accumulate("journal", obj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Builds the shared journal object from the raw fields, not the clamped getters, so a start
	 * verse of 0 is sent as 0. In org.json, putting a null value removes the key, so a null option
	 * or book is left out rather than sent as null.
	 */
	private JSONObject getJSONRequestParams() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("category", category_);
			obj.put("option", option_);
			obj.put("end_book", end_book_);
			obj.put("end_chapter", end_chapter_);
			obj.put("end_location", end_location_);
			obj.put("end_paragraph_id", end_paragraph_id_);
			obj.put("end_section_id", end_section_id_);
			obj.put("end_verse", end_verse_);
			obj.put("end_verse_id", end_verse_id_);
			obj.put("start_book", start_book_);
			obj.put("start_chapter", start_chapter_);
			obj.put("start_location", start_location_);
			obj.put("start_paragraph_id", start_paragraph_id_);
			obj.put("start_section_id", start_section_id_);
			obj.put("start_verse", start_verse_);
			obj.put("start_verse_id", start_verse_id_);
			// Timestamps are sent only when App.applicationMode is 1; in any other mode the body
			// carries no created_at or updated_at.
			if(App.applicationMode == 1) {
				obj.put("created_at", created_at_);
				obj.put("updated_at", updated_at_);
			}
			obj.put("start_verse_id", start_verse_id_);
			
			obj.put("id", this.id_);
			obj.put("deleted", deleted_);
		} catch (JSONException e) {
			e.printStackTrace();
			// A failure part way through yields null instead of a partial object.
			obj = null;
		}
		
		return obj;
	}
	
	/**
	 * Copies the other item's state into this instance so that existing references to it see the
	 * new values. String fields are shared by reference, unlike clone, which copies them.
	 */
	public void update(JournalItem item) {
		approveButtonState_ 	= item.approveButtonState_;
 		highlighted_phrase_ 	= item.highlighted_phrase_;
 		item_sync_status_ 		= item.item_sync_status_;
 		category_ 				= item.category_;
 		created_at_ 			= item.created_at_;
 		deleted_ 				= item.deleted_;
 		end_book_ 				= item.end_book_;
 		end_chapter_ 			= item.end_chapter_;
 		end_location_ 			= item.end_location_;
 		end_paragraph_id_ 		= item.end_paragraph_id_;
 		end_section_id_ 		= item.end_section_id_;
 		end_verse_ 				= item.end_verse_;
 		end_verse_id_ 			= item.end_verse_id_;
 		id_ 					= item.id_;
 		option_ 				= item.option_;
 		share_ 					= item.share_;
 		start_book_ 			= item.start_book_;
 		start_chapter_ 			= item.start_chapter_;
 		start_location_ 		= item.start_location_;
 		start_paragraph_id_ 	= item.start_paragraph_id_;
 		start_section_id_ 		= item.start_section_id_;
 		start_verse_ 			= item.start_verse_;
 		start_verse_id_ 		= item.start_verse_id_;
 		text_ 					= item.text_;
 		title_ 					= item.title_;
 		translation_ 			= item.translation_;
 		updated_at_ 			= item.updated_at_;
 		url_ 					= item.url_;
 		user_id_ 				= item.user_id_;
 		default_id_ 			= item.default_id_;
	}
	
	/**
	 * Expects the reply wrapped as {"journal": {...}}, with id and translation allowed at either
	 * level. Only keys that are present overwrite fields, so absent keys keep their current
	 * values. Returns false when "journal" is missing or a value has the wrong type, and fields
	 * assigned before that point keep their new values.
	 */
	public boolean init(JSONObject jsonObj) {
		boolean result = true;
		try {
			// getJSONObject throws when "journal" is absent, which ends the parse with false
			// before any field changes.
			JSONObject json = jsonObj.getJSONObject("journal");
			if(json.has("category"))
				category_ = json.getString("category");
			if(json.has("created_at"))
				created_at_ = json.getString("created_at");
			if(json.has("deleted"))
				deleted_ = json.getBoolean("deleted");
			if(json.has("end_book"))
				end_book_ = json.getString("end_book");
			if(json.has("end_chapter"))
				end_chapter_ = json.getInt("end_chapter");
			// Category is read first so this test sees the new value. Notes keep their stored
			// locations and ignore any the server sends.
			if(getCategoryInt() != CAT_NOTE_INT && json.has("end_location"))
				end_location_ = json.getInt("end_location");
			if(json.has("end_paragraph_id"))
				end_paragraph_id_ = json.getInt("end_paragraph_id");
			if(json.has("end_section_id"))
				end_section_id_ = json.getInt("end_section_id");
			if(json.has("end_verse"))
				end_verse_ = json.getInt("end_verse");
			if(json.has("end_verse_id"))
				end_verse_id_ = json.getInt("end_verse_id");
			// The outer id is applied first and the inner one second, so when both exist the
			// journal's id wins. Translation below follows the same order.
			if(jsonObj.has("id"))
				id_ = jsonObj.getInt("id");
			if(json.has("id"))
				id_ = json.getInt("id");
			if(json.has("option"))
				option_ = json.getString("option");
			if(json.has("share"))
				share_ = json.getString("share");
			if(json.has("start_book"))
				start_book_ = json.getString("start_book");
			if(json.has("start_chapter"))
				start_chapter_ = json.getInt("start_chapter");
			if(getCategoryInt() != CAT_NOTE_INT && json.has("start_location"))
				start_location_ = json.getInt("start_location");
			if(json.has("start_paragraph_id"))
				start_paragraph_id_ = json.getInt("start_paragraph_id");
			if(json.has("start_section_id"))
				start_section_id_ = json.getInt("start_section_id");
			if(json.has("start_verse"))
				start_verse_ = json.getInt("start_verse");
			if(json.has("start_verse_id"))
				start_verse_id_ = json.getInt("start_verse_id");
			if(json.has("text"))
				text_ = json.getString("text");
			if(json.has("title"))
				title_ = json.getString("title");
			if(jsonObj.has("translation"))
				translation_ = jsonObj.getString("translation");
			if(json.has("translation")) 
				translation_ = json.getString("translation");
			if(json.has("updated_at"))
				updated_at_ = json.getString("updated_at");
			if(json.has("user_id"))
				user_id_ = json.getInt("user_id");
		} catch (JSONException e) {
			e.printStackTrace();
			result = false;
		}
		
		return result;
	}
		
	/**
	 * Builds text such as "Book 3:16 - 18 (T)" for verses 16 to 18 of chapter 3, and "Book 3:16 -
	 * 4:2 (T)" across chapters. A start verse of 0 drops ":verse" from the start, so chapter 3
	 * with start and end verses 0 gives "Book 3 (T)". Raw fields are used, not the clamped
	 * getters.
	 */
	public String getVerseLocationString() {
		String highlightVerse = start_book_ + ' ';
		highlightVerse += start_chapter_ + (start_verse_ == 0 ? "" : ":" + start_verse_);
		if(start_chapter_ != end_chapter_)
			highlightVerse += " - " + end_chapter_ + ":" + end_verse_;
		else if(start_verse_ != end_verse_)
			highlightVerse += " - " + end_verse_;
		
		highlightVerse += " (";
		highlightVerse += translation_ + ")";
		
		return highlightVerse;
	}
	
	/**
	 * Same layout as getVerseLocationString, with the book name replaced by the abbreviation that
	 * CustomApplication.getBible() returns.
	 */
	public String getVerseLocationAbbreviationString() {
		String highlightVerse = CustomApplication.getBible().getAbbreviationName(start_book_) + ' ';
		highlightVerse += start_chapter_ + (start_verse_ == 0 ? "" : ":" + start_verse_);
		if(start_chapter_ != end_chapter_)
			highlightVerse += " - " + end_chapter_ + ":" + end_verse_;
		else if(start_verse_ != end_verse_)
			highlightVerse += " - " + end_verse_;
		
		highlightVerse += " (";
		highlightVerse += translation_ + ")";
		
		return highlightVerse;
	}
	
	/**
	 * Uses the raw start verse, so an unset verse reaches ScriptureLocation as 0 rather than the 1
	 * that getStartVerse would give.
	 */
	public ScriptureLocation getHighlightLocation() {
		ScriptureLocation location = new ScriptureLocation(translation_);
		location.setBook(start_book_);
		location.setChapter(start_chapter_);
		location.setVerse(start_verse_);
		return location;
	}
	
	@SuppressLint("SimpleDateFormat")
	private long getUnixTime(String time) {
		long l = -1;
		if(time != null) {
			Date d = null;
			try {
				final String DATEFORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
				DateFormat df = new SimpleDateFormat(DATEFORMAT);  
				
				// fixed UTC time zone without daylight saving
				TimeZone z = new TimeZone() {
					private static final long serialVersionUID = 1L;

					@Override
					public boolean useDaylightTime() {
						return false;
					}
					
					@Override
					public void setRawOffset(int offset) {
						
					}
					
					@Override
					public boolean inDaylightTime(Date date) {
						return false;
					}
					
					@Override
					public int getRawOffset() {
						return 0;
					}
					
					@Override
					public int getOffset(int era, int year, int month, int day,
							int dayOfWeek, int milliseconds) {
						return 0;
					}
				};
				
				z.setRawOffset(0);
				df.setTimeZone(z);
				d = df.parse(time);
			} catch (ParseException e) {
				e.printStackTrace();
			} 
			if(d != null)
				l = d.getTime() / 1000;
		}
		return l;
	}
	
	/**
	 * Equality rests on default_id_ alone, which matches hashCode below.
	 */
	@Override
	public boolean equals(Object o) {
		boolean result = true;
		if(this == o)
		{}else if (!(o instanceof JournalItem)){
			result = false;
		}else{
			JournalItem obj = (JournalItem) o;
			if(default_id_.compareTo(obj.default_id_) != 0)
				result = false;
		}
		
		return result;
	}
	
	/**
	 * A null default id hashes to 0.
	 */
	@Override
	public int hashCode() {
		return default_id_ != null ? default_id_.hashCode() : 0;
	}
	
	/**
	 * Builds a new item and copies fields one by one. Each non-null string is copied with new
	 * String, so the clone shares no String instances with this item.
	 */
	@Override
	public JournalItem clone() {
		JournalItem clone = new JournalItem();
		clone.approveButtonState_ = approveButtonState_;
		clone.highlighted_phrase_ = highlighted_phrase_ != null ? new String(highlighted_phrase_) : null;
		clone.item_sync_status_ = item_sync_status_;
		clone.category_ = category_ != null ? new String(category_) : null;
		clone.created_at_ = created_at_ != null ? new String(created_at_) : null;
		clone.deleted_ = deleted_;
		clone.end_book_ = end_book_ != null ? new String(end_book_) : null;
		clone.end_chapter_ = end_chapter_;
		clone.end_location_ = end_location_;
		clone.end_paragraph_id_ = end_paragraph_id_;
		clone.end_section_id_ = end_section_id_;
		clone.end_verse_ = end_verse_;
		clone.end_verse_id_ = end_verse_id_;
		clone.id_ = id_;
		clone.option_ = option_ != null ? new String(option_) : null;
		clone.share_ = share_ != null ? new String(share_) : null;
		clone.start_book_ = start_book_ != null ? new String(start_book_) : null;
		clone.start_chapter_ = start_chapter_;
		clone.start_location_ = start_location_;
		clone.start_paragraph_id_ = start_paragraph_id_;
		clone.start_section_id_ = start_section_id_;
		clone.start_verse_ = start_verse_;
		clone.start_verse_id_ = start_verse_id_;
		clone.text_ = text_ != null ? new String(text_) : null;
		clone.title_ = title_ != null ? new String(title_) : null;
		clone.translation_ = translation_ != null ? new String(translation_) : null;
		clone.updated_at_ = updated_at_ != null ? new String(updated_at_) : null;
		clone.url_ = url_ != null ? new String(url_) : null;
		clone.user_id_ = user_id_;
		clone.default_id_ = default_id_ != null ? new String(default_id_) : null;
		return clone;
	}
}
