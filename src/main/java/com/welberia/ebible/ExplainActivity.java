/*
 * Shows explanation content for the scripture location passed by intent and lets the user buy
 * content from inside that view. onCreate loads the chapter through BibleEngine and hands it to
 * ExplainView. When the trial day count changes, it shows a trial dialog. It also creates a
 * purchase-finished receiver that onResume registers and onPause unregisters, so the view
 * refreshes after purchases while on screen. Purchase clicks from the view go to Google in-app
 * billing or Amazon billing as App.getBillingService selects, and the Google restore callback asks
 * the user before restoring.
 */
package com.welberia.ebible;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.vending.billing.helper.IabHelper;
import com.welberia.ebible.amazon.purchase.AmazonBilling;
import com.welberia.ebible.explain.view.ExplainView;
import com.welberia.ebible.explain.view.OnItemPurchaseListener;
import com.welberia.ebible.scripture.data.Scripture;
import com.welberia.ebible.utils.Utils;

public class ExplainActivity extends GooglePurchaseActivity implements OnItemPurchaseListener {
	
	
	ExplainView explainView = null;
	Scripture mScripture = null;			/* This scripture being viewed */
	User user = null;
	Dialog trialDialog;
	BroadcastReceiver mPurchaseFinishedReceiver = null;
    ScriptureLocation verseLocation = null;
    Product currProduct = null;
    AmazonBilling amazonBillingObserver = null;
    
    public ExplainActivity() {
        super();
        // The same request code is passed to launchPurchaseFlow in onPurchaseButtonClicked.
        mRequestCode = 20002;
        // Invoked by IabHelper when Google reports purchases that can be restored.
        mOnIabRestorePurchases = new IabHelper.OnIabRestorePurchases()
        {
			@Override
			public void onIabRestoreGooglePurchases() {
				// A purchase transaction is available for restore from google market.
				restoreAllPurchases();
			}
        };
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.explain_layout);
		explainView = (ExplainView)findViewById(R.id.explain_view);
		explainView.setOnItemPurchaseListener(this);

		// Grab the scripture from the previous activity to display
		Intent in = getIntent();
		Intent intent = new Intent(ExplainActivity.this, ExplainSearchActivity.class);
		intent.putExtra("VERSE_LOCATION", verseLocation);
        // The launching intent must carry VERSE_LOCATION; it is dereferenced right after without a
        // null check.
        verseLocation = (ScriptureLocation)in.getParcelableExtra("VERSE_LOCATION");
        // -1 and null mark an absent product or row; currentTab is -1 when not given.
        int prodId = in.getIntExtra("PRODUCT_ID", -1);
        String rowid = in.getStringExtra("ROW_ID");
        int currentTab = in.getIntExtra("CURRENT_TAB", -1);
		QueryResult result = BibleEngine.scripture(verseLocation.getTranslation(), verseLocation.getBook(),
				verseLocation.getChapter());
		mScripture = result.getScripture();
		explainView.toggle(verseLocation, mScripture,currentTab, prodId, rowid);
		user = CustomApplication.getUser_2();
		int trialPeriodRemainingDays = User.getTrialRemainingDays();
		// Shows the dialog only when days remain and the count differs from the one last shown;
		// e.g. 5 remaining and 6 stored shows it and stores 5, and reopening with 5 still
		// remaining skips it.
		if (trialPeriodRemainingDays > 0 && trialPeriodRemainingDays != user.daysCountShownToUser) {
			// If the premium period has days remaining and that count was not already shown to the user.
			user.daysCountShownToUser = trialPeriodRemainingDays;
			// preserve that the days count has been displayed to the user
			// so handle the situation in which the user exits and reenters the application.
			user.savePreferences();
			// Called after the new count is saved, so the dialog appears once per count.
			showTrialDialog(trialPeriodRemainingDays);
			// alerts the user that he has certain remaining days for a premium data.
		}
		
