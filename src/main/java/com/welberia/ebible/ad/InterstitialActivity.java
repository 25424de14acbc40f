package com.welberia.ebible.ad;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.welberia.ebible.CommonActivity;
import com.welberia.ebible.R;

/**
 * Shows the interstitial image kept by AdEngine. "Buy" ends with result code 100, which App turns
 * into the purchase; closing ends with RESULT_CANCELED.
 */
public class InterstitialActivity extends CommonActivity {

	public static final int RESULT_BUY = 100;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dialog_interstitial);

		ImageView imageFromServer = (ImageView) findViewById(R.id.imageFromServer);
		imageFromServer.setImageBitmap(AdEngine.getInstance().getInterstitialImage());

		Button buyButton = (Button) findViewById(R.id.buyButton);
		// A promotion offers to keep what it gave.
		if (getIntent().getBooleanExtra("EXTRA_PROMOTION_FLAG", false))
			buyButton.setText(R.string.interstitial_buy_promotion);
		buyButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				setResult(RESULT_BUY);
				finish();
			}
		});

		findViewById(R.id.buttonDismiss).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}
}
