/*
 * Subscribes to or unsubscribes from a reading plan on the server, then writes the outcome into
 * the plan's subscription id, resets its last sequence id, saves the plan and optionally reports
 * to the given handler. Integer.MAX_VALUE is stored when a subscribe yields no usable id, and -1
 * after an unsubscribe. Problems are also posted as message 110 to the plan sync handler.
 */
package com.welberia.ebible.usertasks;

import android.os.Handler;

import com.welberia.ebible.database.PlansDatabase;
import com.welberia.ebible.httpclients.JsonClient;
import com.welberia.ebible.plans.Plan;
import com.welberia.ebible.plans.PlanSyncEngine;

import org.json.JSONObject;

public class SubscribeTask extends Task {

    int plan_id;
    int subscribe_id;
    boolean subscribe;

    Handler mHandler = null;
    TaskResults<JSONObject> result_ = new TaskResults<>();
    Plan plan;

    public SubscribeTask(Plan plan, int subscribe_id, boolean subscribe, Handler handler) {
        result_.setTaskType(5);
        result_.setRunnable(null);
        result_.setErrorCode(TaskResults.SUCCESS);
        this.subscribe_id = subscribe_id;
        this.subscribe = subscribe;
        this.mHandler = handler;
        this.plan = plan;
        this.plan_id = plan.plan_id;
    }

    @Override
    public TaskResults<?> call() throws Exception {
        // The previous id is saved before any change. When a handler is given, it is later
        // overwritten with the final id.
        plan.prev_subscription_id = plan.subscription_id;
        // Subscribing sends the plan id; unsubscribing sends the existing subscription id.
        String url = URLMaker.getSubscribeToPlanURL(this.subscribe ? plan_id : subscribe_id, subscribe);
        String resultString = JsonClient.SendHttpGet(url);
        if (resultString == null) {
            result_.setErrorCode(TaskResults.ERROR);
            if(plan != null) {
                PlanSyncEngine.getHandler().obtainMessage(110, "Null json from server. Plan subscription problem with plan id = " + plan.plan_id).sendToTarget();
            }
        }

        if (resultString != null) {
            // This text check runs before any JSON parsing. An "Already subscribed" reply
            // therefore sets MAX_VALUE and still counts as success.
            if (resultString.contains("Already subscribed")) {
                plan.subscription_id = Integer.MAX_VALUE;
            } else {
                if (subscribe) {
                    try {
                        JSONObject resultJson = new JSONObject(resultString);
                        // Example: a reply of {"product":{"plan_user":{"subscription_id":42}}}
                        // stores 42 in both subscription_id and prev_subscription_id. A missing
                        // key throws, which sets the error code and stores MAX_VALUE.
                        int subscribtionID = resultJson.getJSONObject("product").getJSONObject("plan_user").getInt("subscription_id");
                        plan.subscription_id = subscribtionID;
                        plan.prev_subscription_id = plan.subscription_id;
                    } catch (Exception e) {
                        e.printStackTrace();
                        result_.setErrorCode(TaskResults.ERROR);
                        plan.subscription_id = Integer.MAX_VALUE;
                    }
                } else {
                    plan.subscription_id = -1;
                }
            }
            // Only a usable server reply marks the plan synced. MarkReadTask sends nothing for plans that
            // are not synced.
            if (result_.getErrorCode() == TaskResults.SUCCESS) {
                plan.setSynced();
            }
        } else {
            if (subscribe) {
                plan.subscription_id = Integer.MAX_VALUE;
                PlanSyncEngine.getHandler().obtainMessage(110, "The subscriptions of the '" + plan.title + "' didn't pass").sendToTarget();
            }else {
                plan.subscription_id = -1;
                PlanSyncEngine.getHandler().obtainMessage(110, "The unsubscriptions of the '" + plan.title + "' didn't pass").sendToTarget();
            }

        }
        // This runs on every path, so the plan is saved even after a failure.
        plan.last_sequence_id = 0;
        PlansDatabase.getInstance().updatePlan(plan);

        if (mHandler != null) {
            plan.prev_subscription_id = plan.subscription_id;
            // arg1 is the plan id and arg2 is 1 for a subscribe. obj carries the reply text only
            // on success and is null otherwise.
            mHandler.obtainMessage(104, plan_id,  subscribe ? 1 : 0, result_.getErrorCode() == TaskResults.SUCCESS ? resultString : null).sendToTarget();
        }

        return result_;
    }
}
