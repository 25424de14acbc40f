/*
 * Fills four text fields from one StrongMeaning: language with code, word, pronunciation framed by
 * bars, and the meaning text.
 */
package com.welberia.ebible.explain.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welberia.ebible.R;

public class ExplainStrongMeaningView extends LinearLayout {
	TextView strongLanguage = null;
	TextView strongWord = null;
	TextView strongPronunciation = null;
	TextView strongText = null;
	
	StrongMeaning strongMeaning = null;
	
	public ExplainStrongMeaningView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.explain_strong_meaning, this, true);
		strongLanguage = (TextView) findViewById(R.id.txtStrongLanguage);
		strongWord = (TextView) findViewById(R.id.txtStrongWord);
		strongPronunciation = (TextView) findViewById(R.id.txtStrongPronunciation);
		strongText = (TextView) findViewById(R.id.txtStrongMeaning);
	}
	
	public void setStrongMeaning(StrongMeaning meaning) {
		strongMeaning = meaning;
		// Only the first letter is upper-cased: language "hebrew" with code 430 shows "Hebrew
		// 430". language must be non-empty, or charAt(0) throws.
		String language = "" + Character.toUpperCase(meaning.language.charAt(0)) + 
			meaning.language.substring(1, meaning.language.length());  
		strongLanguage.setText(language + " " + meaning.code);
		strongWord.setText(meaning.word);
		strongPronunciation.setText("" + '|' + meaning.pronunciation + '|'); 
		strongText.setText(meaning.meaning + "\n\n\n");
	}
}
