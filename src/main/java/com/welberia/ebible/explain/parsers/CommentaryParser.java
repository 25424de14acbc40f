/*
 * Turns scripture references in commentary text into HTML anchor links, and loads commentary
 * entries from a JSON asset into the explain database. parse uses findBounds to find each section
 * that opens with a book reference, then runs parsePhrase with narrower patterns inside it. Each
 * match becomes an Item and is overwritten in place by a mask of the same length, so later
 * searches skip it and the recorded offsets stay valid. The links are then put in from the end of
 * the buffer backwards. parseDictionaryJson splits the asset into objects and hands each one to
 * addCommentary, which writes rows through the CreateExplainDataBase singleton.
 */
package com.welberia.ebible.explain.parsers;

import android.util.Log;

import com.welberia.ebible.CustomApplication;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentaryParser {
	private static final String TAG = "CommentaryParser ";
	/**
	 * Results of the current parse call, cleared at its start.
	 */
	ArrayList<Item> items = null;

	public CommentaryParser() {
		this.items = new ArrayList<Item>();
	}
	
	/**
	 * Example: "see John 3:16-18, 4:2, 7." yields links for John 3:16-18, John 4:2 and John 3:7,
	 * since a bare verse takes the opening reference's chapter.
	 */
	public String parse(StringBuilder commentary) {
		items.clear();
		Integer[] items_bound = new Integer[2];
		// A section ends at the first character after the opening reference that falls outside
		// this class. Letters, other punctuation and the mask character end it, while a list
		// such as "3:16, 18; 4:2" goes on, so its chapter and verse numbers are read under the
		// opening reference's book.
		String regex_end_bound = "[^;:, 0123456789-]";
		
		// Each pass masks at least the opening reference, so the next findBounds starts further
		// on, and the loop ends when no range reference with a book is left.
		for (boolean found1 = findBounds(commentary, Item.getItemRegex(Item.ITEM_TYPE_BOOK_CHAPTER_VERSE_RANGE),
									regex_end_bound, items_bound); 
						found1; 
						found1 = findBounds(commentary, Item.getItemRegex(Item.ITEM_TYPE_BOOK_CHAPTER_VERSE_RANGE),
									regex_end_bound, items_bound)) {
			parsePhrase(commentary, Item.ITEM_TYPE_BOOK_CHAPTER_VERSE_RANGE, null, null, items_bound[0], items_bound[1]);
			// Any letter would have ended the section, so the opening reference is the only book
			// match in it, and the last item supplies the book and chapter used below.
			Item last_item = items.get(items.size() - 1);
			// Ranges go before chapter:verse, and both go before bare numbers; otherwise "4:2-5"
			// would be split into separate items.
			parsePhrase(commentary, Item.ITEM_TYPE_CHAPTER_VERSE_RANGE, last_item.book, last_item.chapter, items_bound[0], items_bound[1]);
			parsePhrase(commentary, Item.ITEM_TYPE_CHAPTER_VERSE, last_item.book, last_item.chapter, items_bound[0], items_bound[1]);
			parsePhrase(commentary, Item.ITEM_TYPE_VERSE, last_item.book, last_item.chapter, items_bound[0], items_bound[1]);
		}
		
		// Runs after every range reference with a book has been masked, so "John 3:16-18" is not
		// taken here as John 3:16.
		for(boolean found2 = findBounds(commentary, Item.getItemRegex(Item.ITEM_TYPE_BOOK_CHAPTER_VERSE),
									regex_end_bound, items_bound); 
						found2; 
						found2 = findBounds(commentary, Item.getItemRegex(Item.ITEM_TYPE_BOOK_CHAPTER_VERSE),
									regex_end_bound, items_bound)) {
			parsePhrase(commentary, Item.ITEM_TYPE_BOOK_CHAPTER_VERSE, null, null, items_bound[0], items_bound[1]);
			Item last_item = items.get(items.size() - 1);
			parsePhrase(commentary, Item.ITEM_TYPE_CHAPTER_VERSE_RANGE, last_item.book, last_item.chapter, items_bound[0], items_bound[1]);
			parsePhrase(commentary, Item.ITEM_TYPE_CHAPTER_VERSE, last_item.book, last_item.chapter, items_bound[0], items_bound[1]);
			parsePhrase(commentary, Item.ITEM_TYPE_VERSE, last_item.book, last_item.chapter, items_bound[0], items_bound[1]);
		}
		
		// Replacing from the highest offset down leaves the offsets of earlier items unchanged,
		// even though each link is longer than its phrase.
		TreeSet<Item> sortedItems = new TreeSet<>(new ItemComparator());
		for(Item item : items) {
			sortedItems.add(item);
		}
		
		for(Item item : sortedItems) {
			commentary.replace(item.position, item.position + item.phrase.length(), item.getItemHref());
		}
		return commentary.toString();
	}
	
	// Placeholder used to mask already parsed phrases in the buffer
	String genString(int len) {
		// Character.MAX_VALUE (U+FFFF) matches neither \w nor \d but does match regex_end_bound,
		// so a masked span is never matched again and ends any section that reaches it.
		char[] arr = new char[len];
		Arrays.fill(arr, Character.MAX_VALUE);
		String string = new String(arr);
		return string;
	}
	
	/**
	 * subSequence copies the section, so masking the buffer during the loop does not disturb this
	 * matcher, and adding begin turns match offsets back into buffer offsets.
	 */
	public void parsePhrase(StringBuilder commentary, int item_type, String book, String chapter, int begin, int end) {
		CharSequence commentarySubString = commentary.subSequence(begin, end);
		
		// Create a pattern to match in group format
		String regex = Item.getItemRegex(item_type);
		Pattern p = Pattern.compile(regex);

		// Create a matcher with an input string
		Matcher m = p.matcher(commentarySubString);
		boolean result = m.find();
		// Record each match and mask it in the buffer
		while(result) {
			String whole_match = m.group(0);

			Item item = new Item(item_type);
			
			switch(item_type) {
			case Item.ITEM_TYPE_BOOK_CHAPTER_VERSE_RANGE:
    			item.book = m.group(1);
    			item.chapter = m.group(2);
    			item.start_verse = m.group(3);
    			item.end_verse = m.group(4);
    			break;
			case Item.ITEM_TYPE_BOOK_CHAPTER_VERSE:
    			item.book = m.group(1);
    			item.chapter = m.group(2);
    			item.start_verse = item.end_verse = m.group(3);
    			break;
			case Item.ITEM_TYPE_CHAPTER_VERSE_RANGE: 
    			item.book = book;
    			item.chapter = m.group(1);
    			item.start_verse = m.group(2);
    			item.end_verse = m.group(3);
    			break;
			case Item.ITEM_TYPE_CHAPTER_VERSE: 
    			item.book = book;
    			item.chapter = m.group(1);
    			item.start_verse = item.end_verse = m.group(2);
    			break;
			case Item.ITEM_TYPE_VERSE: 
    			item.book = book;
    			item.chapter = chapter;
    			item.start_verse = item.end_verse = m.group(1);
    			break;
    		}
			item.phrase = new String(whole_match);
			item.position = begin + m.start();
			
			items.add(item);
			// Keeping the length the same keeps bounds[1] and every recorded position valid.
			commentary.delete(item.position, item.position + whole_match.length());
			commentary.insert(item.position, genString(whole_match.length()));

			// Continue to search commentary for pattern specified
			result = m.find();
		}
	}

	/*
	 * Parameters:
	 *	commentary - input buffer for pattern match
	 *	regexBegin - regular expression for section begin for pattern
	 *	regexEnd - regular expression for section end for pattern
	 *	bounds - assume two items array. Returned regexBegin (start) and regexEnd (end) index
	 *  returns: true if pattern is found. False otherwise.
	 */
	public boolean findBounds(StringBuilder commentary, String regexBegin, String regexEnd, Integer[] bounds) {
		boolean result = false;
		// Create a pattern to match breaks
		Pattern p_begin = Pattern.compile(regexBegin);
		Pattern p_end = Pattern.compile(regexEnd);
		// Create a matcher with an input string
		Matcher m_begin = p_begin.matcher(commentary);
		boolean result_begin;
		result_begin = m_begin.find();
		if (result_begin) {
			String init_phrase = m_begin.group(0);
			bounds[0] = m_begin.start();
			bounds[1] = commentary.length(); // if end boundary not found, the end boundary will be buffer end
			// The end is searched only after the opening match, so the opening's own letters don't
			// end the section. Example with the single-verse pattern: in "John 3:16, 18 and" the
			// rest is ", 18 and", whose first character outside the list class is at offset 5, so
			// the bounds are [0, 14).
			String buffer = commentary.substring(bounds[0] + init_phrase.length());
			Matcher m_end = p_end.matcher(buffer);
			if(m_end.find()) {
				bounds[1] = bounds[0] + init_phrase.length() + m_end.start();
			}
			
			result = true;
		} else {
			bounds[0] = -1;
			bounds[1] = -1;
		}
		return result;
	}

	static class Item {
		public static final int ITEM_TYPE_BOOK_CHAPTER_VERSE_RANGE = 0;
		public static final int ITEM_TYPE_BOOK_CHAPTER_VERSE = 1;
		public static final int ITEM_TYPE_CHAPTER_VERSE_RANGE = 2;
		public static final int ITEM_TYPE_CHAPTER_VERSE = 3;
		public static final int ITEM_TYPE_VERSE = 4;
		/**
		 * Indexed by the ITEM_TYPE constants, so the order must match them; \w+ takes a book name
		 * of one word only.
		 */
		public static final String[] regex = {
			"(\\w+) (\\d+):(\\d+)-(\\d+)",	// book + chapter, start_verse - end_verse
			"(\\w+) (\\d+):(\\d+)",			// book + chapter, verse
		    "(\\d+):(\\d+)-(\\d+)",			// chapter, start_verse - end_verse
			"(\\d+):(\\d+)",				// chapter, verse
			"(\\d+)"						// verse
		};
		
		int item_type;
		String book;
		String chapter;
		String start_verse;
		String end_verse;
		String phrase;
		int position;
		
		public Item(int type) {
			this.item_type = type;
		}

		public Item(int item_type, String book, String chapter, String start_verse, String end_verse) {
			this.item_type = item_type;
			this.book = book;
			this.chapter = chapter;
			this.start_verse = start_verse;
			this.end_verse = end_verse;
		}
		
		static String getItemRegex(int item_type) {
			String result = null;
			if(item_type >= 0 && item_type < regex.length) {
				result = regex[item_type];
			}
			return result;
		}
		
		/**
		 * The href always names the start verse with its book and chapter, while the visible text
		 * keeps the form of the phrase. Example: a chapter-verse-range item with book John,
		 * chapter 4 and verses 2 to 5 gives <a href="John 4:2">4:2-5</a>.
		 */
		public String getItemHref() {
			String link = book + " " + chapter + ":" + start_verse;
			String displayText = book + " " + chapter + ":" + end_verse;
			
			switch(item_type) {
			case Item.ITEM_TYPE_BOOK_CHAPTER_VERSE_RANGE:
				displayText = book + " " + chapter + ":" + start_verse + "-" + end_verse;
    			break;
    		case Item.ITEM_TYPE_BOOK_CHAPTER_VERSE:
    			displayText = book + " " + chapter + ":" + start_verse;
    			break;
    		case Item.ITEM_TYPE_CHAPTER_VERSE_RANGE: 
    			displayText = chapter + ":" + start_verse + "-" + end_verse;
    			break;
    		case Item.ITEM_TYPE_CHAPTER_VERSE:
    			displayText = chapter + ":" + start_verse;
    			break;
    		case Item.ITEM_TYPE_VERSE:
    			displayText = start_verse;
    			break;
    		}
			String html_link = "<a href=\"" + link + "\">" + displayText + "</a>";
			return html_link;
		}
	}

	// Orders items by descending position
	class ItemComparator implements Comparator<Item> {
		@Override
		public int compare(Item item1, Item item2) {
			// A larger position compares as smaller, so it comes first in the TreeSet.
			return item1.position == item2.position ? 0 : item1.position < item2.position ? 1 : -1;
		}
	}	
	

	/**
	 * Collects each object that opens at brace depth two, together with its own braces, so the
	 * asset's strings must not contain braces. At the end of the stream read returns -1, which
	 * casts to U+FFFF and changes no depth.
	 */
	public static void parseDictionaryJson(String table_name, String file_name) {
		String filePath = "explain/" + file_name;
		
		try {
			int temp;
			int bracesCount = 0;
			int numCommentaries = 0;
			boolean in_commentary = false;
			String entry = "";
			
			InputStream is = CustomApplication.getAppContext().getResources().getAssets().open(filePath);
			InputStreamReader reader = new InputStreamReader(is, "UTF-8");
			do {
				temp = reader.read();
				char c = (char)temp;
				if (c == '{') { // start
					bracesCount = bracesCount + 1;
				} else if(c == '}') { // end
					bracesCount = bracesCount - 1;
				}
				
				if(bracesCount == 2 && !in_commentary) { // 2
					in_commentary = true;
					entry += c;
				} else if(bracesCount == 1 && in_commentary) { // 1
					in_commentary = false;
					entry += c;
					addCommentary(table_name, entry);
					entry = "";
					numCommentaries++;
					Log.e(TAG + file_name, "count: " + numCommentaries);
				} else if(bracesCount == 2 && in_commentary) {
					entry += c;
				}
			} while(temp != -1);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only objects whose category is "verses", ignoring case, are stored. The ids are stored as
	 * read, and the title uses their last three digits: start 3016 and end 3018 with book John and
	 * chapter 3 give "John 3:16-18". Only JSONException is caught, so a chapter that
	 * Integer.parseInt rejects throws to the caller.
	 */
	public static void addCommentary(String table_name, String jsonLine) {
		try {
			JSONObject obj = new JSONObject(jsonLine);
			String category = obj.getString("category");
			if(category.equalsIgnoreCase("verses")) {
				String book = obj.getString("book");
				String chapter = obj.getString("chapter");
				int end_verse = obj.getInt("end_verse_id");
				int start_verse = obj.getInt("start_verse_id");
				int id = obj.getInt("id");
				String commentary = obj.getString("text");
				//save
				String title = book + ' ' + chapter + ':';
				if(end_verse == start_verse) {
					title += String.valueOf(end_verse % 1000);
				} else {
					title += String.valueOf(start_verse % 1000) + '-' 
							+ String.valueOf(end_verse % 1000);
				}
				CreateExplainDataBase.getInstance().insertCommentaryToCache(
						table_name, book, Integer.parseInt(chapter), title, start_verse, end_verse, commentary);
				
				
				Log.e(TAG, "id: " + id);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
