package com.welberia.ebible.usertasks;

import com.welberia.ebible.database.PlansDatabase;
import com.welberia.ebible.httpclients.JsonClient;
import com.welberia.ebible.plans.Plan;
import com.welberia.ebible.plans.PlanDetails;
import com.welberia.ebible.plans.PlanSyncEngine;

import java.util.ArrayList;

public class SyncOfflineReadings extends Task {
	TaskResults<Boolean> result = null;
	int millisecondBetweenProcesses = 0; // pause between server requests

	public SyncOfflineReadings(Runnable runnable, int millisecondBetweenProcesses) {
		this.millisecondBetweenProcesses = millisecondBetweenProcesses;
		result = new TaskResults<Boolean>();
		result.setTaskType(TaskConstants.OFFLINE_READINGS_SYNCHRONIZATION);
		result.setRunnable(runnable);
		result.setErrorCode(TaskResults.SUCCESS);

		// Every constructed task raises the sync task count, and only the end of call() lowers it,
		// so a task that is built must also be run.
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
		// Sync offline readings
		ArrayList<PlanDetails> arrPlanDetails = PlansDatabase.getInstance()
				.getPendingPlanDetails();
		// A failed detail sets ERROR and the loop goes on; nothing sets SUCCESS again, so one
		// failure marks the whole run.
		for (PlanDetails detail : arrPlanDetails) {
			Plan plan = PlansDatabase.getInstance().getPlanById(
					detail.plan_id);
			// readings of plans whose subscription is still pending are skipped
			if (plan.isPending())
				continue;
			int subscription_id = plan.subscription_id;
			int sequence_id = detail.sequence_id;
			
			// Mark the reading on the server
			if (executeSingleTask(subscription_id, sequence_id, detail, plan))
				PlanSyncEngine.getInstance().runNextUpdateWithoutChecking();
			else
				result.setErrorCode(TaskResults.ERROR);
			// The pause follows each request, including the last one. Details skipped by continue
			// get no pause. An interrupt is only logged and the loop goes on.
			try {
				Thread.sleep(millisecondBetweenProcesses);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		PlanSyncEngine.getInstance().decreaseSyncTaskCount();
		// Message 108 is sent once per run, after the count is lowered, even when there were no
		// pending details.
		PlanSyncEngine.getHandler().obtainMessage(108)
				.sendToTarget();
		
		return result;
	}
	
	/**
	 * When either id is -1 no request is made, yet the detail is still marked synced and saved.
	 */
	private boolean executeSingleTask(int subscription_id,
			int sequence_id, PlanDetails planDetail, Plan plan) {
		boolean succeeded = true;
		String resultString = null;

		// only contact the server when both the subscription and the
		// sequence are known

		if (subscription_id != -1 && sequence_id != -1) {
			String methodUrl = URLMaker.getMarkReadURL(subscription_id, sequence_id);
			resultString = JsonClient.SendHttpGet(methodUrl, false);
			if (resultString == null) {
				succeeded = false;

				if (plan != null)
					PlanSyncEngine
							.getHandler()
							.obtainMessage(
									110,
									"Null json from server. Plan detail problem with plan id = "
											+ plan.plan_id).sendToTarget();
			}
		}

		if (succeeded) {
			// Mark synced and save then
			planDetail.setSynced();
			PlansDatabase.getInstance().updatePlanDetail(planDetail);

			// if all plan items are read - mark plan completed and set
			// subscription_id = -1
			int read_items_count = PlansDatabase.getInstance()
					.getPlanReadItemsCount(plan.plan_id, plan.last_sequence_id);
			// The count of read items up to last_sequence_id matching total_items means every item
			// in the plan is read.
			if (read_items_count == plan.total_items) {
				// success
				plan.completed++;
				plan.subscription_id = -1; // remove subscription after plan
											// completion
			}
		} else if (resultString != null) {
			PlanSyncEngine.getHandler()
					.obtainMessage(110,
							"Mark read task error!!!").sendToTarget();
		}

		// Message 112 goes out after every detail, whether it failed or not, but only while a sync
		// is running.
		if (PlanSyncEngine.getInstance().isSyncRunning())
			PlanSyncEngine.getHandler()
					.obtainMessage(112)
					.sendToTarget();
		return succeeded;
	}
}
