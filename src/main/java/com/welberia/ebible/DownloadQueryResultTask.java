/*
 * Runs a Bible search or a chapter lookup off the UI thread, then applies the result to the App
 * activity's navigation, search pane and audio player. doInBackground picks the request type from
 * the number of strings passed and stores the QueryResult in a field. onPostExecute, on the UI
 * thread, then chooses the search list, a direct page display, or an animated flip to the next or
 * previous page according to bibleNavigation.action. The public static inProgress flag is true
 * from onPreExecute until onPostExecute ends.
 */
package com.welberia.ebible;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ScrollView;

import com.welberia.ebible.scripture.data.Scripture;
import com.welberia.ebible.scripture.view.ScriptureView;
import com.welberia.ebible.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;

public class DownloadQueryResultTask extends AsyncTask<String, Integer, Boolean> {
	/**
	 * Static, so all instances share it. It is cleared at the end of onPostExecute and also on the
	 * early return when the activity is finishing.
	 */
	public static boolean inProgress = false;
	private App activity;
	private ProgressDialog progressDialog;
	private QueryResult result;
	private boolean showDialog;
	/**
	 * Set only for a three-argument search, so that onPostExecute copies the search parameters
	 * into the search pane; chapter requests leave the pane untouched.
	 */
	private boolean keepAndUpdateValuesToActivity = false;
	private String mTranslation;
	private String mKeys;
	/**
	 * Stays 0 for chapter requests, and that 0 is what reaches showSearchView on those paths.
	 */
	private int mStartIndex;

	private final String TAG = getClass().getSimpleName();

	public DownloadQueryResultTask (App activity, boolean showDialog) {
		super();
		this.activity = activity;
		this.showDialog = showDialog;
	}

	protected void onPreExecute() {
		super.onPreExecute();

		inProgress = true;
		
		if (showDialog) {
			progressDialog = new ProgressDialog(activity); 
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(false);
			progressDialog.setMessage(activity.getResources().getString(R.string.syncing));
			progressDialog.show();
		}
	}

	/**
	 * Three strings mean a search (translation, keys, start index as text). Four strings mean a
	 * chapter, of which the first three are used (translation, book, chapter number). Any other
	 * count leaves result null, so the task returns false and onPostExecute shows the empty search
	 * view.
	 */
	protected Boolean doInBackground(String... query) {

		keepAndUpdateValuesToActivity = false;
		if (query.length == 3) {
			// query execution
			Utils.LOGD(TAG, "retrieving query results...");
			mTranslation = query[0];
			mKeys = query[1];
			mStartIndex = Integer.parseInt(query[2]);
			result = BibleEngine.query(query[0], query[1], query[2]);
			keepAndUpdateValuesToActivity = true;
		} else if (query.length == 4) {
			// scripture execution
			Utils.LOGD(TAG, "retrieving scripture " + query[0] + " " + query[1] + " " + query[2] + "...");
			result = BibleEngine.scripture(query[0], query[1], Integer.valueOf(query[2]));
		}
		
		return (result != null) ? true : false;
	}

	protected void onProgressUpdate(Integer... progress) {

	}

