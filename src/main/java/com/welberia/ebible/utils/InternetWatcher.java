/*
 * Polls connectivity on a Handler: while enabled, each tick stores App.isConnected() in the
 * NetworkStatusRunnable, posts it so its listener runs on the handler's thread, and reschedules
 * itself intervalMs later.
 */
package com.welberia.ebible.utils;

import android.content.Context;
import android.os.Handler;

import com.welberia.ebible.App;

public class InternetWatcher
{
	private Handler     handler;
	private int         intervalMs = 1000;
	private boolean     enabled = false;
    private NetworkStatusRunnable runMethod;

    public InternetWatcher(Context context, Handler handler, NetworkStatusRunnable runMethod)
    {
        this.handler = handler;
        this.runMethod = runMethod;
    }

    public void start()
	{
		// The flag stops a second start from launching a second tick loop.
		if (!enabled)
		{
			enabled = true;
			handler.post(timer_tick);
		}
	}

	public void stop()
	{
		if (enabled)
		{
			enabled = false;
            handler.removeCallbacks(runMethod);
			handler.removeCallbacks(timer_tick);
		}
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	private Runnable timer_tick = new Runnable() {
		public void run()
		{
			if (enabled)
			{
                runMethod.setNetworkStatus(App.isConnected());
				handler.post(runMethod);
				handler.postDelayed(timer_tick, intervalMs);
			}
		}
	};
}
