/*
 * A list row view that inflates product_item and shows either a product's image or a progress
 * placeholder, plus a two-line price label. setProduct switches the ViewSwitcher to the image when
 * the product already holds a bitmap. Otherwise it shows the progress child, sets the missing
 * drawable and fills in the product name. The price label is rebuilt on every call.
 */
package com.welberia.ebible;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

/**
 * Universal item for presenting product in lists
 *
 */
public class ProductItem extends LinearLayout { 

    /**
     * Child positions inside imageSwitcher, which setDisplayedChild selects by index.
     */
    private static final int PROGRESSBARINDEX = 0;
    private static final int IMAGEVIEWINDEX = 1;
    ImageView productImage = null;
    TextView usualPrice = null;
    TextView translationName = null;
    ViewSwitcher imageSwitcher = null;

    public ProductItem(Context context, AttributeSet attrs) {
        super(context,attrs);

        ((LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE ))
                .inflate(R.layout.product_item, this, true);

        setBackgroundColor(Color.WHITE);

        productImage = (ImageView) findViewById(R.id.productImage);
        translationName = (TextView) findViewById(R.id.translationName);
        usualPrice = (TextView) findViewById(R.id.usualPrice);
        imageSwitcher = (ViewSwitcher) findViewById(R.id.imageSwitcher);
    }

	public void setPriceVisibility(int visMode) {
    	// Takes a View visibility constant such as VISIBLE or GONE.
    	usualPrice.setVisibility(visMode);
    }

    /**
     * Prepare entry to display product
     */
    public void setProduct(Product product) {

        if (product.bmp != null) {
            imageSwitcher.setDisplayedChild( IMAGEVIEWINDEX );
            productImage.setImageBitmap(product.bmp);
        } else {
            imageSwitcher.setDisplayedChild( PROGRESSBARINDEX );
            productImage.setImageResource(R.drawable.missing);
            // The name text is set only in this branch, when no bitmap is available.
            translationName.setText(product.mName);
        }
        SpannableStringBuilder Sb = new SpannableStringBuilder();
        String strUsualPrice = "Usual: " + product.getBasicPrice();
        String strSubsribersPrice = "FREE";
        // create 2 spans
        ForegroundColorSpan firstSpan = new ForegroundColorSpan(Color.RED);
        ForegroundColorSpan secondSpan = new ForegroundColorSpan(Color.BLACK);
        int pricestart = 0;
        Sb.append(strUsualPrice);
        Sb.setSpan(firstSpan,   pricestart,  strUsualPrice.length(),  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The second span starts past the first line plus the two characters of "\n ". With
        // "Usual: $2.99", which is 12 characters long, "FREE" spans 14 to 18.
        pricestart = strUsualPrice.length();
        pricestart += 2;
        Sb.append("\n ");
        Sb.append(strSubsribersPrice);
        Sb.setSpan(secondSpan,   pricestart,  strSubsribersPrice.length()+pricestart,  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        StyleSpan boldSpan = new StyleSpan(android.graphics.Typeface.BOLD);
        // Bold and black both cover exactly the "FREE" text, while red covers only the usual-price
        // line.
        Sb.setSpan(boldSpan,   pricestart,  strSubsribersPrice.length()+pricestart,  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        usualPrice.setText(Sb);
    }
}
