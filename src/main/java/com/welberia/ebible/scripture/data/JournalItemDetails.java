/*
 * Holds one journal entry, which is a highlight, note or underline, over a verse range from a
 * start book, chapter and verse to an end book, chapter and verse, along with its translation,
 * option, text and update timestamp. Setters store values as given, except setText, which also
 * derives the short intro. Getters add a few rules: verse numbers of zero or below read back as 1,
 * a server id exists only once the id leaves -1, and the category string maps to a bit flag. The
 * reference label gets the book abbreviation from the application-wide Bible.
 */
package com.welberia.ebible.scripture.data;

import android.annotation.SuppressLint;

import com.welberia.ebible.CustomApplication;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class JournalItemDetails {
	public static final String CAT_HIGHLIGHT = "highlight";
	/**
	 * Each category flag is a distinct bit: 1, 2 and 4.
	 */
	public static final int CAT_HIGHLIGHT_INT = 0x01;
	public static final String CAT_NOTE = "note";
	public static final int CAT_NOTE_INT = 0x02;
	public static final String CAT_UNDERLINE = "underline";
	public static final int CAT_UNDERLINE_INT = 0x04;
	
	public static final int INTRO_LENGTH = 200;
	
	/**
	 * -1 means the item has no server id yet, and getServerId turns it into null.
	 */
	long id_ = -1L;
	String category_;
	String default_id_;
	String start_book_;
	long start_chapter_;
	String end_book_;
	long end_chapter_;
	int start_verse_;
	int end_verse_;
	String translation_;
	String option_;
	String text_;
	String intro_;
	String highlighted_phrase_;
	String updated_at_;
	
	public void setCategory(String category) {
		category_ = category;
	}
	
	public String getCategory() {
		return category_;
	}
	
	public void setId(long id) {
		id_ = id;
	}
	
	public long getId() {
		return id_;
	}
	
	// Returns null if this is a local item that hasn't yet been
	// uploaded to the server.
	public String getServerId() {
		return (id_ == -1L ? null: Long.toString(id_));
	}
	
	public void setDefaultId(String default_id) {
		default_id_ = default_id;
	}
	
	public String getDefaultId() {
		return default_id_;
	}
	
	public void setStartBook(String start_book) {
		start_book_ = start_book;
	}
	
	public String getStartBook() {
		return start_book_;
	}
	
	public void setStartChapter(long start_chapter) {
		start_chapter_ = start_chapter;
	}
	
	public long getStartChapter() {
		return start_chapter_;
	}
	
	public void setEndBook(String end_book) {
		end_book_ = end_book;
	}
	
	/**
	 * The Integer is unboxed on assignment, so passing null throws NullPointerException.
	 */
	public void setStartVerse(Integer start_verse) {
		start_verse_ = start_verse;
	}
	
	public int getStartVerse() {
		// The unset default of 0 reads back as verse 1, but getVerseLocationAbbreviationString
		// reads the raw field and treats 0 as "no verse".
		return start_verse_ <= 0 ? 1 : start_verse_;
	}
	
	public String getEndBook() {
		return end_book_;
	}
	
	public void setEndChapter(long end_chapter) {
		end_chapter_ = end_chapter;
	}
	
	public long getEndChapter() {
		return end_chapter_;
	}
	
	public void setEndVerse(Integer end_verse) {
		end_verse_ = end_verse;
	}
	
	public int getEndVerse() {
		return end_verse_ <= 0 ? 1 : end_verse_;
	}
	
	public void setTranslation(String translation) {
		translation_ = translation;
	}
	
	public String getTranslation() {
		return translation_;
	}
	
	public void setOption(String option) {
		option_ = option;
	}
	
	public String getOption() {
		return option_;
	}

	public void setText(String text) {
		text_ = text;
		// Each call replaces the intro. A 250-character text gives its first 200 characters plus
		// "...", while a text of exactly 200 characters is kept whole with no ellipsis. A null
		// text throws NullPointerException.
		int len = Math.min(INTRO_LENGTH, text.length());
		setIntro(text.substring(0, len) + (text.length() <= INTRO_LENGTH ? "" : "..."));
	}
	
	public String getText() {
		return text_;
	}
	
	public void setIntro(String intro) {
		intro_ = intro;
	}
	
	public String getIntro() {
		return intro_;
	}
	
	public void setHighlightedPhrase(String phrase) {
		highlighted_phrase_ = phrase;
	}
	
	public void setUpdatedAt(String time) {
		updated_at_ = time;
	}
	
	public String getUpdatedAt() {
		return updated_at_;
	}
		
	/**
	 * Seconds since the epoch, or -1 when no timestamp is set or it cannot be parsed.
	 */
	public long getUpdatedAtUnixTime() {
		return getUnixTime(updated_at_);
	}
	
	@SuppressLint("SimpleDateFormat")
	private long getUnixTime(String dateString) {
		if (dateString == null) {
			return -1;
		}
		Date date = null;
		try {
			// The trailing 'Z' is matched as a literal character rather than as a zone offset, so
			// the zone has to be set by hand below.
			final String DATEFORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
			DateFormat dateFormat = new SimpleDateFormat(DATEFORMAT);
			// Anonymous zone with a fixed zero offset and no daylight time, so the string is read
			// as UTC whatever the device's zone is.
			TimeZone tz = new TimeZone() {
															private static final long serialVersionUID = 1L;
									
									public int getOffset(int era, int year, int month, int day,
															int dayOfWeek, int milliseconds) {
											return 0;
										}
									
									public int getRawOffset() {
											return 0;
										}
									
									public boolean inDaylightTime(Date date) {
											return false;
										}
									
									public void setRawOffset(int offset) {}
									
									public boolean useDaylightTime() {
											return false;
										}
								};
			// This subclass makes setRawOffset do nothing, so the zero offset comes from
			// getRawOffset and getOffset instead.
			tz.setRawOffset(0);
			dateFormat.setTimeZone(tz);
			// DateFormat.parse(String) reads from the start of the string and may ignore trailing
			// text, and it throws ParseException when the prefix does not match.
			date = dateFormat.parse(dateString);		
		} catch (ParseException e) {			
			e.printStackTrace();
			return -1;
		}
		// Milliseconds are truncated to whole seconds by integer division.
		return (date.getTime() / 1000);
	}
			
	public String getHighlightedPhrase() {
		return highlighted_phrase_;
	}
	
	public String getVerseLocationAbbreviationString() {
		// The label looks like "Abbr 3:16 (Tr)", and ":verse" is dropped when the raw start verse
		// is 0.
		String highlightVerse = CustomApplication.getBible().getAbbreviationName(start_book_) + " ";
		highlightVerse += start_chapter_;
		highlightVerse += (start_verse_ == 0? "" : ":" + start_verse_);
		
		// Only chapters are compared, not books. Chapter 3 verse 16 to chapter 4 verse 2 gives "…
		// 3:16 - 4:2 (Tr)". Chapter 3 verses 16 to 18 gives "… 3:16 - 18 (Tr)". A single verse
		// adds no range.
		if (start_chapter_ != end_chapter_) {
			highlightVerse += " - " + end_chapter_ + ":" + end_verse_;
		} else if (start_verse_ != end_verse_) {
			highlightVerse += " - " + end_verse_;
		}
		
		highlightVerse += " (";
		highlightVerse += translation_;
		highlightVerse += ")";
		return highlightVerse;
	}
	
	public int getCategoryInt() {
		// The match is exact and case-sensitive, and a null or unrecognised category yields 0.
		int cat = 0;
		if (category_ != null) {
			if (category_.compareTo(CAT_HIGHLIGHT) == 0) {
				cat = CAT_HIGHLIGHT_INT;
			} else if (category_.compareTo(CAT_UNDERLINE) == 0) {
				cat = CAT_UNDERLINE_INT;
			} else if (category_.compareTo(CAT_NOTE) == 0) {
				cat = CAT_NOTE_INT;
			}
		}
		return (cat);
	}
}
