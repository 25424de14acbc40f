package com.welberia.ebible.telephonymanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class SuperCallerBroadcastReceiver extends BroadcastReceiver {

    private static PhoneStateListener sTeleListener;

    @Override
    public void onReceive(final Context context, Intent intent) {
    	
        // Each broadcast registers a new TeleListener for call-state changes, replacing the previous one. The listener, not
        // this receiver, reacts to calls.
        TelephonyManager mTelephonyMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

        if (sTeleListener != null) {
            mTelephonyMgr.listen(sTeleListener, PhoneStateListener.LISTEN_NONE);
        }
        sTeleListener = new TeleListener(context);
        mTelephonyMgr.listen(sTeleListener,PhoneStateListener.LISTEN_CALL_STATE); 
    }
}
