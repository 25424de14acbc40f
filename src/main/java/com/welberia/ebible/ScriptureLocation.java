/*
 * Holds a scripture reference (translation, book, chapter, verse, section id) and mirrors each
 * setter into a Bundle as a string, so the location can travel inside that Bundle. Getters return
 * a cached field first and fall back to parsing the Bundle entry. Book lookups, verse ids and
 * next/previous chapter navigation go through the Bible object from CustomApplication, keyed by
 * the type it maps from the translation. Parcelling writes translation, book, chapter, verse and
 * the Bundle; the section id travels only inside the Bundle.
 */
package com.welberia.ebible;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.welberia.ebible.scripture.data.Scripture;
import com.welberia.ebible.utils.Utils;

/* Use this class to communicate the scripture parts to various fragment/activities. 
 * The required parts in order to query the eBible server are Bible type (i.e. translation) and
 * book, chapter, verse.  The section_id can also be used if the id is queried directly from the
 * master table. */
public class ScriptureLocation implements Parcelable {
	protected final String TAG = getClass().getSimpleName();
	
	private String translation; // KJV, NIV, etc. Bible.sql_table_name, not the internal "type"
	private String book; // book name as defined in each translation.sql. Convert to proper case first.
	private Integer chapter;
	private Integer verse;
	private Integer section_id;
	public Bundle data;
	private Scripture scripture;

	/**
	 * Reads in the same order writeToParcel writes. section_id stays null here and is later read
	 * lazily from the restored Bundle.
	 */
	private ScriptureLocation(Parcel in) {
		translation = in.readString();
		book= in.readString();
		chapter = (Integer) in.readValue(Integer.class.getClassLoader());
		verse= (Integer) in.readValue(Integer.class.getClassLoader());
		data = in.readBundle();
		
	}
	
	public ScriptureLocation(final String translation) {
		data = new Bundle();
		setTranslation(translation);
	}
	
	public ScriptureLocation(final String translation, final String book, final Integer chapter) {
		data = new Bundle();
		setTranslation(translation);
		setBook(book);
		setChapter(chapter);
	}
	
	/**
	 * Adds each part only while every earlier part is present, e.g. "KJV John 3:16", or "KJV John"
	 * when the chapter is null.
	 */
	public String toString() {
		String vRef = "";
		if (getTranslation() != null) {
			vRef = vRef.concat(getTranslation());
			if (getBook() != null) {
				vRef = vRef.concat(" ".concat(getBook()));
				if (getChapter() != null) {
					vRef = vRef.concat(" ".concat(getChapter().toString()));
					if (getVerse() != null) {
						vRef = vRef.concat(":".concat(getVerse().toString()));
					}
				}
			}
		}
		return vRef;
	}

	/**
	 * The result starts with a space, e.g. " <abbreviation> 3:16", and is empty when the
	 * abbreviation lookup returns null.
	 */
	public String toStringWithoutTranslation() {
		String vRef = "";
		if (getBookShortName() != null) {
			vRef = vRef.concat(" ".concat(getBookShortName()));
			if (getChapter() != null) {
				vRef = vRef.concat(" ".concat(getChapter().toString()));
				if (getVerse() != null) {
					vRef = vRef.concat(":".concat(getVerse().toString()));
				}
			}
		}
		return vRef;
	}

	/**
	 * Adds the book id, the chapter times 1000 and the verse, using 1 when no verse is set; e.g.
	 * chapter 3 verse 16 gives bookId + 3016. The chapter must be set, since it is unboxed.
	 */
	public int getVerseId() {
		// Uses the translation field directly rather than getTranslation, so the field must be set
		// by a constructor, setter or parcel.
		String version = CustomApplication.getBible().getBibleType(translation);
		int bId = CustomApplication.getBible().getBookId(version, this.getBook());
		int verseId = bId + (this.getChapter() * 1000) + (this.getVerse() == null ? 1 : this.getVerse());
		Utils.LOGD(TAG, "verse id: " + verseId);
		return verseId;
	}
	
	public String getTranslation() {
		if (translation == null) {
			translation = data.getString("translation");
		}
		return translation;
	}

	public void setTranslation(String translation) {
		this.translation = translation;
		data.putString("translation", translation);
	}

	public String getBook() {
		if (book == null) {
			book = data.getString("book");
		}
		return book;
	}

	/**
	 * First fills the cached book from the Bundle, as getBook does, then maps it to its
	 * abbreviation.
	 */
	public String getBookShortName() {
		if (book == null) {
			book = data.getString("book");
		}
		return CustomApplication.getBible().getAbbreviationName(book);
	}
	
	public void setBook(String book) {
		this.book = book;
		data.putString("book", book);
	}

	public Integer getBookIndex() {
		String version = CustomApplication.getBible().getBibleType(translation);
		Integer bid = null;
		if (book == null) {
			book = data.getString("book");
		}
		// Returns null without a lookup when no book is known.
		if (book != null) {
			bid = CustomApplication.getBible().getNavigationBookIndex(version, book);
		}
		return bid;
	}

