/*
 * Runs Task callables on a thread pool and, when each finishes, posts the runnable stored in its
 * TaskResults to the Handler's thread; the task type and error code decide whether that happens.
 * submitTask wraps the callable in a Future, and afterExecute unwraps it to reach the result.
 */
package com.welberia.ebible.usertasks;

import android.os.Handler;

import com.welberia.ebible.utils.Utils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomThreadPoolExecutor extends ThreadPoolExecutor {
	private Handler handler_;
	public CustomThreadPoolExecutor(int corePoolSize, int maximumPoolSize,
			long keepAliveTime, TimeUnit unit,
			BlockingQueue<Runnable> workQueue) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
		// Handler() binds to the looper of the constructing thread, so the executor must be built
		// on a thread with a looper, and posted runnables run on that thread.
		handler_ = new Handler();
	}

	/**
	 * Going through submit makes the Runnable seen by afterExecute a Future whose get returns the
	 * TaskResults; the Future that submit returns is discarded.
	 */
	public void submitTask(Callable<?> task)
	{
		submit(task);
	}
	

	@Override
	protected void beforeExecute(Thread t, Runnable r) {
		super.beforeExecute(t, r); 
	}
	
	
	// Posts the task's runnable to the handler's thread depending on task type and result
	@Override
	protected void afterExecute(Runnable r, Throwable t) {                                                       
		
		// t is null for submitted tasks because the Future catches the callable's exception. get
		// then rethrows it as ExecutionException, and in that case nothing is posted.
		if (t == null && r instanceof Future<?>) {                   
			
			try {    
				Future<?> futureRes = (Future<?>) r;
				// Every submitted callable must return a TaskResults, or this cast throws
				// ClassCastException inside afterExecute.
				TaskResults<?> res = (TaskResults<?>) futureRes.get();                               
							
				// Types 16, 0, 2, 5 and 6 post whatever the error code, while 14, 3, 7 and 8 post
				// only with error code 1. Any other type, such as 9, 10 or 13, posts nothing.
				if (res.getTaskType() == 16 ||
					res.getTaskType() == 0 ||
					res.getTaskType() == 2)
				{
					if (res.getRunnable() != null)		
						handler_.post(res.getRunnable());		
				}else if (res.getErrorCode() ==1 && res.getTaskType() == 14){
					if (res.getRunnable() != null)
						handler_.post(res.getRunnable());
				}else if (res.getErrorCode() == 1 && res.getTaskType() == 3)
				{
					if (res.getErrorCode() ==  1 && res.getRunnable() != null)	
						handler_.post(res.getRunnable());	
					

				}else if (res.getTaskType() == 5){

					if (res.getRunnable() != null)		
						handler_.post(res.getRunnable());	
				}else if (res.getTaskType() == 6){

					if (res.getRunnable() != null)		
						handler_.post(res.getRunnable());	
				}else if (res.getTaskType() == 7){
					
					if (res.getErrorCode() == 1 && res.getRunnable() != null)
					{
						handler_.post(res.getRunnable());	
						JSONObject result = ((JSONObject)res.getResult());
						String response = "";
						try {
							// After posting, the RESPONSE text is sent as an alert titled "Forgot
							// password"; if the key is absent, the alert carries an empty string.
							response = result.getString("RESPONSE");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						Utils.sendAlertBroadcast("Forgot password", response);
					}
				}else if (res.getTaskType() == 8){	
					if (res.getErrorCode() == 1 && res.getRunnable() != null)		
						handler_.post(res.getRunnable());	
				}
			} catch (CancellationException ce) {                               
				t = ce;                                                          
			} catch (ExecutionException ee) {                                    
				t = ee.getCause();                                               
			} catch (InterruptedException ie) {                                  
				// Restores the interrupt flag so the pool thread still sees it.
				Thread.currentThread().interrupt();                                
			}                                                                    
		}                                                                      

		// Passes on the real failure cause when the task threw or was cancelled.
		super.afterExecute(r, t);                                                
	}

}
