/*
 * A compound view that inflates three buttons and, on a click, switches the host App between its
 * translation, Bible and bookmark panes. The constructor casts its context to App, so this view
 * can only be inflated inside that activity, and it labels the first button with
 * activity.user.translation. toggleMode stores the mode and gives the chosen button its "touched"
 * drawable. It also sets visibility on the activity's searchBar and four panes, and gives the
 * bookmark pane a fresh cursor only in bookmark mode, clearing it otherwise. onClick only maps
 * button ids to the three mode constants.
 */
package com.welberia.ebible;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.welberia.ebible.database.BookmarksDatabase;
import com.welberia.ebible.utils.Utils;

// Code which is in charge of switching navigation modes (Translation, Bible, Bookmarks)
public class NavigationSelector extends LinearLayout implements View.OnClickListener {

	/**
	 * Log tag taken from the runtime class name, so a subclass logs under its own name.
	 */
	protected final String TAG = getClass().getSimpleName();

	/** Navigation Modes  **/
	public static final int NAVIGATE_TRANSLATION = 1;
	public static final int NAVIGATE_BIBLE = 2;
	public static final int NAVIGATE_BOOKMARKS = 3;
	/**  Current pane mode  **/
	public int currentMode;
	/**
	 * The host activity, whose panes, tracker and navigationPanel toggleMode drives directly.
	 */
	private App activity;
	/**  Navigation buttons  **/
	public Button buttonTranslation;
	public Button buttonBible;
	public Button buttonBookmarks;
	
	public NavigationSelector(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Throws ClassCastException if the view is inflated from any context that is not App.
		activity = (App) context;
		LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing this as root with attach set to true puts the layout's buttons inside this view,
		// which lets the findViewById calls below find them.
		vi.inflate(R.layout.navigation_selector, this, true);
		buttonTranslation = (Button) findViewById(R.id.buttonTranslation);
		buttonTranslation.setText(activity.user.translation);
		buttonTranslation.setOnClickListener(this);
		buttonBible = (Button) findViewById(R.id.buttonBible);
		buttonBible.setOnClickListener(this);
		buttonBookmarks = (Button) findViewById(R.id.buttonBookmark);
		buttonBookmarks.setOnClickListener(this);
	}
	
	/**
	 * Switch to another pane
	 * @param whichTab tab type to switch to
	 */
	public void toggleMode(int whichTab) {
		
		// Stored before any branch runs, so a value outside 1 to 3 is still recorded even though
		// no pane changes.
		currentMode = whichTab;

		if (whichTab == NAVIGATE_TRANSLATION) {

			Utils.LOGD(TAG, "changing to translation navigation");
			
			// The translation branch does nothing while navigationPanel already shows child 1, and
			// it never changes the displayed child itself. The other two modes always act.
			if (activity.navigationPanel.getDisplayedChild() != 1) {
				// Each page view is dispatched right away rather than batched.
				activity.tracker.trackPageView(activity.gaPathPrefix + "translations");
				activity.tracker.dispatch();
				buttonTranslation.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.button_left_alt_touched));
				buttonBible.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.button_middle_alt));
				buttonBookmarks.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.button_right_alt));
				
				// show only translation pane
				activity.searchBar.setVisibility(View.GONE);
				activity.translationPane.setVisibility(View.VISIBLE);
				activity.bookPane.setVisibility(View.INVISIBLE);
				activity.searchPane.setVisibility(View.INVISIBLE);
				activity.bookmarkPane.setVisibility(View.INVISIBLE);
				// Clears the bookmark pane's cursor while it is hidden; the bookmark branch
				// queries a new one every time it is shown.
				activity.bookmarkPane.setCursor(null);
				
				// Requests a redraw of the whole window after the visibility changes.
				activity.getWindow().getDecorView().invalidate();
			}
		}
		else if (whichTab == NAVIGATE_BIBLE) {
			
			Utils.LOGD(TAG, "changing to Bible navigation");
			// The Bible and bookmark modes both reset navigationPanel to child 0 before restyling.
			activity.navigationPanel.setDisplayedChild(0);
			buttonTranslation.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.button_left_alt));
			buttonBible.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.button_middle_alt_touched));
			buttonBookmarks.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.button_right_alt));

			// show proper Bible search pane
			activity.searchBar.setVisibility(View.VISIBLE);
			activity.translationPane.setVisibility(View.INVISIBLE);
			
			// mode 1: book pane
			if (activity.bibleNavigation.mode == 1) {
				activity.bookPane.setVisibility(View.VISIBLE);
			} else {
				activity.bookPane.setVisibility(View.INVISIBLE);
			}
			
			// mode 2: search pane
			if (activity.bibleNavigation.mode == 2) {
				activity.searchPane.setVisibility(View.VISIBLE);
			} else {
				activity.searchPane.setVisibility(View.INVISIBLE);
			}
						
			activity.bookmarkPane.setVisibility(View.INVISIBLE);
			activity.bookmarkPane.setCursor(null);
			
			activity.getWindow().getDecorView().invalidate();
		}
		else if (whichTab == NAVIGATE_BOOKMARKS) {
			
			Utils.LOGD(TAG, "changing to bookmarks navigation");
			activity.navigationPanel.setDisplayedChild(0);
			activity.tracker.trackPageView(activity.gaPathPrefix + "bookmarks");
			activity.tracker.dispatch();
			buttonTranslation.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.button_left_alt));
			buttonBible.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.button_middle_alt));
			buttonBookmarks.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.button_right_alt_touched));
			
			// show only bookmark pane
			activity.searchBar.setVisibility(View.GONE);
			activity.translationPane.setVisibility(View.INVISIBLE);
			activity.bookPane.setVisibility(View.INVISIBLE);
			activity.searchPane.setVisibility(View.INVISIBLE);
			activity.bookmarkPane.setVisibility(View.VISIBLE);
			// Queried on every switch to bookmarks, so the list reflects the database as it is at
			// that moment.
			activity.bookmarkPane.setCursor(BookmarksDatabase.getInstance().getBookmarks());
			
			activity.getWindow().getDecorView().invalidate();
		}
	}
	
	@Override
	public void onClick(View v) {
		
		// Views with any other id are ignored.
		switch (v.getId()) {
        case R.id.buttonTranslation:
        	toggleMode(NAVIGATE_TRANSLATION);
            break;
        case R.id.buttonBible:
            toggleMode(NAVIGATE_BIBLE);
            break;
        case R.id.buttonBookmark:
            toggleMode(NAVIGATE_BOOKMARKS);
            break;
		}
	}
}
