package com.welberia.ebible.usertasks;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs background jobs (bookmarks, user data, translation versions, purchases) and then their
 * runnables. Runnables that touch views go to the main thread; the others run on the pool thread.
 */
public class BackgroundJobsThreadPool extends ThreadPoolExecutor {
	// Bound to the main Looper, so the pool can be built again on any thread.
	private Handler handler_ = new Handler(Looper.getMainLooper());

	public BackgroundJobsThreadPool(int corePoolSize, int maximumPoolSize,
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
				if (res.getRunnable() != null)
					followUp(res, res.getRunnable());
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

	/** Runs the follow-up of a finished task. */
	protected void followUp(TaskResults<?> res, Runnable run) {
		if (res.getTaskType() == TaskConstants.CHECK_TRANSLATION_ZIPFILE_VERSION_TASK) {
			// The zip is downloaded again only when the server has another version.
			if (res.getErrorCode() == TaskResults.SUCCESS &&
				Integer.valueOf(CheckTranslationZIPFileVersionTask.NEW_VERSION_AVAILABLE).equals(res.getResult()))
				handler_.post(run);
		} else if (res.getTaskType() == TaskConstants.ADD_BOOKMARK_TASK ||
				res.getTaskType() == TaskConstants.DELETE_BOOKMARK_TASK ||
				res.getTaskType() == TaskConstants.SYNC_BOOKMARKS_TASK) {
			// Posted whatever the error code: the page is redrawn and a pull-to-refresh
			// is ended on failure too.
			handler_.post(run);
		} else {
			run.run();
		}
	}
}
