/*
 * Relays phone call-state changes to AudioPlayerService as start commands carrying an ACTION
 * extra, but only while that service is already running.
 */
package com.welberia.ebible.telephonymanager;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.welberia.ebible.AudioPlayerService;

public class TeleListener extends PhoneStateListener {

    Context context_ = null;

    TeleListener(final Context context)
    {
        context_ = context;
    }
    
    /**
     * Scans the running-service list for an entry whose class name equals AudioPlayerService's; if
     * there is no match, or the list is empty, the result is false.
     */
    private boolean isMyServiceRunning() {
        ActivityManager manager = (ActivityManager)context_.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (AudioPlayerService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber){

        // ACTION 0: call ended, ACTION 1: call in progress or ringing
        switch(state){

            case TelephonyManager.CALL_STATE_IDLE:
            	// Checking first means startService only delivers a command to a live service and
            	// never creates the service because of a call.
            	if (isMyServiceRunning()){
            		Intent i = new Intent(context_, AudioPlayerService.class);
            		i.putExtra("ACTION", 0);
            		context_.startService(i);
            	}
            	break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
            	if (isMyServiceRunning()){
            		Intent i = new Intent(context_, AudioPlayerService.class);
            		i.putExtra("ACTION", 1);
            		context_.startService(i);
            	}
            	break;
            // Ringing sends the same ACTION 1 as off-hook, so the service reacts before the call
            // is answered.
            case TelephonyManager.CALL_STATE_RINGING:
            	if (isMyServiceRunning()){
            		Intent i = new Intent(context_, AudioPlayerService.class);
            		i.putExtra("ACTION", 1);
            		context_.startService(i);
            	}
                break;

        }
        super.onCallStateChanged(state, incomingNumber);
    }
}