	protected void onPostExecute(Boolean status) {
		
		// the application was closed during download
		// to prevent force close
		if (activity.isFinishing()) {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			inProgress = false;
			activity = null;
			return;
		}
		
		if (keepAndUpdateValuesToActivity) {
			activity.searchPane.mTranslation = mTranslation;
			activity.searchPane.mKeys = mKeys;
			activity.searchPane.mStartIndex = mStartIndex;
		}

		if (result != null) {
			// A result without search items is treated as a scripture result, so the scripture
			// screen is set up before a page is filled.
			if (result.getSearchItems() == null) {
				activity.bibleNavigation.initializeScriptureScreen();
			}

			// Created lazily so the copies below always have a target.
			if (activity.bibleNavigation.queryResult == null)
				activity.bibleNavigation.queryResult = new QueryResult();

			// Search items take precedence over scripture. A result with at least one search item
			// shows the list from mStartIndex, and scripture is checked only when there are none.
			if (result.getSearchItems() != null && result.getSearchItemsTotal() > 0) {				
				activity.bibleNavigation.queryResult.setSearchItems(result.getSearchItems());
				activity.bibleNavigation.queryResult.setSearchItemsTotal(result.getSearchItemsTotal());
				activity.bibleNavigation.showSearchView(true, mStartIndex);
			}

			else if (result.getScripture() != null && result.getScripture().getVerses().length() > 0 ) {
				activity.bibleNavigation.queryResult.setScripture(result.getScripture());

				// execute the bible page flip...
				if (activity.bibleNavigation.action == 0) {

					// Auto-play applies once per voice navigation. The flag is reset here, and
					// audio starts only when the user setting allows it and the chapter has audio.
					if (activity.getVoiceNavigated()) {
						activity.setVoiceNavigated(false);
						if (activity.user.audioAutoStartOnVoice) {
							Scripture scripture = activity.bibleNavigation.queryResult.getScripture();
							if (scripture.hasAudio()) {
								activity.audioPlayer.setVisibility(View.VISIBLE);
								activity.audioPlayer.release(false);
								activity.audioIcon.setImageResource(R.drawable.icon_soundhigh);
								
								try {
									JSONArray verses = scripture.getVerses();
									// The audio range runs from the main page location's verse id
									// to the last verse of the chapter, e.g. ids 5 and 31 give a
									// file named 5-31.mp3.
									int endVerseId = verses.getJSONObject(verses.length()-1).getInt("verse_id");
									int startVerseId = activity.bibleNavigation.mainPageLocation.getVerseId();
									activity.audioPlayer.activate("http://audio.esvonline.org/hw/" + startVerseId + "-" + endVerseId + ".mp3");
								} catch (JSONException e) {
									App.logError(TAG, "unable to retrieve start and end verse id", e);
								}
							} else {
								activity.audioPlayer.setVisibility(View.GONE);
								activity.audioIcon.setImageResource(R.drawable.icon_soundoff);
							}
						}
					}

					// Action 0 fills the middle page (child 1) of the three-page flipper, with no
					// animation.
					activity.bibleNavigation.scriptureScroller = (ScrollView) activity.bibleNavigation.scriptureFlipper.getChildAt(1);
					activity.bibleNavigation.scriptureView = (ScriptureView) activity.bibleNavigation.scriptureScroller.getChildAt(0);

					activity.bibleNavigation.showScriptureView();
				}

				// page flip to next page...
				if (activity.bibleNavigation.action == 4) {

					// A next-page flip renders into the right page (child 2) before sliding it in.
					activity.bibleNavigation.scriptureScroller = (ScrollView) activity.bibleNavigation.scriptureFlipper.getChildAt(2);
					activity.bibleNavigation.scriptureView = (ScriptureView) activity.bibleNavigation.scriptureScroller.getChildAt(0);

					activity.bibleNavigation.showScriptureView();

					// update audio icon
					if (activity.audioPlayer.getVisibility() == View.VISIBLE) {
						Scripture scripture = activity.bibleNavigation.queryResult.getScripture();
						if (scripture.hasAudio()) {
							activity.audioPlayer.release(false);
							activity.audioIcon.setImageResource(R.drawable.icon_soundhigh);
							
							try {
								JSONArray verses = activity.bibleNavigation.queryResult.getScripture().getVerses();
								// In this path the range starts at the chapter's first verse,
								// whereas the voice path starts at the main page location.
								int startVerseId = verses.getJSONObject(0).getInt("verse_id");
								int endVerseId = verses.getJSONObject(verses.length()-1).getInt("verse_id");
								activity.audioPlayer.activate("http://audio.esvonline.org/hw/" + startVerseId + "-" + endVerseId + ".mp3");
							} catch (JSONException e) {
								App.logError(TAG, "unable to retrieve start and end verse id", e);
							}
						} else
							activity.audioIcon.setImageResource(R.drawable.icon_soundoff);
					}

					Animation animation = SlideAnimator.inFromRightAnimation(activity, 300L);
					animation.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationEnd(Animation arg0) {
							// Scroll bars are hidden while the slide runs and restored when it
							// ends.
							enableAllPageScrollers(true);
						}

						@Override
						public void onAnimationRepeat(Animation arg0) {}

						@Override
						public void onAnimationStart(Animation arg0) {
							enableAllPageScrollers(false);
						}

					});

					// Starting from the middle page, showNext moves to the right page that was
					// filled above.
					activity.bibleNavigation.scriptureFlipper.setDisplayedChild(1);
					activity.bibleNavigation.scriptureFlipper.setInAnimation(animation);
					activity.bibleNavigation.scriptureFlipper.setOutAnimation(SlideAnimator.outToLeftAnimation(activity, 100L));
					activity.bibleNavigation.scriptureFlipper.showNext();

					ScrollView leftView = (ScrollView) activity.bibleNavigation.scriptureFlipper.getChildAt(0);
					// Moves the old left page to the end, e.g. [A,B,C] becomes [B,C,A]. The shown
					// page then sits in the middle, so the next flip again has a page on each
					// side.
					activity.bibleNavigation.scriptureFlipper.removeViewAt(0);
					activity.bibleNavigation.scriptureFlipper.addView(leftView, 2);

					activity.bibleNavigation.resetScripturePage();

					// Reset to 0 so the next result fills the middle page directly unless a new
					// flip is requested.
					activity.bibleNavigation.action = 0;
				}

				// page flip to previous page...
				if (activity.bibleNavigation.action == 3) {

					// A previous-page flip renders into the left page (child 0).
					activity.bibleNavigation.scriptureScroller = (ScrollView) activity.bibleNavigation.scriptureFlipper.getChildAt(0);
					activity.bibleNavigation.scriptureView = (ScriptureView) activity.bibleNavigation.scriptureScroller.getChildAt(0);

					activity.bibleNavigation.showScriptureView();

					// update audio icon
					if (activity.audioPlayer.getVisibility() == View.VISIBLE) {
						Scripture scripture = activity.bibleNavigation.queryResult.getScripture();
						if (scripture.hasAudio()) {
							activity.audioPlayer.release(false);
							activity.audioIcon.setImageResource(R.drawable.icon_soundhigh);
							
							try {
								JSONArray verses = activity.bibleNavigation.queryResult.getScripture().getVerses();
								int startVerseId = verses.getJSONObject(0).getInt("verse_id");
								int endVerseId = verses.getJSONObject(verses.length()-1).getInt("verse_id");
								activity.audioPlayer.activate("http://audio.esvonline.org/hw/" + startVerseId + "-" + endVerseId + ".mp3");
							} catch (JSONException e) {
								App.logError(TAG, "unable to retrieve start and end verse id", e);
							}
						} else
							activity.audioIcon.setImageResource(R.drawable.icon_soundoff);
					}

					Animation animation = SlideAnimator.inFromLeftAnimation(activity, 300L);
					animation.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationEnd(Animation arg0) {
							enableAllPageScrollers(true);
						}

						@Override
						public void onAnimationRepeat(Animation arg0) {}

						@Override
						public void onAnimationStart(Animation arg0) {
							enableAllPageScrollers(false);
						}

					});
					activity.bibleNavigation.scriptureFlipper.setDisplayedChild(1);  // reset page index
					activity.bibleNavigation.scriptureFlipper.setInAnimation(animation);
					activity.bibleNavigation.scriptureFlipper.setOutAnimation(SlideAnimator.outToRightAnimation(activity, 100L));
					activity.bibleNavigation.scriptureFlipper.showPrevious();

