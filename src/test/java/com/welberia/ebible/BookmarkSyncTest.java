/*
 * Tests bookmark syncing against the stub server, and how the bookmark list maps list positions to
 * stored bookmarks. The sync test registers an account, adds twelve chapter bookmarks through
 * AddBookmarkTask, removes one from the local database only, then runs SyncBookmarksTask and
 * checks that the local rows match the server's full set again. The adapter test fills the local
 * database directly and reads the rows back through BookmarkAdapter, with no server involved.
 */
package com.welberia.ebible;

import static org.junit.Assert.*;

import com.welberia.ebible.database.BookmarksDatabase;
import com.welberia.ebible.httpclients.JsonClient;
import com.welberia.ebible.usertasks.AddBookmarkTask;
import com.welberia.ebible.usertasks.SyncBookmarksTask;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BookmarkSyncTest {

	/** The server pages ribbons by 10: 12 take pages 1 and 2, and the empty page 3 ends the sync. */
	@Test
	public void syncReplacesLocalBookmarksWithAllPages() throws Exception {
		Host.idle();
		JSONObject user = new JSONObject().put("first_name", "Pat").put("last_name", "Pager").put("email", "pager@example.com")
				.put("password", "shepherd23").put("password_confirmation", "shepherd23").put("birth_year", 1990)
				.put("gender", "male").put("email_opt_in", false);
		// A null reply fails the test here, before any bookmark is sent for the new account.
		assertNotNull(JsonClient.SendHttpPost("https://" + App.getServer() + "/users", new JSONObject().put("user", user)));
		// Twelve chapters: at ten per page they fill page 1 and put two on page 2, so the sync
		// must follow more than one page.
		for (int chapter = 1; chapter <= 12; chapter++)
			new AddBookmarkTask("Genesis", chapter, null).call();
		// Removed from the local database alone, so only the sync can bring Genesis 5 back for the
		// checks below.
		BookmarksDatabase.getInstance().deleteBookMark("Genesis", 5);

		// Run through call() on the test thread, so the sync has finished when the assertions run.
		new SyncBookmarksTask(null).call();

		// Twelve, not eleven: the locally deleted row is back, and no row was added twice.
		assertEquals(12, BookmarksDatabase.getInstance().getBookmarksCount());
		assertTrue(BookmarksDatabase.getInstance().isBookMarked("Genesis", 5));
		assertTrue(BookmarksDatabase.getInstance().isBookMarked("Genesis", 12));
	}

	/** Row 0 of the list is the pull-to-refresh header, so list position 1 is the first bookmark. */
	@Test
	public void listPositionsCountTheHeaderRow() {
		// Starts from an empty table so the adapter holds just the two rows inserted below.
		BookmarksDatabase.getInstance().deleteAll();
		for (int chapter = 1; chapter <= 2; chapter++) {
			Bookmark b = new Bookmark();
			b.book = "John";
			b.chapter = chapter;
			b.title = "John " + chapter;
			BookmarksDatabase.getInstance().insertBookmark(b);
		}
		BookmarkAdapter adapter = new BookmarkAdapter(CustomApplication.getAppContext(), BookmarksDatabase.getInstance().getBookmarks(), false);
		// getItem(1) is John 1 because position 0 is the header row, so every bookmark sits one
		// place further down.
		assertEquals("John 1", adapter.getItem(1).title);
		assertEquals("John 2", adapter.getItem(2).title);
	}
}
