/*
 * Renders one translation row in the sidebar list: an optional language header, the translation's
 * code and name, and a download icon whose look depends on whether a product exists and is stored
 * offline. setTranslation binds the data and must run before getTranslationName or a tap on the
 * icon. Taps on the icon go to the registered TranslationListViewListener. setState and
 * setSelection only recolour the row and its icon after binding.
 */
package com.welberia.ebible.sidebar;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welberia.ebible.App;
import com.welberia.ebible.CustomApplication;
import com.welberia.ebible.Product;
import com.welberia.ebible.R;
import com.welberia.ebible.Translation;
import com.welberia.ebible.database.ProductsDatabase;

public class TranslationListItem extends RelativeLayout {
	
	TextView textViewLanguage = null;
	TextView textViewName = null;
	TextView textViewCode = null;
	ImageView downloadTranslation = null;
	TranslationListViewListener mListener = null;
	Translation mTranslation = null;
	LinearLayout translationData = null;
	App mActivity = null;
	
	public TranslationListItem(final Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// The cast requires the view to be created from an App activity context; any other context
		// throws ClassCastException here.
		mActivity = (App)context;
		
		LayoutInflater inflater = (LayoutInflater)
				   context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.translation_item, this, true);
		setBackgroundColor(Color.parseColor(getContext().getResources().getString(R.color.gray_1)));
		
		textViewLanguage = (TextView)findViewById(R.id.textViewLanguage);
		textViewName = (TextView) findViewById(R.id.textViewName);
		textViewCode = (TextView) findViewById(R.id.textViewCode);
		downloadTranslation = (ImageView) findViewById(R.id.downloadTranslation);
		translationData = (LinearLayout) findViewById(R.id.translationData);
		
		// The existing layout params are edited and set back, so translationData is laid out under
		// textViewLanguage.
		RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams)translationData.getLayoutParams();
		lParams.addRule(RelativeLayout.BELOW, R.id.textViewLanguage);
		translationData.setLayoutParams(lParams);
	}
	
	public void setTranslationListViewListener(TranslationListViewListener listener) {
		mListener = listener;
	}
	
	public void setTranslation(Translation tr){
		mTranslation = tr;
		// Only header rows show the language label, and GONE removes its space, so other rows show
		// just the code and name.
		if (tr.header)
			textViewLanguage.setVisibility(View.VISIBLE);
		else 
			textViewLanguage.setVisibility(View.GONE);
		
		textViewLanguage.setText(tr.language);
        textViewCode.setText(tr.code);
        textViewName.setText(tr.name);
        // The listener reads mTranslation and mListener at tap time, so a later setTranslation or
        // setTranslationListViewListener call takes effect without registering it again; with no
        // listener the tap is ignored.
        downloadTranslation.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null)
					mListener.onDownloadTranslationItemClicked(mTranslation);
				
			}
		});
        
        int paddings = (int)CustomApplication.getAppContext().getResources().getDimension(R.dimen.imageview_item_normal_padding);
        final Product prod  = ProductsDatabase.getInstance().getTranslation(mTranslation.code);
        
        // INVISIBLE, unlike GONE, keeps the icon's space, so rows with and without a product stay
        // the same width.
        if (prod == null) // No product for this translation
        {
        	downloadTranslation.setVisibility(View.INVISIBLE);
        }
		else
			downloadTranslation.setVisibility(View.VISIBLE);
        
		// A row without a product still gets the download image while hidden; only a product
		// marked offline shows the downloaded image.
		if (prod != null && prod.isOfflineTranslation())
        	downloadTranslation.setImageResource(R.drawable.translation_downloaded);
		else
			downloadTranslation.setImageResource(R.drawable.translation_download);
        
        // Padding is applied again after the image is set, using the same dimension that setState
        // uses.
        downloadTranslation.setPadding(paddings, paddings, paddings, paddings);
	}
	
	public String getTranslationName() {
		return mTranslation.code;
	}

	/**
	 * Passing false greys the code and name, forces the downloaded image and sets alpha to 50 of
	 * 255. Passing true only restores alpha, so the text colour and image stay as they are until
	 * setSelection or setTranslation changes them.
	 */
	public void setState(boolean isVisible) {
		if (isVisible == false){
			textViewCode.setTextColor(Color.parseColor(CustomApplication.getAppContext().getString(R.color.gray_4)));
			textViewName.setTextColor(Color.parseColor(CustomApplication.getAppContext().getString(R.color.gray_4)));
			int imageViewPadding = (int)CustomApplication.getAppContext().getResources().getDimension(R.dimen.imageview_item_normal_padding);
			downloadTranslation.setImageResource(R.drawable.translation_downloaded);
			downloadTranslation.setPadding(imageViewPadding, imageViewPadding, imageViewPadding, imageViewPadding);
			downloadTranslation.setAlpha(50);
		}else{	
			downloadTranslation.setAlpha(255);
		}
		
	}

	/**
	 * Selected rows show code and name in light yellow and others in white, which overwrites the
	 * grey set by setState(false).
	 */
	public void setSelection(boolean bSelect) {
		if (bSelect){
			textViewCode.setTextColor(Color.parseColor(CustomApplication.getAppContext().getString(R.color.light_yellow)));
			textViewName.setTextColor(Color.parseColor(CustomApplication.getAppContext().getString(R.color.light_yellow)));
			
		}else{
			textViewCode.setTextColor(Color.parseColor(CustomApplication.getAppContext().getString(R.color.white)));
			textViewName.setTextColor(Color.parseColor(CustomApplication.getAppContext().getString(R.color.white)));
			
		}
	}
}
