package com.welberia.ebible;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.ProgressBar;

import com.welberia.ebible.ad.AdEngine;
import com.welberia.ebible.database.ProductsDatabase;
import com.welberia.ebible.database.ScriptureDataBase;
import com.welberia.ebible.notification.NotificationService;
import com.welberia.ebible.plans.PlanSyncEngine;
import com.welberia.ebible.usertasks.BackgroundJobsThreadPool;
import com.welberia.ebible.usertasks.LoadUserDataTask;
import com.welberia.ebible.usertasks.Task;
import com.welberia.ebible.utils.Utils;

/**
 * Shows a splash form while the main activity is being initialized.<br/> 
 * <br/>
 * Besides showing a splash form, this activity also checks if it is connected 
 * to the network, loads the product list or the user data and then starts 
 * the bible view.
 */

public class SplashActivity extends CommonActivity implements
		LoadUserData.OnLoadDataListener, OnProgressUpdateListener {
	protected final String TAG = this.getClass().getSimpleName();
	public ProgressBar progressBar;
	User user = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		Utils.LOGD(TAG, "onCreate");

		super.onCreate(savedInstanceState);

		CustomApplication.startBackgroundDownloadingService();

		AdEngine.getInstance().onNewSession();

		getNotificationInformation(this.getIntent());

		User.saveFirstLaunchDate();

		// Reset on every launch so a mode left by an earlier session does not carry over. The
		// check below switches it to 1 when offline.
		App.applicationMode = 0;

		// Called only to force creation. The return value is ignored.
		ScriptureDataBase.getInstance(); // make sure that the scripture
											// database is instantiated

		if (!BaseActivity.isConnected()) {
			App.applicationMode = 1; // device running disconnected
		}

		this.user = CustomApplication.getUser_2();

		// Phones are locked to portrait orientation.

		if (!BaseActivity.isTablet()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		setContentView(R.layout.splash);

		progressBar = (ProgressBar) findViewById(R.id.initializeProgressBar);

		loading();

	}

	/**
	 * Fetches the product list when the products database holds at most one 
	 * product, otherwise loads the user data.
	 */
	private void loading() {
		
		// A products database with zero or one entry is refetched. The fetch runs on its own
		// thread because BibleEngine.getProductList goes to the network.
		if (ProductsDatabase.getInstance().getAllProducts().size() <= 1) {
			Thread timer = new Thread() {
				public void run() {

					// The table is emptied first so the fetched list replaces it instead of adding
					// to it.
					ProductsDatabase.getInstance().deleteAll();
				
					if (BibleEngine.getProductList(SplashActivity.this) == false) {
						
						// When the fetch fails, the default translation product is inserted so the
						// table is not left empty after deleteAll.
						Product translationProduct = Bible.getDefaultTranslationProduct();
						ProductsDatabase.getInstance().insertProduct(translationProduct);
					}
					if (CustomApplication.isNetworkAvailable()) {
						if (CustomApplication.getUser_2().isLoggedIn()) {
							// Sent only when the network is available and the user is logged in.
							PlanSyncEngine.getHandler()
							.obtainMessage(107)
							.sendToTarget();
						}					
					}

					progressBar.setProgress(100);

					startAppAndFinishSplash();
				}
			};
			timer.start();
		} 
		else 
			loadUserData();
	 
	}
	
	public void loadUserData() {
		LoadUserData loadData = new LoadUserData(this);
		loadData.execute();
	}

	public void onLoadFinished() {

		BackgroundJobsThreadPool pool = CustomApplication
				.getBackgroundThreadPool();
		// The task is submitted to the background pool and not waited on. The splash closes right
		// after.
		Task task = new LoadUserDataTask(null);
		pool.submitTask(task);

		progressBar.setProgress(100);

		startAppAndFinishSplash();

	}

	private void startAppAndFinishSplash() {
		Intent myIntent = new Intent("com.welberia.intent.action.ShowBibleView");
		// A notification id other than -1 is forwarded with its date so the bible view can act on
		// that notification.
		if (mNotificationID != -1) {
			myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			Bundle bundle = new Bundle();
			bundle.putInt(NotificationService.NOTIFICATION_ID, mNotificationID);
			bundle.putString(NotificationService.NOTIFICATION_DATE, mNotificationDate);
			myIntent.putExtras(bundle);
			myIntent.addCategory(Intent.CATEGORY_DEFAULT);
		}

		startActivity(myIntent);
		// Finishing removes the splash from the back stack, so Back from the bible view does not
		// return here.
		finish();
	}

	/**
	 * This callback and onProgress below both feed the same bar, one for each listener interface.
	 */
	public void onProgressUpdate(final int progress) {
		progressBar.setProgress(progress);
	}

	@Override
	public void onProgress(int progress) {
		progressBar.setProgress(progress);
	}

}
