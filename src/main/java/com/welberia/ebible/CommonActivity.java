/*
 * Adds the behaviour shared by the app's screens: an analytics session, banner ads, interstitial
 * dialogs, cross-screen messaging and reading notification extras. The analytics session starts in
 * onCreate and is dispatched and stopped in onDestroy, so the tracker is live for the whole
 * lifetime of the screen. makeAdRequest loads a banner, and its listener feeds the load state into
 * the ad engine and then calls showAdView. showAdView either hides the banner or shows it and may
 * chain into an interstitial, which is downloaded as an image before a run message is sent.
 */
package com.welberia.ebible;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.welberia.ebible.ad.ABTestingEngine;
import com.welberia.ebible.ad.ActivityHandler;
import com.welberia.ebible.ad.AdEngine;
import com.welberia.ebible.ad.DownloadImageTask;
import com.welberia.ebible.ad.ServerImageURL;
import com.welberia.ebible.notification.NotificationService;
import com.welberia.ebible.utils.RPIEngine;
import com.welberia.ebible.utils.Utils;

public class CommonActivity  extends Activity
{
	protected static String GOOGLE_ANALYTICS_ID = "UA-00000000-0";
	public static final String DEVICE_PHONE = "phone";
    public static final String DEVICE_TABLET = "tablet";
    
	/**
	 * Built in onCreate as "/android/" plus the device type plus "/", for example
	 * "/android/tablet/".
	 */
	public String gaPathPrefix;
    public String deviceType;
    public GoogleAnalyticsTracker tracker;
    
    //activity handlers
	public    Handler mHandlerGetPucrhasedItemsList = null;
	/**
	 * Read each time a message arrives rather than captured once, so replacing it changes which
	 * callback later messages reach.
	 */
	RecieveMessageFromOutside listenerMessageFromOutside = null;
	
	protected int mNotificationID = -1;
	protected String mNotificationDate = null; 

    protected PublisherAdView mPublisherAdView = null;
    protected ImageButton btnCloseAdView = null;
    
    protected AdEngine mAdEngine = AdEngine.getInstance();
    protected ABTestingEngine abTestingEngine = ABTestingEngine.getInstance();
    
    protected RPIEngine mRPIEngine = RPIEngine.getInstance();
    
	/**
	 * Passed to the A/B engine when an interstitial starts; it stays null unless a subclass
	 * assigns it.
	 */
	protected Handler mReceiveVariation = null;
    
	/**
	 * The handler is bound to the main looper, so runMessage always executes on the UI thread
	 * whichever thread posts the message.
	 */
	protected void registerActivityInActivityHandler(int idActivity, RecieveMessageFromOutside _listenerMessageFromOutside)	{
		listenerMessageFromOutside = _listenerMessageFromOutside;

		mHandlerGetPucrhasedItemsList = new Handler(Looper.getMainLooper()){
    		@Override
    		public void handleMessage(Message msg) {
    			if(listenerMessageFromOutside!=null)listenerMessageFromOutside.runMessage(msg);
    			super.handleMessage(msg);
    		}	    		
    	};
    	ActivityHandler.getInstance().register(idActivity, this);
	}
	
   protected interface RecieveMessageFromOutside{
	   void runMessage(Message inMsg);
    }
   
   @Override
	protected void onPause() 
	{
		if (mPublisherAdView != null)
			mPublisherAdView.pause();
		
		// Pending A/B testing events are flushed each time the screen leaves the foreground.
		abTestingEngine.sendEvents();
		
		super.onPause();
	}
	
	@Override
	protected void onResume() 
	{
		if (mPublisherAdView != null)
			mPublisherAdView.resume();
		
		super.onResume();
	}
	
	@Override
	protected void onRestart() 
	{
		super.onRestart();
	}

	@Override
	protected void onDestroy() 
	{
		if (mPublisherAdView != null)
			mPublisherAdView.destroy();
		
		// Pairs with startNewSession in onCreate, so queued hits are sent before the session ends.
		tracker.dispatch();
		tracker.stopSession();

		super.onDestroy();
	}
	
	public void showAdView()
	{	
		// The banner is hidden when ads are disabled or nothing is loaded; the visible branch
		// dereferences both views, so it relies on a subclass having assigned them.
		if (!mAdEngine.shouldShowAdView() || !mAdEngine.isAdLoaded())
		{
			if (mPublisherAdView != null && btnCloseAdView != null)
				hideAdView();
		}
		else
		{
			mPublisherAdView.setVisibility(View.VISIBLE);
			btnCloseAdView.setVisibility(View.VISIBLE);
			
			// Each time the banner becomes visible, the ad engine may also decide to start an
			// interstitial.
			showAdFreeInterstitialDialog();
		}
	}
	
	public void hideAdView()
	{
		if (mPublisherAdView != null && btnCloseAdView != null)
		{
			mPublisherAdView.setVisibility(View.GONE);
			btnCloseAdView.setVisibility(View.GONE);
		}
	}
		
