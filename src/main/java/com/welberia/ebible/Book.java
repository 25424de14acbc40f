/*
 * Models one book of a chosen canon (bibleType) and moves between books and chapters using data
 * held by CustomApplication.getBible(). A Book is built from a canonical book name, which fixes
 * its list index, 1-based number, id and chapter count. instanceOfBook instead decodes a numeric
 * verse id into a Book with its chapter and verse set. nextBook and previousBook walk the
 * canonical name list and step over its "new" and "apoc" divider entries, while the chapter
 * methods read this book's chapter array in the shared verses object. currentChapter must be set
 * before nextChapter or previousChapter can return anything but null.
 */
package com.welberia.ebible;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Book {

	/**
	 * Canon key passed to every bible lookup; kept so that nextBook, previousBook and hasAudio
	 * query the same canon as the constructor did.
	 */
	String mBibleType;
	private final String TAG = this.getClass().getSimpleName();

	public int bookId;
	public int bookNumber;
	public int index;
	public int totalChapters;
	/**
	 * Null until set by instanceOfBook or setCurrentChapter; nextChapter and previousChapter look
	 * it up as a string key.
	 */
	public Integer currentChapter;
	public Integer currentVerse;
	public String name;

	public Book(String bibleType, String bookName) {
		try {
			String[] canonicalNameList = CustomApplication.getBible().getBooksCanonicalNameList(bibleType);
			JSONObject json = CustomApplication.getBible().getBooksJSONObject(bibleType);
			
			this.mBibleType = bibleType;
			
			// get the book index and number from bookName
			for (int i = 0; i < canonicalNameList.length; i++) {
				// There is no break, so if a name occurs twice the last match wins; if none
				// matches, index, name and bookNumber keep their defaults.
				if (canonicalNameList[i].toString().equals(bookName)) {
					this.index = i;
					this.name = bookName;
					this.bookNumber = i + 1;
				}
			}
			this.bookId = CustomApplication.getBible().getBookId(bibleType, bookName);
			// The chapter count comes from this book's entry in the books JSON, keyed by the
			// matched name.
			this.totalChapters = json.getJSONObject(this.name).getInt("chapters");
						
		} catch (JSONException e) {
			App.logError(TAG, "JSON error", e);
		}
	}
	
	/**
	 * Decodes fullId as a two-digit book prefix, a middle chapter part and a three-digit verse
	 * suffix: for "43003016" the id is "43" padded with six zeros, 43000000, the chapter is "003"
	 * = 3 and the verse is "016" = 16. Returns null for the literal "null" or when no books entry
	 * has that id.
	 */
	public static Book instanceOfBook(String bibleType, String fullId) {
		if (fullId.compareTo("null") != 0) {
			int book_id;
			String book_name;
			int currentChapter;
			int currentVerse;
			
			JSONObject json = CustomApplication.getBible().getBooksJSONObject(bibleType);
			book_id = Integer.parseInt(fullId.substring(0, 2) + genZeroString(fullId.length() - 2));
			currentChapter = Integer.parseInt(fullId.substring(2, fullId.length() - 3));
			currentVerse = Integer.parseInt(fullId.substring(fullId.length() - 3, fullId.length()));
			
			// Scans every book entry; the first whose "id" equals the decoded id wins, and its
			// "number", "id" and "chapters" overwrite what the constructor derived from the name
			// list.
			for (int i = 0; i < json.length(); i++) {
				try {
					book_name = json.names().getString(i);
					JSONObject obj = json.getJSONObject(book_name);
					if (obj.getInt("id") == book_id) {
						Book book = new Book(bibleType, book_name);
						book.bookNumber = obj.getInt("number");
						book.bookId = obj.getInt("id");
						book.totalChapters = obj.getInt("chapters");
						book.currentChapter = currentChapter;
						book.currentVerse = currentVerse;
						return book;						
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns number '0' characters, so 6 gives "000000".
	 */
	private static String genZeroString(int number) {
		char[] chars = new char[number];
		Arrays.fill(chars, '0');
	    String zeroString = new String(chars);
	    return zeroString;
	}
	
	public Integer getBookId() {
		return bookId;
	}

	public Integer getBookNumber() {
		return bookNumber;
	}

	public String getBookName() {
		return name;
	}

	public Book nextBook() {
		String[] canonicalNameList = CustomApplication.getBible().getBooksCanonicalNameList(mBibleType);
		
		// When the next entry is a divider, the book after it is used instead, so a divider never
		// becomes a Book.
		if (index + 1 <= canonicalNameList.length - 1) {
			String bookName = canonicalNameList[index + 1];
			if (bookName.equalsIgnoreCase("new") || bookName.equalsIgnoreCase("apoc")) {
				bookName = canonicalNameList[index + 2].toString();
			}
			Book book = new Book(mBibleType, bookName);
			return book;
		} else {
			return null;
		}
	}

	public Book previousBook() {
		// Mirrors nextBook: it stops at index 0 and steps two back over a divider entry.
		if (index - 1 >= 0) {
			String[] canonicalNameList = CustomApplication.getBible().getBooksCanonicalNameList(mBibleType);
			String bookName = canonicalNameList[index - 1];
			if (bookName.equalsIgnoreCase("new") || bookName.equalsIgnoreCase("apoc")) { // skip "new" and "apoc" headers
				bookName = canonicalNameList[index - 2].toString();
			}
			Book book = new Book(mBibleType, bookName);
			return book;
		} else {
			return null;
		}
	}

	public Integer getCurrentChapter() {
		return currentChapter;
	}

	public void setCurrentChapter(Integer chapterNumber) {
		this.currentChapter = chapterNumber;
	}

	public Integer getCurrentVerse() {
		return currentVerse;
	}

	public void setCurrentVerse(Integer verseNumber) {
		this.currentVerse = verseNumber;
	}

	/**
	 * The verses array for this book holds one single-key object per chapter, keyed by the chapter
	 * number as text; the result is the key of the element after the one holding currentChapter.
	 * If currentChapter is not found the position stays -1, so the first chapter is returned; at
	 * the last chapter, or on any exception, null is returned.
	 */
	public Integer nextChapter() {
		try {
			JSONObject chapters = CustomApplication.getBible().verses;
			JSONArray bookArray = chapters.getJSONArray(this.name);
			int currentPosition = -1;
			for (int i = 0; i < bookArray.length(); i++) {
				JSONObject currentChapter = bookArray.getJSONObject(i);
				if (currentChapter.has(this.currentChapter.toString())) {
					currentPosition = i;
					break;
				}
			}
			if (currentPosition +1 < bookArray.length()) {
				JSONObject nextChapter = bookArray.getJSONObject(currentPosition+1);
				String chapter = nextChapter.names().getString(0);
				return Integer.valueOf(chapter);
			} else
				return null;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Same search as nextChapter, but an unfound chapter gives position -1 and therefore null, as
	 * does the first chapter.
	 */
	public Integer previousChapter() {
		try {
			JSONObject chapters = CustomApplication.getBible().verses;
			JSONArray bookArray = chapters.getJSONArray(this.name);
			int currentPosition = -1;
			for (int i = 0; i < bookArray.length(); i++) {
				JSONObject currentChapter = bookArray.getJSONObject(i);
				if (currentChapter.has(this.currentChapter.toString())) {
					currentPosition = i;
					break;
				}
			}
			if (currentPosition - 1 >= 0) {
				JSONObject previousChapter = bookArray.getJSONObject(currentPosition-1);
				String chapter = previousChapter.names().getString(0);
				return Integer.valueOf(chapter);
			} else
				return null;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns the number of the last chapter listed for this book in the verses data.
	 */
	public Integer getBookLastChapter() {
		try {
			JSONObject chapters = CustomApplication.getBible().verses;
			JSONArray bookArray = chapters.getJSONArray(this.name);
			JSONObject lastChapter = bookArray.getJSONObject(bookArray.length() - 1);
			String chapter = lastChapter.names().getString(0);
			return Integer.valueOf(chapter);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Returns the key of the first element in this book's verses array, or null on any error such
	 * as a missing book.
	 */
	public Integer getBookFirstChapter() {
		try {
			JSONObject chapters = CustomApplication.getBible().verses;
			JSONArray bookArray = chapters.getJSONArray(this.name);
			JSONObject lastChapter = bookArray.getJSONObject(0);
			String chapter = lastChapter.names().getString(0);
			return Integer.valueOf(chapter);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Only the protestant_apocryphal canon excludes audio, for book ids from 67000000 to 84000000
	 * inclusive; every other canon and id reports audio.
	 */
	public boolean hasAudio() {
		if (mBibleType.equalsIgnoreCase("protestant_apocryphal")) {
			if (getBookId() >= 67000000 && getBookId() <= 84000000)
				return false;
			else
				return true;
		} else
			return true;
	}

}
