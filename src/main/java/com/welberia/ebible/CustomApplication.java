/*
 * Keeps process-wide static state for the app: the application context, scaled note and question
 * icons, a lazily built Bible and User, one shared SQLite helper, three thread pools, the billing
 * helper, the last known network state and the current reading plan. onCreate fills most of it and
 * creates several engine singletons early. Teardown has two steps. releaseAppContext sets
 * appClosed, drops bible and user, disposes billing and calls stopBackgroundDownloadingService.
 * That method closes the service, databases and pools only while appClosed is set and
 * PlanSyncEngine reports no active work. startBackgroundDownloadingService clears the flag, and
 * the pool getters rebuild any pool that teardown nulled.
 */
package com.welberia.ebible;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;

import com.android.vending.billing.helper.IabHelper;
import com.android.vending.billing.helper.IabResult;
import com.welberia.ebible.ad.ABTestingEngine;
import com.welberia.ebible.ad.AdEngine;
import com.welberia.ebible.database.BookmarksDatabase;
import com.welberia.ebible.database.DatabaseHelper;
import com.welberia.ebible.database.ExplainDataBase;
import com.welberia.ebible.database.HighlightDataBase;
import com.welberia.ebible.database.PlansDatabase;
import com.welberia.ebible.database.ProductsDatabase;
import com.welberia.ebible.database.QuestionsDatabase;
import com.welberia.ebible.database.ScriptureDataBase;
import com.welberia.ebible.network.Network;
import com.welberia.ebible.plans.BackgroundDownloadingService;
import com.welberia.ebible.plans.Plan;
import com.welberia.ebible.plans.PlanDetails;
import com.welberia.ebible.plans.PlanSyncEngine;
import com.welberia.ebible.scripture.data.HighlightColors;
import com.welberia.ebible.usertasks.BackgroundJobsThreadPool;
import com.welberia.ebible.usertasks.BackgroundMultiThreadPool;
import com.welberia.ebible.usertasks.CustomThreadPoolExecutor;
import com.welberia.ebible.utils.RPIEngine;
import com.welberia.ebible.utils.Utils;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class CustomApplication extends Application {
	
    /**
     * The chosen plan and its preview details are shared between screens through the static
     * setters and getters below; nothing in this class clears them.
     */
    static Plan		plan 		= null;
    static PlanDetails 		preview		= null;
    static boolean      isUserReadingPlan = false;

    static IabHelper mIabHelper = null;
    static public IabHelper.OnIabSetupFinishedListener 	mOnIabSetupFinishedListener = null;
	
	private static User				user			= null;
	private static Bitmap 			questionIcon	= null;
	private static Bitmap			noteIcon		= null;
	/**
	 * Starts as not connected and changes only through updateNetworkState, so isNetworkAvailable
	 * reports the last refreshed state, not a live check.
	 */
	private static int				mNetworkState	= Network.NET_STATUS_NOT_CONNECTED;

	private static Bible            bible   		= null;
	private static Context          context 		= null;
	/**
	 * One helper shared by every openDataBase call; closeDataBase closes and nulls it, so the next
	 * open builds a new one.
	 */
	private static DatabaseHelper   openHelper;
	
	private static CustomThreadPoolExecutor	journalThreadPool		= null;
	private static BackgroundJobsThreadPool backgroundThreadPool	= null;
	private static BackgroundMultiThreadPool	backgroundMultiThreadPool	= null;
	
	private static BackgroundDownloadingService mService = null;
	/**
	 * Set by releaseAppContext and cleared by startBackgroundDownloadingService;
	 * stopBackgroundDownloadingService does nothing while it is false.
	 */
	private static Boolean appClosed 	= false;
	
    @Override
    public void onCreate() {
        super.onCreate();
        HighlightColors.getInstance().createInstance(this);

        // Stored before updateNetworkState runs, since that call and openDataBase both read this
        // static context.
        CustomApplication.context			= getApplicationContext();
		// The journal and background job pools are each built with one core thread, one maximum
		// thread and an unbounded queue.
		CustomApplication.journalThreadPool = new CustomThreadPoolExecutor(1, 1, 0L, TimeUnit.NANOSECONDS, new LinkedBlockingQueue<Runnable>());
		CustomApplication.backgroundThreadPool 			 	= new BackgroundJobsThreadPool(1, 1, 0L, TimeUnit.NANOSECONDS, new LinkedBlockingQueue<Runnable>());
		// Built here with 5 core threads, 500 maximum and a 25 minute keep-alive; the lazy getter
		// rebuilds it with 5, 5 and 5 minutes instead.
		CustomApplication.backgroundMultiThreadPool		 	= new BackgroundMultiThreadPool(5, 500, 25L, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>());
		
		// Both icons are scaled to a square of icon size minus right padding: a 32 px size with 4
		// px padding gives 28 by 28 px.
		int 	mItemWidth 			= (int) getResources().getDimension(R.dimen.note_icon_size);
		int		mItemRightPadding	= (int) getResources().getDimension(R.dimen.note_icon_right_padding);
		Bitmap  mNoteBmp			= BitmapFactory.decodeResource(getResources(), R.drawable.notes_icon);
		Bitmap  mQuestionBmp		= BitmapFactory.decodeResource(getResources(), R.drawable.question_icon);
		
		noteIcon 	  = Bitmap.createScaledBitmap(mNoteBmp, mItemWidth - mItemRightPadding, mItemWidth - mItemRightPadding, true);
		questionIcon  = Bitmap.createScaledBitmap(mQuestionBmp, mItemWidth - mItemRightPadding, mItemWidth - mItemRightPadding, true);
		
		mNoteBmp.recycle();
		
		// create user instance
		this.user	  = new User();
		
		// init engines
		AdEngine.getInstance();
		ABTestingEngine.getInstance();
		RPIEngine.getInstance();
		PlansDatabase.getInstance();

		// Takes the first network reading now that the context is set.
		updateNetworkState();
		
		PlanSyncEngine.getInstance();
    }

////////////////////////////////////////////////////////////////////////////////////
	public synchronized static void startBackgroundDownloadingService() {
		// Clears the closed flag so a later stop call will not tear down the service just started.
		synchronized (appClosed) {
			appClosed = false;
		}
		
		// startService keeps the service running on its own; the bind with BIND_AUTO_CREATE hands
		// the local instance to mConnection, which stores it in mService.
		getAppContext().startService(new Intent(getAppContext(), BackgroundDownloadingService.class));
		getAppContext().bindService(new Intent(getAppContext(), BackgroundDownloadingService.class), mConnection, Context.BIND_AUTO_CREATE);
	}
	
	public synchronized static void stopBackgroundDownloadingService() {
		synchronized (appClosed) {
			// Teardown goes ahead only after releaseAppContext has marked the app closed.
			if (!appClosed)
				return;
		}
		
		// While PlanSyncEngine still has a download task, a sync task or a running sync,
		// everything stays up, and this method must be called again later to finish teardown.
		if (PlanSyncEngine.getInstance().isAnyActiveTask() || 
				PlanSyncEngine.getInstance().isAnyActiveSyncTask() || 
				PlanSyncEngine.getInstance().isSyncRunning())
			return;
		
		// mService is set only in onServiceConnected, so unbinding is skipped if the binding never
		// completed or was lost.
		if (mService != null) {
			getAppContext().unbindService(mConnection);
			mService = null;
		}
		getAppContext().stopService(new Intent(getAppContext(), BackgroundDownloadingService.class));
		// Databases and pools are released after the service stops; the pools are nulled so their
		// getters build new executors if work is submitted again.
		CustomApplication.closeDataBase();
		
		if (CustomApplication.journalThreadPool != null) {
			CustomApplication.journalThreadPool.shutdown();
			CustomApplication.journalThreadPool = null;
		}
		if (CustomApplication.backgroundThreadPool != null) {
			CustomApplication.backgroundThreadPool.shutdown();
			CustomApplication.backgroundThreadPool = null;
		}
		if (CustomApplication.backgroundMultiThreadPool != null) {
			CustomApplication.backgroundMultiThreadPool.shutdown();
			CustomApplication.backgroundMultiThreadPool = null;
		}
	}
	
	/**
	 * Receives the bound BackgroundDownloadingService by casting the binder to its LocalBinder,
	 * which works only for a service running in this process.
	 */
	private static ServiceConnection mConnection = new ServiceConnection() {
	    public void onServiceConnected(ComponentName className,
	            IBinder service) {
	    	// keep a reference to the bound local service
	    	mService = ((BackgroundDownloadingService.LocalBinder)service).getService();
	    }

	    public void onServiceDisconnected(ComponentName className) {
	        // the connection with the service was lost
	    	mService = null;
	    }
	};
////////////////////////////////////////////////////////////////////////////////////
	
	public static IabHelper getGoogleBillingHelper() {
		// The setup listener and the helper are each created once and then reused; setup starts on
		// first access and completes asynchronously, so a caller may get a helper whose setup has
		// not finished.
		if (mOnIabSetupFinishedListener == null) {
			mOnIabSetupFinishedListener = new IabHelper.OnIabSetupFinishedListener() {
				 public void onIabSetupFinished(IabResult result) {
					 result.isFailure();
				 }
			};
		}
		
		if (mIabHelper == null) {
			mIabHelper = new IabHelper(context);
	        mIabHelper.enableDebugLogging(true);
	        mIabHelper.startSetup(mOnIabSetupFinishedListener);
		}

		return mIabHelper;
	}
	
	public static final int getAdFreeForLifeProductID() {
		// Parses the numeric product id from resources; returns -1 if the context is not set yet
		// or the string does not parse, for example "42" gives 42 and "abc" gives -1.
		int iID = -1;
		if (context != null) {
			String sID = context.getResources().getString(R.string.product_id_ad_free_for_life);
			try {
				iID = Integer.parseInt(sID);
			} catch (Exception e) {
			}
		}
		
		return iID;
	}
	
	public static final int getUltimateValuePackProductID() {
		int iID = -1;
		if (context != null) {
			String sID = context.getResources().getString(R.string.product_id_ultimate_value_pack);
			try {
				iID = Integer.parseInt(sID);
			} catch (Exception e) {
			}
		}
		
		return iID;
	}
	
	public static final String getAdFreeForLifeProductStringID() {
		// These string lookups return null until onCreate has set the context.
		return (context == null) ? null : context.getResources().getString(R.string.play_store_id_ad_free_for_life);
	}
	
	public static final String getUltimateValuePackProductStringID() {
		return (context == null) ? null : context.getResources().getString(R.string.play_store_id_ultimate_pack);
	}
	
	public static final String getGoogleTestPurchaseID() {
		return (context == null) ? null : context.getResources().getString(R.string.google_test_purchase_id);
	}
	
	public static boolean isUserReaginPlan(){
	    return isUserReadingPlan;
	}
	
	public static void setUserReadingPlanStatus(boolean readingStatus){
	    isUserReadingPlan  = readingStatus;
	}

    
    public static void setPlan(Plan plan_){
        plan	= plan_;
    }

    public static Plan getPlan(){
        return plan;
    }

    public static void setPlanPreview(PlanDetails preview_){
        preview  = preview_;
    }

    public static PlanDetails getPlanPreview(){
        return preview;
    }
	
	/**
	 * Synchronized lazy getter that also rebuilds the User after releaseAppContext has nulled it.
	 */
	public synchronized static User getUser_2() {
		if(user == null){
			user = new User();
		}
		return user;
	}
	
	public static Bitmap getNoteIcon() {
		return noteIcon;
	}

	public static Bitmap getQuestionIcon() {
		return questionIcon;
	}
	
	public static Context getAppContext() {
		return CustomApplication.context;
	}

	public static Bible getBible() {
		// Built on first use and rebuilt after releaseAppContext drops it.
		if (bible == null) {
			bible	= new Bible();
		}
		return bible;
	}

	/**
	 * Reuses the shared helper, creating it if startup or closeDataBase left it null, and returns
	 * its writable database.
	 */
	public static SQLiteDatabase openDataBase() {
		if (openHelper == null) {
			openHelper = new DatabaseHelper(context);
		}
		
		SQLiteDatabase db = openHelper.getWritableDatabase();
		db.setLockingEnabled(true);
		return db;
	}
	
	/**
	 * Does nothing when no helper exists, so repeated calls are harmless; otherwise it closes the
	 * helper and then releases the database singletons.
	 */
	private static void closeDataBase() {
		if (openHelper != null) {
			openHelper.close();
			openHelper = null;
			
			ScriptureDataBase.releaseObject();
			HighlightDataBase.releaseObject();
			ProductsDatabase.releaseObject();
			BookmarksDatabase.releaseObject();
			QuestionsDatabase.releaseObject();
			
            // The explain and plans databases are closed or released only when their database
            // exists.
            if (ExplainDataBase.isDatabaseExist()) {
                ExplainDataBase.getInstance().close();
            }
            
            if (PlansDatabase.isDataBaseExist()) {
                PlansDatabase.releaseObject();
            }
		}
	}
	
	public static CustomThreadPoolExecutor getJournalThreadPool() {
		// These getters rebuild a pool that stopBackgroundDownloadingService shut down and nulled.
		if (journalThreadPool == null) {
			journalThreadPool = new CustomThreadPoolExecutor(1, 1, 0L, TimeUnit.NANOSECONDS, new LinkedBlockingQueue<Runnable>());
		}
		return journalThreadPool;
	}

	public static BackgroundJobsThreadPool getBackgroundThreadPool() {
		if (backgroundThreadPool == null) {
			backgroundThreadPool = new BackgroundJobsThreadPool(1, 1, 0L, TimeUnit.NANOSECONDS, new LinkedBlockingQueue<Runnable>());
		}

		return backgroundThreadPool;
	}
	
	public static BackgroundMultiThreadPool getBackgroundMultiThreadPool() {
		if (backgroundMultiThreadPool == null) {
			backgroundMultiThreadPool = new BackgroundMultiThreadPool(5, 5, 5L, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>());
		}
		return backgroundMultiThreadPool;
	}
	
	public static void releaseAppContext() {
		// Marks the app closed before the stop call below, which otherwise returns at once.
		synchronized (appClosed) {
			appClosed = true;
		}
		
		Utils.LOGD("CustomApplication", "Release Object");
		if (bible != null)	
			bible = null;
		
		if (user != null)
			user = null;
		
		// Billing is always disposed here, while service, database and pool teardown may still be
		// put off by active plan sync work.
		CustomApplication.releaseBillingHelper();
		CustomApplication.stopBackgroundDownloadingService();
	}
	
	public static void releaseBillingHelper() {
		Utils.LOGD("CustomApplication", "Release Billing Helper");
		if (mIabHelper != null) {
	    	mIabHelper.dispose();
	    	mIabHelper = null;
	    }
		if (mOnIabSetupFinishedListener != null)
			mOnIabSetupFinishedListener = null;
	}
	
	public synchronized static boolean isNetworkAvailable() {
		// Any status other than NET_STATUS_NOT_CONNECTED counts as available.
		return (mNetworkState == Network.NET_STATUS_NOT_CONNECTED) ? false : true;
	}
	
	public static void updateNetworkState() {
		mNetworkState = Network.getConnectivityStatus(context);
	}
}
