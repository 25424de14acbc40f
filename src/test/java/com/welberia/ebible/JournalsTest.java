package com.welberia.ebible;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.text.style.BackgroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManagerGlobal;

import com.welberia.ebible.httpclients.JsonClient;
import com.welberia.ebible.scripture.data.HighlightColors;
import com.welberia.ebible.scripture.view.ScriptureEditText;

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

/** Highlights, underlines, notes and the journals panel, driven by taps on the scripture text. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JournalsTest {

	private App app;
	private ScriptureEditText text;

	@Test
	public void highlightInTwoColoursUnderlineRecolourAndRemove() throws Exception {
		signedInReading("John 3:16");
		tap("condemn the world"); // verse 17 is selected
		click(R.id.txtHighlight);
		click(R.id.imgYellow);
		longPress("condemned already"); // one word of verse 18
		click(R.id.txtHighlight);
		click(R.id.imgRed);
		tap("condemnation");
		click(R.id.txtHighlight);
		click(R.id.txtUnderline);
		List<JSONObject> journals = onServer(list -> list.size() == 3);
		assertEquals("highlight yellow 17 17", describe(journals.get(0)));
		assertEquals("highlight red 18 18", describe(journals.get(1)));
		assertEquals("underline null 19 19", describe(journals.get(2)));
		Host.screenshot(app, "highlights");
		assertEquals("yellow red underline", marks("condemn the world") + " " + marks("condemned already") + " " + marks("condemnation"));

		tap("condemn the world"); // the yellow highlight opens the edit bar
		click(R.id.txtEditColors);
		click(R.id.imgGreen);
		onServer(list -> list.get(0).optString("option").equals("green"));
		tap("condemn the world");
		click(R.id.txtRemoveHighlight);
		onServer(list -> list.get(0).optBoolean("deleted"));
		Host.idleUntil(() -> rows().size() == 2, 10000);
	}

	// ---------------------------------------------------------------- the user's hands and eyes

	/** Launches the app, signs a new user up, and goes to the reference as typed in the search box. */
	private void signedInReading(String reference) {
		app = (App) Host.launch();
		Host.signUp(app, "journals" + System.nanoTime() + "@example.com", "secret1");
		app.bibleNavigation.query(reference);
		Host.idleUntil(() -> app.bibleNavigation.scriptureVisible && app.titleView.getText().length() > 0
				&& app.bibleNavigation.scriptureView.getScriptureTextView().getLayout() != null, 20000);
		text = app.bibleNavigation.scriptureView.getScriptureTextView();
	}

	private void tap(String phrase) {
		touch(phrase, 0);
	}

	private void longPress(String phrase) {
		touch(phrase, ViewConfiguration.getLongPressTimeout() + 50);
	}

	/** Puts a finger on the first letter of the phrase, holds it, and lifts it. */
	private void touch(String phrase, long holdMs) {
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

	/** Taps the view with this id where it is shown: in a popup bar, a dialog or the screen. */
	private void click(int id) {
		for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
			View view = WindowManagerGlobal.getInstance().getRootView(name).findViewById(id);
			if (view != null && view.isShown()) {
				view.performClick();
				Host.idle();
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

	/** The user's journals on the server, as read through the app's client, once the condition holds. */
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
		return list;
	}

	private static String describe(JSONObject journal) {
		return journal.optString("category") + " " + journal.optString("option", null) + " "
				+ journal.optInt("start_verse") + " " + journal.optInt("end_verse");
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
