/*
 * Routes clicks from the main screen's views to the App activity by switching on the clicked
 * view's id. Each case toggles a numbered screen or side bar, calls into the activity's
 * bibleNavigation, audioPlayer, journals or profileScreen objects, or opens a URL. Reading plans,
 * profile and notes need a logged-in user and otherwise show the free-account dialog. Actions that
 * use the current passage first check that the navigation's query result holds a scripture.
 */
package com.welberia.ebible;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.welberia.ebible.plans.PlansActivity;
import com.welberia.ebible.scripture.data.Scripture;
import com.welberia.ebible.usertasks.URLMaker;
import com.welberia.ebible.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;

public class BibleEventHandler implements View.OnClickListener {
	/**
	 * The activity whose views, user and navigation state every case reads and changes; the
	 * handler keeps no state of its own.
	 */
	App activity;
	protected final String TAG = getClass().getSimpleName();
	
	public BibleEventHandler(App activity) {
		this.activity = activity;	
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
			case R.id.actionBarBookmarkIcon:
				// Both checks are needed because a query result can exist without a scripture; the
				// call creates or deletes the bookmark for that scripture.
				if (activity.bibleNavigation.queryResult != null && activity.bibleNavigation.queryResult.getScripture() != null) {
					activity.createDeleteScriptureBookMark(activity.bibleNavigation.queryResult.getScripture());
				}
				
				break;
	
			case R.id.refreshIcon:
				// refresh the page questions by re-fetching them from the server
				if (activity.bibleNavigation.queryResult == null || activity.bibleNavigation.queryResult.getScripture() == null) { break; }
				activity.bibleNavigation.fetchScriptureQuestions(activity.bibleNavigation.queryResult.getScripture(), true, true);
				break;

			
			case R.id.skipThisStep:
				activity.toggleScreen(3);
				break;
			case R.id.forgotPassword:
				activity.toggleScreen(8);
				break;
			case R.id.barAction:
				activity.toggleSideBar(2, 0);
					break;
			case R.id.imageViewHomeIcon:
				activity.toggleSideBar(1, 0);
				break;
			case R.id.imageViewReadingPlan:
			// The top bar and side bar reading-plan icons fall through to the same handling.
			case R.id.sideBarImageViewReadingPlan:
				if (activity.user.isLoggedIn()) {
					Intent myIntent = new Intent(activity, PlansActivity.class);
					activity.startActivity(myIntent);
					activity.overridePendingTransition(R.anim.fade_in, 0);
				} else {
					activity.freeAccountRequiredDialog();
				} 
				break;
			case R.id.imageViewProfileIcon:
				if (activity.user.isLoggedIn()) {
					activity.toggleScreen(6);
					// The profile screen is initialized only after it has been switched to.
					activity.profileScreen.initialize();
				} else {
					activity.freeAccountRequiredDialog();
				} 
				break;
			case R.id.remainderBar:
				activity.toggleSideBar(1, 0);
				break;
			case R.id.textViewTitle:
				activity.toggleSideBar(2, 0);
				break;
			case R.id.imageViewSettingsIcon:
				activity.toggleScreen(7);
			    break;
			
			case R.id.imageViewNoteIcon:
				if (activity.user.isLoggedIn()) {
					activity.journals.toggle();
				} else {
					activity.freeAccountRequiredDialog();
				} 
				break;
			case R.id.newsFeedIcon:
				// open the news feed in the browser
				Utils.openURL(URLMaker.getNewsFeedURL());
				break;
			case R.id.imageViewAudioIcon:
				Utils.LOGD(TAG, "clicked on audio icon");
						
				// make sure there is a valid scripture to pull audio data from
				if (activity.bibleNavigation.queryResult == null || activity.bibleNavigation.queryResult.getScripture() == null) {
					Utils.LOGD(TAG, "no valid scripture to pull audio from"); break;
				}
				// External storage must be mounted before any audio work starts; otherwise an
				// alert is shown and nothing else happens.
				if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					Alert.showAlert("SD Card Required", "You need an SD card in order to save the downloaded audio file.", activity);
					break;
				}
				try {
					Scripture scripture = activity.bibleNavigation.queryResult.getScripture();
					if (!scripture.hasAudio()) { break;}
					// if the audio player is visible, then close it and audio will stop playing automatically
					if (activity.audioPlayer.getVisibility() == View.VISIBLE) { 
						activity.audioPlayer.release(true);
						break; 
					}
					
					// show the audio player and stream the audio for the displayed verse range
					activity.audioPlayer.setVisibility(View.VISIBLE);
					JSONArray verses = activity.bibleNavigation.queryResult.getScripture().getVerses();
					// The end id is the "verse_id" of the last verse in the result; an empty array
					// gives index -1, which makes getJSONObject throw the JSONException handled
					// below.
					int endVerseId = verses.getJSONObject(verses.length() - 1).getInt("verse_id");
					// The start id comes from the main page location, not the first verse; for a
					// start of 100 and an end of 105 the file requested is "100-105.mp3" under the
					// fixed base.
					int startVerseId = activity.bibleNavigation.mainPageLocation.getVerseId();
					activity.audioPlayer.activate("http://audio.esvonline.org/hw/" + startVerseId + "-" + endVerseId + ".mp3");
				} catch (JSONException e) {
					App.logError(TAG, "unable to retrieve start and end verse id", e);
					break;
				}
				break;

			case R.id.imageViewMicIcon:
				Utils.sendStartVoiceRecognition();
				// send intent that will trigger voice recognition activity to begin
		        break;	
	
			/**
			 * 	Search QUERY CLicks - multiAutoComplete
			 * 	TextView - imageViewQueryCancelIcon
			 */
			case R.id.multiAutoCompleteTextViewQuery:
				// Alpha 255 makes the search icon fully opaque when the query box is tapped.
				activity.searchIcon.setAlpha(255);
				break;
		    case R.id.imageViewQueryCancelIcon:
				activity.cancelIcon.setAlpha(0);
				// clear the box when the X icon is clicked
				activity.searchBox.setText("");
				activity.searchBox.setHint(R.string.query_hint);
				// The keyboard is hidden using the window token of the clicked cancel icon.
				InputMethodManager mgr = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
				activity.bibleNavigation.toggleMode(1);
				break;
				
		}
	}

}