	/**
	 * A null index clears the book; otherwise the book name for that index is looked up in this
	 * translation's type.
	 */
	public void setBookIndex(Integer bookIndex) {
		String version = CustomApplication.getBible().getBibleType(translation);
		if (bookIndex == null) {
			setBook(null);
		} else {
			setBook(CustomApplication.getBible().getNavigationBookName(version, bookIndex));
		}
	}

	public Integer getChapter() {
		if (chapter == null) {
			String sc = data.getString("chapter");
			if (sc == null) {
				return null;
			}
			// setChapter stores the value as a string, so this parse round-trips. A missing key
			// returns null without caching.
			chapter = Integer.valueOf(data.getString("chapter"));
		}
		return chapter;
	}
	public void setChapter(Integer chapter) {
		this.chapter = chapter;
		// Removing the key instead of storing a value keeps the Bundle free of a stale chapter.
		if (chapter == null) {
			data.remove("chapter");
		} else {
			data.putString("chapter", chapter.toString());
		}
	}

	/**
	 * Held only in memory; it is neither put in the Bundle nor written to the parcel.
	 */
	public void setScripture(Scripture sc) {
		this.scripture = sc;
	}
	
	public Scripture getScripture() {
		return scripture;
	}

	public Integer getVerse() {
		if (verse == null) {
			String sc = data.getString("verse");
			if (sc == null) {
				return null;
			}
			verse = Integer.valueOf(data.getString("verse"));
		}
		return verse;
	}
	
	public void setVerse(Integer verse) {
		this.verse = verse;
		if (verse == null) {
			data.remove("verse");
		} else {
			data.putString("verse", verse.toString());
		}
	}
	
	public Integer getSectionId() {
		if (section_id == null) {
			String sc = data.getString("section_id");
			if (sc == null) {
				return null;
			}
			section_id = Integer.valueOf(data.getString("section_id"));
		}
		return section_id;
	}
	
	public void setSectionId(Integer section_id) {
		this.section_id = section_id;
		if (section_id == null) {
			data.remove("section_id");
		} else {
			data.putString("section_id", section_id.toString());
		}
	}
	
	/* Get next chapter based on book name and chapter values. */
	public ScriptureLocation nextPage() {
		ScriptureLocation nextLocation = null;
		String version = CustomApplication.getBible().getBibleType(translation);
		Book b = new Book(version, getBook());
		b.setCurrentChapter(getChapter());
		// Stays in the same book when it has a later chapter; otherwise moves to the first chapter
		// of the next book, and returns null after the last book. The new location keeps the
		// translation but has no verse.
		if (b.nextChapter() != null) {
			nextLocation = new ScriptureLocation(getTranslation());
			nextLocation.setBook(b.name);
			nextLocation.setChapter(b.nextChapter());
		} else {
			b = b.nextBook();
			if (b != null) {
				b.setCurrentChapter(b.getBookFirstChapter());
				nextLocation = new ScriptureLocation(getTranslation());
				nextLocation.setBook(b.name);
				nextLocation.setChapter(b.getCurrentChapter());
			}
		}
		return nextLocation;
	}
	 
	/* Get previous chapter based on book name and chapter values. */
	public ScriptureLocation previousPage() {
		ScriptureLocation releventLocation = null;
		String version = CustomApplication.getBible().getBibleType(translation);
		Book b = new Book(version, getBook());
		b.setCurrentChapter(getChapter());
		// Mirrors nextPage: the previous chapter, else the last chapter of the previous book, else
		// null.
		if (b.previousChapter() != null) {
			releventLocation = new ScriptureLocation(getTranslation());
			releventLocation.setBook(b.name);
			releventLocation.setChapter(b.previousChapter());
		} else {
			b = b.previousBook();
			if (b != null) {
				b.setCurrentChapter(b.getBookLastChapter());
				releventLocation = new ScriptureLocation(getTranslation());
				releventLocation.setBook(b.name);
				releventLocation.setChapter(b.getCurrentChapter());
			}
		}
		return releventLocation;
	}

	/**
	 * Keeps Object identity comparison, so two separate locations with the same reference are not
	 * equal.
	 */
	@Override
	public boolean equals(Object obj) {
		return super.equals(obj);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(translation);
		out.writeString(book);
		out.writeValue(chapter);
		out.writeValue(verse);
		// The Bundle repeats the fields written above and also carries section_id.
		out.writeBundle(this.data);
	}
	
	public static final Parcelable.Creator<ScriptureLocation> CREATOR = new Parcelable.Creator<ScriptureLocation>() {
		public ScriptureLocation createFromParcel(Parcel in) {
			return new ScriptureLocation(in);
		}
		public ScriptureLocation[] newArray(int size) {
			return new ScriptureLocation[size];
		}
	};

	/**
	 * Builds Genesis 1:1 in the given translation.
	 */
	public static ScriptureLocation getFirstChapterLocation(final String version) {
		ScriptureLocation location = new ScriptureLocation(version);
		location.setBook("Genesis");
		location.setChapter(1);
		location.setVerse(1);
		return location;
	}

}
