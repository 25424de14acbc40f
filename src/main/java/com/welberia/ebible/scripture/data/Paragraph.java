/*
 * Lays a paragraph's verses end to end in one character-offset space shared with the inherited
 * start and end limits. Each verse occupies one slot for its number followed by its text, so verse
 * offsets rise in list order. Offset, id and number lookups walk the list in that order, and the
 * word-location and highlight calls forward to the matching verse. When the inherited limits
 * change, phraseLimitsChanged recomputes every verse offset from the new start.
 */
package com.welberia.ebible.scripture.data;

import android.text.SpannableStringBuilder;

import java.util.ArrayList;

/**
 * Models a paragraph of scripture text: a collection of contiguous verses.
 *
 */
public class Paragraph extends AbstractPhrase {
	/**
	 * The list stays null until the first addVerse. Only the getFirst* methods check for null; the
	 * others iterate it directly and throw NullPointerException on a paragraph with no verses.
	 */
	ArrayList<Verse> verses_ = null;
	int paragraphId_ = -1;

	public Paragraph(int paragraphId) {
		start_ = 0;
		end_ = 0;
		paragraphId_ = paragraphId;
	}

	public int getParagraphId() {
		return paragraphId_;
	}

	public void addVerse(Verse verse) {
		if (verses_ == null) {
			verses_ = new ArrayList<Verse>();
		}
		// Starting from end 0 with verse lengths 10 and 5, the first verse starts at 0 and end
		// becomes 11, then the second starts at 11 and end becomes 17.
		verse.setStartOffset(end_);
		end_++;
		end_ += verse.length();
		verses_.add(verse);
	}

	public void appendParagraph(SpannableStringBuilder sb) {
		for (Verse v : verses_) {
			v.appendVerse(sb);
		}
	}

	public ArrayList<CrossRef> getCrossRefs() {
		// A new list is built on each call, and verses whose cross-reference list is null are
		// skipped.
		ArrayList<CrossRef> crossrefs_ = new ArrayList<CrossRef>();
		for (Verse v : verses_) {
			ArrayList<CrossRef> k = v.getCrossRefs();
			if (k != null) {
				crossrefs_.addAll(k);
			}
		}
		return crossrefs_;
	}

	public int getCrossRefsCount() {
		int totalCount = 0;
		for (Verse v : verses_) {
			totalCount += v.getCrossRefsCount();
		}
		return totalCount;
	}

	public Verse findVerseByOffset(int characterOffset) {
		Verse verse = null;
		for (Verse v : verses_) {
			if (v.containsCharacter(characterOffset)) {
				verse = v;
				break;
			}
		}
		return verse;
	}

	/**
	 * Returns the verse containing the offset. If the offset falls in the gap after one verse's
	 * end and before the next verse's start, it returns that next verse. Otherwise it can return
	 * null.
	 */
	public Verse findPreviousOrCurrentVerseByOffset(int characterOffset) {
		Verse previousVerse = null;
		Verse verse = null;
		for (Verse v : verses_) {
			if (v.containsCharacter(characterOffset)) {
				verse = v;
				break;
			}

			if ((previousVerse != null) && (previousVerse.end_ <= characterOffset) &&
					(characterOffset < v.start_)) {
				verse = v;
				break;
			}
			previousVerse = v;
		}

		// If we didn't find the next verse, then this offset is part of the last verse
		if ((verse == null) && (previousVerse.end_ <= characterOffset)) {
			verse = previousVerse;
		}

		return verse;
	}

	/**
	 * Works like findPreviousOrCurrentVerseByOffset but without the last-verse fallback, so an
	 * offset past the final verse gives null.
	 */
	public Verse findNextOrContainingVerseByOffset(int characterOffset) {
		Verse previousVerse = null;
		Verse verse = null;
		for (Verse v : verses_) {
			if (v.containsCharacter(characterOffset)) {
				verse = v;
				break;
			}

			if ((previousVerse != null) && (previousVerse.end_ <= characterOffset) &&
					(characterOffset < v.start_)) {
				verse = v;
				break;
			}

			previousVerse = v;
		}
		return verse;
	}

	public Verse findVerseById(int verseId) {
		Verse verse = null;
		for (Verse v : verses_) {
			if (v.getVerseId() == verseId) {
				verse = v;
				break;
			}
		}
		return verse;
	}

	public Verse findVerseByNumber(int verseNumber) {
		Verse verse = null;
		for (Verse v : verses_) {
			if (v.getNumber() == verseNumber) {
				verse = v;
				break;
			}
		}
		return verse;
	}

