/*
 * Plays a new user's first run end to end under Robolectric. It launches the app, skips the login,
 * picks Genesis chapter 1 from the sidebar's Bible tab and opens it. It then checks the main
 * screen's title, translation and opening verse. Screenshots are taken of the sidebar and the main
 * screen along the way.
 */
package com.welberia.ebible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode lets the screenshots render real pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	@Test
	public void aNewUserSkipsTheLoginAndReadsGenesis1() {
		App app = (App) Host.launch();
		app.findViewById(R.id.skipThisStep).performClick();
		// The user taps the title in the action bar for the sidebar, its Bible tab, the book Genesis,
		// chapter 1 and the page icon that opens it.
		app.findViewById(R.id.barAction).performClick();
		app.findViewById(R.id.buttonBible).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the sidebar slides in and is laid out
		// The book list's first child is expected to be Genesis; the assert below confirms it
		// before tapping.
		LinearLayout genesis = (LinearLayout) ((BookListView) app.findViewById(R.id.listViewBibleBooks)).getChildAt(0);
		TextView book = genesis.findViewById(R.id.textViewBookName);
		assertEquals("Genesis", book.getText().toString());
		book.performClick();
		// Tapping the book expands a chapter grid as its second child. Row 1, cell 1 of that grid
		// holds chapter "1", while row 0 and cell 0 hold something else.
		TextView chapter1 = (TextView) ((TableRow) ((TableLayout) genesis.getChildAt(1)).getChildAt(1)).getChildAt(1);
		assertEquals("1", chapter1.getText().toString());
		chapter1.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Host.screenshot(app, "sidebar");
		((TableRow) ((TableLayout) genesis.getChildAt(1)).getChildAt(2)).getChildAt(0).performClick();
		// The chapter loads asynchronously; scriptureVisible turning true marks the text as shown,
		// within 20000 ms.
		Host.idleUntil(() -> app.bibleNavigation.scriptureVisible, 20000);
		Host.screenshot(app, "main");
		String title = app.titleView.getText().toString(), translation = app.scriptureTranslationView.getText().toString();
		String text = app.bibleNavigation.scriptureView.getScriptureTextView().getText().toString();
		// Logs the main screen's state for the test output: the title, the translation and the
		// first sentence with its whitespace collapsed.
		System.out.println("Main screen: " + title + " | " + translation + " | " + text.substring(0, text.indexOf('.') + 1).replaceAll("\\s+", " "));
		assertEquals("Gen 1", title);
		assertEquals("King James Version", translation);
		// The full text is passed as the message, so a failure shows what was loaded instead.
		assertTrue(text, text.contains("In the beginning God created the heaven and the earth."));
	}
}
