package com.welberia.ebible;

/**
 * Fields are public and named after JSON keys because they are filled from JSON; keep the names in
 * step with the keys.
 */
public class Question implements TypeInfo {
	public int anonymous;                // for json parsing
	public int approved;                 // for json parsing
	public String book;                  // for json parsing
	public String category;              // for json parsing
	public int chapter;                  // for json parsing
	public String content;               // for json parsing
	public String created_at;            // for json parsing
	public int end_verse_id;             // for json parsing
	public String featured;              // for json parsing
	public String featured_email_sent;   // for json parsing
	public String featured_emailed;      // for json parsing
	public String featured_updated_at;   // for json parsing
	public int flag;                     // for json parsing
	public String flag_time;             // for json parsing
	public int gq_article_id;            // for json parsing
	public int id;                       // for json parsing
	public String last_updated_date;     // for json parsing
	public int parent_id;                // for json parsing
	public int rating;                   // for json parsing
	public String rating_history;        // for json parsing
	public int section_id;               // for json parsing
	public int spam_count;               // for json parsing
	public String spam_history;          // for json parsing
	public int start_verse_id;           // for json parsing
	public String title;                 // for json parsing
	public String translation;           // for json parsing
	public String updated_at;            // for json parsing
	public int user_id;                  // for json parsing
	/**
	 * All three TypeInfo accessors return null, so callers get no text, title or default id from a
	 * Question.
	 */
	@Override
	public String getText() {
		return null;
	}
	@Override
	public String getTitle() {
		return null;
	}
	@Override
	public String getDefaultId() {
		return null;
	}
}
