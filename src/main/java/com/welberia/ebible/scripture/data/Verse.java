/*
 * Wraps one verse record from JSON and turns its marked-up "content" into styled Android text,
 * pulling out an optional heading plus footnote and cross-reference markers. parse runs once from
 * the constructor, and the verse's span is then number, space and content, after any heading.
 * appendVerse writes that same order into a shared builder and lays the stored highlights over it.
 * The highlight, word-location and click-lookup methods convert between absolute offsets and
 * content-relative positions using start_, the heading length and the verse-number length.
 * phraseLimitsChanged re-bases the marker offsets from start_.
 */
package com.welberia.ebible.scripture.data;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.UnderlineSpan;

import com.welberia.ebible.CustomApplication;
import com.welberia.ebible.R;
import com.welberia.ebible.plans.PlanDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A phrase whose span covers an optional heading, the verse number, one space and the styled
 * content.
 */
public class Verse extends AbstractPhrase {
	
	/**
	 * Raw verse record; the getters read its fields on demand rather than caching them.
	 */
	JSONObject verse_;
	/**
	 * Styled content without heading or number; null until parse succeeds, and reassigned by the
	 * highlight-removal methods.
	 */
	CharSequence content_ = null;

	/**
	 * Pending highlights keyed by Span.generateID; created lazily, and as a TreeMap it iterates
	 * keys in creation order.
	 */
	Map<Integer, Span> mapHighlight = null;
	/**
	 * Created, together with the cross-reference list, only inside parse when "content" is
	 * readable.
	 */
	ArrayList<FootNote> verseFootnotes_ = null;
	ArrayList<CrossRef> verseCrossrefs_ = null;
	JSONObject xRefs_ = null;
	String translation_ = null;
	SubHeading subHeading_ = null;

	public Verse(JSONObject verse, int footnoteStartNumber, JSONObject xRefs,
			String translation) {
		super();
		verse_ = verse;
		xRefs_ = xRefs;
		translation_ = translation;
		// Must run before the length is summed, because parse sets content_ and subHeading_.
		parse(footnoteStartNumber);
		int lenght = 0;
		// Example: verse 12 with 16 characters of content and no heading gives 2 + 1 + 16 = 19.
		lenght += getNumberString().length() + 1; // + 1 for the space needed
													// before
		lenght += content_.length();
		if (subHeading_ != null)
			lenght += subHeading_.length();
		// Offsets start at 0 here; phraseLimitsChanged recomputes marker positions from whatever
		// start_ becomes.
		start_ = 0;
		end_ = lenght;
	}

