/*
 * Shows the products that have photos in a horizontal gallery and offers a button that buys the
 * supporter product through Google or Amazon billing. onCreate wires the views, the adapter and an
 * image loader thread. The adapter queues loads for products that lack a bitmap, and the loader
 * callback stores each bitmap and refreshes the gallery on the UI thread. A purchase-finished
 * broadcast receiver is registered in onResume and unregistered in onPause, and it closes the
 * screen when the broadcast arrives. onDestroy stops the loader and detaches drawables from the
 * view tree.
 */
package com.welberia.ebible;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.TextView;

import com.welberia.ebible.amazon.purchase.AmazonBilling;
import com.welberia.ebible.database.ProductsDatabase;
import com.welberia.ebible.utils.Utils;

import java.util.ArrayList;

public class SupporterActivity extends GooglePurchaseActivity implements ProductImageLoader.ImageLoadListener {

	protected final String TAG = this.getClass().getSimpleName();
	
	Gallery galleryView = null;
	ProductAdapter productAdapter = null;
	Button supporterCloseBtn = null;
	Button upgradeToSupporter = null;
	TextView productsDescription = null;
	ProductImageLoader mImageLoader = null;
	AmazonBilling amazonBillingObserver = null;
	Product proMonthly = null;

	private static int PURCHASE_NOT_ACTIVE = -1;
	private static int PURCHASE_BUYPAGE_LAUNCHED = 0;
	private static int PURCHASE_WAITING_FOR_RESPONSE = 2;

	/**
	 * Changes only in onResume, from buy-page-launched to waiting-for-response, when the screen
	 * returns after the purchase page.
	 */
	int purchaseState = PURCHASE_NOT_ACTIVE;

	PurchaseFinished mPurchaseFinishedReceiver = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Fetched once here; the same product is then passed to whichever billing service is
		// active.
		proMonthly = ProductsDatabase.getInstance().getSupporterProduct();

		amazonBillingObserver = new AmazonBilling(this);

		setContentView(R.layout.supporter_layout);

		galleryView = (Gallery) findViewById(R.id.productsGallery);

		supporterCloseBtn = (Button) findViewById(R.id.supporterCloseBtn);

		upgradeToSupporter = (Button) findViewById(R.id.upgradeSupporter);

		productsDescription = (TextView) findViewById(R.id.productsDescription);
		productsDescription.setMovementMethod(new ScrollingMovementMethod());

		productAdapter = new ProductAdapter();

		galleryView.setAdapter(productAdapter);

		// The gallery starts at the middle item, since pos = len / 2: 5 products give position 2
		// (the third item), 4 also give 2, and an empty list gives 0.
		int len = productAdapter.getCount();

		// Choose a position to initially show.
		int pos = len / 2;

		galleryView.setSelection(pos);

		supporterCloseBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// finish comes before overridePendingTransition, so the fade_out animation is
				// applied to this closing transition.
				finish();
				overridePendingTransition(R.anim.fade_out, R.anim.fade_out);
			}
		});

		upgradeToSupporter.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

				// 0: Google billing, 1: Amazon billing
				if (App.getBillingService() == 0) {
					// With Google billing, a user who already has a pending purchase is sent to
					// PurchasePendingActivity instead of starting a second purchase flow.
					User user = CustomApplication.getUser_2();
					if (user.purchasePending == true) {
						Intent purchasePending = new Intent(
								getApplicationContext(),
								PurchasePendingActivity.class);
						startActivity(purchasePending);
					} else {
						Utils.LOGD(TAG, "Start Billing");
						// The listeners go on the inherited helper before the flow launches, so
						// the purchase result and restore callbacks reach this screen.
						mIabHelper.setOnIabPurchaseFinishedListener(mOnIabPurchaseFinishedListener, mOnIabRestorePurchases);
						mIabHelper.launchPurchaseFlow(SupporterActivity.this, proMonthly, GOOGLE_PURCHASE_SUPPORTER);
					}
				} else if (App.getBillingService() == 1) {
					// Any billing service value other than 0 or 1 makes this button do nothing.
					amazonBillingObserver.initiatePurchaseRequest(proMonthly);
				}

			}
		});

		mImageLoader = new ProductImageLoader();
		mImageLoader.setImageLoadListener(this);
		// The loader thread runs from here until onDestroy calls stopThread.
		mImageLoader.start();

		mPurchaseFinishedReceiver = new PurchaseFinished();

	}

	private class PurchaseFinished extends PurchaseFinishedReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The parent receiver handles the broadcast first; only after that is this screen
			// closed.
			super.onReceive(context, intent);

			finish();
			overridePendingTransition(R.anim.fade_out, R.anim.fade_out);
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	protected void onResume() {
		if (purchaseState == PURCHASE_BUYPAGE_LAUNCHED) {
			purchaseState = PURCHASE_WAITING_FOR_RESPONSE;
		}

		// Registering here and unregistering in onPause means purchase broadcasts are handled only
		// while the screen is in the foreground.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Utils.BROADCAST_PURCHASE_FINISHED);
		registerReceiver(mPurchaseFinishedReceiver, intentFilter);

		super.onResume();
	}

	@Override
	protected void onPause() {
		unregisterReceiver(mPurchaseFinishedReceiver);

		super.onPause();
	}

	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {

		unbindDrawables(findViewById(R.id.supporterRoot));

		mImageLoader.stopThread();

		super.onDestroy();
	}

	/**
	 * Walks the view tree recursively and clears every background drawable's callback. It empties
	 * each ViewGroup, except AdapterViews such as the gallery, because AdapterView rejects
	 * removeAllViews.
	 */
	public void unbindDrawables(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			if (!AdapterView.class.isInstance(view)) {
				((ViewGroup) view).removeAllViews();
			}
		}
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.fade_out, R.anim.fade_out);
	}

	public class ProductAdapter extends BaseAdapter {

		ArrayList<Product> products = null;

		public ProductAdapter() {     	
			products = ProductsDatabase.getInstance()
					.getAllProductsWithPhoto();
		}

		public final int getCount() {
			return products.size();
		}

		public final Object getItem(int position) {
			return products.get(position);
		}

		/**
		 * A product's id is simply its position in the list.
		 */
		public final long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			ProductItem item;

			if (convertView == null) {
				// A new ProductItem is built only when there is no recycled view; otherwise the
				// recycled view is reused and must be a ProductItem.
				item = new ProductItem(getApplicationContext(), null);
			} else {
				item = (ProductItem) convertView;
			}

			item.setProduct(products.get(position));

			// Only products without a bitmap are queued; once handleImageLoaded sets bmp, later
			// getView calls skip the queue.
			if (products.get(position).bmp == null) {
				mImageLoader.queueImageLoad(products.get(position));
			}

			return (item);
		}
	}

	@Override
	public void handleImageLoaded(Product prod, Bitmap bitmap) {

		// The bitmap is stored on the shared Product, so the adapter list, which holds the same
		// objects, sees it at once.
		prod.bmp = bitmap;

		// The refresh is posted with runOnUiThread because adapter change notices must run on the
		// UI thread; it makes getView redraw items with their new bitmaps.
		runOnUiThread(new Runnable() {
			public void run() {
				productAdapter.notifyDataSetChanged();
			}
		});

	}

	@Override
	public void refreshAfterDBUpdate() {

	}

}