	public void makeAdRequest()
	{
		// Returns early when there is no view, an ad is already loaded or ads are off, so repeated
		// calls do not request a second ad.
		if (mPublisherAdView == null || mAdEngine.isAdLoaded() || !mAdEngine.shouldShowAdView())
			return;
	
		PublisherAdRequest.Builder adRequestBuilder = new PublisherAdRequest.Builder();
		
		// Tablets get the wider full-banner size and phones the standard banner.
		mPublisherAdView.setAdSizes(isTablet() ? AdSize.FULL_BANNER : AdSize.BANNER);
		
		PublisherAdRequest adRequest = adRequestBuilder.build();
		
	    mPublisherAdView.loadAd(adRequest);
	
	    AdListener listener = new AdListener()
	    {
	        @Override
	        public void onAdClosed()
	        {
	            mAdEngine.cleanAdLoadedStatus();
	            
	            super.onAdClosed();
	        }
	
	        @Override
	        public void onAdFailedToLoad(int errorCode)
	        {
	            // Clearing the loaded flag first makes the showAdView call at the end hide the
	            // banner.
	            mAdEngine.cleanAdLoadedStatus();
	            
	            switch(errorCode)
	            {
	            case PublisherAdRequest.ERROR_CODE_INTERNAL_ERROR:
	            	Utils.LOGE("CommonActivity", "DFP Ads Mob Error - ERROR_CODE_INTERNAL_ERROR");
	                break;
	            case PublisherAdRequest.ERROR_CODE_INVALID_REQUEST:
	            	Utils.LOGE("CommonActivity", "DFP Ads Mob Error - ERROR_CODE_INVALID_REQUEST");
	                break;
	            case PublisherAdRequest.ERROR_CODE_NETWORK_ERROR:
	            	Utils.LOGE("CommonActivity", "DFP Ads Mob Error - ERROR_CODE_NETWORK_ERROR");
	                break;
	            case PublisherAdRequest.ERROR_CODE_NO_FILL:
	            	Utils.LOGE("CommonActivity", "DFP Ads Mob Error - ERROR_CODE_NO_FILL");
	                break;
	            default:
	                break;
	            }
	
	            super.onAdFailedToLoad(errorCode);
	            
	           	showAdView();
	        }
	
	        @Override
	        public void onAdLeftApplication()
	        {
	            super.onAdLeftApplication();
	        }
	
	        @Override
	        public void onAdLoaded()
	        {
	            super.onAdLoaded();
	            
	            // The flag is set before showAdView, because showAdView only reveals the banner
	            // once the engine reports a loaded ad.
	            mAdEngine.updateAdLoadedStatus();
	            
	            showAdView();
	        }
	
	        @Override
	        public void onAdOpened()
	        {
	            super.onAdOpened();
	            
	            mAdEngine.updateAdLoadedStatus();
	            
	            showAdView();
	        }  
	    };
	    
	    mPublisherAdView.setAdListener(listener);
	}
	
	/**
	 * Returns true only when both the notification id and the date are present, and it stores them
	 * in the two notification fields.
	 */
	protected boolean getNotificationInformation(Intent myIntent)
	{
		boolean bReturn = false;
		
		Bundle bundle = myIntent.getExtras(); 
		
        if(bundle != null)
        {
            if (bundle.containsKey(NotificationService.NOTIFICATION_ID) &&
            	bundle.containsKey(NotificationService.NOTIFICATION_DATE)
            	)
            {
	            mNotificationID = bundle.getInt(NotificationService.NOTIFICATION_ID);
	            mNotificationDate = bundle.getString(NotificationService.NOTIFICATION_DATE);
	            
	            bReturn = true;
	            
	            //clean notification info from intent
	            myIntent.removeExtra(NotificationService.NOTIFICATION_ID);
	            // Removing the extras makes a later call with the same intent return false, so one
	            // notification is not handled twice.
	            myIntent.removeExtra(NotificationService.NOTIFICATION_DATE);
            }
            
        }
        
        return bReturn;
	}
	
	public static boolean isTablet()
	{
		// Masks out the size bits and treats large or extra-large screens as tablets; normal and
		// small screens count as phones.
		return (CustomApplication.getAppContext().getResources().getConfiguration().screenLayout 
			        & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		tracker = GoogleAnalyticsTracker.getInstance();
	
		tracker.startNewSession(GOOGLE_ANALYTICS_ID, this);

		if (isTablet())
			deviceType = DEVICE_TABLET;
		else
			deviceType = DEVICE_PHONE;
		
		gaPathPrefix = "/android/" + deviceType + "/";

	}
	
	public void showPromotionInterstitialDialog()
	{
		if (mAdEngine.shouldShowPromotionDialog())
		{
			showInterstitialDialog(ServerImageURL.ServerImageType.PROMOTION);
		}
	}
		
	public void showAdFreeInterstitialDialog()
	{
		if (mAdEngine.shouldShowInterstitialDialog())
		{
			// The dialog status is recorded before the interstitial starts, and the engine is then
			// asked to pick a variation.
			mAdEngine.updateInterstitialDialogStatus();
			
			abTestingEngine.startInterstitial(mReceiveVariation);
		}
	}
		
	/**
	 * The image download runs asynchronously; a failure is silently ignored and nothing is shown.
	 */
	public void showInterstitialDialog(ServerImageURL.ServerImageType type)
	{
		DownloadImageTask.InterstitialImageDownloadingListener downloadImageListener = new DownloadImageTask.InterstitialImageDownloadingListener()
																{

																	@Override
																	public void onError(
																						ServerImageURL.ServerImageType errorType, 
																						Exception e
																						)
																	{
																	}

																	@Override
																	public void onFinished(
																			ServerImageURL.ServerImageType finishedType,
																			Bitmap bitmap
																			)
																	{
																		// The type and the bitmap are stored in the engine
																		// before the run message is sent, so the receiver
																		// can read them.
																		mAdEngine.keepInterstitialType(finishedType);
																		mAdEngine.keepInterstitialImage(bitmap);
																		
																		AdEngine.getInstance().sendMsg_RunInterstitial();
																	}
																};
      
		// The type goes in through the constructor, so the task is executed with an empty
		// parameter array.
		new DownloadImageTask(type, downloadImageListener).execute(new String[0]);
	}


	
}
