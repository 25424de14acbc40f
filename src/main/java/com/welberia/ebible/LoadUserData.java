/*
 * Runs startup data loading on an AsyncTask background thread: journal sync when logged in and
 * connected, a reading-plan update, database cache population, then a plan-content request when
 * online and logged in. Database progress arrives through onProgress and reaches the listener's
 * onProgressUpdate on the UI thread; onLoadFinished follows when the task ends.
 */
package com.welberia.ebible;

import android.os.AsyncTask;

import com.welberia.ebible.database.ScriptureDataBase;
import com.welberia.ebible.plans.PlanSyncEngine;

public class LoadUserData extends AsyncTask<String, Integer, Boolean> 
        implements OnProgressUpdateListener {
	
	protected final String TAG = getClass().getSimpleName();
	
	@Override
	protected Boolean doInBackground(String... params) {
	    System.gc();
	
        // sync user journal with server
        User user = CustomApplication.getUser_2();
        if (user.isLoggedIn() && BaseActivity.isConnected()) {
            BibleEngine.syncUserJournal();
        }

        // fetch reading plans
        BibleEngine.updateReadingPlans();
        
        // load cached data from the database
        ScriptureDataBase.getInstance().populateCacheFromDB(this);

        // Checks are repeated here because the earlier sync and cache load can take long.
        if (CustomApplication.isNetworkAvailable() &&
                CustomApplication.getUser_2().isLoggedIn()) {
            // request plan content update
            PlanSyncEngine.getHandler().obtainMessage(107).sendToTarget();
        }

        // Returns true whatever the steps above did.
        return true;
	}

	protected void onProgressUpdate(Integer... progress) {
		if (mLoadListener != null) {
		    switch (progress[0]) {
		    case EVENT_PROGRESS_UPDATE:
		        mLoadListener.onProgressUpdate(progress[1]);
		        break;
		    }
		}
        super.onProgressUpdate(progress);
    }
	
	@Override
	protected void onPostExecute(Boolean result) {
	    if (mLoadListener != null) {
	        mLoadListener.onLoadFinished();
	    }
		super.onPostExecute(result);
	}

	public LoadUserData(OnLoadDataListener loadListener){
		mLoadListener  = loadListener;
	}
	
	public static interface OnLoadDataListener {
	    public void onLoadFinished();
	    public void onProgressUpdate(int progress);
	}
	
	private static final int EVENT_PROGRESS_UPDATE = 0;

	public void onProgress(int progress) {
	    // Packs an event code before the value, so progress[0] picks the case and progress[1] is
	    // passed on; onProgress(40) reaches the listener as onProgressUpdate(40).
	    publishProgress(EVENT_PROGRESS_UPDATE, progress);
    }
	
	private OnLoadDataListener mLoadListener = null;
}
