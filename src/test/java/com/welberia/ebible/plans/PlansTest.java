package com.welberia.ebible.plans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welberia.ebible.App;
import com.welberia.ebible.Host;
import com.welberia.ebible.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Jobs 24-27 and S4, S5, S8, S9 (reading plans), from the app's start against the stub server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlansTest {

	/** Launches the app, signs a new user up and opens the reading plans from the action bar. */
	static App app;

	static PlansActivity openPlans(String email) {
		app = (App) Host.launch();
		Host.signUp(app, email, "secret77");
		app.findViewById(R.id.imageViewReadingPlan).performClick();
		return (PlansActivity) Host.next(5000);
	}

	/** Pulls the list down and lets go, as a finger does. */
	static void pull(View view) {
		long t = SystemClock.uptimeMillis();
		float y = 40;
		for (float[] e : new float[][] { { MotionEvent.ACTION_DOWN, y }, { MotionEvent.ACTION_MOVE, y + 50 },
				{ MotionEvent.ACTION_MOVE, y + 300 }, { MotionEvent.ACTION_UP, y + 300 } })
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, (int) e[0], 100, e[1], 0));
	}

	static String shown(ListView list) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView title = list.getChildAt(i).findViewById(R.id.planTitle);
			if (title != null)
				s.append(title.getText()).append('|');
		}
		return s.toString();
	}

	/** Opens the plan with this title from the list and returns it. */
	static Plan open(PlansActivity plans, String title) {
		java.util.ArrayList<Plan> all = plans.adapter.getReadingPlans();
		for (int i = 0; i < all.size(); i++)
			if (all.get(i).title.equals(title)) {
				int pos = i + plans.listView.getHeaderViewsCount();
				plans.listView.performItemClick(plans.listView.getAdapter().getView(pos, null, plans.listView), pos, pos);
				Host.idle();
				return all.get(i);
			}
		throw new AssertionError("no plan " + title + " in " + all);
	}

	/** What the server holds for the signed-in user's subscriptions, asked through the app's own client. */
	static String server() {
		return com.welberia.ebible.httpclients.JsonClient.SendHttpGet(com.welberia.ebible.usertasks.URLMaker.getSubscribedPlansURL());
	}

	@Test
	public void listRefreshOpenDownloadSubscribe() {
		PlansActivity plans = openPlans("plans24@example.com");
		System.out.println("before: " + shown(plans.listView));
		pull(plans.mPullRefreshListView);
		Host.idleUntil(() -> shown(plans.listView).contains("Verse of the Day"), 20000);
		System.out.println("after: " + shown(plans.listView));
		Host.idleUntil(() -> plans.planBitmaps.size() == 3, 20000);
		Host.screenshot(plans, "plans_list");
		open(plans, "Beginnings");
		PlanPreviewScreen preview = plans.planView;
		System.out.println("button: " + preview.buttonState.getText());
		preview.buttonState.performClick();
		Host.idleUntil(() -> preview.buttonState.getText().toString().contains("Subscribe"), 20000);
		System.out.println("rows: " + preview.listView.getAdapter().getCount());
		Host.screenshot(plans, "plan_downloaded");
		preview.buttonState.performClick();
		Host.idleUntil(() -> preview.buttonState.getText().toString().contains("Unsubscribe"), 20000);
		System.out.println("server: " + server());
		Host.screenshot(plans, "plan_subscribed");
		int first = preview.listView.getHeaderViewsCount();
		preview.listView.performItemClick(null, first, first);
		Host.idle();
		Host.idleUntil(() -> app.markReadheckBox.getVisibility() == View.VISIBLE, 20000);
		Host.idleUntil(() -> app.bibleNavigation.scriptureVisible, 20000);
		System.out.println("box: " + app.markReadheckBox.getText() + " finishing " + plans.isFinishing());
		Host.screenshot(app, "plan_reading");
		app.markReadheckBox.performClick();
		Host.idleUntil(() -> app.markReadheckBox.getVisibility() != View.VISIBLE, 20000);
		Host.idleUntil(() -> server().contains("last_sequence_id\":1"), 5000);
		System.out.println("server: " + server());
		app.findViewById(R.id.imageViewReadingPlan).performClick();
		PlansActivity again = (PlansActivity) Host.next(5000);
		System.out.println("again: " + shown(again.listView));
		Host.screenshot(again, "plans_after_read");
		open(again, "Beginnings");
		Host.screenshot(again, "plan_after_read");
		again.planView.buttonState.performClick();
		Host.idleUntil(() -> again.planView.buttonState.getText().toString().contains(" Subscribe "), 20000);
		System.out.println("server: " + server());
	}
}
