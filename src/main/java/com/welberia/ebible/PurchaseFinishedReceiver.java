/*
 * Clears all notifications whenever a broadcast it is registered for arrives.
 */
package com.welberia.ebible;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welberia.ebible.utils.Utils;

public class PurchaseFinishedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, final Intent intent) {
		Utils.clearAllNotifications();
	}

}
