/*
 * Shows one product for sale: its name, its description, its price on the button and its image.
 * Button taps go to an OnItemPurchaseListener along with the product last given to
 * setPurchaseProduct. An image decoded from a file is cached in the product's bmp, so later calls
 * reuse it; without an image file, a drawable is looked up by the product's resource name.
 */
package com.welberia.ebible.explain.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welberia.ebible.CustomApplication;
import com.welberia.ebible.Product;
import com.welberia.ebible.R;
import com.welberia.ebible.User;

public class ExplainPurchaseView extends LinearLayout {
	OnItemPurchaseListener mListener;
	Button purchaseExplainItem = null;
	TextView productName = null;
	TextView productDescription = null;
	User user = null;
	Activity mActivity = null;
	ImageView productImage = null;
	Product mProduct = null;
	public ExplainPurchaseView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The context must be an Activity or this cast throws.
		mActivity = (Activity) context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.explain_purchase_layout, this, true);
		user = CustomApplication.getUser_2();
		purchaseExplainItem = (Button) findViewById(R.id.purchaseExplainItem);
		productName = (TextView) findViewById(R.id.productName);
		productDescription = (TextView) findViewById(R.id.productDescription);
		productImage = (ImageView) findViewById(R.id.studyProductImage);		
		purchaseExplainItem.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// After a tap the button stays clickable only when the billing helper's
				// mFakePurchase is true; otherwise further taps are ignored.
				purchaseExplainItem.setClickable(CustomApplication.getGoogleBillingHelper().mFakePurchase);
				// The listener may be unset. mProduct is null if setPurchaseProduct has not been
				// called yet.
				if(mListener != null) {
					mListener.onPurchaseButtonClicked(mProduct);
				}	
			}
		});	
		
		/* don't remove this OnclickListener, it's mandatory to avoid propagation of click event */
		setOnClickListener(new View.OnClickListener() { public void onClick(View view) { } });	
	}
	
	public void setOnItemPurchaseListener(OnItemPurchaseListener listener) {
		mListener = listener;
	}

	public void setPurchaseProduct(Product product) {
		mProduct = product;
		productDescription.setText(product.mDescription);
		productName.setText(product.mName);
		purchaseExplainItem.setText(product.getBasicPrice());
		if(product.bmp == null)  {
			if(product.isImageExist()) {
				BitmapFactory.Options lOptions = new BitmapFactory.Options();
				// A sample size above 1 makes BitmapFactory decode a smaller bitmap than the file,
				// which lowers memory use.
				lOptions.inSampleSize = 3;
				Bitmap lBitmap = BitmapFactory.decodeFile(product.getProductImagePath(), lOptions);
				// Stored on the product, so the next call for the same product skips decoding and
				// takes the else branch below.
				product.bmp = lBitmap;
				productImage.setImageBitmap(lBitmap);
			} else {
				// getIdentifier returns 0 when no drawable of that name exists in this package.
				int resourceId = getResources().getIdentifier(product.getImageResourceName(), "drawable", getContext().getPackageName());
				productImage.setImageResource(resourceId);
			}
		} else {
			productImage.setImageBitmap(product.bmp);
		}
	}
}
