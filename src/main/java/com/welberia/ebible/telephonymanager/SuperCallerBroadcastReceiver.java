package com.welberia.ebible.telephonymanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class SuperCallerBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
    	
        // Each broadcast registers a new TeleListener for call-state changes. The listener, not
        // this receiver, reacts to calls.
        TelephonyManager mTelephonyMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

        mTelephonyMgr.listen(new TeleListener(context),PhoneStateListener.LISTEN_CALL_STATE); 
    }
}
