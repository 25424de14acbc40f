/*
 * WebView that shows HTML meaning text and turns link taps into scripture locations for an
 * OnItemClickedListener. viewType picks the behaviour. Commentary mode highlights given words and
 * parses "Book chapter:verse" out of the URL, reporting each match. Dictionary mode parses the URL
 * as a numeric verse id and reports one location, possibly null. Every link tap is consumed, so
 * the page never navigates away.
 */
package com.welberia.ebible.explain.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welberia.ebible.CustomApplication;
import com.welberia.ebible.ScriptureLocation;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MeaningView extends WebView {
	
	/**
	 * Prepended to every page; it makes the tap highlight fully transparent.
	 */
	String css = "<style type=\"text/css\">body{-webkit-tap-highlight-color: rgba(0, 0, 0, 0);}</style>";
	/**
	 * -1 matches neither type. Until setViewType is called, nothing is highlighted, and each link
	 * tap reports a null location as the dictionary path does.
	 */
	int viewType = -1;
	public static final int VIEW_TYPE_VERSE_COMMENTARY = 0;
	public static final int VIEW_TYPE_DICTIONARY_WORLD = 1;
	OnItemClickedListener mListener = null;
	public interface OnItemClickedListener {
		public void OnItemClicked(ScriptureLocation location);
	}

	public MeaningView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWebViewClient(new ExplainWebViewClient());
		setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
	}
	
	public void setViewType(int type) {
		viewType = type;
	}
	
	public void loadData(String html, ArrayList<String> mWordsArray) {
		if(viewType == VIEW_TYPE_VERSE_COMMENTARY) {
			if(mWordsArray != null) {
				for (String str : mWordsArray) {
					// Each word is used as a case-insensitive regex, so regex characters in it act
					// as pattern syntax. Matches are replaced by the word as given, so with "love"
					// the text "Love" becomes a highlighted "love".
					html = html.replaceAll("(?i)" + str,"<font style=\"BACKGROUND-COLOR: yellow\">" + str + "</font>");
				}		
			}
		}	
		loadDataWithBaseURL(null, css + html, "text/html","utf-8", null);
	}

	public void setOnItemClickedListener(OnItemClickedListener listener) {
		mListener = listener;
	}
	
	public class ExplainWebViewClient extends WebViewClient {
		@Override        
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			ScriptureLocation location = null;
			if(mListener != null) {
				if(viewType == VIEW_TYPE_VERSE_COMMENTARY) {
					// Group 1 takes up to two word runs before the last space, so "1 John 3:16"
					// gives book "1 John", chapter 3 and verse 16.
					String regex = "(\\w*\\s*\\w*) (\\d+):(\\d+)";        	
				    Pattern pattern = Pattern.compile(regex);
				    Matcher m = pattern.matcher(url);
				    // A URL with several references reports each one in turn. A book name that
				    // getBookName cannot resolve stops the loop and reports nothing further.
				    while(m.find()) {
				    	String book = m.group(1); 
				    	String chapter = m.group(2);
				    	String start_verse = m.group(3);
				    	book = CustomApplication.getBible().getBookName(book);
				    	if(book == null) {
				    		break;
				    	}
				    	location = new ScriptureLocation(CustomApplication.getUser_2().translation, book, Integer.parseInt(chapter));
						location.setVerse(Integer.parseInt(start_verse)); 
				    	mListener.OnItemClicked(location);
				    }
				}   else if(viewType == VIEW_TYPE_DICTIONARY_WORLD) {	
					try {
						int verseId = Integer.parseInt(url);
						location  = CustomApplication.getBible().getLocation("protestant",verseId);
						
					} catch(NumberFormatException nfe) {
						// not a verse id; location stays null
					}
				}
				// Commentary matches were reported in the loop. A dictionary link is reported here,
				// so the listener must accept a null location.
				if (viewType != VIEW_TYPE_VERSE_COMMENTARY)
					mListener.OnItemClicked(location);
			}
			// Returning true stops the WebView from loading the URL itself.
			return true;    
		}
	}
}
