/*
 * On each connectivity broadcast, refreshes the app's cached network state and, when a connection
 * is up and the user is logged in, asks the plan sync engine to start syncing.
 */
package com.welberia.ebible.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welberia.ebible.CustomApplication;
import com.welberia.ebible.plans.PlanConstants;
import com.welberia.ebible.plans.PlanSyncEngine;

public class NetworkStateReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		CustomApplication.updateNetworkState();
		if (CustomApplication.isNetworkAvailable()) 
			if (CustomApplication.getUser_2().isLoggedIn())
				PlanSyncEngine.getHandler().obtainMessage(PlanConstants.MSG_PLAN_START_SYNCING).sendToTarget();
	}
}
