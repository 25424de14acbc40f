/*
 * Robolectric tests for the questions readers post about verses, run against Genesis 1 as opened
 * by CompareTest.genesis1. Each test first waits for QuestionsDatabase to record an update date
 * for the chapter's verse range. After that, it works through the question icon's popup, the Copy
 * action on a selected verse, the refresh icon, ChapterQuestionsTask's ten-minute refetch rule and
 * the news icon. Every link the app follows is read back as an ACTION_VIEW intent started on the
 * shadow application.
 */
package com.welberia.ebible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import com.welberia.ebible.database.QuestionsDatabase;
import com.welberia.ebible.scripture.view.QuestionsView;
import com.welberia.ebible.scripture.view.ScriptureEditText;
import com.welberia.ebible.usertasks.ChapterQuestionsTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuestionsTest {

	/**
	 * The shadow keeps the activities started so far in a queue, so the URL checks read back the
	 * pages in the order the clicks opened them.
	 */
	static final ShadowApplication device = shadowOf(RuntimeEnvironment.getApplication());

	/** The page the browser is started at. */
	static String browsed() {
		// Each call takes the oldest started intent not yet read. Two clicks therefore need two
		// calls, in click order.
		Intent intent = device.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		return intent.getDataString();
	}

	static String stamp() {
		// This is the last update date over verse ids 1001001 to 1001031, the range
		// ChapterQuestionsTask is given for Genesis 1. It stays null until questions for that
		// range are stored, which is why the tests wait on it.
		return QuestionsDatabase.getInstance().lastUpdateDateForRange(1001001, 1001031);
	}

	@Test
	public void aQuestionIconListsItsQuestionsThatOpenInTheBrowser() {
		ScriptureEditText text = CompareTest.genesis1(1);
		App app = (App) text.getContext();
		Host.idleUntil(() -> stamp() != null, 10000);
		Host.idle();
		Host.screenshot(app, "questions");
		// the user taps the question icon beside verse 1
		int y = text.getLayout().getLineTop(text.getLineForOffset(CompareTest.limits(text, 1001001)[0])) + text.getExtendedPaddingTop() + 2;
		// Child 2 of the text's parent is taken as the column of question icons drawn beside the
		// verses.
		QuestionsView icons = (QuestionsView) ((ViewGroup) text.getParent()).getChildAt(2);
		// A down and an up at x 5. The y value is the top of verse 1's first line plus the padding
		// plus 2 pixels, so the tap falls inside verse 1's row.
		icons.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
		icons.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, y, 0));
		Host.idle();
		ListView list = device.getLatestPopupWindow().getContentView().findViewById(R.id.noteListViewId);
		// The list has two rows: the single question on verse 1, then the row for asking a new
		// one.
		assertEquals(2, list.getAdapter().getCount());
		View question = list.getAdapter().getView(0, null, list), ask = list.getAdapter().getView(1, null, list);
		assertEquals("What does \"in the beginning\" refer to?", ((TextView) question.findViewById(R.id.noteTitleId)).getText().toString());
		question.performClick();
		assertEquals("https://reader-app.example/questions/101", browsed());
		ask.performClick();
		assertEquals("https://reader-app.example/questions/new", browsed());
		// "Copy" on a selected verse asks about that verse
		text.onCharacterClicked(CompareTest.limits(text, 1001001)[0]);
		// With verse 1 selected, Copy opens the new-question page carrying that verse as both
		// start and end id.
		CompareTest.tapInBar(R.id.txtCopy);
		assertEquals("https://reader-app.example/questions/new?start_verse_id=1001001&end_verse_id=1001001", browsed());
		// the refresh icon reloads them at once, behind a wait dialog
		String before = stamp();
		// The refresh click shows a wait dialog at once. The test waits for it to close, then
		// expects a new update date.
		app.refreshIcon.performClick();
		Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait.isShowing());
		Host.idleUntil(() -> !wait.isShowing(), 10000);
		assertNotEquals(before, stamp());
	}

	@Test
	public void questionsAreFetchedOncePerTenMinutesUnlessForced() throws Exception {
		ScriptureEditText text = CompareTest.genesis1(1);
		App app = (App) text.getContext();
		Host.idleUntil(() -> stamp() != null, 10000);
		String first = stamp();
		// The pause makes any fetch during this test store an update date that differs from the
		// first one.
		Thread.sleep(5);
		ChapterQuestionsTask task = new ChapterQuestionsTask(1001001, 1001031, "Genesis", 1, app.bibleNavigation.new UpdateQuestionssRunnable());
		task.call(); // shown again within ten minutes: not fetched
		assertEquals(first, stamp());
		// eleven minutes later
		QuestionsDatabase db = QuestionsDatabase.getInstance();
		for (Question q : db.getQuestionsForRange(1001001, 1001031)) {
			// Each question's update date is moved back eleven minutes, past the ten-minute
			// window. The same task call must then fetch again and change the stamp.
			q.last_updated_date = new SimpleDateFormat("yyyyMMddHHmmssSS").format(new Date(System.currentTimeMillis() - 11 * 60 * 1000));
			db.updateQuestion(q);
		}
		String old = stamp();
		task.call();
		assertNotEquals(old, stamp());
	}

	@Test
	public void theNewsIconOpensTheServersHomePage() {
		App app = (App) CompareTest.genesis1(1).getContext();
		// The news icon must be visible before it is clicked.
		assertEquals(View.VISIBLE, app.newsFeedIcon.getVisibility());
		app.newsFeedIcon.performClick();
		assertEquals("https://reader-app.example", browsed());
	}
}
