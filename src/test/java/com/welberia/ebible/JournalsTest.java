package com.welberia.ebible;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.text.style.BackgroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import com.welberia.ebible.httpclients.JsonClient;
import com.welberia.ebible.scripture.data.HighlightColors;
import com.welberia.ebible.scripture.view.ScriptureEditText;
import com.welberia.ebible.usertasks.CustomThreadPoolExecutor;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Highlights, underlines, notes and the journals panel, driven by taps on the scripture text. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JournalsTest {

	private App app;
	private ScriptureEditText text;
	private NetworkInfo network;
	private final String email = "journals" + System.nanoTime() + "@example.com";

	@Test
	public void highlightInTwoColoursUnderlineRecolourAndRemove() throws Exception {
		signedInReading("John 3:16");
		highlight("condemn the world", R.id.imgYellow); // a tap selects the whole verse 17
		longPress("condemned already"); // one word of verse 18
		click(R.id.txtHighlight);
		click(R.id.imgRed);
		scrollTo("condemnation");
		highlight("condemnation", R.id.txtUnderline);
		List<JSONObject> journals = onServer(list -> list.size() == 3);
		assertEquals("highlight yellow 17 17", describe(journals.get(0)));
		assertEquals("highlight red 18 18", describe(journals.get(1)));
		assertEquals("underline null 19 19", describe(journals.get(2)));
		Host.screenshot(app, "highlights");
		assertEquals("yellow red underline", marks("condemn the world") + " " + marks("condemned already") + " " + marks("condemnation"));

		scrollTo("For God sent");
		tap("condemn the world"); // the yellow highlight opens the edit bar
		click(R.id.txtEditColors);
		click(R.id.imgGreen);
		onServer(list -> list.get(0).optString("option").equals("green"));
		tap("condemn the world");
		click(R.id.txtRemoveHighlight);
		onServer(list -> list.get(0).optBoolean("deleted"));
		Host.idleUntil(() -> rows().size() == 2, 10000);
	}

	/** The create bar fits above the first verse of a chapter. */
	@Test
	public void createBarOpensOnTheFirstVerse() throws Exception {
		signedInReading("Genesis 1");
		highlight("In the beginning", R.id.imgYellow);
		assertEquals("yellow", marks("In the beginning"));
	}

	@Test
	public void writeTwoNotesOnOneVerseAndEditThem() throws Exception {
		signedInReading("John 3:16");
		tap("condemn the world");
		click(R.id.txtNote);
		writeNote(app.createNoteView, null, "Sent to save");
		onServer(list -> list.size() == 1 && list.get(0).optString("title").equals("John 3:17 (KJV)"));
		tapNoteIcon("For God sent"); // one note opens for editing
		writeNote(app.createNoteView, null, "Sent to save the world");
		onServer(list -> list.get(0).optString("text").equals("Sent to save the world"));

		tap("condemn the world");
		click(R.id.txtNote);
		writeNote(app.createNoteView, "T".repeat(256), "Not to condemn it"); // a title of 255 characters at most
		assertEquals("The Title is too long (maximum is 255 characters)", alert());
		writeNote(app.createNoteView, "T".repeat(255), "Not to condemn it");
		onServer(list -> list.size() == 2);
		tapNoteIcon("For God sent"); // two notes open a list
		click("Not to condemn it");
		assertEquals(255, ((TextView) app.createNoteView.findViewById(R.id.note_title)).getText().length());
	}

	@Test
	public void journalsPanelListsJumpsAndDeletes() throws Exception {
		signedInReading("John 3:16");
		tap("condemn the world");
		click(R.id.txtNote);
		writeNote(app.createNoteView, null, "Sent to save");
		highlight("is not condemned", R.id.imgYellow);
		scrollTo("condemnation");
		highlight("condemnation", R.id.txtUnderline);
		onServer(list -> list.size() == 3);
		app.bibleNavigation.query("Genesis 1");
		Host.idleUntil(() -> app.titleView.getText().toString().equals("Gen 1"), 20000);

		openJournals();
		assertRows(R.id.note_text, "[Sent to save]");
		click(R.id.btnHighlights);
		assertRows(R.id.highlighted_verse, "[Jn 3:19 (KJV), Jn 3:18 (KJV)]");
		ListView rows = app.journals.journalListView;
		rows.performItemClick(rows.getChildAt(2), 2, 0); // the user taps the highlight on verse 18 and goes there
		Host.idleUntil(() -> app.titleView.getText().toString().equals("Jn 3"), 20000);

		openJournals();
		click(R.id.btnHighlights); // delete the underline from the long-press menu
		rows.showContextMenuForChild(rows.getChildAt(1)); // as a long press on the row does
		Host.idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		onServer(list -> list.get(2).optBoolean("deleted"));
		assertRows(R.id.highlighted_verse, "[Jn 3:18 (KJV)]");
		click(R.id.btnNotes);
		rows.performItemClick(rows.getChildAt(1), 1, 0); // the note opens for editing in the panel
		writeNote(app.journals.findViewById(R.id.journals_create_notes_view), null, "Sent to save the world");
		onServer(list -> list.get(0).optString("text").equals("Sent to save the world"));
		assertRows(R.id.note_text, "[Sent to save the world]");
		app.journals.findViewById(R.id.header_right_btn).performClick(); // delete it in edit mode
		Host.idle();
		click(R.id.delete_note);
		click(R.id.approve_deletion);
		onServer(list -> list.get(0).optBoolean("deleted"));
		assertRows(R.id.note_text, "[]");
		assertEquals(" Edit ", ((TextView) app.journals.findViewById(R.id.header_right_btn)).getText().toString());
	}

	@Test
	public void aHighlightInAnotherTranslationShowsAsAShadowThatLeadsThere() throws Exception {
		signedInReading("John 3:16");
		highlight("condemn the world", R.id.imgYellow);
		onServer(list -> list.size() == 1);
		ScriptureLocation web = new ScriptureLocation("WEB", "John", 3);
		web.setVerse(16);
		app.selectTranslation(web); // as the translation list does
		Host.idleUntil(() -> shows("to judge the world"), 20000);
		scrollTo("to judge the world");
		tap("to judge the world");
		click(R.id.shadowHighlight);
		click("KJV");
		Host.idleUntil(() -> shows("condemn the world"), 20000);
		assertEquals("KJV yellow", app.user.translation + " " + marks("condemn the world"));
	}

	@Test
	public void whatIsDoneOfflineWaitsInTheQueueUntilTheConnectionComesBack() throws Exception {
		signedInReading("John 3:16");
		highlight("condemn the world", R.id.imgYellow);
		highlight("is not condemned", R.id.imgRed);
		onServer(list -> list.size() == 2);

		connected(false);
		scrollTo("condemnation");
		highlight("condemnation", R.id.imgBlue); // created offline
		scrollTo("For God sent");
		tap("condemn the world"); // changed offline
		click(R.id.txtEditColors);
		click(R.id.imgGreen);
		tap("is not condemned"); // removed offline
		click(R.id.txtRemoveHighlight);
		Host.idleUntil(() -> statuses().equals("[3, 2, 1]"), 10000); // update, delete and create pending
		assertEquals(2, onServer(list -> true).size());

		connected(true);
		List<JSONObject> journals = onServer(list -> list.size() == 3 && list.get(1).optBoolean("deleted"));
		assertEquals("highlight green 17 17", describe(journals.get(0)));
		assertEquals("highlight blue 19 19", describe(journals.get(2)));
		Host.idleUntil(() -> statuses().equals("[0, 0]"), 10000);
	}

	@Test
	public void changesFromAnotherDeviceAreMergedIntoTheLocalTable() throws Exception {
		signedInReading("John 3:16");
		highlight("condemn the world", R.id.imgYellow);
		highlight("is not condemned", R.id.imgRed);
		List<JSONObject> journals = onServer(list -> list.size() == 2);
		String yellow = journals.get(0).optString("id"), red = journals.get(1).optString("id");
		openJournals();
		assertRows(R.id.note_text, "[]");
		otherDevice("PUT", "/journals/" + yellow, "{\"journal\":{\"option\":\"green\"}}");
		otherDevice("DELETE", "/journals/" + red + ".json", null);
		otherDevice("POST", "/journals.json", "{\"translation\":\"KJV\",\"journal\":{\"category\":\"note\",\"start_book\":\"John\","
				+ "\"start_chapter\":3,\"start_verse\":16,\"end_book\":\"John\",\"end_chapter\":3,\"end_verse\":16,"
				+ "\"title\":\"John 3:16 (KJV)\",\"text\":\"From the tablet\"}}");

		pullToRefresh(); // it syncs through journal_changes
		assertRows(R.id.note_text, "[From the tablet]");
		List<String> rows = rows();
		assertEquals(2, rows.size());
		assertEquals(true, rows.get(0).startsWith("1 0 ") && rows.get(0).contains("\"option\":\"green\""));
		assertEquals(true, rows.get(1).startsWith("2 0 ") && rows.get(1).contains("From the tablet"));
	}

	@Test
	public void aGuestIsAskedForAFreeAccount() {
		app = (App) Host.launch();
		app.findViewById(R.id.skipThisStep).performClick();
		read("John 3:16");
		highlight("condemn the world", R.id.imgYellow);
		assertEquals("Free Account Required", title());
		tap("condemn the world");
		click(R.id.txtNote);
		assertEquals("Free Account Required", title());
		openJournals();
		assertEquals("Free Account Required", title());
		assertEquals(0, rows().size());
	}

	// ---------------------------------------------------------------- the user's hands and eyes

	private static String alert() {
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	/** The title of the dialog on the screen, which the user then closes. */
	private static String title() {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		String title = dialog.isShowing() ? shadowOf(dialog).getTitle().toString() : "no dialog";
		dialog.dismiss();
		return title;
	}

	/** The device's network goes or comes back; the app's watcher looks every second. */
	private void connected(boolean connected) {
		ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
		if (!connected)
			network = manager.getActiveNetworkInfo();
		shadowOf(manager).setActiveNetworkInfo(connected ? network : null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals(connected ? App.APP_MODE_ONLINE : App.APP_MODE_OFFLINE, App.applicationMode);
	}

	/** Opens the journals panel from the sidebar's notes icon; it syncs as it opens. */
	private void openJournals() {
		app.findViewById(R.id.barAction).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		click(R.id.imageViewNoteIcon);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // it slides in, then syncs
		if (app.user.isLoggedIn())
			awaitRefreshed();
	}

	/** The user pulls the journals list down past the threshold and lets it go. */
	private void pullToRefresh() {
		View list = app.journals.mPullRefreshListView;
		long down = SystemClock.uptimeMillis();
		for (int[] event : new int[][] { { MotionEvent.ACTION_DOWN, 20 }, { MotionEvent.ACTION_MOVE, 60 },
				{ MotionEvent.ACTION_MOVE, 300 }, { MotionEvent.ACTION_UP, 300 } })
			list.dispatchTouchEvent(MotionEvent.obtain(down, down, event[0], 100, event[1], 0));
		awaitRefreshed();
	}

	/** Waits for the "Refreshing..." header row above the journals list to go. */
	private void awaitRefreshed() {
		ListView list = app.journals.journalListView;
		Host.idleUntil(() -> ((ViewGroup) list.getChildAt(0)).getChildAt(0).getVisibility() != View.VISIBLE, 10000);
	}

	/** Waits for the journals panel's rows to show these texts in the views with this id, top down. */
	private void assertRows(int id, String expected) {
		try {
			Host.idleUntil(() -> shownRows(id).toString().equals(expected), 10000);
		} finally {
			assertEquals(expected, shownRows(id).toString());
		}
	}

	private List<String> shownRows(int id) {
		List<String> rows = new ArrayList<>();
		ListView list = app.journals.journalListView;
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView view = list.getChildAt(i).findViewById(id);
			if (view != null)
				rows.add(view.getText().toString());
		}
		return rows;
	}

	/** Launches the app, signs a new user up, and goes to the reference. */
	private void signedInReading(String reference) {
		app = (App) Host.launch();
		Host.signUp(app, email, "secret1");
		read(reference);
	}

	/** Goes to the reference as typed in the search box, and lets the page scroll to the verse. */
	private void read(String reference) {
		app.bibleNavigation.query(reference);
		Host.idleUntil(() -> app.bibleNavigation.scriptureVisible && shows(""), 20000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	private void highlight(String phrase, int colour) {
		tap(phrase);
		click(R.id.txtHighlight);
		click(colour);
	}

	/** Whether the page shown has the phrase, laid out. */
	private boolean shows(String phrase) {
		text = app.bibleNavigation.scriptureView.getScriptureTextView();
		return text.getLayout() != null && text.getText().toString().contains(phrase);
	}

	/** The user drags the page until the phrase's line is near the top. */
	private void scrollTo(String phrase) {
		Layout layout = text.getLayout();
		int line = layout.getLineForOffset(text.getText().toString().indexOf(phrase));
		((View) text.getParent().getParent()).scrollTo(0, layout.getLineTop(line) - 100);
		Host.idle();
	}

	private void tap(String phrase) {
		if (!text.isFocused())
			touch(phrase, 0);
		touch(phrase, 0);
	}

	private void longPress(String phrase) {
		touch(phrase, ViewConfiguration.getLongPressTimeout() + 50);
	}

	/** After a pause (two quick taps would be a double tap), puts a finger on the first letter of the phrase, holds it, and lifts it. */
	private void touch(String phrase, long holdMs) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		int offset = text.getText().toString().indexOf(phrase);
		Layout layout = text.getLayout();
		int line = layout.getLineForOffset(offset);
		float x = layout.getPrimaryHorizontal(offset) + text.getTotalPaddingLeft() + 2;
		float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + text.getTotalPaddingTop();
		long down = SystemClock.uptimeMillis();
		text.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
		text.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		Host.idle();
	}

	/** Types into the open note view (a null title keeps the one it shows) and taps Done. */
	private void writeNote(View noteView, String title, String note) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)); // the view slides in
		if (title != null)
			((TextView) noteView.findViewById(R.id.note_title)).setText(title);
		((TextView) noteView.findViewById(R.id.note_text)).setText(note);
		View done = noteView.findViewById(R.id.header_right_btn);
		if (!done.isShown()) // in the journals panel the note's own header is hidden, and the panel's Done saves
			done = app.journals.findViewById(R.id.header_right_btn);
		done.performClick();
		awaitJournalPool();
	}

	/** Waits for the journal pool's tasks to end, and lets the app take their answers. */
	private static void awaitJournalPool() {
		CustomThreadPoolExecutor pool = CustomApplication.getJournalThreadPool();
		Host.idleUntil(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty(), 10000);
		Host.idle();
	}

	/** Taps the note icon in the margin beside the line where the phrase begins. */
	private void tapNoteIcon(String phrase) {
		View icons = ((ViewGroup) text.getParent()).getChildAt(1);
		Layout layout = text.getLayout();
		float y = layout.getLineTop(layout.getLineForOffset(text.getText().toString().indexOf(phrase))) + 4;
		long down = SystemClock.uptimeMillis();
		icons.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 4, y, 0));
		icons.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 4, y, 0));
		Host.idle();
	}

	/** Taps the shown text, where its row or button takes the tap. */
	private void click(String label) {
		for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
			ArrayList<View> found = new ArrayList<>();
			WindowManagerGlobal.getInstance().getRootView(name).findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
			for (View view : found) {
				while (view.isShown() && !view.hasOnClickListeners() && view.getParent() instanceof View)
					view = (View) view.getParent();
				if (view.isShown() && view.hasOnClickListeners()) {
					view.performClick();
					Host.idle();
					return;
				}
			}
		}
		throw new AssertionError(label + " is not shown");
	}

	/** Taps the view with this id where it is shown (in a popup bar, a dialog or the screen), and waits for what it sent. */
	private void click(int id) {
		for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
			View view = WindowManagerGlobal.getInstance().getRootView(name).findViewById(id);
			if (view != null && view.isShown()) {
				view.performClick();
				awaitJournalPool();
				return;
			}
		}
		throw new AssertionError(app.getResources().getResourceEntryName(id) + " is not shown");
	}

	/** How the phrase is marked in the text: the colour name of its highlight, "underline", or "". */
	private String marks(String phrase) {
		int offset = text.getText().toString().indexOf(phrase) + 1;
		for (Object span : text.getText().getSpans(offset, offset, Object.class)) {
			if (span instanceof UnderlineSpan)
				return "underline";
			for (String colour : new String[] { "yellow", "red", "green" })
				if (span instanceof BackgroundColorSpan
						&& ((BackgroundColorSpan) span).getBackgroundColor() == HighlightColors.getInstance().color(colour))
					return colour;
		}
		return "";
	}

	/** The user's journals on the server, as read through the app's client, once the condition holds and the app has taken the answers. */
	private List<JSONObject> onServer(Predicate<List<JSONObject>> condition) {
		List<JSONObject> list = new ArrayList<>();
		Host.idleUntil(() -> {
			list.clear();
			try {
				JSONArray journals = new JSONObject(JsonClient.SendHttpGet("https://" + App.getServer()
						+ "/journal_changes.json?unix_time=0")).getJSONArray("journals");
				for (int i = 0; i < journals.length(); i++)
					list.add(journals.getJSONObject(i).getJSONObject("journal"));
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			return condition.test(list);
		}, 10000);
		awaitJournalPool();
		return list;
	}

	/** The same user on another device: it logs in, then makes one call to the server. */
	private void otherDevice(String method, String path, String body) throws Exception {
		String cookie = call("POST", "/authenticate", "{\"email\":\"" + email + "\",\"password\":\"secret1\"}", null)
				.getHeaderField("Set-Cookie").split(";")[0];
		assertEquals(200, call(method, path, body, cookie).getResponseCode());
	}

	private static HttpURLConnection call(String method, String path, String body, String cookie) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("https://" + App.getServer() + path).openConnection();
		c.setRequestMethod(method);
		c.setRequestProperty("Content-Type", "application/json");
		if (cookie != null)
			c.setRequestProperty("Cookie", cookie);
		if (body != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		}
		c.getResponseCode();
		return c;
	}

	private static String describe(JSONObject journal) {
		return journal.optString("category") + " " + journal.optString("option", null) + " "
				+ journal.optInt("start_verse") + " " + journal.optInt("end_verse");
	}

	/** The sync status of each row of the local table, in the order they were made. */
	private static String statuses() {
		List<String> statuses = new ArrayList<>();
		for (String row : rows())
			statuses.add(row.split(" ")[1]);
		return statuses.toString();
	}

	/** The local table's rows: category, status and the stored JSON. */
	private static List<String> rows() {
		List<String> rows = new ArrayList<>();
		try (Cursor c = CustomApplication.openDataBase().rawQuery(
				"SELECT category, item_status, highlight FROM highlight ORDER BY rowid", null)) {
			while (c.moveToNext())
				rows.add(c.getInt(0) + " " + c.getInt(1) + " " + c.getString(2));
		}
		return rows;
	}
}
