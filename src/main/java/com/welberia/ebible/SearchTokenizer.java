package com.welberia.ebible;

import android.widget.MultiAutoCompleteTextView;

/**
 * Book-name completion in the search box. A token runs from the start of the query, or from
 * the last ',' or ';', to the cursor, so names with spaces such as "Song of Solomon" complete
 * whole. A chosen name is followed by a space, ready for the chapter.
 */
public class SearchTokenizer implements MultiAutoCompleteTextView.Tokenizer {

	private static boolean isDelimiter(char c) {
		return c == ',' || c == ';';
	}

	@Override
	public int findTokenStart(CharSequence text, int cursor) {
		int i = cursor;
		while (i > 0 && !isDelimiter(text.charAt(i - 1)))
			i--;
		while (i < cursor && text.charAt(i) == ' ')
			i++;
		return i;
	}

	@Override
	public int findTokenEnd(CharSequence text, int cursor) {
		int i = cursor;
		while (i < text.length() && !isDelimiter(text.charAt(i)))
			i++;
		return i;
	}

	@Override
	public CharSequence terminateToken(CharSequence text) {
		return text + " ";
	}
}
