/*
 * Turns flings into left or right swipe callbacks. A fling counts only if it moves at most 140 px
 * vertically, more than 80 px horizontally, and faster than 200 px/s horizontally. The callback
 * goes to the optional onGestureDetector listener.
 */
package com.welberia.ebible.explain.view;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.welberia.ebible.App;

public class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {
	protected final String TAG = this.getClass().getSimpleName();
	private onGestureDetector mListener = null;
	public static final int SWIPE_MAX_OFF_PATH = 140;
	public static final int SWIPE_MIN_DISTANCE = 80;
	public static final int SWIPE_THRESHOLD_VELOCITY = 200;

	public SwipeGestureDetector (onGestureDetector l) {
		super();
		mListener = l;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		try {
			// don't process swipe in vertical direction
			if (e1 != null && e2 != null && !(Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)) { 
				// right to left swipe
				if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && 
						Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					if (mListener != null) {
						mListener.onLeftSwipe();
					}
				} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && 
						Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					if (mListener != null) {
						mListener.onRightSwipe();
					}
				}
			}
		} catch (Exception e) {
			// Any exception is logged and swallowed, so a bad event never breaks gesture handling.
			App.logError(TAG, "unable to recognize pagination fling", e);
		}

		// Always returns false, so the fling is never reported as consumed.
		return false;
	}

	interface onGestureDetector {
		void onRightSwipe();
		void onLeftSwipe();	
	}
}
