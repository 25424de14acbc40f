/*
 * Tells the server that one reading of a plan subscription was read, then runs the passed callback
 * when the task still has error code 1. A request is sent only when both ids are set and the
 * stored plan is marked synced. Otherwise, or on a null reply, the error code becomes 0 and a
 * message 110 describing the problem goes to the plan sync handler.
 */
package com.welberia.ebible.usertasks;

import com.welberia.ebible.database.PlansDatabase;
import com.welberia.ebible.httpclients.JsonClient;
import com.welberia.ebible.plans.Plan;
import com.welberia.ebible.plans.PlanSyncEngine;

import org.json.JSONObject;

public class MarkReadTask extends Task {

    Runnable taskPassed = null;

    int subscription_id = -1;
    int sequence_id = -1;

    TaskResults<JSONObject> result_ = new TaskResults<>();
    Plan plan;

    public MarkReadTask(int subscription_id, int sequence_id, Runnable run, Runnable passed, Plan plan) {
        result_.setTaskType(6);
        result_.setRunnable(run);
        result_.setErrorCode(1);
        taskPassed = passed;
        this.subscription_id = subscription_id;
        this.sequence_id = sequence_id;
        this.plan = plan;

    }

    @Override
    public TaskResults<?> call() throws Exception {
        String resultString = null;
        // An id of -1 means unset. With either id unset, no request is made, the error code stays
        // 1 and taskPassed still runs.
        if ( subscription_id != -1 && sequence_id != -1 ) {
            if(PlansDatabase.getInstance().getPlanById(plan.plan_id).isSynced()) {
                String url = URLMaker.getMarkReadURL(subscription_id, sequence_id);
                resultString = JsonClient.SendHttpGet(url, false);
                if (resultString == null) {
                    result_.setErrorCode(0);
                    if(plan != null) {
                        PlanSyncEngine.getHandler().obtainMessage(110, "Null json from server. Plan detail problem with plan id = " + plan.plan_id).sendToTarget();
                    }
                }
            } else {
                result_.setErrorCode(0);
                if(plan != null) {
                    PlanSyncEngine.getHandler().obtainMessage(110, "Subscription is not synced. Plan  id = " + plan.plan_id).sendToTarget();
                }
            }
        }

        // taskPassed runs on the task's own thread inside call, before the result is returned.
        if (result_.getErrorCode() == 1) {
            if (taskPassed != null)
                taskPassed.run();
        } else if(resultString != null) {
            PlanSyncEngine.getHandler().obtainMessage(110, "Mark read task error!!!").sendToTarget();
        }
        return result_;
    }
}
