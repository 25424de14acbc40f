/*
 * Extracts the text of a footnote tag, plus its nid when present, trying the form with nid before
 * the plain form.
 */
package com.welberia.ebible.scripture.data;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FootNote {
	String content_ = null;
	int number_ = 0;
	String id_ = null;
	int offsetInVerse_ = 0;
	int offsetInScripture_ = 0;
	
	public FootNote(String footnote) {
		String regExWithId = 
			"<footnote nid=\"(.*?)\">(.*?)</footnote>";
		String regExWithoutId = 
				"<footnote>(.*?)</footnote>";
		Pattern p = Pattern.compile(regExWithId);
		Matcher m = p.matcher(footnote);
		if (m.find()) {
			id_ = m.group(1);
			content_ = m.group(2);
		} else {
			p = Pattern.compile(regExWithoutId);
			m = p.matcher(footnote);
			// If neither form matches, both id_ and content_ stay null.
			if (m.find()) {
				id_ = null;
				content_ = m.group(1);
			}
		}
	}
	
	/**
	 * Matches a footnote element with any attributes; the lazy parts stop at the first closing
	 * tag.
	 */
	public final static String regEx = 
			"<footnote.*?>.*?</footnote>";
	
	public static boolean isFootnote(String text) {
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(text);
		return m.find();
	}

}