					ScrollView rightView = (ScrollView) activity.bibleNavigation.scriptureFlipper.getChildAt(2);
					// Mirror of the next-page rotation: [A,B,C] becomes [C,A,B], which keeps the
					// shown page A in the middle.
					activity.bibleNavigation.scriptureFlipper.removeViewAt(2);
					activity.bibleNavigation.scriptureFlipper.addView(rightView, 0);

					activity.bibleNavigation.resetScripturePage();

					activity.bibleNavigation.action = 0;
				}
			}

			else {
				// Reached when the result has neither search items nor verses, so the search view
				// is shown without results.
				activity.bibleNavigation.showSearchView(false, mStartIndex);
			}
		} 
		// display the search search screen without any search results if the user performed an invalid search
		else {
			activity.bibleNavigation.showSearchView(false, mStartIndex);
		}

		// Whichever branch ran, the current page is scrolled back to the top.
		if(activity.bibleNavigation.scriptureFlipper != null) {
			View v = activity.bibleNavigation.scriptureFlipper.getCurrentView();
			if (v instanceof ScrollView){
				((ScrollView) v).scrollTo(0, 0);
			}
		}

		// The dialog is dismissed only after all view updates have been made.
		if (showDialog) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		
		inProgress = false;
	}	
	
	/**
	 * enables or disables the vertical scroll bars on the bible pages 
	 * @param status
	 */
	public void enableAllPageScrollers(boolean status) {

		// Every flipper child is cast to ScrollView, so the flipper must hold only ScrollViews.
		int count = activity.bibleNavigation.scriptureFlipper.getChildCount();
		for (int i = 0; i < count; i++) {
			ScrollView scroller = (ScrollView) activity.bibleNavigation.scriptureFlipper.getChildAt(i);
			scroller.setVerticalScrollBarEnabled(status);
		}

	}

}
