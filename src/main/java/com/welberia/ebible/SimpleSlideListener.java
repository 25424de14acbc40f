/*
 * An animation listener that, when an animation ends, invalidates the activity's decor view on the
 * UI thread so the whole window redraws; start and repeat are ignored.
 */
package com.welberia.ebible;

import android.app.Activity;
import android.view.animation.Animation;

public class SimpleSlideListener implements Animation.AnimationListener{
	
	Activity mActivity = null;

	public SimpleSlideListener(Activity activity) {
		mActivity = activity;
	}


	@Override
	public void onAnimationEnd(Animation a) {
		// runOnUiThread makes the invalidate happen on the UI thread; when called from that thread
		// it runs immediately.
		mActivity.runOnUiThread(new Runnable() {
		     public void run() {
		    	 mActivity.getWindow().getDecorView().invalidate();
		     }
		});
	}

	@Override
	public void onAnimationRepeat(Animation a) {
		
	}

	@Override
	public void onAnimationStart(Animation a) {
		
	}
}
