package com.welberia.ebible;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;

import com.android.vending.billing.helper.Purchase;

import java.util.Iterator;
import java.util.Map;

/**
 * The static Alert class that shows some alert dialog based on given parameters.
 *
 */
public class Alert {
	
	/**
	 * An interface that consists of listeners of positive button clicks on
	 *  alert dialogs.
	 *
	 */
	public interface OnPositiveButtonClickListener {
		
		/**
		 * This method is called in the listeners when the positive button on the alert 
		 * dialog is clicked.
		 */
		public abstract void onButtonClickListener();
	}
    
	/**
	 * The class that is responsible for listening to and handling the click event of the 
	 * 	positive button on an alert dialog.
	 *
	 */
	public static class OnPositiveClickListener implements DialogInterface.OnClickListener {
		
		OnPositiveButtonClickListener _listener;
		
		/**
		 * Constructor of the class.
		 * @param d the OnPositiveButtonClickListener object is the listener at stake.
		 */
		public OnPositiveClickListener(OnPositiveButtonClickListener d){
			_listener = d;
		}
		
		/**
		 * This method implements the OnClickListener interface method and it only
		 * calls when the positive button of the alert dialog is clicked.
		 * 
		 * @param dialog the Dialog from which the positive button is clicked.
		 * @param which an int that represents which button, positive or negative, of
		 * 							the dialog is clicked.
		 */
		public void onClick(DialogInterface dialog, int which) {
			if(_listener != null) {
				_listener.onButtonClickListener();
				_listener = null;
			}
		}
		
	}   
	
	/**
	 * The static class that implements the DialogInterface.OnCancelListener interface
	 *  and DialogInterface.OnClickListener interface.
	 *
	 */
	public static class OnCancelClickListener implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener {

		Activity activity;
	    /**
	     * The constructor of the class.
	     * @param activity the Activity object associated with this listener.
	     */
		public OnCancelClickListener(Activity activity){
			this.activity = activity;
		}
		
		public void onCancel(DialogInterface dialog)
		{ 
		}

		public void onClick(DialogInterface dialog, int which) {
		}
	}
	
	
	/**
	 * Shows an alert dialog with given specs
	 * 
	 * @param title the String at stake
	 * @param content the String at stake
	 * @param context the Context at stake
	 */
	public static void showAlert(String title, String content, Context context)
	{
		final AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        
        // Setting Dialog Title
        alertDialog.setTitle(title);

        // Setting Dialog Message
        alertDialog.setMessage(content);

        // On pressing OK button
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

 
        // Showing Alert Message
        alertDialog.show();
	}
	
	/**
	 * Shows an alert dialog with given specs and actions associated with the given
	 * 	buttons.
	 * 
	 * @param title the String at stake
	 * @param content the String at stake
	 * @param positiveButtonVisible the boolean that represents whether the positive 
	 * 		button is visible
	 * @param positiveButtonTitle the String at stake
	 * @param negativeButtonVisible the boolean that represents whether the negative 
	 * 		button is visible
	 * @param negativeButtonTitle the String at stake
	 * @param activity the Activity that the alert is to be shown from
	 * @param positiveButtonClickListener the listener of the click action on the
	 * 			positive button on the dialog
	 */
	public static void showAlertDialog(String title, String content,
			boolean positiveButtonVisible,String positiveButtonTitle,
			boolean negativeButtonVisible, String negativeButtonTitle,
			Activity activity, OnPositiveButtonClickListener positiveButtonClickListener)
	{
		AlertDialog.Builder cc = new AlertDialog.Builder(activity);

		cc.setTitle(title).setMessage(content).setOnCancelListener(
				new OnCancelClickListener(activity));
		// on Positive Button Clicked
		if (positiveButtonVisible)
			cc.setPositiveButton(positiveButtonTitle, new OnPositiveClickListener(
					positiveButtonClickListener));

		// on Negative Button Clicked
		if (negativeButtonVisible)
			cc.setNegativeButton(negativeButtonTitle, new OnCancelClickListener(
					activity));

		// show Alert
		cc.show();
	}
	
	/**
	 * Shows an alert dialog with given specs
	 * 
	 * @param activity the Activity at stake
	 * @param arrRestoredSKU a Map of restored purchases keyed by SKU that this method shows
	 */
	public static void showRestoredPurchasesDialog(Activity activity,
		Map<String,Purchase> arrRestoredSKU) {
		
		if (arrRestoredSKU==null) {
			return;
		}
		
		AlertDialog.Builder b = new AlertDialog.Builder(activity);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.select_dialog_item);
		
		if (arrRestoredSKU.size()==0) {
			adapter.add("No purchase items to be restored!");
		} else {

			Iterator<String> iter = arrRestoredSKU.keySet().iterator();
			
			while (iter.hasNext()) {
				String key = iter.next();
				adapter.add(key);
			}
		}
		
		b.setTitle("Restored Purchases")
		.setOnCancelListener(new OnCancelClickListener(activity))
		.setPositiveButton("Close", null)
		.setAdapter(adapter, null);
		
		b.show();
	}
}
