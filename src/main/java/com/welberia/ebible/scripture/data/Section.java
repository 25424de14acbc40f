/*
 * Models one section of a chapter as a title followed by paragraphs, and tracks the character
 * range [start_, end_) that this layout takes up in the rendered chapter text. addParagraph and
 * setTitle grow end_ and re-run the offset walk, so each paragraph's start offset matches where
 * appendSection writes it into the builder. phraseLimitsChanged repeats the walk after start_
 * moves. Lookups by offset, id or number, highlighting and word locating all go to the paragraphs
 * in list order and return the first hit.
 */
package com.welberia.ebible.scripture.data;

import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import com.welberia.ebible.CustomApplication;
import com.welberia.ebible.R;
import com.welberia.ebible.plans.PlanDetails;

import java.util.ArrayList;

public class Section extends AbstractPhrase {

	/**
	 * Stays null until the first addParagraph; the methods that loop over it without a null check
	 * need at least one paragraph added first.
	 */
	ArrayList<Paragraph> paragraphs_ = null;
	SectionTitle title_ = null;
	int sectionId_ = -1;

	public Section(int sectionId_) {
		super();
		// The length grows from zero to the title length plus, for each paragraph, 2 plus its
		// length.
		start_ = 0;
		end_ = 0;
		this.sectionId_ = sectionId_;
	}

	/**
	 * Returns -1 when no paragraph carries the highlight's start paragraph id.
	 */
	public int getHighlightStartOffset(JournalItem highlight) {
		for (Paragraph p : paragraphs_) {
			if (p.paragraphId_ == highlight.getStartParagraphId()) {
				return p.getHighlightStartOffset(highlight);
			}
		}
		return -1;
	}

	public int getHighlightEndOffset(JournalItem highlight) {
		for (Paragraph p : paragraphs_) {
			if (p.paragraphId_ == highlight.getEndParagraphId()) {
				return p.getHighlightEndOffset(highlight);
			}
		}
		return -1;
	}

	public void addParagraph(Paragraph p) {
		if (paragraphs_ == null) {
			this.paragraphs_ = new ArrayList<Paragraph>();
		}

		// Example: start_ 0, title length 10, one paragraph of 40 gives end_ = 10 + 2 + 40 = 52.
		end_ += 2;

		paragraphs_.add(p);

		end_ += p.length();

		this.updateParagraphPositions();
	}

	public void setTitle(String title) {

		if (title_ != null) {
			// Removes the old title's length first, so replacing a title does not count both
			// lengths.
			end_ -= title_.length();
		}

		this.title_ = new SectionTitle(title);

		end_ += title_.length();

		this.updateParagraphPositions();
	}

	public String getTitle() {
		return title_ == null ? null : title_.getSectionTitile();
	}

	public int getTitleStart() {
		return start_;
	}

	public int getTitleEnd() {
		// Needs a title to have been set, because title_ is dereferenced.
		return start_ + title_.length();
	}

	public int getSectionId() {
		return sectionId_;
	}

	public int getCrossRefsCount() {
		int count = 0;

		for (Paragraph p : paragraphs_) {
			count += p.getCrossRefsCount();
		}

		return count;
	}

	public ArrayList<CrossRef> getCrossRefs() {
		ArrayList<CrossRef> crossrefs_ = new ArrayList<CrossRef>();

		for (Paragraph p : paragraphs_) {
			crossrefs_.addAll(p.getCrossRefs());
		}

		return crossrefs_;
	}

	@Override
	public void phraseLimitsChanged() {

		// The title always begins at the section's own start_.
		int offset = start_;

		if (title_ != null) {
			title_.setStartOffset(offset);
		}

		updateParagraphPositions();

	}

	private void updateParagraphPositions() {

		if (paragraphs_ != null) {
			int offset = start_;

			if (title_ != null) {
				offset += title_.length();
			}

			// each paragraph is preceded by a blank line ("\n\n")
			for (Paragraph p : paragraphs_) {
				offset = offset + 2;
				p.setStartOffset(offset);
				offset += p.length();
			}
		}

	}

	public int getFirstVerse() {
		if (paragraphs_ != null) {
			// Gives the first verse number of the first paragraph, or -1 when no paragraph was
			// added.
			return paragraphs_.get(0).getFirstVerseNumber();
		}

		return -1;
	}

	public Verse findVerseByOffset(int characterOffset) {

		if (paragraphs_ != null) {
			for (Paragraph p : paragraphs_) {
				Verse verse = p.findVerseByOffset(characterOffset);
				if (verse != null) {
					return verse;
				}
			}
		}

		return null;
	}

