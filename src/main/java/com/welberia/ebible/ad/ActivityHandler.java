package com.welberia.ebible.ad;

import com.welberia.ebible.CommonActivity;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Delivers messages from background work to registered activities by id (0 is App), through the
 * activity's main-thread handler. A message for an activity that is gone is dropped.
 */
public class ActivityHandler {

	public static final String ID_AD_FREE_NOT_PURCHASED = "AD_FREE_NOT_PURCHASED";
	public static final String ID_PURCHASE_LIST_DOWNLOADING_IS_FINISHED = "PURCHASE_LIST_DOWNLOADING_IS_FINISHED";

	private static volatile ActivityHandler instance = null;

	private Map<Integer, WeakReference<CommonActivity>> mActivities = new HashMap<Integer, WeakReference<CommonActivity>>();

	public static ActivityHandler getInstance() {
		if (instance == null) {
			synchronized (ActivityHandler.class) {
				if (instance == null)
					instance = new ActivityHandler();
			}
		}
		return instance;
	}

	public synchronized void register(int idActivity, CommonActivity activity) {
		mActivities.put(idActivity, new WeakReference<CommonActivity>(activity));
	}

	public synchronized void sendMessageTo(int idActivity, int what, Object obj) {
		WeakReference<CommonActivity> ref = mActivities.get(idActivity);
		CommonActivity activity = (ref == null) ? null : ref.get();
		if (activity != null && activity.mHandlerGetPucrhasedItemsList != null)
			activity.mHandlerGetPucrhasedItemsList.obtainMessage(what, obj).sendToTarget();
	}

	/**
	 * Tells the activity that the purchase list download has ended without a verdict.
	 */
	public void sendMessageToApp(int idActivity) {
		sendMessageTo(idActivity, -1, ID_PURCHASE_LIST_DOWNLOADING_IS_FINISHED);
	}
}
