/*
 * Shows a dimmed, non-modal pending-purchase window. It closes on its OK button or when a
 * purchase-finished broadcast arrives while it is resumed.
 */
package com.welberia.ebible;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.welberia.ebible.utils.Utils;

public class PurchasePendingActivity extends CommonActivity {
	
	Button purchasePendingOk = null;
	
	PurchaseFinished mPurchaseFinishedReceiver = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		// With FLAG_NOT_TOUCH_MODAL, touches outside this window go to the windows behind it
		// instead of being consumed.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		
		setContentView(R.layout.purchase_pending);
        
		purchasePendingOk = (Button)findViewById(R.id.purchasePendingOk);
		purchasePendingOk.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
		    	finish();			
			}});
				
		mPurchaseFinishedReceiver = new PurchaseFinished();
		
	}	

	@Override
	protected void onResume() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Utils.BROADCAST_PURCHASE_FINISHED);
		
		// Registered in onResume and removed in onPause, so broadcasts are received only while the
		// activity is in the foreground; the two calls must stay paired.
		registerReceiver(mPurchaseFinishedReceiver, intentFilter);
		
		super.onResume();
	}

	@Override
	protected void onPause() {
		unregisterReceiver(mPurchaseFinishedReceiver);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Finishes the activity for the purchase-finished action. It then calls the parent receiver,
	 * which clears all notifications for any action received.
	 */
	private class PurchaseFinished extends PurchaseFinishedReceiver {
	
		public void onReceive(final Context context, final Intent intent) {
			
			final String action = intent.getAction();
	        
	        if (action.equals(Utils.BROADCAST_PURCHASE_FINISHED)) {
	        	PurchasePendingActivity.this.finish();
	        }

			super.onReceive(context, intent);
	            
		}
	    
	}
}
