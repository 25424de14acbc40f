package com.welberia.ebible.usertasks;

import static org.junit.Assert.assertEquals;

import com.welberia.ebible.Host;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Both background pools run the follow-up of every task type that is submitted to them. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundPoolsTest {

	/** A finished task of the given type and outcome, whose follow-up counts its runs. */
	static Task finished(final int type, final int errorCode, final Object result, final AtomicInteger runs) {
		return new Task() {
			@Override
			public TaskResults<?> call() {
				TaskResults<Object> res = new TaskResults<Object>();
				res.setTaskType(type);
				res.setErrorCode(errorCode);
				res.setResult(result);
				res.setRunnable(new Runnable() {
					public void run() {
						runs.incrementAndGet();
					}
				});
				return res;
			}
		};
	}

	@Test
	public void jobsPoolRunsFollowUps() {
		BackgroundJobsThreadPool pool = new BackgroundJobsThreadPool(1, 1, 0L, TimeUnit.NANOSECONDS, new LinkedBlockingQueue<Runnable>());
		final AtomicInteger runs = new AtomicInteger();
		// bookmarks (also after a failed sync), user data, zip version, purchases, subscribe
		int[][] typeAndError = { { 9, 1 }, { 10, 1 }, { 11, 0 }, { 12, 1 }, { 15, 1 }, { 17, 1 }, { 5, 1 } };
		for (int[] t : typeAndError)
			pool.submitTask(finished(t[0], t[1], null, runs));
		// the translation zip is fetched again only for a new version
		pool.submitTask(finished(13, 1, CheckTranslationZIPFileVersionTask.NEW_VERSION_AVAILABLE, runs));
		pool.submitTask(finished(13, 1, CheckTranslationZIPFileVersionTask.EMPTY, runs));
		pool.submitTask(finished(13, 0, CheckTranslationZIPFileVersionTask.NEW_VERSION_AVAILABLE, runs));

		Host.idleUntil(() -> runs.get() >= typeAndError.length + 1 && pool.getCompletedTaskCount() == typeAndError.length + 3, 10000);
		Host.idle();
		assertEquals(typeAndError.length + 1, runs.get());
	}

	@Test
	public void multiPoolRunsFollowUps() {
		BackgroundMultiThreadPool pool = new BackgroundMultiThreadPool(5, 5, 5L, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>());
		final AtomicInteger runs = new AtomicInteger();
		// plan list, plan details (whose follow-up stops the service), offline syncs; failures too
		for (int type : new int[] { 18, 19, 20, 21 })
			for (int errorCode : new int[] { 0, 1 })
				pool.submitTask(finished(type, errorCode, null, runs));

		Host.idleUntil(() -> runs.get() == 8, 10000);
	}
}
