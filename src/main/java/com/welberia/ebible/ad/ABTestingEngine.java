package com.welberia.ebible.ad;

import android.os.Handler;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.welberia.ebible.utils.FileData;

import java.util.Random;

/**
 * A/B test of the interstitial offer. Each install is given one variant for good: 1 offers ad-free
 * for life, 2 the ultimate value pack. Shown offers are counted and sent to analytics as events.
 */
public class ABTestingEngine extends FileData {

	public static String FILE_NAME = "ABT";
	public static String ID_VARIANT = "VARIANT";

	private static volatile ABTestingEngine instance = null;

	private int mInterstitialsStarted = 0;

	private ABTestingEngine() {
		super(FILE_NAME);
		if (getInt(ID_VARIANT) == 0) {
			set(ID_VARIANT, 1 + new Random().nextInt(2));
			savePreferences();
		}
	}

	public static ABTestingEngine getInstance() {
		if (instance == null) {
			synchronized (ABTestingEngine.class) {
				if (instance == null)
					instance = new ABTestingEngine();
			}
		}
		return instance;
	}

	@Override
	protected void initParameters() {
		set(ID_VARIANT, 0);
	}

	/**
	 * Tells the handler, as msg.what, which offer to show. Without a handler nothing is shown
	 * or counted.
	 */
	public synchronized void startInterstitial(Handler handler) {
		if (handler == null)
			return;
		mInterstitialsStarted++;
		handler.obtainMessage(getInt(ID_VARIANT)).sendToTarget();
	}

	public synchronized void sendEvents() {
		if (mInterstitialsStarted == 0)
			return;
		GoogleAnalyticsTracker.getInstance().trackEvent("AB Testing", "Interstitial",
				"Variant " + getInt(ID_VARIANT), mInterstitialsStarted);
		mInterstitialsStarted = 0;
	}
}
