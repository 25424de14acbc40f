/*
 * End-to-end Robolectric tests of reading, launched through Host as a user would. They cover KJV
 * from bundled and build-time chapters, page turns and swipes, resuming the last chapter, server
 * translations, guards on paid translations, downloads with version checks, and offline switching.
 * Small helpers chain together to drive the screens: find searches the view tree, tap and tapRow
 * click and then idle, open picks a book, chapter and verse, and waitFor blocks until the
 * requested chapter is shown. connect swaps the device's network and lets the app's poller notice
 * the change. The last tests check the rules underneath directly: reference parsing, chapter
 * stepping, translation access and cache purging.
 */
package com.welberia.ebible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.welberia.ebible.database.ProductsDatabase;
import com.welberia.ebible.database.ScriptureDataBase;
import com.welberia.ebible.scripture.data.Scripture;
import com.welberia.ebible.scripture.data.Translation;
import com.welberia.ebible.scripture.view.ScriptureEditText;
import com.welberia.ebible.usertasks.TaskResults;
import com.welberia.ebible.utils.PhoneStorage;
import com.welberia.ebible.utils.Utils;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Reading, navigation, translations and offline use, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReadingTest {

	/** The app closing, as App.onDestroy closes it: databases, pools and user go, for the next test. */
	@After
	public void closeApp() {
		CustomApplication.releaseAppContext();
	}

	/** The visible text view showing exactly this text, or null. */
	static TextView find(View v, String text) {
		// Only shown views whose text matches exactly count. The search is depth-first, so when
		// two shown views carry the same text, such as "1", the first in child order wins.
		if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString()))
			return (TextView) v;
		// The loop condition tests instanceof on every pass, so a plain view ends the search at
		// once.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			TextView found = find(((ViewGroup) v).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}

	static void tap(Activity activity, String text) {
		Host.idle();
		// Idling before the search lets pending UI work put the target on screen. Idling after the
		// click lets the click's effects run.
		TextView v = find(activity.getWindow().getDecorView(), text);
		assertNotNull("no " + text + " on screen", v);
		v.performClick();
		Host.idle();
	}

	static View row(ListView list, String text) {
		Host.idle();
		// Only rows currently laid out as children are searched, not every adapter item. A row
		// scrolled out of view is not found, and fail then throws.
		for (int i = 0; i < list.getChildCount(); i++)
			if (find(list.getChildAt(i), text) != null)
				return list.getChildAt(i);
		fail("no row " + text);
		return null;
	}

	static void tapRow(ListView list, String text) {
		View row = row(list, text);
		int position = list.getPositionForView(row);
		// The row's own position and id are passed on, as a real tap on the list would pass them
		// to its item click listener.
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		Host.idle();
	}

	static void waitFor(App app, String translation, String title) {
		// This waits up to 20 s for four things at once: no DownloadQueryResultTask in progress, a
		// result present, the result in the asked translation, and the title bar showing the asked
		// title, such as "Gen 2" after a page turn.
		Host.idleUntil(() -> !DownloadQueryResultTask.inProgress && app.bibleNavigation.queryResult != null
				&& translation.equals(app.bibleNavigation.queryResult.getScripture().getTranslation())
				&& title.equals(app.titleView.getText().toString()), 20000);
	}

	static String text(App app) {
		return app.bibleNavigation.scriptureText.toString();
	}

	/** A first start: the login screen, "Skip this step", then Genesis 1:1 picked in the sidebar. */
	static App openGenesisAsGuest() {
		App app = (App) Host.launch();
		// This skips the login screen, so the user continues as a guest.
		app.findViewById(R.id.skipThisStep).performClick();
		return openGenesis(app);
	}

	static App openGenesis(App app) {
		return open(app, "Genesis", "Gen 1");
	}

	/** Chapter 1, verse 1 of the book picked in the sidebar. */
	static App open(App app, String book, String title) {
		app.findViewById(R.id.barAction).performClick();
		app.navigationSelector.buttonBible.performClick();
		tap(app, book);
		tap(app, "1"); // chapter
		tap(app, "1"); // verse
		// A fresh start reads KJV, so open always waits for KJV.
		waitFor(app, "KJV", title);
		return app;
	}

	static void openTranslations(App app) {
		app.findViewById(R.id.barAction).performClick();
		app.navigationSelector.buttonTranslation.performClick();
		Host.idle();
	}

	/** Sets the device's network (null: none) and returns the one before. */
	static NetworkInfo connect(NetworkInfo network) {
		ConnectivityManager cm = (ConnectivityManager) CustomApplication.getAppContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo before = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(network);
		// Running two seconds of the main looper gives the one-second poller at least one pass
		// that sees the new network.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS); // InternetWatcher polls every second
		return before;
	}

	@Test
	public void readsKjvFromAssetsTurnsPagesAndResumesTheLastChapter() {
		App app = openGenesisAsGuest();
		// The first chapter comes from the bundled KJV text, with its full translation name in the
		// header.
		assertTrue(text(app).contains("In the beginning God created the heaven and the earth."));
		assertEquals("King James Version", app.scriptureTranslationView.getText().toString());

		app.findViewById(R.id.imageViewNextPage).performClick();
		waitFor(app, "KJV", "Gen 2");
		assertTrue(text(app).contains("Thus the heavens and the earth were finished"));

		long now = SystemClock.uptimeMillis();
		View page = app.bibleNavigation.scriptureScroller;
		// Five events 10 ms apart at y 300: a down at x 40, moves at 100, 160 and 220, and an up
		// at 280. This rightward swipe turns back from Gen 2 to Gen 1.
		for (int i = 0; i <= 4; i++) // a swipe to the right
			page.dispatchTouchEvent(MotionEvent.obtain(now, now + 10 * i,
					i == 0 ? MotionEvent.ACTION_DOWN : i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 40 + 60 * i, 300, 0));
		waitFor(app, "KJV", "Gen 1");
		Host.screenshot(app, "reading-genesis-1");

		// A second launch must reopen the last chapter read, Gen 1.
		App again = (App) Host.launch();
		waitFor(again, "KJV", "Gen 1");
		assertTrue(text(again).contains("In the beginning God created"));

		toggleHomeScreenSetting(again); // on: the next start shows the home screen, no chapter
		App home = (App) Host.launch();
		assertTrue(home.isHomeScreenVisible());
		// With the home screen on, no chapter location is set.
		assertNull(home.bibleNavigation.mainPageLocation);
		// The setting is turned back off, so the following launch resumes Gen 1 again.
		toggleHomeScreenSetting(home);
		waitFor((App) Host.launch(), "KJV", "Gen 1");
	}

	/** Offline with no chapter open yet, the app turns to the one translation on the device. */
	@Test
	public void goesOfflineBeforeAnyChapterIsOpen() {
		App app = (App) Host.launch();
		app.findViewById(R.id.skipThisStep).performClick();
		// No chapter has been opened yet when the network is dropped.
		assertNull(app.bibleNavigation.mainPageLocation);
		openTranslations(app);
		tapRow(app.translationPane, "WEB");
		connect(null);
		// WEB was picked, but going offline switches the user to KJV, the one translation on the
		// device.
		assertEquals("KJV", app.user.translation);
	}

	/** Exodus is not in src/main/assets: the build writes it from Debian's bible-kjv. */
	@Test
	public void readsKjvChaptersMadeAtBuildTime() {
		App app = (App) Host.launch();
		app.findViewById(R.id.skipThisStep).performClick();
		open(app, "Exodus", "Ex 1");
		// A chapter made at build time begins with the book name and chapter number in capitals.
		assertTrue(text(app).startsWith("EXODUS 1"));
		assertTrue(text(app).contains("Now these are the names of the children of Israel"));

		app.findViewById(R.id.imageViewNextPage).performClick();
		waitFor(app, "KJV", "Ex 2");
		assertTrue(text(app).contains("And there went a man of the house of Levi"));
	}

	static void toggleHomeScreenSetting(App app) {
		app.findViewById(R.id.imageViewSettingsIcon).performClick();
		app.findViewById(R.id.rowHomeScreenVisible).performClick();
		Host.idle();
	}

	@Test
	public void readsAnotherTranslationFromTheServerCachesAheadAndGuardsSupporterTranslations() {
		App app = openGenesisAsGuest();
		openTranslations(app);
		tapRow(app.translationPane, "WEB");
		waitFor(app, "WEB", "Gen 1");
		assertTrue(text(app).contains("In the beginning, God created the heavens and the earth."));
		assertEquals("World English Bible", app.scriptureTranslationView.getText().toString());
		// Reading WEB Genesis 1 also caches Genesis 2 ahead of time. The wait fails after 10 s if
		// that never happens.
		Host.idleUntil(() -> ScriptureDataBase.getInstance().existInCache("WEB", "Genesis", 2), 10000);

		openTranslations(app);
		tapRow(app.translationPane, "NIV");
		// A guest picking NIV gets the account dialog and keeps reading WEB.
		assertEquals("Free Account Required", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals("WEB", app.user.translation);
		// The address differs on every run, so each sign-up uses a new account.
		Host.signUp(app, "reading" + System.nanoTime() + "@example.com", "shepherd23"); // signed in, not a supporter: the purchase screen
		openTranslations(app);
		tapRow(app.translationPane, "NIV");
		// A signed-in user who is not a supporter sees panel child 1, the purchase screen, for
		// NIV. The translation being read does not change.
		assertEquals(1, app.navigationPanel.getDisplayedChild());
		assertEquals("NIV", ((TextView) app.findViewById(R.id.translationCode)).getText().toString());
		assertEquals("WEB", app.user.translation);

		NetworkInfo network = connect(null); // only KJV is on the device: the app switches to it
		assertEquals(App.APP_MODE_OFFLINE, App.applicationMode);
		waitFor(app, "KJV", "Gen 1");
		int web = CustomApplication.getBible().getTranslationPositionByCode("WEB");
		// Offline, the WEB row is disabled in the translation list.
		assertFalse(app.translationPane.getAdapter().isEnabled(web));
		connect(network);
		// Restoring the saved network puts the app back online and enables the WEB row again.
		assertEquals(App.APP_MODE_ONLINE, App.applicationMode);
		assertTrue(app.translationPane.getAdapter().isEnabled(web));
	}

	@Test
	public void downloadsATranslationUpdatesItAndReadsItOffline() throws Exception {
		App app = (App) Host.launch();
		// This user is logged in as a supporter, whose account may download translations.
		Host.logIn(app, "supporter@example.com", "shepherd23");
		openGenesis(app);
		openTranslations(app);
		row(app.translationPane, "WEB").findViewById(R.id.downloadTranslation).performClick();
		Host.idle();
		app.findViewById(R.id.downloadButton).performClick();
		// The download counts as done only when three things hold: the products database marks WEB
		// offline, its storage path exists, and the version file is present.
		Host.idleUntil(() -> ProductsDatabase.getInstance().isOfflineTranslation("WEB")
				&& PhoneStorage.getTranslationPath("WEB") != null
				&& new File(PhoneStorage.getTranslationPath("WEB"), "version").exists(), 30000);
		File versionFile = new File(PhoneStorage.getTranslationPath("WEB"), "version");
		assertEquals(1, new JSONObject(Files.readString(versionFile.toPath())).getJSONObject("bible_version").getInt("major_version"));

		// the same version on the server: picking it reads the files and downloads nothing
		File john = new File(PhoneStorage.getTranslationPath("WEB"), "john/3.json");
		// Deleting one chapter file shows whether picking WEB downloads again: a download would
		// bring the file back.
		assertTrue(john.delete());
		app.findViewById(R.id.backToTranslations).performClick();
		tapRow(app.translationPane, "WEB");
		waitFor(app, "WEB", "Gen 1");
		// Queued background work must finish first, or the file's absence would prove nothing.
		afterBackgroundJobs();
		assertFalse(john.exists());

		// an older version on the device: picking it downloads the new one
		try (FileWriter w = new FileWriter(versionFile)) {
			// Version 0.9 is older than the server's 1, so picking WEB must download the full set
			// again. The test waits until major version 1 is back and the deleted chapter returns.
			w.write("{\"bible_version\":{\"major_version\":0,\"minor_version\":9}}");
		}
		openTranslations(app);
		tapRow(app.translationPane, "WEB");
		Host.idleUntil(() -> {
			try {
				return Files.readString(versionFile.toPath()).contains("\"major_version\":1");
			} catch (Exception e) {
				return false;
			}
		}, 30000);
		assertTrue(john.exists());

		// offline on NIV, with KJV and WEB on the device: the app asks which one to read
		openTranslations(app);
		tapRow(app.translationPane, "NIV");
		assertEquals("NIV", app.user.translation);
		// The NIV chapter must finish loading before going offline, so the switch acts on a
		// settled page.
		Host.idleUntil(() -> !DownloadQueryResultTask.inProgress, 20000);
		connect(null);
		Activity selector = Host.next(10000);
		// NIV is not on the device, but KJV and WEB are, so the app asks which one to read.
		assertTrue(selector instanceof SelectOfflieTranslationActivity);
		tapRow((ListView) selector.findViewById(R.id.selectOfflineTranslationListview), "WEB");
		// Robolectric does not pass the selector's result back by itself. The result code and
		// intent are handed to App here.
		shadowOf(app).receiveResult(selector.getIntent(), shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
		waitFor(app, "WEB", "Gen 1");
		assertTrue(text(app).contains("In the beginning, God created the heavens and the earth."));
	}

	/** Waits until the serial background pool, then the AsyncTasks, have run what was queued before. */
	static void afterBackgroundJobs() throws Exception {
		// The no-op job's future completes only after the jobs already in the pool ahead of it.
		// Waiting on it, with a 20 s limit, drains that queue.
		CustomApplication.getBackgroundThreadPool().submit(() -> new TaskResults<Void>()).get(20, TimeUnit.SECONDS);
		Host.idle();
		CountDownLatch done = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs tasks in order, so the countdown runs only after earlier queued
		// AsyncTasks finish.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		assertTrue(done.await(20, TimeUnit.SECONDS));
	}

	/** The message window that a footnote or cross-reference marker opens. */
	static TextView message(ScriptureEditText page) {
		// The message window is a private field of the text view, so it is read by reflection.
		return ((View) ReflectionHelpers.getField(page, "mMessageWindow")).findViewById(R.id.txtMessage);
	}

	@Test
	public void showsFootnotesAndFollowsCrossReferences() {
		App app = openGenesisAsGuest();
		ScriptureEditText page = app.bibleNavigation.scriptureView.getScriptureTextView();
		String shown = page.getText().toString();

		// "a firmament " is 12 characters long, so the offset lands on the footnote marker "1"
		// that follows it.
		assertTrue(page.onIsFootNoteOrCrossRefClicked(shown.indexOf("a firmament 1") + 12));
		assertEquals("Footnote:\nHeb. expansion.", message(page).getText().toString());

		// "he them. " is 9 characters long, so the offset lands on the cross-reference marker "a".
		assertTrue(page.onIsFootNoteOrCrossRefClicked(shown.indexOf("he them. a") + 9));
		TextView message = message(page);
		assertEquals("Cross References\nGenesis 2:7\nGenesis 2:21-22", message.getText().toString());
		Spanned links = (Spanned) message.getText();
		// The first link is Genesis 2:7. Following it opens Gen 2 at verse 7.
		links.getSpans(0, links.length(), ClickableSpan.class)[0].onClick(message);
		waitFor(app, "KJV", "Gen 2");
		assertEquals(Integer.valueOf(7), app.bibleNavigation.mainPageLocation.getVerse());
	}

	@Test
	public void handlesTheAppsBroadcastsOnceAfterPauseAndResume() {
		App app = openGenesisAsGuest();
		Instrumentation instrumentation = ReflectionHelpers.getField(app, "mInstrumentation");
		// A pause followed by a resume must leave exactly one handler for each broadcast. The test
		// checks this with one toast and one showing dialog.
		instrumentation.callActivityOnPause(app);
		instrumentation.callActivityOnResume(app);

		Utils.sendToastMessage("hello");
		ScriptureLocation location = new ScriptureLocation("KJV", "Genesis", 2);
		location.setVerse(4);
		Utils.sendShowScriptureBroadcast(location);
		waitFor(app, "KJV", "Gen 2");
		assertEquals(1, ShadowToast.shownToastCount());
		Utils.sendAlertBroadcast("Title", "Message");
		Host.idle();
		assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing()).count());
	}

	// The rules these jobs rest on.

	@Test
	public void parsesReferences() {
		Bible bible = CustomApplication.getBible();
		// Book names are matched without regard to case, and a space can separate chapter and
		// verse.
		ScriptureLocation l = bible.parse(Bible.PROTESTANT, "john 3:16");
		assertEquals("John 3:16", l.getBook() + " " + l.getChapter() + ":" + l.getVerse());
		l = bible.parse(Bible.PROTESTANT, "1 John 4 8");
		assertEquals("1 John 4:8", l.getBook() + " " + l.getChapter() + ":" + l.getVerse());
		l = bible.parse(Bible.PROTESTANT, "Gen 2");
		assertEquals("Genesis 2", l.getBook() + " " + l.getChapter());
		// A book name alone parses with no chapter. Text naming no book parses to null.
		assertNull(bible.parse(Bible.PROTESTANT, "Song of Solomon").getChapter());
		assertNull(bible.parse(Bible.PROTESTANT, "love your neighbour"));
	}

	@Test
	public void stepsToTheNextAndPreviousChapterAcrossBooks() {
		// Stepping crosses book boundaries, from Malachi 4 to Matthew 1 and back. It returns null
		// before Genesis 1 and after Revelation 22.
		assertEquals("KJV Matthew 1", new ScriptureLocation("KJV", "Malachi", 4).nextPage().toString());
		assertEquals("KJV Malachi 4", new ScriptureLocation("KJV", "Matthew", 1).previousPage().toString());
		assertEquals("KJV Genesis 2", new ScriptureLocation("KJV", "Genesis", 1).nextPage().toString());
		assertNull(new ScriptureLocation("KJV", "Genesis", 1).previousPage());
		assertNull(new ScriptureLocation("KJV", "Revelation", 22).nextPage());
	}

	@Test
	public void decidesWhichTranslationsAreAccessibleOnlineAndOffline() {
		// The default translation product and an unbought NIV in the bible category are stored
		// first. Access is then checked for a guest, online and offline.
		ProductsDatabase.getInstance().insertProduct(Bible.getDefaultTranslationProduct());
		Product niv = new Product();
		niv.mCategory = "bible";
		niv.mName = "NIV";
		ProductsDatabase.getInstance().insertProduct(niv);
		App.applicationMode = App.APP_MODE_ONLINE;
		// Online, a guest can read WEB and KJV, but not the unbought NIV.
		assertFalse(Translation.isTranslationAccessible("NIV")); // a guest, not bought
		assertTrue(Translation.isTranslationAccessible("WEB"));
		assertTrue(Translation.isTranslationAccessible("KJV"));
		App.applicationMode = App.APP_MODE_OFFLINE;
		// Offline, only KJV, the translation kept on the device, is accessible.
		assertTrue(Translation.isTranslationAccessible("KJV"));
		assertFalse(Translation.isTranslationAccessible("NIV"));
		assertFalse(Translation.isTranslationAccessible("WEB"));
	}

	@Test
	public void purgesCachedChaptersNotReadFor30Days() throws Exception {
		ScriptureDataBase cache = ScriptureDataBase.getInstance();
		for (int chapter : new int[] { 1, 2 }) {
			Scripture s = new Scripture("WEB", "John", chapter);
			s.setVerses(new org.json.JSONArray("[{\"verse\":1,\"verse_id\":43001001,\"section_id\":1,\"section_title\":\"\",\"paragraph\":1,\"content\":\"In the beginning was the Word\"}]"));
			s.setXRefs(new JSONObject());
			s.setFootNotes(new JSONObject());
			// Chapter 1 was last read 31 days ago and chapter 2 29 days ago. Only chapter 1 is
			// past the 30-day limit.
			s.setAccessDate(System.currentTimeMillis() - Duration.ofDays(chapter == 1 ? 31 : 29).toMillis());
			cache.insertToCache(s);
		}
		// Repopulating the cache drops the chapter not read for more than 30 days and keeps the
		// other.
		cache.populateCacheFromDB(null);
		assertFalse(cache.existInCache("WEB", "John", 1));
		assertTrue(cache.existInCache("WEB", "John", 2));
	}
}
