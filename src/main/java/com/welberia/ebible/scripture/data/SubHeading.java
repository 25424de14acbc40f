/*
 * Turns a subheading's marked-up text into a styled SpannableStringBuilder by removing or
 * replacing markup and collecting the footnotes and cross-references that DataUtils finds. parse
 * runs in the constructor, so both lists exist after construction. phraseLimitsChanged turns each
 * note's local offset into a chapter-wide one by adding start_. isFootNoteOrCrossRefClicked then
 * matches a tapped offset against those offsets.
 */
package com.welberia.ebible.scripture.data;

import android.graphics.Typeface;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;

import java.util.ArrayList;

import org.json.JSONObject;

public class SubHeading extends AbstractPhrase {

	CharSequence headingString_;

	JSONObject xRefs_ = null;
	String translation_ = null;

	ArrayList<CrossRef> hedingCrossRefs_ = null;
	ArrayList<com.welberia.ebible.scripture.data.FootNote> hedingFootnote_ = null;

	public SubHeading(CharSequence headingString, String translation, JSONObject xRefs) {
		this.headingString_ = headingString;
		this.translation_ = translation;
		this.xRefs_ = xRefs;
		parse();
		start_ = 0;
		// Reads the length after parse, so end_ counts the built text and not the raw markup.
		end_ = headingString_.length();
	}

	public CharSequence getHeadingContent() {
		return headingString_;
	}

	@Override
	public void phraseLimitsChanged() {

		for (com.welberia.ebible.scripture.data.FootNote f : hedingFootnote_) {
			// Footnote offsets are relative to the heading start. For example, start_ 120 plus a
			// local offset of 5 gives 125.
			f.offsetInScripture_ = f.offsetInVerse_ + this.start_;
		}

		for (CrossRef c : hedingCrossRefs_) {
			c.offsetInScripture_ = c.offsetInString_ + this.start_;
		}

	}

	public ArrayList<CrossRef> getCrossRefs() {
		return hedingCrossRefs_;
	}

	public int getFootnoteCount() {
		return hedingFootnote_.size();
	}

	public int getCrossRefsCount() {
		return hedingCrossRefs_.size();
	}

	public Spanned isFootNoteOrCrossRefClicked(int offset, CrossRefClickListener callback) {

		for (com.welberia.ebible.scripture.data.FootNote f : hedingFootnote_) {
			// Accepts taps within two characters of the marker, so a marker at 125 matches offsets
			// 123 to 127. Footnotes are checked first and win when both kinds match.
			if (f.offsetInScripture_ - 2 <= offset && offset <= f.offsetInScripture_ + 2) {

				return Html.fromHtml("Footnote:<br />" + f.content_);
			}
		}

		for (CrossRef c : hedingCrossRefs_) {
			if (c.offsetInScripture_ - 2 <= offset && offset <= c.offsetInScripture_ + 2) {

				return c.buildCrossRef(callback);

			}
		}
		return null;
	}

	void parse() {

		String headingStringCopy_ = headingString_.toString();

		// remove span </sm> and <sm>
		headingStringCopy_ = headingStringCopy_.replaceAll("</sm>", "");
		headingStringCopy_ = headingStringCopy_.replaceAll("<sm>", "");
		// Remove crossRef codes
		headingStringCopy_ = headingStringCopy_.replaceAll("<crossref cid=\"(.*?)\"/>", "");

		// remove end chapter
		headingStringCopy_ = headingStringCopy_.replaceAll("<end-chapter/>", "");
		// Lord
		headingStringCopy_ = headingStringCopy_.replaceAll("<span class=\"divine-name\">Lord</span>", "LORD");
		// God
		headingStringCopy_ = headingStringCopy_.replaceAll("<span class=\"divine-name\">God</span>", "GOD");
		// double quotes
		headingStringCopy_ = headingStringCopy_.replaceAll("#woc#", "\"");
		// Line Break
		headingStringCopy_ = headingStringCopy_.replaceAll("<br/>", "\n");

		// (?s) lets the dot cross newlines, so a heading that spans several lines is still wrapped
		// in #sub# tokens for the bold-italic span below.
		headingStringCopy_ = headingStringCopy_.replaceAll("(?s)<subheading.*?>(.*?)</subheading>", "\n#sub#$1#/sub#\n\n");

		headingStringCopy_ = headingStringCopy_.replaceAll("(?s)<heading.*?>(.*?)</heading>", "\n#sub#$1#/sub#\n\n");

		SpannableStringBuilder builder = new SpannableStringBuilder(headingStringCopy_);

		DataUtils.setSpanBetweenTokens(builder, "#sub#", "#/sub#", new StyleSpan(Typeface.BOLD_ITALIC));

		hedingCrossRefs_ = new ArrayList<CrossRef>();
		hedingFootnote_ = new ArrayList<com.welberia.ebible.scripture.data.FootNote>();

		DataUtils.parseFootNotesAndCrossRefs(translation_, xRefs_, builder, hedingFootnote_, hedingCrossRefs_, 1);

		// Replaces the raw string with the builder, so getHeadingContent returns the styled text.
		headingString_ = builder;

	}

}
