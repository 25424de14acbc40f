/*
 * Drives the bookmarks feature through the screens: sign up, bookmark two chapters with the
 * action-bar icon, list them in the bookmarks tab, unbookmark one, pull the list to refresh, open
 * the remaining bookmark, and check that a bookmark added only on the server arrives after a
 * relaunch. Each helper acts on the shared App and then waits with Host.idleUntil on visible
 * state, such as the chapter shown or the resource the icon's drawable came from, so a step starts
 * only after the previous one took effect. Screenshots are taken at three points.
 */
package com.welberia.ebible;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.welberia.ebible.database.BookmarksDatabase;
import com.welberia.ebible.httpclients.JsonClient;
import com.welberia.ebible.usertasks.URLMaker;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookmarksTest {

	/** Bookmark two chapters, list them, delete one, pull to refresh, open the other; then the next start syncs. */
	@Test
	public void bookmarkListDeleteSyncOpen() throws Exception {
		App app = (App) Host.launch();
		Host.signUp(app, "bookmarks@example.com", "shepherd23");

		show(app, "Psalms 23");
		// The icon turning to the selected drawable is the sign that the chapter shown is now
		// bookmarked.
		tapBookmarkIcon(app, R.drawable.icon_bookmark_selected);
		show(app, "Genesis 1");
		tapBookmarkIcon(app, R.drawable.icon_bookmark_selected);
		BookmarkListView pane = openBookmarksTab(app);
		// Two rows, one per bookmarked chapter.
		assertEquals(2, pane.adapter.getCount());
		Host.screenshot(app, "bookmarks_listed");

		app.findViewById(R.id.remainderBar).performClick();
		// Genesis 1 was shown last, so this tap unbookmarks it and leaves Psalms 23 as the only
		// bookmark.
		tapBookmarkIcon(app, R.drawable.icon_bookmark);
		openBookmarksTab(app);
		ListView list = pane.getRefreshableView();
		// The refresh indicator is the first child of the header view, which is position 0 of the
		// list's HeaderViewListAdapter.
		View refreshing = ((ViewGroup) ((HeaderViewListAdapter) list.getAdapter()).getView(0, null, list)).getChildAt(0);
		long t = SystemClock.uptimeMillis();
		// A synthetic drag at x 100: down at y 100, moves to 150 and then 400, and lifts at 400, a
		// 300-pixel downward pull.
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 100 }, { MotionEvent.ACTION_MOVE, 150 },
				{ MotionEvent.ACTION_MOVE, 400 }, { MotionEvent.ACTION_UP, 400 } })
			pane.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 100, e[1], 0));
		// Visible right after the lift, which shows that the pull started a refresh; it must then
		// hide again once the refresh completes.
		assertEquals(View.VISIBLE, refreshing.getVisibility());
		Host.idleUntil(() -> refreshing.getVisibility() == View.GONE, 20000);
		// After the sync only Psalms 23 remains.
		assertEquals(1, pane.adapter.getCount());
		Host.screenshot(app, "bookmarks_synced");

		// Position 1, not 0, because row 0 is the header, so this opens the single bookmark,
		// Psalms 23.
		list.performItemClick(null, 1, list.getItemIdAtPosition(1));
		Host.idleUntil(() -> "Psalms 23".equals(shown(app)), 20000);
		Host.screenshot(app, "bookmark_opened");

		// Adds John 3 on the server directly, without the app, so only a sync at the next launch
		// can put it in the local database.
		JsonClient.SendHttpPost(URLMaker.getAddBookmarkURL(), new JSONObject("{start_book:'John',start_chapter:3,type:'chapter'}"));
		app.finish();
		Host.launch();
		// Passes only if the relaunch synced bookmarks from the server.
		Host.idleUntil(() -> BookmarksDatabase.getInstance().isBookMarked("John", 3), 20000);
	}

	/**
	 * Gives "Book chapter" of the current query result, or null before any result; show() calls
	 * reference.equals on it, which is false for null and keeps waiting.
	 */
	static String shown(App app) {
		return app.bibleNavigation.queryResult == null ? null : app.bibleNavigation.queryResult.getScripture().getBook()
				+ " " + app.bibleNavigation.queryResult.getScripture().getChapter();
	}

	static void show(App app, String reference) {
		app.searchBox.setText(reference);
		app.searchBox.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Host.idleUntil(() -> reference.equals(shown(app)), 20000);
	}

	static void tapBookmarkIcon(App app, int icon) {
		app.actionBarBookmarkIcon.performClick();
		// Waits until the icon's drawable was created from the expected resource id, so a tap
		// counts only once the icon has changed.
		Host.idleUntil(() -> shadowOf(app.actionBarBookmarkIcon.getDrawable()).getCreatedFromResId() == icon, 20000);
	}

	/**
	 * Opens the navigation bar, switches to the bookmarks tab and idles so the list is filled
	 * before the pane is returned.
	 */
	static BookmarkListView openBookmarksTab(App app) {
		app.findViewById(R.id.barAction).performClick();
		app.navigationSelector.buttonBookmarks.performClick();
		Host.idle();
		return app.bookmarkPane;
	}
}
