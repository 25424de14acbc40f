package com.welberia.ebible.usertasks;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs reading plan downloads and offline syncs side by side. Each task's runnable runs on the
 * pool thread when the task finishes; those runnables only post to PlanSyncEngine's handler.
 */
public class BackgroundMultiThreadPool extends ThreadPoolExecutor {

	public BackgroundMultiThreadPool(int corePoolSize, int maximumPoolSize,
			long keepAliveTime, TimeUnit unit,
			BlockingQueue<Runnable> workQueue) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
	}

	public void submitTask(Callable<?> task)
	{
		submit(task);
	}

	@Override
	protected void afterExecute(Runnable r, Throwable t) {
		if (t == null && r instanceof Future<?>) {
			try {
				TaskResults<?> res = (TaskResults<?>) ((Future<?>) r).get();
				// Run whatever the error code: the runnables report failures too, and the
				// plan detail one is what stops the background service.
				if (res.getRunnable() != null)
					res.getRunnable().run();
			} catch (CancellationException ce) {
				t = ce;
			} catch (ExecutionException ee) {
				t = ee.getCause();
			} catch (InterruptedException ie) {
				Thread.currentThread().interrupt();
			}
		}

		super.afterExecute(r, t);
	}
}
