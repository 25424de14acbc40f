/*
 * Rewrites a verse's markup in place. Each footnote or crossref tag becomes a small gray italic
 * marker, a number for footnotes and a letter for crossrefs, and a parsed object is appended to
 * the caller's list. Markers are first inserted wrapped in private text tokens.
 * setSpanBetweenTokens then styles the text between each token pair and deletes the tokens.
 */
package com.welberia.ebible.scripture.data;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

import com.welberia.ebible.CustomApplication;
import com.welberia.ebible.R;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class DataUtils {
	
	public static void parseFootNotesAndCrossRefs(String translation, JSONObject xRefs, SpannableStringBuilder ssb, ArrayList<FootNote> verseFootnotes, ArrayList<CrossRef> verseCrossRefs, int verseFootNoteCurrentNumber) {
		// One pattern for both tag kinds, so tags are handled in the order they occur in the
		// verse.
		String regEx = FootNote.regEx + "|" + CrossRef.regEx;
		Pattern p = Pattern.compile(regEx);
		// The matcher scans a snapshot of the text taken before any edits; each match is located
		// again in the edited builder.
		Matcher m = p.matcher(ssb.toString());
		while (m.find()) {
			String str = m.group(0);
			if (FootNote.isFootnote(str)) {
				FootNote footNote = new FootNote(str);
				
				// indexOf finds the first occurrence of this exact tag text in the current
				// builder, which after earlier replacements holds no earlier tags.
				int locOf = ssb.toString().indexOf(str);
				int locEnd = locOf + str.length();
				// For "and<footnote>x</footnote>he" the tag starts at 3. The char before is 'd',
				// so a space is inserted and the offset is 4, the index of the number in the final
				// "and 1 he".
				footNote.offsetInVerse_ = locOf + 1;
				footNote.number_ = verseFootNoteCurrentNumber;
				
				// A space is added on either side unless one is already there, so the marker never
				// fuses with a word or doubles a space.
				String preToken = " ";
				String postToken = " ";
				if (locOf - 1 >= 0 ) {
					if (ssb.charAt(locOf - 1) == ' ') {
						preToken = "";
						footNote.offsetInVerse_ = locOf;
					}
				}
				
				if (locEnd < ssb.length() ) {
					if (ssb.charAt(locEnd) == ' ') {
						postToken = "";
					}
				}
				
				// The tag is removed first so the marker text can be inserted at the same index.
				ssb.delete(locOf, locOf + str.length());
				String footnoteLetterWithEnclosingTags = 
						(preToken + FOOT_NOTE_SYMBOL_BEGIN + footNote.number_ + FOOT_NOTE_SYMBOL_END + postToken);
				ssb.insert(locOf,footnoteLetterWithEnclosingTags);
				
				// Runs at once so the tokens are gone before the next match is located.
				setSpanBetweenTokens(ssb, FOOT_NOTE_SYMBOL_BEGIN, FOOT_NOTE_SYMBOL_END,
		                new StyleSpan(Typeface.ITALIC),
		                new ForegroundColorSpan(Color.parseColor(CustomApplication.getAppContext().getString(R.color.footnote_gray))),
		                new RelativeSizeSpan(0.8f));
				
				verseFootnotes.add(footNote);
				// Numbers count up from the passed value only within this call; the caller's
				// variable is not changed.
				verseFootNoteCurrentNumber++;
			} else if (CrossRef.isCrossRef(str)) {
				CrossRef crossRef = new CrossRef(translation, xRefs, str);
				
				int locOf = ssb.toString().indexOf(str);
				int locEnd = locOf + str.length();
				crossRef.offsetInString_ = locOf + 1;
				
				String preToken = " ";
				String postToken = " ";
				if (locOf - 1 >= 0 ) {
					if (ssb.charAt(locOf - 1) == ' ') {
						preToken = "";
						crossRef.offsetInString_ = locOf;
					}
				}
				
				if (locEnd < ssb.length() ) {
					if (ssb.charAt(locEnd) == ' ') {
						postToken = "";
					}
				}
				
				ssb.delete(locOf, locOf + str.length());
				String crossRefLetterWithEnclosingTags = 
						(preToken + CROSS_REF_SYMBOL_BEGIN + crossRef.letter_ + CROSS_REF_SYMBOL_END + postToken);
				ssb.insert(locOf,crossRefLetterWithEnclosingTags);
				
				setSpanBetweenTokens(ssb, CROSS_REF_SYMBOL_BEGIN, CROSS_REF_SYMBOL_END,
		                new StyleSpan(Typeface.ITALIC),
		                new ForegroundColorSpan(Color.parseColor(CustomApplication.getAppContext().getString(R.color.crossref_gray))),
		                new RelativeSizeSpan(0.8f));
				
				verseCrossRefs.add(crossRef);
			}
		}
	}
	
	/**
	 * Styles the text between each start/end token pair, leftmost pair first, and deletes both
	 * tokens. It repeats on the edited text until no end token follows the computed start.
	 */
	public static CharSequence setSpanBetweenTokens(SpannableStringBuilder ssb, String startToken, String endToken, CharacterStyle... cs)
	{
		int stLen = startToken.length();
		int enLen = endToken.length();
		
	    //Start and end refer to the points where the span will apply
	    int start = ssb.toString().indexOf(startToken)+stLen;
	    int end = ssb.toString().indexOf(endToken, start);

	    while(start > -1 && end > -1){
	        //Copy the spans to a temporary location
	        //so the spans can be applied multiple times
	        for (CharacterStyle c : cs) {
	            // wrap gives a fresh object for each region, because one CharacterStyle instance
	            // can cover only one range of a Spanned.
	            CharacterStyle d = CharacterStyle.wrap(c);
	            ssb.setSpan(d, start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
	        }

	        //Delete the tokens before and after the span
	        ssb.delete(end, end+enLen);
	        // The end token is deleted before the start token, so the start index stays valid for
	        // the second delete.
	        ssb.delete(start-stLen, start);
		
			start = ssb.toString().indexOf(startToken)+stLen;
	   		end = ssb.toString().indexOf(endToken, start);
	    }

	    return ssb;
	}
	
	/**
	 * Marker tokens live only briefly inside the builder and are removed by setSpanBetweenTokens.
	 */
	final private static String FOOT_NOTE_SYMBOL_BEGIN = "#foot#";
	final private static String FOOT_NOTE_SYMBOL_END = "#/foot#";
	final private static String CROSS_REF_SYMBOL_BEGIN = "#cross#";
	final private static String CROSS_REF_SYMBOL_END = "#/cross#";
}