	public int getFirstVerseId() {
		int verseId = -1;
		if ((verses_ != null) && !verses_.isEmpty()) {
			verseId = verses_.get(0).getVerseId();
		}
		return verseId;
	}

	public int getFirstVerseNumber() {
		int verseNumber = -1;
		if ((verses_ != null) && !verses_.isEmpty()) {
			verseNumber = verses_.get(0).getNumber();
		}
		return verseNumber;
	}

	public Verse getFirstVerse() {
		Verse verse = null;
		if ((verses_ != null) && !verses_.isEmpty()) {
			verse = verses_.get(0);
		}
		return verse;
	}

	/**
	 * Writes the verse id at startIndex and lets the first verse ending after the offset fill
	 * slots from startIndex + 1. It returns that verse's result, or false when no verse qualifies
	 * and nothing is written.
	 */
	public boolean findWordLocationLeft(int characterOffset, int[] wordLocation, int startIndex) {
		boolean beginningOfChapter = false;
		for (Verse v : verses_) {
			if (characterOffset < v.end_) {
				wordLocation[startIndex] = v.getVerseId();
				beginningOfChapter = v.findWordLocationLeft(characterOffset, wordLocation, startIndex + 1);
				break;
			}
		}
		return beginningOfChapter;
	}

	public void findWordLocationRight(int characterOffset, int[] wordLocation, int startIndex) {
		Verse prev = null;
		for (Verse v : verses_) {
			// The threshold skips the number slot plus the verse's number string. A verse starting
			// at 20 with number "12" has threshold 23, so offset 24 qualifies. There is no break,
			// so the last qualifying verse wins.
			if ((v.start_ + v.getNumberString().length() + 1) < characterOffset) {
				prev = v;
			}
		}
		if (prev != null) {
			wordLocation[startIndex] = prev.getVerseId();
			prev.findWordLocationRight(characterOffset, wordLocation, startIndex + 1);
		}
	}

	/**
	 * Returns -1 when the start verse is not in this paragraph. The false and true flags ask the
	 * verse for a start or an end word offset respectively.
	 */
	public int getHighlightStartOffset(JournalItem highlight) {
		int wordOffset = -1;
		for (Verse v : verses_) {
			if (v.getVerseId() == highlight.getStartVerseId()) {
				wordOffset = v.getWordOffset(highlight.getStartLocation(), false);
				break;
			}
		}
		return wordOffset;
	}

	public int getHighlightEndOffset(JournalItem highlight) {
		int wordOffset = -1;
		for (Verse v : verses_) {
			if (v.getVerseId() == highlight.getEndVerseId()) {
				wordOffset = v.getWordOffset(highlight.getEndLocation(), true);
				break;
			}
		}
		return wordOffset;
	}

	public void removeHighlight(String defaultHighlightId) {
		for (Verse v : verses_) {
			v.removeHighlight(defaultHighlightId);
		}
	}

	public void removeAllHighlights() {
		for (Verse v : verses_) {
			v.removeAllHighlights();
		}
	}

	// Returns -1 if the phrase ends before this paragraph, 1 if it starts after it,
	// otherwise highlights the verses and returns 0.
	public int highlightPhrase(int type, String defaultId, int start, int end, String colorBackground) {
		// A phrase ending at or before this paragraph's start cannot touch it, because end is
		// exclusive.
		if (end <= start_) {
			return -1;  // Can stop searching. This highlight is not in this paragraph.
		}
		if (end_ > start) {
			for (Verse v : verses_) {
				int highlightResult = v.highlightPhrase(type, defaultId, start, end, colorBackground);
				// A verse returning -1 means the phrase ended before that verse, so the later
				// verses cannot match.
				if (highlightResult == -1) {
					return 0;  // Stop searching and return. No need to search next verses.
				}
			}
			return 0;
		}
		// The phrase starts at or after this paragraph's end, so the caller moves on to the next
		// paragraph.
		return 1;
	}

	private void updateVersePositions() {
		if (verses_ != null) {
			int pos = start_;
			for (Verse v : verses_) {
				v.setStartOffset(pos);
				// This follows the same layout rule as addVerse, but counts from start_ instead of
				// the running end.
				pos++;  // Leave space for this verse's number.
				pos += v.length();
			}
		}
	}

	@Override
	public void phraseLimitsChanged() {
		updateVersePositions();
	}
}
