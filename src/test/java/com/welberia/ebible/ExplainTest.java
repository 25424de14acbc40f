/*
 * Tests the study features: downloading the study database at sign-in and on demand, the Explain
 * screen's commentary, Strong's and dictionary tabs, searching the study resources, the store
 * offer once the trial is over, and the trial's day count. Most tests sign in with signIn, which
 * waits for the download; tapExplain then opens a KJV chapter, taps a verse with synthetic touches
 * at its laid-out position and picks Explain from the popup bar, and explain returns the
 * ExplainActivity that this starts. The trial depends on the "first_Launch_date" string in the
 * USER_DATA preferences, which launchDate writes in the expected format.
 */
package com.welberia.ebible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.welberia.ebible.database.ExplainDataBase;
import com.welberia.ebible.database.ProductsDatabase;
import com.welberia.ebible.scripture.view.ScriptureEditText;
import com.welberia.ebible.utils.Utils;

import java.io.File;
import java.time.Duration;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The study database, explaining a verse, searching and buying study resources. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExplainTest {

	/** A chapter a verse link opened ends its download in this test, not in the next one's setup. */
	@After
	public void awaitChapter() {
		// Polls the static DownloadQueryResultTask.inProgress flag for up to 20 seconds until no
		// chapter download is running.
		Host.idleUntil(() -> !DownloadQueryResultTask.inProgress, 20000);
	}

	/** Starts the app, signs the stub reader in through the login screen and waits for the study database. */
	static App signIn() {
		App app = (App) Host.launch();
		Host.logIn(app, "reader@example.com", "shepherd23");
		awaitStudyDatabase();
		return app;
	}

	/** The download is done once the database is there and its zip is gone. */
	static void awaitStudyDatabase() {
		Host.idleUntil(() -> ExplainDataBase.isDatabaseExist() && !new File(ExplainDataBase.getDbPath() + ".zip").exists(), 20000);
		// A last idle runs the callbacks queued when the download finished, before the test goes
		// on.
		Host.idle();
	}

	/** Opens a KJV chapter, scrolls to the verse holding the text, taps it, and taps Explain in the create bar. */
	static void tapExplain(App app, String book, int chapter, String verseText) {
		// Goes straight to the chapter through bibleNavigation instead of the search box.
		app.bibleNavigation.displayScripture(new ScriptureLocation("KJV", book, chapter));
		Host.idleUntil(() -> text(app).getText().toString().contains(verseText), 20000);
		// One more second of main-looper time, so the text is laid out before its Layout is read
		// below.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		ScriptureEditText text = text(app);
		Layout layout = text.getLayout();
		// The offset is three characters into the verse text, inside the verse rather than on its
		// first character; line is the layout line holding it.
		int offset = text.getText().toString().indexOf(verseText) + 3, line = layout.getLineForOffset(offset);
		// mid-screen: the create bar shows only where it fits above the verse
		ScrollView scroller = (ScrollView) text.getParent().getParent();
		// Scrolls so that line sits near mid-height, clamped at 0: a line top of 300 in a
		// 1000-pixel scroller gives 300 - 500 = -200, so 0.
		scroller.scrollTo(0, Math.max(0, layout.getLineTop(line) - scroller.getHeight() / 2));
		// Coordinates are local to the text view, so the padding is added but the parent's scroll
		// is not subtracted.
		float x = layout.getPrimaryHorizontal(offset) + text.getTotalPaddingLeft();
		// Vertical middle of the line, e.g. top 40 and bottom 80 give 60, plus the top padding.
		float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + text.getTotalPaddingTop();
		long now = SystemClock.uptimeMillis();
		// A down and an up 50 ms later at the same point make a tap, which selects the verse and
		// shows the create bar.
		text.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		text.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		Host.idle();
		// The create bar is the latest popup window the application opened.
		PopupWindow bar = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(bar.isShowing());
		bar.getContentView().findViewById(R.id.txtExplain).performClick();
		Host.idle();
	}

	/**
	 * Host.next waits up to 5 seconds for the activity the Explain tap started.
	 */
	static ExplainActivity explain(App app, String book, int chapter, String verseText) {
		tapExplain(app, book, chapter, verseText);
		return (ExplainActivity) Host.next(5000);
	}

	static ScriptureEditText text(App app) {
		return app.bibleNavigation.scriptureView.getScriptureTextView();
	}

	/**
	 * Gives the HTML last passed to the WebView through loadDataWithBaseURL.
	 */
	static String loaded(WebView view) {
		return shadowOf(view).getLastLoadDataWithBaseURL().data;
	}

	static void tab(Activity explain, int button) {
		explain.findViewById(button).performClick();
		Host.idle();
	}

	/** Taps a link of a meaning page, as the page's WebView hands it to its client. */
	static void follow(WebView view, String href) {
		// Calls the page's WebViewClient as the WebView would for a tapped link, then idles so the
		// app's reaction runs.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, href);
		Host.idle();
	}

	/**
	 * Counts every show-scripture broadcast sent so far in the test, so callers compare the counts
	 * before and after a step.
	 */
	static long scripturesShown() {
		return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.filter(sent -> Utils.BROADCAST_SHOW_SCRIPTURE.equals(sent.getAction())).count();
	}

	static void itemClick(ListView list, int position) {
		// Passes the row view the adapter builds, with the position also used as the id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		Host.idle();
	}

	@Test
	public void downloadsTheStudyDatabaseAtSignInAndWhenExplainFindsItMissing() {
		App app = signIn();
		// every study product of the server's catalogue reads a table that the downloaded database holds
		ExplainDataBase db = ExplainDataBase.getInstance();
		// Each study product of the three catalogue categories must map to exactly one table in
		// the downloaded file's sqlite_master.
		try (SQLiteDatabase file = SQLiteDatabase.openDatabase(ExplainDataBase.getDbPath(), null, SQLiteDatabase.OPEN_READONLY)) {
			for (String category : new String[] { "commentary", "dictionary", "concordance" })
				for (Product p : ProductsDatabase.getInstance().getProducts(category))
					assertEquals(p.mName, 1, DatabaseUtils.longForQuery(file, "SELECT count(*) FROM sqlite_master WHERE name = ?",
							new String[] { db.getProductTableNameByID(p.mID) }));
		}
		// Id 9 maps to the critical commentary table, while id 1 maps to no table at all.
		assertEquals(ExplainDataBase.COMMENTARY_CRITICAL_TABLE_NAME, db.getProductTableNameByID(9));
		assertNull(db.getProductTableNameByID(1));

		// Closed first and then removed, so Explain finds the database missing and prompts for the
		// download.
		db.close();
		ExplainDataBase.removeDatabase();
		tapExplain(app, "Genesis", 1, "And God said, Let there be light");
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(prompt).getMessage().toString().startsWith("You must download study resources"));
		// The positive button starts the download again, which awaitStudyDatabase then waits for.
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		awaitStudyDatabase();
		StringBuilder strong = new StringBuilder();
		// getVerseStrongs fills the builder with the verse's text, each tagged phrase wrapped in a
		// Strong's tag.
		assertNotNull(ExplainDataBase.getInstance().getVerseStrongs(1001001, strong));
		assertTrue(strong.toString().startsWith("<H7225>In the beginning</>"));
	}

	@Test
	public void explainsVersesWithTheirCommentaryStrongsAndDictionaryAndOneWithout() {
		App app = signIn();
		ExplainActivity explain = explain(app, "Genesis", 1, "And God said, Let there be light");
		// Opening Explain for the first time during the trial shows the first-time trial message.
		AlertDialog trial = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(trial.isShowing());
		assertEquals(app.getString(R.string.trial_content_first_time),
				((TextView) trial.findViewById(R.id.trialMessage)).getText().toString());
		trial.dismiss();

		assertEquals("Genesis 1:3", ((TextView) explain.findViewById(R.id.header_title)).getText().toString());
		assertEquals("The work of the six days",
				((TextView) explain.findViewById(R.id.explainCommentaryTitleId)).getText().toString());
		assertTrue(loaded(explain.findViewById(R.id.explainCommentaryTextId)).contains("Each day follows the same order"));
		// The trial information stays visible while the trial lasts.
		assertEquals(View.VISIBLE, explain.findViewById(R.id.layoutTrialInfo).getVisibility());

		// Strong's: the tagged verse text gives the header and one row per tagged word
		tab(explain, R.id.explainStrongsBtnId);
		ListView strongs = (ListView) ((ViewFlipper) explain.findViewById(R.id.explainStrongsTabId)).getChildAt(0);
		// The header row is the verse number and text, with each tagged word followed by its
		// Strong's number.
		assertEquals("3 And GodH430 saidH559, Let there be lightH216: and there was lightH216",
				((TextView) strongs.getAdapter().getView(0, null, strongs)).getText().toString());
		// Five rows: the header plus one per tagged word, God, said, light and light.
		assertEquals(5, strongs.getAdapter().getCount());
		// Row 2 is "said", whose Strong's entry shows the word 'amar.
		itemClick(strongs, 2);
		assertEquals("'amar", ((TextView) explain.findViewById(R.id.txtStrongWord)).getText().toString());
		Host.screenshot(explain, "explain-strongs");

		// Dictionary: the verse's words that the dictionary holds; a link to another word stays on the page
		tab(explain, R.id.explainDictionariesBtnId);
		ListView words = explain.findViewById(R.id.dictionaryListView);
		// Only one word of this verse is in the dictionary.
		assertEquals(1, words.getAdapter().getCount());
		itemClick(words, 0);
		WebView meaning = explain.findViewById(R.id.dictionaryWordMeaning);
		assertEquals("Light", ((TextView) explain.findViewById(R.id.dictionaryWord)).getText().toString());
		// A link naming another dictionary word keeps the Explain screen open.
		follow(meaning, "Firmament");
		assertFalse(explain.isFinishing());
		Host.screenshot(explain, "explain-dictionary");
		// a verse link closes the screen and the main screen shows that chapter
		follow(meaning, "43003019");
		assertTrue(explain.isFinishing());
		Host.idleUntil(() -> text(app).getText().toString().contains("And this is the condemnation"), 20000);

		// a verse the study database holds nothing for
		ExplainActivity none = explain(app, "Genesis", 2, "And on the seventh day");
		// With no commentary for the verse, the page holds the no_commentary text.
		assertTrue(loaded(none.findViewById(R.id.explainCommentaryTextId)).contains(app.getString(R.string.no_commentary)));
		tab(none, R.id.explainStrongsBtnId);
		ListView noStrongs = (ListView) ((ViewFlipper) none.findViewById(R.id.explainStrongsTabId)).getChildAt(0);
		// Only the header row, since no word of this verse is tagged.
		assertEquals(1, noStrongs.getAdapter().getCount());
		tab(none, R.id.explainDictionariesBtnId);
		assertEquals(View.VISIBLE, none.findViewById(R.id.wordsNotFound).getVisibility());
		// The header's right button closes the screen.
		none.findViewById(R.id.header_right_btn).performClick();
		assertTrue(none.isFinishing());

		// the second commentary of John 3:16, whose reference links to its verse
		ExplainActivity john = explain(app, "John", 3, "For God so loved");
		((Spinner) john.findViewById(R.id.studySpinner)).setSelection(1);
		Host.idle();
		// The second spinner entry shows the second commentary of the verse.
		assertEquals("God so loved the world", ((TextView) john.findViewById(R.id.explainCommentaryTitleId)).getText().toString());
		WebView commentary = john.findViewById(R.id.explainCommentaryTextId);
		assertTrue(loaded(commentary).contains("<a href=\"John 3:36\">John 3:36</a>"));
		long shown = scripturesShown();
		follow(commentary, "John 3:36");
		assertTrue(john.isFinishing());
		// Exactly one more broadcast: following the reference shows the verse once, not twice.
		assertEquals(shown + 1, scripturesShown()); // the tapped link is shown once
	}

	@Test
	public void searchesTheStudyResourcesDuringTheTrialAndGoesBackToTheVerse() {
		App app = signIn();
		ExplainActivity explain = explain(app, "John", 3, "For God so loved");
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// During the trial the search icon finishes Explain and opens the search screen.
		explain.findViewById(R.id.explainSearchIcon).performClick();
		assertTrue(explain.isFinishing());
		ExplainSearchActivity search = (ExplainSearchActivity) Host.next(5000);

		MultiAutoCompleteTextView query = search.findViewById(R.id.textSearchView);
		query.setText("love");
		query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Host.idle();
		ListView results = search.findViewById(R.id.searchResultsListView);
		assertEquals(1, results.getAdapter().getCount());
		itemClick(results, 0);
		assertEquals("Jesus and Nicodemus", ((TextView) search.findViewById(R.id.resourceTitle)).getText().toString());
		// The match is highlighted in the meaning page through a font tag around the word.
		assertTrue(loaded(search.findViewById(R.id.wordMeaningView)).contains(">love</font> of God"));
		Host.screenshot(search, "explain-search-meaning");
		search.findViewById(R.id.back_btn).performClick();

		// the same words in Strong's concordance, the last study resource of the spinner
		Spinner resources = search.findViewById(R.id.studyResourcesSpinner);
		// The last spinner entry is Strong's concordance, and the query is searched again there.
		resources.setSelection(resources.getCount() - 1);
		Host.idle();
		assertEquals(1, results.getAdapter().getCount());
		itemClick(results, 0);
		assertEquals("to love", ((TextView) search.findViewById(R.id.txtStrongMeaning)).getText().toString().trim());

		// Back from search reopens Explain for the verse it came from, John 3:16, with its
		// commentary.
		search.onBackPressed();
		ExplainActivity back = (ExplainActivity) Host.next(5000);
		assertEquals("John 3:16", ((TextView) back.findViewById(R.id.header_title)).getText().toString());
		assertEquals("Jesus and Nicodemus", ((TextView) back.findViewById(R.id.explainCommentaryTitleId)).getText().toString());
	}

	@Test
	public void offersTheStudyResourcesForSaleAfterTheTrialAndTheStoreAnswersUnpaid() {
		// A first launch eight days ago puts the trial past its seven days, as the last test
		// shows.
		RuntimeEnvironment.getApplication().getSharedPreferences("USER_DATA", 0).edit()
				.putString("first_Launch_date", launchDate(8)).commit();
		App app = signIn();
		ExplainActivity explain = explain(app, "John", 3, "For God so loved");
		View sale = explain.findViewById(R.id.explainPurchaseView);
		assertEquals(View.VISIBLE, sale.getVisibility());
		assertEquals("Matthew Henry's Concise Commentary", ((TextView) sale.findViewById(R.id.productName)).getText().toString());
		assertEquals(View.INVISIBLE, explain.findViewById(R.id.layoutTrialInfo).getVisibility());
		// search opens only during the trial
		explain.findViewById(R.id.explainSearchIcon).performClick();
		// After the trial the search icon leaves Explain open, because search opens only during
		// the trial.
		assertFalse(explain.isFinishing());
		Host.screenshot(explain, "explain-purchase");

		Button buy = sale.findViewById(R.id.purchaseExplainItem);
		buy.performClick();
		Host.idle();
		// Once tapped, the buy button is no longer clickable; the store answers unpaid, so the
		// sale view stays visible.
		assertFalse(buy.isClickable());
		assertEquals(View.VISIBLE, sale.getVisibility());
		tab(explain, R.id.explainStrongsBtnId);
		// The product offered follows the tab: the Strong's tab offers the concordance.
		assertEquals("Strong's Concordance", ((TextView) sale.findViewById(R.id.productName)).getText().toString());
	}

	static String launchDate(int daysAgo) {
		// The 24L keeps the arithmetic in long: 30 days is 2,592,000,000 ms, above the int limit
		// of 2,147,483,647; one extra minute puts the date a little further back than whole days.
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").format(new Date(System.currentTimeMillis() - daysAgo * 24L * 3600 * 1000 - 60000));
	}

	@Test
	public void theTrialRunsSevenDaysFromTheFirstLaunch() {
		new User();
		// With no saved launch date, 0 days remain and no trial runs.
		assertEquals(0, User.getTrialRemainingDays());
		assertFalse(User.inTrialPeriod());
		User.saveFirstLaunchDate();
		// A date saved just now leaves all 7 days.
		assertEquals(7, User.getTrialRemainingDays());
		// Remaining days are 7 minus the days since the first launch and go negative: 6 days ago
		// gives 1, 7 gives 0, 30 gives -23.
		int[][] daysAgoAndLeft = { { 6, 1 }, { 7, 0 }, { 30, -23 } };
		for (int[] c : daysAgoAndLeft) {
			RuntimeEnvironment.getApplication().getSharedPreferences("USER_DATA", 0).edit()
					.putString("first_Launch_date", launchDate(c[0])).commit();
			assertEquals(c[1], User.getTrialRemainingDays());
			// The trial runs only while at least one day remains, so 0 and -23 are both outside
			// it.
			assertEquals(c[1] > 0, User.inTrialPeriod());
		}
	}
}
