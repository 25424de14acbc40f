package com.welberia.ebible.plans;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.welberia.ebible.database.PlansDatabase;

public class BackgroundDownloadingService extends Service {
	// Binder given to clients
    private final IBinder mBinder = new LocalBinder();
    
    /**
     * Each new instance first clears the downloading state of every plan in the database, so no
     * plan stays marked as downloading once the service exists.
     */
    public BackgroundDownloadingService() {
    	PlansDatabase.getInstance().cleanStateOfAllDownoadingPlan();
	}

    /**
     * Class used for the client Binder.
     */
    public class LocalBinder extends Binder {
        public BackgroundDownloadingService getService() {
            // Return this instance so clients can call public methods
            return BackgroundDownloadingService.this;
        }
    }

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
}
