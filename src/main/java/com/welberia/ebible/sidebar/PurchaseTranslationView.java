/*
 * Shows one translation's code and name with either a download button or a price button, and
 * carries out the chosen action. setTranslation must run first: it stores the translation, loads
 * its Product from ProductsDatabase and picks which controls are visible. Every click handler and
 * refreshView read those two fields. A purchase goes to Google billing when the billing service is
 * 0 or to Amazon when it is 1. A download runs a DownloadZippedFileTask whose result comes back to
 * onDownLoadFinshed, which reloads the product on success, tells the listener and, once the
 * translation is offline, queues a background task for its zip version.
 */
package com.welberia.ebible.sidebar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.vending.billing.helper.IabHelper;
import com.welberia.ebible.Alert;
import com.welberia.ebible.App;
import com.welberia.ebible.CustomApplication;
import com.welberia.ebible.DownloadZippedFileTask;
import com.welberia.ebible.Product;
import com.welberia.ebible.R;
import com.welberia.ebible.Translation;
import com.welberia.ebible.User;
import com.welberia.ebible.amazon.purchase.AmazonBilling;
import com.welberia.ebible.database.ProductsDatabase;
import com.welberia.ebible.usertasks.BackgroundJobsThreadPool;
import com.welberia.ebible.usertasks.GenerateTranslationZIPFileVersionTask;
import com.welberia.ebible.usertasks.Task;

