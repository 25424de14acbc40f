/*
 * Pushes locally pending reading-plan subscriptions and unsubscriptions to the server one plan at
 * a time, pausing before each request. call feeds each plan from PlansDatabase to
 * executeSingleTask, which sends the request, updates and saves the plan, and posts message 104 to
 * the sync handler. The constructor raises PlanSyncEngine's sync task count, and call lowers it
 * after the loop.
 */
package com.welberia.ebible.usertasks;

import android.os.Handler;

import com.welberia.ebible.database.PlansDatabase;
import com.welberia.ebible.httpclients.JsonClient;
import com.welberia.ebible.plans.Plan;
import com.welberia.ebible.plans.PlanSyncEngine;

import java.util.ArrayList;

import org.json.JSONObject;

public class SyncOfflineSubscriptions extends Task {
	TaskResults<Boolean> result = null;
	int millisecondBetweenProcesses = 0; // pause between server requests

	/**
	 * The error code starts as SUCCESS, and call only ever overwrites it with ERROR, so one failed
	 * plan makes the whole run fail.
	 */
	public SyncOfflineSubscriptions(Runnable runnable, int millisecondBetweenProcesses) {
		this.millisecondBetweenProcesses = millisecondBetweenProcesses;
		result = new TaskResults<Boolean>();
		result.setTaskType(TaskConstants.OFFLINE_SUBSCRIPTIONS_SYNCHRONIZATION);
		result.setRunnable(runnable);
		result.setErrorCode(TaskResults.SUCCESS);

		PlanSyncEngine.getInstance().increaseSyncTaskCount();
	}

	/**
	 * Compute a result, or throws an exception if unable to do so.
	 *
	 * @return computed result
	 * @throws Exception
	 *             if unable to compute a result
	 */
	public TaskResults<?> call() throws Exception {
		// Sync offline subscriptions
		ArrayList<Plan> arrPlans = PlansDatabase.getInstance()
				.getPendingPlans();
		// Plans that are subscribed or completed offline are sent as subscribes by plan id; all
		// others are sent as unsubscribes by prev_subscription_id.
		for (Plan plan : arrPlans) {
			try {
				Thread.sleep(millisecondBetweenProcesses);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Run the subscriptions process
			if (executeSingleTask(plan,
					plan.prev_subscription_id,
					plan.isPlanSubscribed() || plan.isPlanCompletedOffline(),
					PlanSyncEngine.getHandler()))
				PlanSyncEngine.getInstance().runNextUpdateWithoutChecking();
			else
				result.setErrorCode(TaskResults.ERROR);

		}
		PlanSyncEngine.getInstance().decreaseSyncTaskCount();
		
		return result;
	}

	private boolean executeSingleTask(Plan plan,
			int subscribe_id, boolean subscribe, Handler handler) {
		boolean succeeded = true;
		// After this line the old value survives only in subscribe_id, which the null-reply branch
		// restores.
		plan.prev_subscription_id = plan.subscription_id;
		// For example, subscribing plan 12 gives /plans/subscribe/12, and unsubscribing with
		// subscribe_id 57 gives /plans/unsubscribe/57.
		String url = URLMaker.getSubscribeToPlanURL(
				subscribe ? plan.plan_id : subscribe_id, subscribe);
		String resultString = JsonClient.SendHttpGet(url);
		if (resultString == null) {
			succeeded = false;

			if (plan != null)
				PlanSyncEngine
						.getHandler()
						.obtainMessage(
								110,
								"Null json from server. Plan subscription problem with plan id = "
										+ plan.plan_id).sendToTarget();
		}

		if (resultString != null) {
			// This check runs before the subscribe flag is looked at, so this reply sets the
			// placeholder Integer.MAX_VALUE and counts as success even when unsubscribing.
			if (resultString.contains("Already subscribed")) {
				plan.subscription_id = Integer.MAX_VALUE;
			} else if (subscribe) {
				// set subscription Id
				try {
					// If the JSON lacks this path, the plan stays pending and is sent again.
					int subscribtionID = new JSONObject(resultString)
							.getJSONObject("product")
							.getJSONObject("plan_user")
							.getInt("subscription_id");
					plan.subscription_id = subscribtionID;
					plan.prev_subscription_id = plan.subscription_id;
				} catch (Exception e) {
					e.printStackTrace();
					succeeded = false;
				}

			} else {
				plan.subscription_id = -1; // successfully unsubscribe
				plan.last_sequence_id = 0; // reset reading history
			}
			if (succeeded)
				plan.setSynced();
		} else {
			// With no reply, the plan still takes the requested local state (MAX_VALUE when
			// subscribing, -1 when unsubscribing) but is not marked synced.
			plan.prev_subscription_id = subscribe_id;
			if (subscribe) {
				plan.subscription_id = Integer.MAX_VALUE;
				PlanSyncEngine
						.getHandler()
						.obtainMessage(110,
								"The subscriptions of the '" + plan.title
										+ "' didn't pass").sendToTarget();
			} else {
				plan.subscription_id = -1;
				PlanSyncEngine
						.getHandler()
						.obtainMessage(110,
								"The unsubscriptions of the '" + plan.title
										+ "' didn't pass").sendToTarget();

				plan.last_sequence_id = 0; // reset reading history
			}
		}

		PlansDatabase.getInstance().updatePlan(plan);

		// Message 104 carries the plan id, 1 for subscribe or 0 for unsubscribe, and the reply
		// text only on success; this prev_subscription_id change comes after the save.
		if (handler != null) {
			plan.prev_subscription_id = plan.subscription_id; // accept server
																// status and
																// mark action
																// done
			handler.obtainMessage(104,
					plan.plan_id, subscribe ? 1 : 0,
					succeeded ? resultString : null).sendToTarget();
		}
		return succeeded;
	}
}
