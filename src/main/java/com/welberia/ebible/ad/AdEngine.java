package com.welberia.ebible.ad;

import android.graphics.Bitmap;
import android.os.Handler;

import com.welberia.ebible.utils.FileData;

import java.util.Date;

/**
 * Decides when the banner and the interstitials show. The ad-free purchase, the promotion status,
 * the count of used free sessions and the time of the last interstitial are kept in preferences;
 * the rest lasts for the session.
 */
public class AdEngine extends FileData {

	public static String FILE_NAME = "ADE";
	public static String ID_AD_FREE_PURCHASED = "AD_FREE_PURCHASED";
	public static String ID_PROMOTION_STATUS = "PROMOTION_STATUS";
	public static String ID_USED_FREE_SESSIONS = "USED_FREE_SESSIONS";
	public static String ID_LAST_INTERSTITIAL = "LAST_INTERSTITIAL";

	public static final String PROMOTION_NOT_PURCHASED = "NotPurchased";
	/** access_type of an ad-free product given by a promotion; it gets the offer to buy it. */
	public static final String PROMOTION_ACCESS = "promotion";

	/** Sessions without the ad-free interstitial, for a new user. */
	private static final int FREE_SESSIONS = 3;
	/** At most one ad-free interstitial a day. */
	private static final long INTERSTITIAL_PERIOD_MS = 24 * 60 * 60 * 1000L;
	/** App's handler starts InterstitialActivity on this message. */
	private static final int MSG_RUN_INTERSTITIAL = 10;

	private static volatile AdEngine instance = null;

	private Handler mAppHandler = null;
	private boolean mAdLoaded = false;
	private boolean mAdViewClosed = false;
	private boolean mBlockInterstitial = false;
	private boolean mSessionCounted = false;
	private boolean mPromotionShown = false;
	private ServerImageURL.ServerImageType mInterstitialType = ServerImageURL.ServerImageType.AD_FREE_FOR_LIFE;
	private Bitmap mInterstitialImage = null;

	private AdEngine() {
		super(FILE_NAME);
	}

	public static AdEngine getInstance() {
		if (instance == null) {
			synchronized (AdEngine.class) {
				if (instance == null)
					instance = new AdEngine();
			}
		}
		return instance;
	}

	@Override
	protected void initParameters() {
		set(ID_AD_FREE_PURCHASED, 0);
		set(ID_PROMOTION_STATUS, PROMOTION_NOT_PURCHASED);
		set(ID_USED_FREE_SESSIONS, 0);
		set(ID_LAST_INTERSTITIAL, new Date(0));
	}

	// ---------------- sessions

	public void onNewSession() {
		mAdViewClosed = false;
		mBlockInterstitial = false;
		mSessionCounted = false;
		mPromotionShown = false;
	}

	/**
	 * A new App screen has a new banner view with no ad in it yet.
	 */
	public void onNewLaunch() {
		mAdLoaded = false;
	}

	/**
	 * Counts the session once, however often the main screen resumes in it.
	 */
	public void addUsedFreeSessionsCount() {
		if (mSessionCounted)
			return;
		mSessionCounted = true;
		set(ID_USED_FREE_SESSIONS, getInt(ID_USED_FREE_SESSIONS) + 1);
		savePreferences();
	}

	/**
	 * The ad state belongs to the user who logs out; the free-session count stays.
	 */
	public void onLogout() {
		set(ID_AD_FREE_PURCHASED, 0);
		set(ID_PROMOTION_STATUS, PROMOTION_NOT_PURCHASED);
		mPromotionShown = false;
	}

	// ---------------- banner

	public boolean shouldShowAdView() {
		return !isAdFreePurchased() && !mAdViewClosed;
	}

	public boolean isAdLoaded() {
		return mAdLoaded;
	}

	public void updateAdLoadedStatus() {
		mAdLoaded = true;
	}

	public void cleanAdLoadedStatus() {
		mAdLoaded = false;
	}

	/**
	 * The banner stays away for the rest of the session.
	 */
	public void updateAdViewClosedStatus() {
		mAdViewClosed = true;
	}

	public void updateAdFreePurchasedStatus(boolean bPurchased) {
		set(ID_AD_FREE_PURCHASED, bPurchased ? 1 : 0);
		savePreferences();
	}

	public void updatePromotionStatus(String sStatus) {
		set(ID_PROMOTION_STATUS, sStatus);
		savePreferences();
	}

	private boolean isAdFreePurchased() {
		return getInt(ID_AD_FREE_PURCHASED) == 1;
	}

	// ---------------- interstitials

	/**
	 * The ad-free offer: not to ad-free users, not while blocked, not in the first free sessions
	 * and not twice within a day.
	 */
	public boolean shouldShowInterstitialDialog() {
		if (isAdFreePurchased() || mBlockInterstitial || getInt(ID_USED_FREE_SESSIONS) <= FREE_SESSIONS)
			return false;
		Date last = getDate(ID_LAST_INTERSTITIAL);
		return last == null || new Date().getTime() - last.getTime() >= INTERSTITIAL_PERIOD_MS;
	}

	public void updateInterstitialDialogStatus() {
		set(ID_LAST_INTERSTITIAL, new Date());
		savePreferences();
	}

	/**
	 * The offer to buy what a promotion gave: once a session, not while blocked.
	 */
	public boolean shouldShowPromotionDialog() {
		return !mBlockInterstitial && !mPromotionShown && isAdFreePurchased()
				&& PROMOTION_ACCESS.equalsIgnoreCase(get(ID_PROMOTION_STATUS));
	}

	/**
	 * Holds interstitials back during login and downloads, until the broadcast that ends them.
	 */
	public void updateBlockInterstitialStatus() {
		mBlockInterstitial = true;
	}

	public void cleanBlockInterstitialStatus() {
		mBlockInterstitial = false;
	}

	public void keepInterstitialType(ServerImageURL.ServerImageType type) {
		mInterstitialType = type;
		if (type == ServerImageURL.ServerImageType.PROMOTION)
			mPromotionShown = true;
	}

	public ServerImageURL.ServerImageType getInterstitialType() {
		return mInterstitialType;
	}

	public void keepInterstitialImage(Bitmap bitmap) {
		mInterstitialImage = bitmap;
	}

	public Bitmap getInterstitialImage() {
		return mInterstitialImage;
	}

	public void setAppHandler(Handler handler) {
		mAppHandler = handler;
	}

	public void sendMsg_RunInterstitial() {
		if (mAppHandler != null)
			mAppHandler.obtainMessage(MSG_RUN_INTERSTITIAL).sendToTarget();
	}
}
