package com.welberia.ebible.plans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.welberia.ebible.App;
import com.welberia.ebible.CustomApplication;
import com.welberia.ebible.Host;
import com.welberia.ebible.R;
import com.welberia.ebible.database.PlansDatabase;
import com.welberia.ebible.httpclients.JsonClient;
import com.welberia.ebible.notification.NotificationService;
import com.welberia.ebible.usertasks.URLMaker;
import com.welberia.ebible.utils.Utils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Reading plans, from the app's start against the stub server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlansTest {

	static App app;

	/** A process starts with no plans database open, no plan engine and no plan read; a Robolectric test's statics outlive the last test. */
	@Before
	public void freshProcess() throws Exception {
		PlansDatabase.releaseObject();
		for (String name : new String[] { "instance", "mHandler" }) {
			Field field = PlanSyncEngine.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
		PlanSyncEngine.getInstance(); // as CustomApplication.onCreate makes it, on the main thread
		CustomApplication.setUserReadingPlanStatus(false);
	}

	/** Launches the app, signs a new user up, opens the reading plans from the action bar and pulls the list. */
	static PlansActivity openPlans(String email) {
		app = (App) Host.launch();
		Host.signUp(app, email, "secret77");
		app.findViewById(R.id.imageViewReadingPlan).performClick();
		PlansActivity plans = (PlansActivity) Host.next(5000);
		pull(plans);
		return plans;
	}

	/** Pulls the list down and lets go, as a finger does, and waits until the refresh is over. */
	static void pull(PlansActivity plans) {
		long t = SystemClock.uptimeMillis();
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 40 }, { MotionEvent.ACTION_MOVE, 90 },
				{ MotionEvent.ACTION_MOVE, 340 }, { MotionEvent.ACTION_UP, 340 } })
			plans.mPullRefreshListView.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 100, e[1], 0));
		TextView header = (TextView) ((ViewGroup) plans.listView.getAdapter().getView(0, null, plans.listView)).getChildAt(0);
		assertEquals("Refreshing...", header.getText().toString());
		Host.idleUntil(() -> header.getVisibility() != View.VISIBLE, 20000);
	}

	static String titles(ListView list) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView title = list.getChildAt(i).findViewById(R.id.planTitle);
			if (title != null && title.isShown())
				s.append(title.getText()).append('|');
		}
		return s.toString();
	}

	/** Taps a row of a list. */
	static void tap(ListView list, int row) {
		int pos = row + list.getHeaderViewsCount();
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
		Host.idle();
	}

	/** Opens the plan with this title, downloads its details and subscribes. */
	static PlanPreviewScreen subscribe(PlansActivity plans, String title) {
		ArrayList<Plan> all = plans.adapter.getReadingPlans();
		int row = 0;
		while (!all.get(row).title.equals(title))
			row++;
		tap(plans.listView, row);
		PlanPreviewScreen preview = plans.planView;
		assertEquals("Download", button(preview));
		preview.buttonState.performClick();
		Host.idleUntil(() -> button(preview).equals("Subscribe"), 20000);
		preview.buttonState.performClick();
		Host.idleUntil(() -> button(preview).equals("Unsubscribe"), 20000);
		return preview;
	}

	static String button(PlanPreviewScreen preview) {
		return preview.buttonState.getText().toString().trim();
	}

	/** The signed-in user's subscriptions on the server, asked through the app's own client. */
	static String server() {
		return JsonClient.SendHttpGet(URLMaker.getSubscribedPlansURL());
	}

	/** Turns the network off or on, with the system's connectivity broadcast. */
	static void network(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Host.idle();
	}

	static boolean downloadServiceStopped() {
		for (Intent stopped; (stopped = shadowOf(app.getApplication()).getNextStoppedService()) != null;)
			if (stopped.getComponent().getClassName().equals(BackgroundDownloadingService.class.getName()))
				return true;
		return false;
	}

	@Test
	public void pullingTheListDownloadsThePlansAndTheirImages() {
		PlansActivity plans = openPlans("plans-list@example.com");
		String[] shown = titles(plans.listView).split("\\|");
		Arrays.sort(shown);
		assertEquals("[Beginnings, The Lord Is My Shepherd, Verse of the Day]", Arrays.toString(shown));
		Host.idleUntil(() -> plans.planBitmaps.size() == 3, 20000);
		Host.screenshot(plans, "plans_list");
	}

	@Test
	public void aPlanIsDownloadedSubscribedUnsubscribedAndShownCompleted() {
		PlansActivity plans = openPlans("plans-details@example.com");
		PlanPreviewScreen preview = subscribe(plans, "Beginnings");
		assertEquals(5, preview.listView.getAdapter().getCount()); // four readings under the pull header
		assertTrue(server(), server().contains("\"plan_id\":2,\"status\":\"active\""));
		preview.buttonState.performClick();
		Host.idleUntil(() -> button(preview).equals("Subscribe"), 20000);
		assertEquals("[]", server().trim());
		// subscribed again and every reading marked on another device: the list shows it completed
		preview.buttonState.performClick();
		Host.idleUntil(() -> button(preview).equals("Unsubscribe"), 20000);
		int subscription = PlansDatabase.getInstance().getPlanById(2).subscription_id;
		for (int sequence = 1; sequence <= 4; sequence++)
			JsonClient.SendHttpGet(URLMaker.getMarkReadURL(subscription, sequence), false);
		plans.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		pull(plans);
		tap(plans.listView, 3);
		TextView count = preview.listView.getChildAt(preview.listView.getHeaderViewsCount()).findViewById(R.id.planCompletedCount);
		assertEquals("1 times", count.getText().toString());
		Host.screenshot(plans, "plans_completed");
	}

	@Test
	public void readingThePlansFirstItemAndLeavingItMarksItRead() {
		PlansActivity plans = openPlans("plans-read@example.com");
		PlanPreviewScreen preview = subscribe(plans, "Beginnings");
		tap(preview.listView, 0);
		Host.idleUntil(() -> app.bibleNavigation.scriptureVisible && app.markReadheckBox.isShown(), 20000);
		assertEquals("Genesis 1:1 - 1:31", app.markReadheckBox.getText().toString());
		// the reader goes from the plan's reading to another one: the app asks about the one left
		app.findViewById(R.id.imageViewReadingPlan).performClick();
		PlansActivity back = (PlansActivity) Host.next(5000);
		tap(back.listView, 0);
		tap(back.planView.listView, 1);
		Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& "Reading Plan".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()), 20000);
		Host.screenshot(app, "plan_left");
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.readingMarkAsRead).performClick();
		Host.idleUntil(() -> !app.markReadheckBox.isShown(), 20000);
		Host.idleUntil(() -> server().contains("\"last_sequence_id\":1"), 20000);
		app.findViewById(R.id.imageViewReadingPlan).performClick();
		PlansActivity again = (PlansActivity) Host.next(5000);
		tap(again.listView, 0);
		assertEquals("1 of 4 (25%)", again.planView.planPreviewSuggestedLength.getText().toString());
		Host.screenshot(again, "plan_read");
	}

	/**
	 * What is done offline waits; the network's return replays the subscription before the reading (which
	 * needs the server's subscription id), while the closed app's download service waits for the sync to end.
	 */
	@Test
	public void offlineSubscribeAndReadReachTheServerWhenTheNetworkReturns() {
		PlansActivity plans = openPlans("plans-offline@example.com");
		ArrayList<Plan> all = plans.adapter.getReadingPlans();
		tap(plans.listView, all.indexOf(PlansDatabase.getInstance().getPlanById(3)));
		PlanPreviewScreen preview = plans.planView;
		preview.buttonState.performClick();
		Host.idleUntil(() -> button(preview).equals("Subscribe"), 20000);
		network(false);
		preview.buttonState.performClick();
		Host.idleUntil(() -> button(preview).equals("Unsubscribe"), 20000);
		assertTrue(ShadowToast.showedToast("The subscriptions of the 'The Lord Is My Shepherd' didn't pass"));
		tap(preview.listView, 0);
		Host.idleUntil(() -> app.markReadheckBox.isShown(), 20000);
		app.markReadheckBox.performClick();
		Host.idleUntil(() -> !app.markReadheckBox.isShown(), 20000);
		assertEquals(1, PlansDatabase.getInstance().getPendingPlans().size());
		assertEquals(1, PlansDatabase.getInstance().getPendingPlanDetails().size());
		network(true);
		// the app is closed at once; the download service keeps the process until the sync is done
		Instrumentation instrumentation = ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
		instrumentation.callActivityOnPause(app);
		instrumentation.callActivityOnStop(app);
		instrumentation.callActivityOnDestroy(app);
		assertFalse(downloadServiceStopped());
		Host.idleUntil(PlansTest::downloadServiceStopped, 20000);
		assertTrue(!PlanSyncEngine.getInstance().isSyncRunning() && !PlansDatabase.getInstance().isAnyPendingTask());
		assertTrue(server(), server().contains("\"plan_id\":3,\"status\":\"active\",\"subscription_id\":"));
		assertTrue(server(), server().contains("\"last_sequence_id\":1"));
	}

	/** The reminder set in Settings posts the day's verse; tapping it opens the reading. */
	@Test
	public void theDailyReminderShowsTheDaysVerseAndOpensIt() {
		PlansActivity plans = openPlans("plans-reminder@example.com");
		subscribe(plans, "Verse of the Day");
		plans.onBackPressed();
		Calendar later = Calendar.getInstance();
		later.add(Calendar.MINUTE, 60);
		remindAt(later).run(); // the time comes
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Host.idleUntil(() -> shadowOf(manager).getAllNotifications().size() == 1, 10000);
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		PlanDetails today = PlansDatabase.getInstance().getDailyVersesPlanDetails(1, Utils.getRunNowString()).getPlanPreview();
		String verse = today.start_book + " " + today.start_chapter + ":" + today.start_verse;
		assertTrue(notification.extras.toString(), notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString()
				.startsWith("Your reading plan is ready: " + verse + " " + verse + " "));
		Host.start(shadowOf(notification.contentIntent).getSavedIntent());
		App opened = (App) Host.next(5000);
		Host.idleUntil(() -> opened.bibleNavigation.scriptureVisible, 20000);
		assertEquals(today.start_book, opened.bibleNavigation.mainPageLocation.getBook());
		assertEquals(today.start_chapter, opened.bibleNavigation.mainPageLocation.getChapter().intValue());
		assertEquals(today.start_verse, opened.bibleNavigation.mainPageLocation.getVerse().intValue());
		Host.screenshot(opened, "reminder_opened");
	}

	/** The reminder is scheduled for the next time of day chosen: later today, or else tomorrow. */
	@Test
	public void theDailyReminderIsScheduledForTheNextChosenTime() {
		PlansActivity plans = openPlans("plans-schedule@example.com");
		subscribe(plans, "Verse of the Day");
		plans.onBackPressed();
		Calendar later = Calendar.getInstance();
		later.add(Calendar.MINUTE, 60);
		assertEquals(later.getTimeInMillis() / 60000 * 60000, firstRun(remindAt(later)));
		Calendar earlier = Calendar.getInstance();
		earlier.add(Calendar.MINUTE, -60);
		TimerTask task = remindAt(earlier);
		earlier.add(Calendar.DATE, 1);
		assertEquals(earlier.getTimeInMillis() / 60000 * 60000, firstRun(task));
	}

	/** Sets the reminder's hour and minute in Settings and taps OK; the device then binds the service. Returns the task it scheduled. */
	static TimerTask remindAt(Calendar at) {
		if (app.settingsScreen == null || app.settingsScreen.getVisibility() != View.VISIBLE)
			app.findViewById(R.id.imageViewSettingsIcon).performClick();
		app.settingsScreen.rowNotification.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		TimePicker picker = dialog.findViewById(R.id.timePicker);
		picker.setHour(at.get(Calendar.HOUR_OF_DAY));
		picker.setMinute(at.get(Calendar.MINUTE));
		dialog.findViewById(R.id.buttonOk).performClick();
		Intent bind;
		while (!(bind = shadowOf(app).getNextStartedService()).getComponent().getClassName().equals(NotificationService.class.getName()))
			;
		Robolectric.buildService(NotificationService.class, bind).create().bind();
		return ReflectionHelpers.getStaticField(NotificationService.class, "mTaskNotification");
	}

	/** A daily task not yet run reports as its last run time its first run less the one-day period. */
	static long firstRun(TimerTask task) {
		return task.scheduledExecutionTime() + TimeUnit.DAYS.toMillis(1);
	}
}