public class PurchaseTranslationView extends LinearLayout implements
		DownloadZippedFileTask.OnDownloadFinishedListener {
	public interface OnPurchaseTranslationListener {
		public void onPurchasingFinished(Translation mTranslation,
				boolean result);
		public void onBackToTranslatinsClicked();
	}

	protected final String TAG = getClass().getSimpleName();

	OnPurchaseTranslationListener mListeners = null;

	Button backToTranslations = null;

	Translation mTranslation = null;
	TextView mTranslationCode = null;
	TextView mTranslationName = null;

	App mActivity = null;
	Product product = null;

	TextView offlineTranslationText = null;
	TextView supportersGetItFreeText = null;
	LinearLayout supportersOnly = null;

	Button downloadButton = null;
	Button purchaseItem = null;
	IabHelper mIabHelper = null;
	AmazonBilling amazonBillingObserver = null;

	public PurchaseTranslationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mActivity = (App) context;
		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.purchase_translation, this, true);

		mTranslationCode = (TextView) findViewById(R.id.translationCode);
		mTranslationName = (TextView) findViewById(R.id.translationName);

		supportersOnly = (LinearLayout) findViewById(R.id.supportersOnlyLayout);
		offlineTranslationText = (TextView) findViewById(R.id.offlineTranslation);
		supportersGetItFreeText = (TextView) findViewById(R.id.supportersGetItFree);
		purchaseItem = (Button) findViewById(R.id.purchaseItem);

		downloadButton = (Button) findViewById(R.id.downloadButton);
		backToTranslations = (Button) findViewById(R.id.backToTranslations);

		purchaseItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Disables the button for the purchase flow unless the helper's mFakePurchase flag
				// is set. onWindowFocusChanged turns it back on when the window regains focus.
				purchaseItem.setClickable(mIabHelper.mFakePurchase);
				if (App.getBillingService() == 0) {
					mIabHelper
							.setOnIabPurchaseFinishedListener(
									mActivity.mOnIabPurchaseFinishedListener,
									mActivity.mOnIabRestorePurchases);
					mIabHelper.launchPurchaseFlow(mActivity, product, 20001);
				} else if (App.getBillingService() == 1) {
					amazonBillingObserver.initiatePurchaseRequest(product);
				}
			}
		});

		downloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Does nothing unless the user is a supporter or has bought the product, and also
				// does nothing when the translation is already offline.
				if (canDownloadTranslation() == false)
					return;
				if (product.isOfflineTranslation() == true)
					return;
				String extractedTranslationName = mTranslation.code;

				String fileUrl = "https://" + App.getServer()
						+ "/versions/latest.zip?translation="
						+ extractedTranslationName;
				// Passing this view as the listener routes the task's result to onDownLoadFinshed.
				DownloadZippedFileTask task = new DownloadZippedFileTask(
						mActivity, fileUrl, extractedTranslationName, 1, 0,
						PurchaseTranslationView.this);
				task.execute();
			}
		});

		backToTranslations.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (mListeners != null) {
					mListeners.onBackToTranslatinsClicked();
				}
			}
		});
		
		mIabHelper = CustomApplication.getGoogleBillingHelper();
		amazonBillingObserver = new AmazonBilling(CustomApplication.getAppContext());

	}

	public void refreshView(){
		//setting purchase price
		setTranslation(mTranslation);
	}

	// return true if user is supporter or purchased it
	private boolean canDownloadTranslation() {
		// Unless the user is a supporter, product is read here, so setTranslation must already
		// have set it.
		User user = CustomApplication.getUser_2();
		return (user.isSupporter() || product.isPurchased());
	}

	public void setTranslation(Translation translation) {
		mTranslation = translation;
		mTranslationCode.setText(translation.code);
		mTranslationName.setText(translation.name);

		product = ProductsDatabase.getInstance().getTranslation(
				translation.code);

		boolean offlineTranslation = ProductsDatabase.getInstance()
				.isOfflineTranslation(translation.code);

		// Both texts are made visible first because the branches below only hide them. This means
		// a view reused for another translation starts from a known state.
		offlineTranslationText.setVisibility(View.VISIBLE);
		supportersGetItFreeText.setVisibility(View.VISIBLE);

		if (canDownloadTranslation()) {
			supportersOnly.setVisibility(View.GONE);
			downloadButton.setVisibility(View.VISIBLE);
			purchaseItem.setVisibility(View.INVISIBLE);
			supportersGetItFreeText.setVisibility(View.GONE);
		} else {
			supportersOnly.setVisibility(View.VISIBLE);
			downloadButton.setVisibility(View.INVISIBLE);
			purchaseItem.setVisibility(View.VISIBLE);			
			purchaseItem.setText(product.getBasicPrice());
		}
		if (offlineTranslation == true) {
			downloadButton.setText(CustomApplication.getAppContext()
					.getResources()
					.getString(R.string.translation_download_complete));
		} else {
			downloadButton.setText(CustomApplication.getAppContext()
					.getResources().getString(R.string.translation_download));
		}

		// This check runs last so that it overrides every visibility set above. It hides all
		// purchase and download controls for that product name in any letter case.
		if (product.mName.equalsIgnoreCase("kjv")) {// this cannot be downloaded
			supportersOnly.setVisibility(View.GONE);
			downloadButton.setVisibility(View.GONE);
			purchaseItem.setVisibility(View.GONE);
			offlineTranslationText.setVisibility(View.GONE);
			supportersGetItFreeText.setVisibility(View.GONE);
		}
	}

	public void setOnPurchaseTranslationListener(
			OnPurchaseTranslationListener listeners) {
		mListeners = listeners;
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		// Enables the purchase button on regaining window focus and disables it on losing focus,
		// which undoes the disable done in its click handler.
		if (hasWindowFocus)
			purchaseItem.setClickable(true);
		else
			purchaseItem.setClickable(false);
		super.onWindowFocusChanged(hasWindowFocus);
	}

	@Override
	public void onDownLoadFinshed(boolean result, String errorMessage) {
		if (result == false)
			Alert.showAlert("Offline Translation", errorMessage,
					mActivity);
		else {// refresh purchase object
			// The product is reloaded only on success, so the offline check below sees the
			// database state after the download. On failure the earlier product is kept.
			product = ProductsDatabase.getInstance().getTranslation(
					mTranslation.code);
		}

		// The listener hears about failures too. NavigationPanel refreshes its list only when
		// result is true.
		if (mListeners != null) {
			mListeners.onPurchasingFinished(mTranslation, result);
		}

		if (product.mIsOfflineTranslation == true) {
			downloadButton.setText(CustomApplication.getAppContext()
					.getResources()
					.getString(R.string.translation_download_complete));

			// Adding task to make zip file as it is in server

			BackgroundJobsThreadPool threadPool = CustomApplication
					.getBackgroundThreadPool();
			// Queues a background task for this translation code on the shared pool each time an
			// offline result arrives.
			Task task = new GenerateTranslationZIPFileVersionTask(
					mTranslation.code);
			threadPool.submitTask(task);

		} else
			downloadButton.setText(CustomApplication.getAppContext()
					.getResources().getString(R.string.translation_download));
	}

}
