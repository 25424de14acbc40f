package com.welberia.ebible.usertasks;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Runs reading plan downloads and offline syncs side by side. Each task's runnable runs on the
 * pool thread when the task finishes; those runnables only post to PlanSyncEngine's handler.
 */
public class BackgroundMultiThreadPool extends BackgroundJobsThreadPool {

	public BackgroundMultiThreadPool(int corePoolSize, int maximumPoolSize,
			long keepAliveTime, TimeUnit unit,
			BlockingQueue<Runnable> workQueue) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
	}

	// Run whatever the error code: the runnables report failures too, and the plan detail one is
	// what stops the background service.
	@Override
	protected void followUp(TaskResults<?> res, Runnable run) {
		run.run();
	}
}
