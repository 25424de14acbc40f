/*
 * Runs in-app purchases through the Amazon purchasing SDK. A product is chosen, a request goes out
 * for the SKU that fits the build and the product's category, and the response is applied to local
 * data on a background thread. The object registers itself as the observer when it is built, so
 * the SDK calls onPurchaseResponse here. That callback reads the product stored by
 * initiatePurchaseRequest, so a request must come before its response. On success the product is
 * marked purchased, the engine grants it, and a broadcast tells the app the purchase finished.
 */
package com.welberia.ebible.amazon.purchase;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.android.vending.billing.util.Consts;
import com.welberia.ebible.App;
import com.welberia.ebible.BibleEngine;
import com.welberia.ebible.CustomApplication;
import com.welberia.ebible.Product;
import com.welberia.ebible.R;
import com.welberia.ebible.User;
import com.welberia.ebible.database.ProductsDatabase;
import com.welberia.ebible.utils.Utils;

public class AmazonBilling extends BasePurchasingObserver {

	protected final String TAG = getClass().getSimpleName();

	//Product tied to the current purchase request.
	Product purchasedProduct = null;

	//Constructor
	public AmazonBilling(Context context) {
		super(context);
		// Registering here makes the SDK deliver its purchase callbacks to this instance's
		// overrides.
		PurchasingManager.registerObserver(this);
	}

	@Override
	public void onSdkAvailable(boolean isSandboxMode) {}

	/**
	 * Stores the product first, then picks the SKU. In production a "pro" category uses the
	 * supporter SKU from resources, and any other category uses the product's own store id. In
	 * staging the two cases use fixed staging SKUs from resources. In a build that is neither,
	 * nothing is sent and only the stored product changes. Each call overwrites the stored
	 * product, so a response is applied to the most recent request.
	 */
	public void initiatePurchaseRequest(Product purchased_product) {
		purchasedProduct = purchased_product;// gives easy access to the product
												// tied to this purchase request
        if(App.isProduction()){
            if(purchased_product.mCategory.equals("pro")){
                PurchasingManager.initiatePurchaseRequest(CustomApplication.getAppContext().getString(R.string.amazon_supporter_product_production));
            }
            else{
                PurchasingManager.initiatePurchaseRequest(purchased_product.mPlayStoreId);
            }

        }
        else if(App.isStaging()){
            if(purchased_product.mCategory.equals("pro")){
                PurchasingManager.initiatePurchaseRequest(CustomApplication.getAppContext().getString(R.string.amazon_supporter_product_staging));
            }
            else{
                PurchasingManager.initiatePurchaseRequest(CustomApplication.getAppContext().getString(R.string.amazon_translation_product_staging));
            }

        }


	}

	@Override
	public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
		// Handing the response to an AsyncTask runs the database and preference writes in
		// doInBackground, while the broadcast runs later in onPostExecute on the main thread.
		new PurchaseAsyncTask().execute(purchaseResponse);
	}

	private class PurchaseAsyncTask extends AsyncTask<PurchaseResponse, Void, Boolean> {

		@Override
		protected Boolean doInBackground(PurchaseResponse... arg0) {
			PurchaseResponse purchaseResponse = arg0[0];

			switch (purchaseResponse.getPurchaseRequestStatus()) {
			// The product row is marked purchased before the receipt type is checked. An item type
			// other than subscription or entitled is still recorded, granted nothing further, and
			// still returns true.
			case SUCCESSFUL:
				//Update product in memory
				ProductsDatabase.getInstance().updateProductByID(purchasedProduct.mID, Consts.PurchaseState.PURCHASED);

				// When transaction is successful this will return receipt
				Receipt receipt = purchaseResponse.getReceipt();
				if (receipt.getItemType() == Item.ItemType.SUBSCRIPTION) {
					//pro product

					//Just grant the purchase based on the receipt type
					BibleEngine.purchaseAmazonProduct(purchasedProduct, purchaseResponse, purchasedProduct.mBasicPrice);

					//Set user account to pro
					User user = CustomApplication.getUser_2();
					// A subscription receipt switches the stored user to the pro account, and
					// savePreferences writes that change out.
					user.account = "pro";
					user.savePreferences();//save the pro account


				} else if (receipt.getItemType() == Item.ItemType.ENTITLED) {
					//translation product

					BibleEngine.purchaseAmazonProduct(purchasedProduct, purchaseResponse, purchasedProduct.mBasicPrice);

					// Entitled items take the translation path, which refreshes the offline states
					// of translations after the grant.
					ProductsDatabase.getInstance().refreshOfflineTranslationsStates();
				}

				return true;

			// Every status other than SUCCESSFUL only logs and falls through to return false, so
			// nothing is granted again and no broadcast is sent.
			case ALREADY_ENTITLED:

				Log.d("TAG", "ALREADY_ENTITLED");
				//Do not re-grant.
				break;

			case INVALID_SKU:
				// The sku is not recognized by the Amazon Appstore.

				Log.d("TAG", "INVALID_SKU");
				break;

			case FAILED:
				// There was an issue with the request
				Log.d("TAG", "FAILED");
				break;
			}

			return false;
		}   

		@Override
		protected void onPostExecute(Boolean success) {

			// Only a true result from doInBackground sends the finished broadcast; other outcomes
			// end with just the log line.
			if(success){
				Utils.sendPurchaseFinishedBroadcast(CustomApplication.getAppContext());
			}

			super.onPostExecute(success);
		}

	}
}
