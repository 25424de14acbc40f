/*
 * Refreshes the reading plan list, hands the boolean outcome to the runnable if one was given, and
 * always posts message 101 to the plan sync handler.
 */
package com.welberia.ebible.usertasks;

import com.welberia.ebible.BibleEngine;
import com.welberia.ebible.plans.PlanSyncEngine;

public class ReadingPlanListDownloadingTask extends Task {

	TaskResults<Boolean>  result_ = null;
	TaskRunnable runnable = null;
	
	public ReadingPlanListDownloadingTask( TaskRunnable runnable ) {
		result_ = new TaskResults<Boolean>();
		result_.setTaskType(18);
		result_.setRunnable(runnable);
		result_.setErrorCode(1);
		
		this.runnable = runnable;
	}
	
	@Override
	public TaskResults<?> call() throws Exception {
		boolean bResult = BibleEngine.updateReadingPlans();
		
		result_.setResult( bResult );
		
		if (runnable != null)
			runnable.setTaskResult( result_ );
		
		// The outcome travels as the message object, an Integer 1 or 0.
		PlanSyncEngine.getHandler().obtainMessage(101, bResult ? 1 : 0 ).sendToTarget();
		
		return result_;
	}
	
	
	
}
