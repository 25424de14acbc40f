/*
 * Downloads one reading plan's details when the network is up. It reports the outcome as a Point
 * whose x is the plan id and whose y is 1 for success, or 0 for failure or no network.
 */
package com.welberia.ebible.usertasks;

import android.graphics.Point;

import com.welberia.ebible.BibleEngine;
import com.welberia.ebible.CustomApplication;
import com.welberia.ebible.plans.PlanSyncEngine;

public class ReadingPlanDetailDownloadingTask  extends Task {


	boolean mForceDownloading = false;
	boolean mDownloaded = false;
	int mID = -1;
	
	TaskResults<Point>  result_ = null;
	TaskRunnable runnable = null;
	
	public ReadingPlanDetailDownloadingTask(int planID, boolean bDownloaded, 
											boolean bForceDownloading, TaskRunnable runnable) {
		result_ = new TaskResults<Point>();
		result_.setTaskType(19);
		result_.setRunnable(runnable);
		result_.setErrorCode(1);
		
		this.runnable = runnable;
		mForceDownloading = bForceDownloading;
		mID = planID;
		mDownloaded = bDownloaded;
		
		// Each task adds one to the sync engine's task count. call removes it only when no
		// runnable was given.
		PlanSyncEngine.getInstance().increaseTaskCount();
	}
	
	@Override
	public TaskResults<?> call() throws Exception {
		boolean bResult = true;
		Point pointResult = new Point( )
				;
		pointResult.x = mID;
		pointResult.y = 0;
		
		if ( CustomApplication.isNetworkAvailable()) {
			// Example: for a plan already downloaded and not forced while online, no download
			// happens, bResult stays true and y is 1. Offline, y stays 0.
			if ( !mDownloaded || mForceDownloading )
				bResult &= BibleEngine.downloadPlanDetails( mID );
			pointResult.y = bResult ? 1 : 0;
		}
		
		result_.setResult( pointResult );
		
		if (runnable != null)
			runnable.setTaskResult( result_ );
		else {
			PlanSyncEngine.getInstance().decreaseTaskCount();
			CustomApplication.stopBackgroundDownloadingService();
		}		
		
		return result_;
	}
	
	
	
}