	public Verse findPreviousOrCurrentVerseByOffset(int characterOffset) {
		if (paragraphs_ != null) {
			Paragraph prevParagraph = null;
			for (Paragraph p : paragraphs_) {
				Verse verse = p.findPreviousOrCurrentVerseByOffset(characterOffset);
				prevParagraph = p;

				if (verse != null) {
					return verse;
				}
				if (prevParagraph != null && prevParagraph.end_ <= characterOffset && characterOffset < p.start_) {
					return p.getFirstVerse();
				}

			}
		}
		return null;
	}

	public Verse findNextOrContainingVerseByOffset(int characterOffset) {

		if (paragraphs_ != null) {

			for (Paragraph p : paragraphs_) {
				Verse verse = p.findNextOrContainingVerseByOffset(characterOffset);
				if (verse != null) {
					return verse;
				}

			}
		}

		return null;
	}

	public Verse findVerseById(int verseId) {

		if (paragraphs_ != null) {

			for (Paragraph p : paragraphs_) {
				Verse verse = p.findVerseById(verseId);
				if (verse != null) {
					return verse;
				}

			}
		}

		return null;
	}

	public Verse findVerseByNumber(int verseNumber) {

		if (paragraphs_ != null) {

			for (Paragraph p : paragraphs_) {
				Verse verse = p.findVerseByNumber(verseNumber);
				if (verse != null) {
					return verse;
				}

			}
		}

		return null;
	}

	public boolean findWordLocationLeft(int characterOffset, int[] wordLocation, int startIndex) {

		for (Paragraph p : paragraphs_) {
			// Picks the first paragraph whose end_ - 1 lies past the offset, writes its id at
			// startIndex and lets the paragraph fill the slots from startIndex + 1.
			if (characterOffset < (p.end_ - 1)) {

				wordLocation[startIndex] = p.getParagraphId();
				return p.findWordLocationLeft(characterOffset, wordLocation, startIndex + 1);
			}
		}
		return false;
	}

	public void findWordLocationRight(int characterOffset, int[] wordLocation, int startIndex) {

		Paragraph foundParagraph = null;

		for (Paragraph p : paragraphs_) {

			// Uses the length of the first verse's number string. A paragraph qualifies only when
			// the offset lies past start_ + that length + 1, for example start_ 100 with number
			// "12" needs an offset above 103. The loop does not break, so the last qualifying
			// paragraph wins.
			int num = p.verses_.get(0).getNumberString().length();

			if (p.start_ + num + 1 < characterOffset) {

				foundParagraph = p;
			}
		}

		// When no paragraph qualifies, wordLocation is left unchanged.
		if (foundParagraph != null) {
			wordLocation[startIndex] = foundParagraph.getParagraphId();

			foundParagraph.findWordLocationRight(characterOffset, wordLocation, startIndex + 1);

		}

	}

	public void appendSection(SpannableStringBuilder builder) {
		int length = title_.length();
		int start = builder.length();

		builder.append(title_.getSectionTitile());
		// Colours the title's range [start, start + length) dark red in the builder.
		builder.setSpan(new ForegroundColorSpan(Color.parseColor(CustomApplication.getAppContext().getString(R.color.dark_red))), start, start + length,
				0);

		if (CustomApplication.isUserReaginPlan()) {
			PlanDetails preview = CustomApplication.getPlanPreview();

			Paragraph p = paragraphs_.get(0);
			// While a reading plan is active, the title gets a gray span when the first
			// paragraph's first verse id lies outside the plan preview's start and end verse ids.
			if (p.getFirstVerseId() < preview.start_verse_id || preview.end_verse_id < p.getFirstVerseId()) {
				builder.setSpan(
						new ForegroundColorSpan(Color.parseColor(CustomApplication.getAppContext().getString(R.color.disable_text_gray))), start, start
								+ length, 0);
			}
		}

		for (Paragraph p : paragraphs_) {
			// These two characters are the same 2 counted by addParagraph and
			// updateParagraphPositions, so the stored offsets stay aligned with the built text.
			builder.append("\n\n");
			p.appendParagraph(builder);
		}

	}

	public void removePhraseSelection(String id) {

		for (Paragraph p : paragraphs_) {
			p.removeHighlight(id);
		}

	}

	public void removeAllSelections() {

		for (Paragraph p : paragraphs_) {
			p.removeAllHighlights();
		}
	}

	public int selectPhrase(int selectionType, String userId, int startOffset, int endOffset, String colorBackground) {

		// Returns -1 when the selection ends at or before this section and 1 when it starts at or
		// after its end. Otherwise it returns 0 after passing the range to the paragraphs.
		if (endOffset <= this.start_) {
			return -1;
		}

		if (end_ <= startOffset) {
			return 1;
		}
		for (Paragraph p : paragraphs_) {

			int result = p.highlightPhrase(selectionType, userId, startOffset, endOffset, colorBackground);
			if (result == -1) {
				// A paragraph result of -1 stops the pass, so the later paragraphs are not
				// highlighted.
				break;
			}

		}

		return 0;
	}
}
