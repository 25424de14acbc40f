/*
 * Drives the sidebar search in the full app under Robolectric. It types queries, waits for the
 * download task to finish, reads the result rows through the list's adapter and taps them. It
 * checks which chapter and verse become the main page. It also covers loading the second page of
 * results, the reference tokenizer, and voice input fed back as a recogniser result.
 */
package com.welberia.ebible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Search the Bible or go to a typed reference, and navigate by voice. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchTest {

	/** Starts the app, skips the login and opens the sidebar, whose box takes the query. */
	private static App sidebar() {
		// Each test starts from a newly launched app, so no earlier sidebar or search state
		// carries over.
		App app = (App) Host.launch();
		app.findViewById(R.id.skipThisStep).performClick();
		app.findViewById(R.id.barAction).performClick();
		Host.idle();
		return app;
	}

	/** Types the query and presses the keyboard's search key. */
	private static void search(App app, String text) {
		app.searchBox.setText(text);
		// Calling onEditorAction with IME_ACTION_SEARCH goes through the same listener a real
		// keyboard's search key would.
		app.searchBox.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// The static inProgress flag is the only completion signal used here; the wait gives up
		// after 20000 ms.
		Host.idleUntil(() -> !DownloadQueryResultTask.inProgress, 20000);
	}

	private static String row(App app, int position) {
		// The row view is built straight from the adapter, so the check does not depend on the
		// list having laid out that position on screen.
		View view = app.searchPane.getAdapter().getView(position, null, app.searchPane);
		return ((TextView) view.findViewById(R.id.textViewSearchItem)).getText().toString();
	}

	@Test
	public void searchListsHitsAndOpensTheTappedVerse() {
		App app = sidebar();
		search(app, "the earth");
		Host.screenshot(app, "search-results");
		assertEquals(View.VISIBLE, app.searchPane.getVisibility());
		// Only the first 43 characters are compared, which is exactly "Genesis 1:2", a newline and
		// "And the earth was without form,"; the rest of the verse text is ignored.
		assertEquals("Genesis 1:2\nAnd the earth was without form,", row(app, 1).substring(0, 43));

		// Both the position and the id are 1, the same row as the one checked above.
		app.searchPane.performItemClick(null, 1, 1);
		Host.idleUntil(() -> !DownloadQueryResultTask.inProgress, 20000);
		Host.screenshot(app, "search-hit");
		assertEquals("Gen 1", app.titleView.getText().toString());
		// The location carries the translation, KJV here, ahead of the book, chapter and verse.
		assertEquals("KJV Genesis 1:2", app.bibleNavigation.mainPageLocation.toString());
	}

	@Test
	public void referenceOpensItsChapterNoHitsSaySoEmptyIsIgnoredAndTheXClears() {
		App app = sidebar();
		// A query that parses as a reference opens that chapter and sets the verse, rather than
		// listing hits.
		search(app, "John 3:16");
		assertEquals("Jn 3", app.titleView.getText().toString());
		assertEquals(Integer.valueOf(16), app.bibleNavigation.mainPageLocation.getVerse());

		// Taps the title again so the sidebar is showing for the next query.
		app.findViewById(R.id.barAction).performClick();
		search(app, "unicorn dragon");
		assertEquals(View.VISIBLE, app.searchPane.getVisibility());
		// With no hits the list still has one row, which holds the "No results" message.
		assertEquals(1, app.searchPane.getAdapter().getCount());
		assertEquals("No results", row(app, 0));

		// A whitespace-only query starts no download and leaves the stored query and the rows from
		// the last search as they were.
		search(app, "   ");
		assertFalse(DownloadQueryResultTask.inProgress);
		assertEquals("unicorn dragon", app.bibleNavigation.query);
		assertEquals("No results", row(app, 0));

		// The cancel icon empties the box and swaps the search pane back for the book list.
		app.findViewById(R.id.imageViewQueryCancelIcon).performClick();
		assertEquals("", app.searchBox.getText().toString());
		assertEquals(View.INVISIBLE, app.searchPane.getVisibility());
		assertEquals(View.VISIBLE, app.bookPane.getVisibility());
	}

	@Test
	public void scrollingToTheBottomLoadsTheNextPage() {
		App app = sidebar();
		search(app, "god");
		// The first page of results holds 20 rows.
		assertEquals(20, app.searchPane.getAdapter().getCount());
		int total = app.bibleNavigation.queryResult.getSearchItemsTotal();
		assertTrue(total > 20);

		// Selecting row 19, the last row of the first page, is what triggers loading the next
		// page.
		app.searchPane.setSelection(19);
		Host.idleUntil(() -> app.searchPane.getAdapter().getCount() > 20 && !DownloadQueryResultTask.inProgress, 20000);
		// After one more page the count equals the reported total, so for this query all remaining
		// hits fit on the second page. The location list must grow with the rows.
		assertEquals(total, app.searchPane.getAdapter().getCount());
		assertEquals(total, app.bibleNavigation.mLocations.size());
		assertEquals(20, app.searchPane.mStartIndex);
		// The row text doubles as the failure message, so a mismatch shows what the last row
		// really held.
		assertTrue(row(app, total - 1), row(app, total - 1).startsWith("John 3:"));

		app.searchPane.performItemClick(null, total - 1, total - 1);
		Host.idleUntil(() -> !DownloadQueryResultTask.inProgress, 20000);
		assertEquals("Jn 3", app.titleView.getText().toString());
	}

	@Test
	public void tokenizerTakesWholeBookNamesAfterTheLastSeparator() {
		SearchTokenizer tokenizer = new SearchTokenizer();
		String text = "John 3:16; song of so";
		// In "John 3:16; song of so" the ';' is at index 9 and a space at 10, so the token starts
		// at 11. The whole multi-word "song of so" is one token, which runs to the end of the
		// text.
		assertEquals(11, tokenizer.findTokenStart(text, text.length()));
		assertEquals(text.length(), tokenizer.findTokenEnd(text, 11));
		// A numbered book such as "1 jo" starts at 0, so the leading digit stays part of the
		// token.
		assertEquals(0, tokenizer.findTokenStart("1 jo", 4));
		// A completed book name gets a trailing space so the user can type the chapter next.
		assertEquals("Song of Solomon ", tokenizer.terminateToken("Song of Solomon").toString());
	}

	/** Tap the mic; the device's recogniser hears the given matches and hands them back. */
	private static void speak(App app, String... matches) {
		app.findViewById(R.id.imageViewMicIcon).performClick();
		Host.idle();
		// The mic starts the recogniser for a result with request code 1000; the test fails if any
		// other code is used.
		ShadowActivity.IntentForResult asked = shadowOf(app).getNextStartedActivityForResult();
		assertEquals(1000, asked.requestCode);
		// The matches go back under EXTRA_RESULTS in the given order, which is how a recogniser
		// lists its guesses.
		Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList(matches)));
		shadowOf(app).receiveResult(asked.intent, Activity.RESULT_OK, heard);
		Host.idleUntil(() -> !DownloadQueryResultTask.inProgress, 20000);
	}

	@Test
	public void voiceOpensTheHeardChapterOrAsksWhichWasMeant() {
		// A placeholder activity answering ACTION_RECOGNIZE_SPEECH is registered so the mic's
		// intent resolves on the test device.
		ComponentName recogniser = new ComponentName("com.example.voice", "com.example.voice.Recognise");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(recogniser);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(recogniser,
				new IntentFilter(RecognizerIntent.ACTION_RECOGNIZE_SPEECH));
		// Every media source reports a 60000 ms duration, so the audio player has something to
		// show when a chapter opens.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		App app = sidebar();

		// The first guess is not a reference, but "john 316" still leads to John 3 at verse 16.
		speak(app, "joan three", "john 316");
		Host.screenshot(app, "voice-john");
		assertEquals("Jn 3", app.titleView.getText().toString());
		assertEquals(Integer.valueOf(16), app.bibleNavigation.mainPageLocation.getVerse());
		// Opening a chapter by voice also brings up the audio player.
		assertEquals(View.VISIBLE, app.audioPlayer.getVisibility());

		speak(app, "judges 5"); // heard as spelt
		assertEquals("Judg 5", app.titleView.getText().toString());

		// "genesis 11" is not opened directly; a dialog lists choices, and its first choice reads
		// "genesis 1:1".
		speak(app, "genesis 11");
		ListView choices = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertEquals("genesis 1:1", choices.getAdapter().getItem(0).toString().toLowerCase());
		choices.performItemClick(choices.getChildAt(0), 0, 0);
		Host.idleUntil(() -> !DownloadQueryResultTask.inProgress, 20000);
		assertEquals("Gen 1", app.titleView.getText().toString());

		// Words that match no reference still give a dialog; choosing its first entry puts the
		// words into the search box as a query.
		speak(app, "unicorn dragon");
		choices = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		choices.performItemClick(choices.getChildAt(0), 0, 0);
		assertEquals("unicorn dragon", app.searchBox.getText().toString());
	}
}