	/**
	 * Falls back to 0 after printing the stack trace when "verse" is missing or not an int; the
	 * other int getters below follow the same pattern.
	 */
	public int getNumber() {
		int num = 0;
		try {
			num = verse_.getInt("verse");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return num;
	}

	/**
	 * Yields null rather than a string when "verse" cannot be read.
	 */
	public String getNumberString() {
		String verseNumber_ = null;
		try {
			verseNumber_ = Integer.valueOf(verse_.getInt("verse")).toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return verseNumber_;
	}
	
	public int getVerseId() {
		int verseId = 0;
		try {
			verseId = verse_.getInt("verse_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return verseId;
	}

	public int getParagraphId() {
		int paragraph = 0;
		try {
			paragraph = verse_.getInt("paragraph");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return paragraph;
	}

	public int getSectionId() {
		int sectionId = 0;
		try {
			sectionId = verse_.getInt("section_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return sectionId;
	}

	public String getSectionTitle() {
		String sectionTitle = null;
		try {
			sectionTitle = verse_.getString("section_title");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return sectionTitle;
	}
	
	/**
	 * Styled text that still contains the footnote and cross-reference marker characters.
	 */
	public CharSequence getVerseContentString() {
		return content_;
	}
	
	/**
	 * Returns the raw, unparsed markup despite the local variable's name.
	 */
	public String getVerseContentStringOnly() {
		String sectionTitle = null;
		try {
			sectionTitle = verse_.getString("content");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return sectionTitle;
	}

	/**
	 * Case-insensitive stop list, so "The" and "AND" are rejected as well.
	 */
	public boolean passFilter(String word)
	{
		String commonWords [] = {
			"of",	
			"the",	
			"and"	
		};
		
		for (String word_common:commonWords)
			if (word_common.equalsIgnoreCase(word))
				return false;
		
		return true;
	}
	
	public ArrayList<String> getVerseWords() {
		// Splits on every character other than ASCII letters, digits and underscore, so "don't"
		// yields "don" and "t"; markers are blanked first so footnote numbers do not appear as
		// words.
		String [] words = removeFootNotesAndCrossRefs().split("[^A-Za-z0-9_]");
		ArrayList<String> result = new ArrayList<String>();
		
		for (String word:words) {
			// Empty pieces come from runs of separators; the duplicate check is case-sensitive, so
			// "Lord" and "LORD" are both kept.
			if (word.isEmpty()||result.contains(word)||(false==passFilter(word))) {
				continue;
			}
			result.add(word);
		}
		return result;
	}
	
	/**
	 * Appends in the same order the constructor measured, plus one trailing space that is not
	 * counted in end_.
	 */
	public void appendVerse( SpannableStringBuilder builder ) {
		if (subHeading_ != null) {
			builder.append(subHeading_.getHeadingContent());
		}
		
		// Captured after the heading, so the superscript and the plan graying start at the verse
		// number.
		int start = builder.length();
		int length = getNumberString().length();
		builder.append(getNumberString());
		builder.setSpan(new SuperscriptSpan(), start,
				start + length, 0);
		builder.setSpan(new RelativeSizeSpan(0.6f), start,
				start + length, 0);
		builder.append(" ");
		// Highlight ranges are stored relative to the content, so this base is added to each of
		// them.
		int start_verse_text = builder.length();
		builder.append(content_);
		builder.append(" ");
		if (mapHighlight != null) {
			for (Integer it : mapHighlight.keySet()) {
				Span span = mapHighlight.get(it);

				builder.setSpan(span.highlight, span.selection_start + start_verse_text,
						span.selection_end + start_verse_text, 0);
			}
		}
		// During a reading plan, verses whose id lies outside [start_verse_id, end_verse_id] are
		// grayed from the number through the trailing space; CharacterStyle.wrap gives a fresh
		// wrapper object for that region.
		if (true == CustomApplication.isUserReaginPlan()) {
			PlanDetails preview = CustomApplication.getPlanPreview();
			if (getVerseId() < preview.start_verse_id
					|| preview.end_verse_id < getVerseId()) {
				ForegroundColorSpan colorGray = new ForegroundColorSpan(Color.parseColor(CustomApplication.getAppContext().getString(R.color.disable_text_gray)));
				CharacterStyle d;
				d = CharacterStyle.wrap(colorGray);
				builder.setSpan(d, start, builder.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
	}
	
	/**
	 * Returns a new list; unlike getCrossRefsCount it leaves out the heading's cross-references.
	 */
	public ArrayList<CrossRef> getCrossRefs() {
		ArrayList<CrossRef> allCrossRefs = new ArrayList<CrossRef>();
		allCrossRefs.addAll(verseCrossrefs_);
		return allCrossRefs;
	}

	public int getCrossRefsCount() {
		int vCrossRefsCount = verseCrossrefs_.size();
		return vCrossRefsCount + ((subHeading_ != null)?subHeading_.getCrossRefsCount():0);
	}
	
	public int getFootNoteCount() {
		int vFootnoteCount = verseFootnotes_.size();
		return vFootnoteCount + ((subHeading_ != null)?subHeading_.getFootnoteCount():0);
	}
	
	/**
	 * Half-open range [start_, end_).
	 */
	public boolean containsCharacter(int characterOffset)
	{
		return start_ <= characterOffset && characterOffset < end_;
	}

	/**
	 * True from start_ up to the heading's end_.
	 */
	public boolean isCharacterInsideSubHeading(int characterOffset) {
		return subHeading_ != null
				&& start_ <= characterOffset
				&& characterOffset < subHeading_.end_;
	}

	/**
	 * Example: start_ 100, a 10-character heading and number "12" put the first content character
	 * at 100 + 10 + 2 + 1 = 113.
	 */
	public void getContentLimits(int[] limits) {
		limits[0] = getVerseStartOffset();
		limits[0] += getNumberString().length();
		limits[0] += 1; //The empty space following the verse number
		limits[1] = end_;
	}
	
	public void getVerseLimits(int[] limits) {
		limits[0] = getVerseStartOffset();
		limits[1] = end_;
	}

	/**
	 * Stores the verse number and a 1-based word index; any offset at or before the content start
	 * maps to word 1.
	 */
	public boolean findWordLocationLeft(int characterOffset, int wordLocation[], int startIndex) {
		wordLocation[startIndex] = getNumber();
		
		int content_start = getVerseStartOffset()
				+ getNumberString().length() 
				+ 1 //The empty space following the verse number
				;
		if (characterOffset > content_start) {
			characterOffset -= content_start;
		} 			
		else
		{
			wordLocation[startIndex+1] = 1;
			return true;
		}
		//Maybe there is better way to find the correct word offset
		int currentWord = 0;
		String contentCopy = removeFootNotesAndCrossRefs();
		boolean inTheMiddle = false;
		// Words are runs separated by space or newline; an offset that falls on a separator maps
		// to the following word. With "In the beginning", relative offset 2 is the space, so the
		// result is 2.
		for (int in = 0; in < contentCopy.length(); in++)
		{
			char d = contentCopy.charAt(in);
			if ((d != ' ') && (d != '\n') && (inTheMiddle == false))
			{
				inTheMiddle = true;
				currentWord++;
			}
			
			if ((d == ' ') || (d == '\n'))
			{
				if (inTheMiddle == true)
				{
					inTheMiddle = false;
				}
			}

			if (in == characterOffset)
			{
				wordLocation[startIndex+1] = (inTheMiddle == true)?(currentWord):(currentWord + 1);
				return true;
			}
		}
		
		// An offset past the content leaves the word slot unchanged.
		return true;
	}

	/**
	 * Counts whitespace-separated tokens in the content prefix that ends at the offset, so an
	 * offset inside a word counts that word.
	 */
	public boolean findWordLocationRight(int characterOffset, int[] wordLocation, int startIndex) {
		wordLocation[startIndex] = getNumber();
		
		if (characterOffset <= getVerseStartOffset()
				+ getNumberString().length() 
				+ 1 //The empty space following the verse number
				)
		{
			//To avoid 0 word location if we are before the word start	
			wordLocation[startIndex+1] = 1;
		}
		else {
			characterOffset -= getVerseStartOffset()
					+ getNumberString().length()
					+ 1 //The empty space following the verse number
					;

			//Maybe there is better way to find the correct word offset
			String contentCopy = removeFootNotesAndCrossRefs();
			String s = contentCopy.toString();
			// Clamped so subSequence cannot run past the content.
			if (characterOffset > contentCopy.length()) {
				characterOffset = contentCopy.length();
			}
			s = (String) s.subSequence(0, characterOffset);
			// Example: prefix "In the" gives 2; a prefix of only spaces trims to "", which splits
			// into one empty token and so gives 1.
			String[] words = s.trim().split("\\s+");
			wordLocation[startIndex+1] = words.length;
		}
		return true;
	}

	/**
	 * Inverse of the word-location methods: returns the absolute offset where word wordNumber
	 * (1-based) starts, or where it ends when end is true.
	 */
	public int getWordOffset(int wordNumber, boolean end) {
		String contentCopy = removeFootNotesAndCrossRefs();

		int currentWord = 0;
		int content_start = getVerseStartOffset()
				+ getNumberString().length() 
				+ 1 //The empty space following the verse number
				;

		int word_offset = 0;

		String[] words = contentCopy.trim().split("\\s+");

		boolean inTheMiddle = false;
		for (int in = 0; in < contentCopy.length(); in++) {
			char d = contentCopy.charAt(in);
			if ((d != ' ') && (d != '\n') && (inTheMiddle == false)) {
				inTheMiddle = true;
				currentWord++;
				if (end) {
					// Example: content start 113, content "In the beginning", word 2 begins at 116
					// and ends at 116 + 3 = 119.
					word_offset = content_start + in+words[currentWord-1].length();
				} 
				else {
					word_offset = content_start + in;
				}
				if (currentWord == wordNumber)
					return word_offset;
			}

			if ((d == ' ') || (d == '\n')) {
				if (inTheMiddle == true) {
					inTheMiddle = false;
				}
			}
		}
		// A word number past the last word returns the last word's offset; a number below 1 falls
		// through to -1.
		if (wordNumber > words.length) /*return the last word if it is outside*/{
			return word_offset;
		}
		return -1;
	}
	
	/**
	 * Matches a click within 2 characters of a marker's absolute offset, checking footnotes, then
	 * cross-references, then the heading; returns null if none matches.
	 */
	public Spanned isFootNoteOrCrossRefClicked(int offset, CrossRefClickListener listener)
    {
    	Iterator<FootNote> iterator = verseFootnotes_.iterator();
    	while (iterator.hasNext()) {
    		FootNote f = iterator.next();
    		if ((f.offsetInScripture_ - 2 <= offset && offset <= f.offsetInScripture_+2)){
    			return Html.fromHtml("Footnote:<br />"+f.content_);
    		}
    	}
    	
    	Iterator<CrossRef> iteratorCrossRef = verseCrossrefs_.iterator();
    	while (iteratorCrossRef.hasNext()) {
    		CrossRef c = iteratorCrossRef.next();
    		if ((c.offsetInScripture_ - 2 <= offset && offset <= c.offsetInScripture_+2)){
    			return c.buildCrossRef(listener);
    		}
    	}
    	if (subHeading_ != null) return subHeading_.isFootNoteOrCrossRefClicked(offset, listener);
    	return null;
    }
    
    /**
     * Each marker is overwritten with the same number of spaces, so offsets in the copy still
     * match content_ and the word positions map back to display offsets.
     */
    private String removeFootNotesAndCrossRefs() {
		StringBuilder contentCopy = new StringBuilder(content_);
		for ( FootNote f : verseFootnotes_ ) {
			int numberLength = Integer.toString(f.number_).length();
			char [] array = new char [numberLength];
			Arrays.fill(array, ' ');
			String spaces = new String(array);
			contentCopy.replace(f.offsetInVerse_, f.offsetInVerse_+numberLength, spaces);
		}
		for ( CrossRef c : verseCrossrefs_ ) {
			int letterLength = c.letter_.length();
			char [] array = new char [letterLength];
			Arrays.fill(array, ' ');
			String spaces = new String(array);			
			contentCopy.replace(c.offsetInString_, c.offsetInString_+letterLength, spaces);
		}
		return contentCopy.toString();
	}
    
    /**
     * Linear search by highlight id; -1 means absent, and map keys start at 0 so it cannot collide
     * with a real key.
     */
    private Integer getSpanMapKey(String ID) {
		Iterator<Integer> iterator = mapHighlight.keySet().iterator();
		Integer it;
		while (iterator.hasNext()) {
			it = iterator.next();
			Span span = mapHighlight.get(it);

			if (span.sID.equals(ID)) {
				return it;
			}
		}
		return -1;
    }
    
    /**
     * Dropping the map entry is what stops appendVerse from drawing this highlight again; content_
     * becomes a copy with that span removed.
     */
    public void removeHighlight(String ID) {
    	SpannableStringBuilder s = new SpannableStringBuilder (content_);

		if (mapHighlight != null) {
			Integer it = getSpanMapKey(ID);

			if (it != -1) {
				Span span = mapHighlight.get(it);
				mapHighlight.remove(it);
				s.removeSpan(span.highlight);
				content_ = s;
			}
		}
    }
    
    /**
     * Strips only underline and background-colour spans from content_, leaving bold, italic and
     * colour styling, then empties the map.
     */
    public void removeAllHighlights() {
    	//Remove the underline highlights
		SpannableStringBuilder u_s = new SpannableStringBuilder(
				content_);
		UnderlineSpan[] u_spans = u_s.getSpans(0, u_s.length(),
				UnderlineSpan.class);
		for (UnderlineSpan u : u_spans) {
			u_s.removeSpan(u);
		}
		content_ = u_s;
		
		SpannableStringBuilder b_s = new SpannableStringBuilder(content_);
	    BackgroundColorSpan[] b_spans = b_s.getSpans(0, b_s.length(), BackgroundColorSpan.class);
	    for (BackgroundColorSpan u : b_spans) {
			b_s.removeSpan(u);
	    }
	    content_ = b_s;
	    
	    if (mapHighlight != null)
				mapHighlight.clear();
    }

	/**
	 * Takes absolute offsets and returns -1 when the selection ends at or before this verse's
	 * number, 1 when it starts at or after end_, and 0 when handled.
	 */
	public int highlightPhrase(int highlightType, String highlightId, int startOffset, int endOffset, String colorBackground) {
		//Not on the same verse - do nothing
		if (endOffset <= getVerseStartOffset()) return -1;
		
		boolean bHighlightLastSpace = false;
		if (endOffset >= end_) {
			if (endOffset > end_)
				bHighlightLastSpace = true;
			endOffset = end_;
		}

		if (end_ > startOffset) {
			
			boolean bHighlightHeadNumber = false;
			if (startOffset <= getVerseStartOffset()) {
				bHighlightHeadNumber = (startOffset < getVerseStartOffset());
				startOffset = start_;
			}
			
			// Example: start_ 100, no heading, number "12", end_ 120, selection 105..130 becomes
			// content range [2, 18); the end includes the trailing space because the selection ran
			// past end_.
			startOffset -= getVerseStartOffset() + 1;
			startOffset -= getNumberString().length();
			if (startOffset < 0) startOffset = 0; 
			
			// A selection beginning before the verse gets a negative start, such as -3, so the
			// highlight also covers the number and its space.
			if (bHighlightHeadNumber) startOffset -= getNumberString().length() + 1;
			if (bHighlightLastSpace) endOffset += 1;
			endOffset -= getVerseStartOffset() + 1;
			endOffset -= getNumberString().length();
			
			// Type 4 underlines, types 1 and 8 colour the background, and any other type records
			// nothing but still returns 0.
			switch (highlightType)
			{
				case 4:
					content_ = underlinePhrase(highlightId, startOffset, endOffset);
					break;
				case 1:
				case 8:
					content_ = colorPhrase(highlightId, startOffset, endOffset, colorBackground);
					break;
					
				default: break;

			}
			
			return 0;
		}

		return 1;
	}

	/**
	 * An id that is already stored is ignored; content_ is returned unchanged because the span is
	 * only laid on in appendVerse.
	 */
	private CharSequence underlinePhrase(String underlineId, int startOffset, int endOffset) {

		if (mapHighlight == null)
			mapHighlight = new TreeMap<Integer, Span>();
		
		Integer it = getSpanMapKey(underlineId);
		
		//If we didn't highlight it already
		if (it == -1) {
			Span span = new Span();
			span.highlight = new UnderlineSpan();
			span.sID = underlineId;
			span.setSelection(startOffset, endOffset);
			mapHighlight.put(Span.generateID(), span);
		}

		return content_;
	}
	
	private CharSequence colorPhrase(String colorId, int startOffset, int endOffset, String colorBackground) {

		if (mapHighlight == null)
			mapHighlight = new TreeMap<Integer, Span>();
		
		Integer it = getSpanMapKey(colorId);
		
		//If we didn't highlight it already
		if (it == -1) {
			Span span = new Span();
			span.highlight = new BackgroundColorSpan(HighlightColors.getInstance().color(colorBackground));
			span.sID = colorId;
			span.setSelection(startOffset, endOffset);
			mapHighlight.put(Span.generateID(), span);
		}

		return content_;
	}

	/**
	 * A highlight style, its range relative to the content start, and the caller's id.
	 */
	private static class Span {
		/**
		 * Shared by every Span, so generated keys keep increasing across all verses.
		 */
		private static int theID;
		
		public CharacterStyle highlight;
		private int selection_start;
		private int selection_end;
		public String sID;
		
		public static int generateID() {
			return theID++;
		}
		
		static {
			theID = 0;
		}
		
		/**
		 * A reversed range collapses to an empty one at the start.
		 */
		public void setSelection(int start, int end) {
			selection_start = start;
			selection_end = end;
			
			if (selection_end < selection_start)
				selection_end = selection_start;
		}
	}

	/**
	 * Runs only while content_ is null: it extracts the heading, strips or unwraps tags, turns
	 * formatting tags into tokens and spans, and finally collects the markers.
	 */
	private void parse(int footnoteStartNumber) {
		if (content_ == null) {
		String tempContent = null;
		try {
			tempContent = verse_.getString("content");
		} catch (JSONException e) {
			e.printStackTrace();
		}			
		if (tempContent != null) {
			String[] hedaingStr_1 = { "<subheading", "</subheading>" };
			String[] headingStr_2 = { "<heading", "</heading>" };
			String[] headingStr = hedaingStr_1;

			// A subheading is tried first; otherwise heading tags are used.
			int inStart = tempContent.indexOf(hedaingStr_1[0]);
			int inEnd = tempContent.indexOf(hedaingStr_1[1]);

			if (inStart == -1) {
				inStart = tempContent.indexOf(headingStr_2[0]);
				inEnd = tempContent.indexOf(headingStr_2[1]);
				headingStr = headingStr_2;
			}
			
			if ((inStart != -1) && (inEnd != -1)) {
				CharSequence verseHead = tempContent.subSequence(inStart, inEnd
						+ headingStr[1].length());
				subHeading_ = new SubHeading(verseHead, translation_, xRefs_);
				// (?s) lets the lazy match cross newlines, so each heading is removed from its
				// opening tag through its closing tag.
				tempContent = tempContent.replaceAll("(?s)" + headingStr[0]
						+ ".*?>(.*?)" + headingStr[1], "");

			}

			tempContent = tempContent.replaceAll("</sm>", "");
			tempContent = tempContent.replaceAll("<sm>", "");
			tempContent = tempContent.replaceAll("<crossref cid=\"(.*?)\"/>", "");
			tempContent = tempContent.replaceAll("<crossrefs>", "");
			tempContent = tempContent.replaceAll("</crossrefs>", "");
			tempContent = tempContent.replaceAll("<end-chapter/>", "");
			// These rules unwrap tags and keep their inner text; divine-name spans become
			// upper-case words.
			tempContent = tempContent.replaceAll("<selah>(.*?)</selah>", "$1");
			tempContent = tempContent
					.replaceAll(
							"<span class=\"smallcaps\">(.*?)</span>",
							"$1");
			tempContent = tempContent
					.replaceAll(
							"<span class=\"small-caps\">(.*?)</span>",
							"$1");
			tempContent = tempContent.replaceAll(
					"<span class=\"divine-name\">Lord</span>", "LORD");
			tempContent = tempContent.replaceAll(
					"<span class=\"divine-name\">God</span>", "GOD");
			tempContent = tempContent.replaceAll("<I>(.*?)</I>", "$1");
			// Literal "#woc#" text turns into a quote mark before the <woc> tags are turned into
			// #woc# tokens, so the two cannot be confused.
			tempContent = tempContent.replaceAll("#woc#", "\"");
			// Newlines act as word separators in the word-location methods.
			tempContent = tempContent.replaceAll("<br/>", "\n");

			// The combined bold-italic forms come before the single-tag rules, so nested pairs
			// become one BOLD_ITALIC span.
			tempContent = tempContent.replaceAll("(?s)<b><i>(.*?)</i></b>",
					"#bi#$1#/bi#");
			tempContent = tempContent.replaceAll("(?s)<i><b>(.*?)</b></i>",
					"#bi#$1#/bi#");					
			tempContent = tempContent.replaceAll("(?s)<i>(.*?)</i>", "#i#$1#/i#");
			tempContent = tempContent.replaceAll("(?s)<b>(.*?)</b>", "#b#$1#/b#");
			tempContent = tempContent.replaceAll("(?s)<woc>(.*?)</woc>",
					"#woc#$1#/woc#");

			SpannableStringBuilder builder = new SpannableStringBuilder(tempContent);
			DataUtils.setSpanBetweenTokens(builder, "#bi#", "#/bi#", new StyleSpan(Typeface.BOLD_ITALIC));
			DataUtils.setSpanBetweenTokens(builder, "#i#", "#/i#", new StyleSpan(Typeface.ITALIC));
			DataUtils.setSpanBetweenTokens(builder, "#b#", "#/b#", new StyleSpan(Typeface.BOLD));
			DataUtils.setSpanBetweenTokens(builder, "#woc#", "#/woc#", new ForegroundColorSpan(Color.parseColor(CustomApplication.getAppContext().getString(R.color.dark_red))));

			// Both lists are filled from the marker positions in builder, with footnote numbering
			// starting at footnoteStartNumber.
			verseFootnotes_ = new ArrayList<FootNote>();
			verseCrossrefs_ = new ArrayList<CrossRef>();

			DataUtils.parseFootNotesAndCrossRefs(translation_, xRefs_,
					builder, verseFootnotes_, verseCrossrefs_,
					footnoteStartNumber);
			content_ = (CharSequence) builder;
			/* At this point, content_ contains the text with all the formatting enabled:
			 * bold, italic and other Spans
			 */
		}

    }

}
	/**
	 * Offset of the verse number, after any heading.
	 */
	public int getVerseStartOffset() {
		int start_ = this.start_;
		return start_+ ((subHeading_ != null) ? subHeading_.length() : 0);
	}
	
	/**
	 * Moves the heading to start_ and sets each marker's absolute offset to content start plus its
	 * in-verse offset; for example, start_ 100, a 10-character heading and number "12" give 113,
	 * so a footnote at 5 lands at 118.
	 */
	@Override
	public void phraseLimitsChanged() {
		int subHedingLength = 0;
		if (subHeading_ != null) {
			subHeading_.setStartOffset(start_);
			subHedingLength = subHeading_.length();
		}
		int contentNewStart = start_+
				subHedingLength + 
				getNumberString().length() + 
				1; //The empty string following the verse number 
		for ( FootNote f : verseFootnotes_) {
			f.offsetInScripture_ = f.offsetInVerse_ + contentNewStart;
		}
		
		for ( CrossRef c : verseCrossrefs_) {
			c.offsetInScripture_ = c.offsetInString_ + contentNewStart;
		}
		
	}
}
