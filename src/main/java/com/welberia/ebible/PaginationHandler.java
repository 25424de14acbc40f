/*
 * A gesture listener that turns horizontal flings into scripture page turns on the App's
 * bibleNavigation. A fling counts only when vertical drift is at most 140 pixels, horizontal
 * travel exceeds 80 pixels and horizontal speed exceeds 200 pixels per second. For example, a
 * fling from x=300 to x=180 at -500 px/s gives a distance of 120 and a speed of 500, so it turns
 * forward.
 */
package com.welberia.ebible;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.welberia.ebible.utils.Utils;

public class PaginationHandler extends GestureDetector.SimpleOnGestureListener {
	
	/** The tag used in logging */
    protected final String TAG = getClass().getSimpleName();
	
	public static final int SWIPE_MIN_DISTANCE = 80;
	public static final int SWIPE_MAX_OFF_PATH = 140;
	public static final int SWIPE_THRESHOLD_VELOCITY = 200;
	private App mActivity = null;
	
	public PaginationHandler(App activity) {
		mActivity = activity;
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

		try {
			// Either event may be null, so the fling is rejected instead of dereferenced.
			if (e1 == null || e2 == null) return false;
			if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) return false;
			if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				// Right to left swipe: next page
				Utils.LOGD(TAG, "swipe left");
				// A right-to-left fling passes 4; the opposite direction passes 3.
				mActivity.bibleNavigation.turnScripturePage(4);
			} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				// Left to right swipe: previous page
				Utils.LOGD(TAG, "swipe right");
				mActivity.bibleNavigation.turnScripturePage(3);
			}
		} catch (Exception e) {
			App.logError(TAG, "unable to recognize pagination fling", e);
		}
		// Always returns false, so the fling is never reported as consumed, even after a page turn
		// or a logged exception.
		return false;
	}
}
