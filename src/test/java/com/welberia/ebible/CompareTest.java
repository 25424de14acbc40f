package com.welberia.ebible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.welberia.ebible.scripture.view.ScriptureEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CompareTest {

	/** Opens Genesis 1 at a verse from the main screen and returns its text view. */
	static ScriptureEditText genesis1(int verse) {
		App app = (App) Host.launch();
		app.findViewById(R.id.skipThisStep).performClick();
		ScriptureLocation location = new ScriptureLocation("KJV", "Genesis", 1);
		location.setVerse(verse);
		app.bibleNavigation.displayScripture(location);
		Host.idleUntil(() -> app.bibleNavigation.scriptureVisible, 20000);
		return app.bibleNavigation.scriptureView.getScriptureTextView();
	}

	/** The limits of a verse's text: [start, end]. */
	static int[] limits(ScriptureEditText text, int verseId) {
		int[] limits = new int[2];
		text.getScripture().findVerseByID(verseId).getContentLimits(limits);
		return limits;
	}

	/** Taps an item of the bar that the selection shows. */
	static void tapInBar(int id) {
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
	}

	/** Picks a translation for a column through its button and SelectTranslationActivity, as the device returns it. */
	static void choose(CompareToolActivity compare, int column, String code) {
		compare.button[column].performClick();
		Activity select = Host.next(5000);
		((ListView) select.findViewById(R.id.selectTranslationListview)).performItemClick(null,
				CustomApplication.getBible().getTranslationPositionByCode(code), 0);
		shadowOf(compare).receiveResult(select.getIntent(), shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
	}

	@Test
	public void aRangeIsComparedAndAColumnTakesAnotherTranslation() {
		ScriptureEditText text = genesis1(26);
		// the user selects verses 26 and 27 (a tap selects verse 26, the end handle is dragged to 27's end)
		text.showControllers(26, limits(text, 1001026)[0], limits(text, 1001027)[1]);
		tapInBar(R.id.txtCompare);
		CompareToolActivity compare = (CompareToolActivity) Host.next(20000);
		assertEquals("Genesis 1:26 - 27", ((TextView) compare.findViewById(R.id.header_title)).getText().toString());
		assertEquals("KJV", compare.button[0].getText().toString());
		assertEquals("WEB", compare.button[1].getText().toString());
		assertTrue(compare.verse[0].getText().toString().matches("And God said, Let us make man .* So God created man .*"));
		assertTrue(compare.verse[1].getText().toString().matches("God said, \"Let's make man .* God created man in his own image.*"));
		choose(compare, 0, "WEB");
		Host.idleUntil(() -> compare.verse[0].getText().toString().startsWith("God said"), 10000);
		Host.screenshot(compare, "compare");
		assertEquals("WEB", compare.button[0].getText().toString());
	}

	@Test
	public void theFourthColumnIsTheLast() {
		ScriptureEditText text = genesis1(1);
		text.onCharacterClicked(limits(text, 1001001)[0]); // a tap on verse 1 selects it
		tapInBar(R.id.txtCompare);
		CompareToolActivity compare = (CompareToolActivity) Host.next(20000);
		assertEquals("Genesis 1:1", ((TextView) compare.findViewById(R.id.header_title)).getText().toString());
		choose(compare, 3, "WEB");
		Host.idleUntil(() -> compare.verse[3].getText().length() > 0, 10000);
		assertEquals("WEB", compare.button[3].getText().toString());
		assertEquals("In the beginning, God created the heavens and the earth. ", compare.verse[3].getText().toString());
		assertEquals("In the beginning God created the heaven and the earth. ", compare.verse[0].getText().toString());
		// there is no fifth column to take a translation
		compare.onActivityResult(4, Activity.RESULT_OK, new Intent().putExtra("SELECTED_TRANSLATIN", "NIV"));
		for (int i = 0; i < 4; i++)
			assertTrue(!compare.button[i].getText().toString().equals("NIV"));
	}
}
