package com.welberia.ebible;

import android.os.Handler;
import android.os.Looper;

import com.welberia.ebible.utils.Utils;

public class JobQueue extends Thread
{
    protected final String TAG = getClass().getSimpleName();

    public Handler handler;

    /**
     * the entry point 
     * let this thread to initialize and start message loop
     */
    public void run()
    {
		Utils.LOGD(TAG, "job queue initialized");
		try
		{
			Looper.prepare();
			handler = new Handler();
			Looper.loop();
		}
		catch(Exception e)
		{
			App.logError(TAG, "download job queue halted due to error", e);
		}
    }
}
