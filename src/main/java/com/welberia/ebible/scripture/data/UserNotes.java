/*
 * Journal item of type "note" whose constructor passes its range and translation to JournalItem
 * and leaves text and title unset.
 */
package com.welberia.ebible.scripture.data;

public class UserNotes extends JournalItem {

	 String text;
	 String title;
	
	public UserNotes(String end_book, Integer end_chapter,
			int end_section_id, String start_book,
			Integer start_chapter, int start_section_id,
			String translation) {
		super("note",end_book,end_chapter,end_section_id,start_book,start_chapter,start_section_id,translation);
	}

}