		// create receiver for purchase response
		mPurchaseFinishedReceiver = new PurchaseFinished();
        // The Amazon observer is created here for use by onPurchaseButtonClicked.
        amazonBillingObserver = new AmazonBilling(this);
	}
	
	@SuppressLint("InflateParams")
	void showTrialDialog(int remainingDays) {
		SpannableStringBuilder content = null;
		String title = getString(R.string.trial_title);	
		// A remaining count equal to the full trial period means the first trial day.
		if (remainingDays == User.getTrialPeriod())			// The case when the user first uses the app
			content = new SpannableStringBuilder(getString(R.string.trial_content_first_time));
		else {
			// Else inform the user how many days he has till end of his/her premium data offer.
			content = new SpannableStringBuilder();
			StyleSpan textStyleSpan = new StyleSpan (android.graphics.Typeface.BOLD);
			// The color resource is read as a string and parsed into an int.
			int color = Color.parseColor(CustomApplication.getAppContext().getString(R.color.dark_red));  
			ForegroundColorSpan colorSpanRed = new ForegroundColorSpan(color);
			String trialPeriodRemainingDays = remainingDays + " days";
			// Spans cover only the day count; e.g. "You have " is 9 characters, so pos is 9, and
			// "3 days" (6 characters) is bold red from 9 to 15.
			int pos = 0;
			content.append("You have ");
			pos += content.length();
			content.append(trialPeriodRemainingDays);
	    	content.setSpan(textStyleSpan, pos, pos + trialPeriodRemainingDays.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    	content.setSpan(colorSpanRed, pos, pos + trialPeriodRemainingDays.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			content.append(" remaining of premium content.");
		}	
		// Display trial dialog message
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
	    LinearLayout trialLayout = (LinearLayout)((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.trial_dialog, null);
	    TextView trialContent = (TextView)trialLayout.findViewById(R.id.trialMessage);
	    TextView upgradeToSupporter = (TextView)trialLayout.findViewById(R.id.upgradeToSupporter);
	    trialContent.setText(content);
	    upgradeToSupporter.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
			   Intent intent = new Intent(ExplainActivity.this, SupporterActivity.class);
			    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);	    			
				overridePendingTransition(R.anim.fade_in, 0);
				// trialDialog is assigned below, before show, so it exists when this click runs.
				trialDialog.dismiss();
			}
		});
	    builder.setView(trialLayout);
	    // Create the AlertDialog object and show it
	    trialDialog = builder.create();
		trialDialog.show();
	}

	
	@Override
	protected void onResume() {
		// register for purchase response
		IntentFilter intentFilter = new  IntentFilter();
		intentFilter.addAction(Utils.BROADCAST_PURCHASE_FINISHED);
		// Paired with unregisterReceiver in onPause; refreshing here also picks up purchases
		// finished while paused.
		registerReceiver(mPurchaseFinishedReceiver, intentFilter);
		explainView.refreshView();
		super.onResume();
	}

	@Override
	protected void onPause() {
		// unregister from purchase responses.
		unregisterReceiver(mPurchaseFinishedReceiver);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		// Routes Back through finishActivity for its fade-out transition.
		finishActivity();
	}

	public void finishActivity()
	{
		finish();
    	overridePendingTransition(R.anim.fade_out, R.anim.fade_out);	
	}
	
	/**
	 * Refreshes the view on the purchase-finished broadcast, then lets the base receiver handle it
	 * as well.
	 */
	private class PurchaseFinished extends PurchaseFinishedReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equals(Utils.BROADCAST_PURCHASE_FINISHED))
			{
				explainView.refreshView();
			}
			super.onReceive(context, intent);
		}
	}
	
	@Override
	public void onPurchaseButtonClicked(Product designatedProduct) {
		currProduct = designatedProduct;
		if(App.getBillingService() == 0)
		{
			mIabHelper.setOnIabPurchaseFinishedListener(mOnIabPurchaseFinishedListener, mOnIabRestorePurchases);
			mIabHelper.launchPurchaseFlow(this, designatedProduct, 20002);
		}
		else if(App.getBillingService() == 1)
		{
			amazonBillingObserver.initiatePurchaseRequest(designatedProduct);
		}
	}

	@Override
	public void refreshAfterDBUpdate() {
		explainView.refreshView();
	}
	
	/**
	 * Restore from Google runs only if the user taps "Check"; "Cancel" just closes the alert.
	 */
	public void restoreAllPurchases() {
        Alert.showAlertDialog("Restore Purchased Content", getString(R.string.restore_purchases_message),
        		true, "Check", true, "Cancel", this, new Alert.OnPositiveButtonClickListener() {
             @Override
             public void onButtonClickListener() {
                 restoreAllPurchasesFromGoogle();
             }
        });  
    }
}
