/*
 * A store item whose public fields are filled by the caller, with helpers that format prices, map
 * product ids to image resource names and locate a cached photo in the app's internal files
 * folder. Identity is mID alone: equals and hashCode use only it, so two instances with the same
 * id match as map keys or set entries. Purchase state starts as NOTPURCHASED.
 */
package com.welberia.ebible;

import android.content.Context;
import android.graphics.Bitmap;

import com.android.vending.billing.util.Consts;

import java.io.File;

// Product offered in the store
public class Product {
    
    /**
     * Category string values compared against mCategory.
     */
    public static final String CATEGORY_BIBLE           = "bible";
    public static final String CATEGORY_DICTIONARY      = "dictionary";
    public static final String CATEGORY_COMMENTARY      = "commentary";
    public static final String CATEGORY_CONCORDANCE     = "concordance";
    public static final String CATEGORY_PRO_MONTHLY     = "pro";

    // Product ID
    public int mID;
    // product description
    public String mDescription;
    // product name
    public String mName;
    // product category
    public String mCategory;

    // product photo file name from server
    public String mPhotoFileName;

    // base price in US cents
    public int mBasicPrice;
    // price for subscribers in US cents
    public int mSupPrice;
    // PlayStore product ID
    public String mPlayStoreId;
    // whether the product is an offline translation
    public boolean mIsOfflineTranslation;

    // Purchase state
    public Consts.PurchaseState mPurchaseState = Consts.PurchaseState.NOTPURCHASED;        // default status
    // image
    public Bitmap bmp = null;

    public boolean pro_freebie = false;

    /**
     * Only the basic price decides this; the subscriber price is ignored.
     */
    public boolean isFree() {
        return mBasicPrice == 0;
    }

    public boolean isPurchased() {
        return this.mPurchaseState == Consts.PurchaseState.PURCHASED;
    }

    public Consts.PurchaseState getPurchaseState() {
        return mPurchaseState;
    }

    public String getSupPrice() {
        // Cents divided by 100 as a float without padding: 299 gives "$2.99", 250 gives "$2.5" and
        // 100 gives "$1.0".
        return "$" + Float.toString((float)mSupPrice/100f);
    }

    public String getBasicPrice() {
        return "$" + Float.toString((float)mBasicPrice/100f);
    }

    public String getImageResourceName() {
        int productID = this.mID;
        String name = null;
        // A fixed id-to-name table in which some names are shared (5 and 9, 6 and 10, 7 and 11, 8
        // and 12). Any id not listed returns null.
        switch ( productID ) {
            case 2:
                name = "matthew_henry_commentary";
                break;
            case 3:
                name = "eastons_bible_dictionary";
                break;
            case 4:
                name = "strongs_concordance";
                break;
            case 5:
            case 9:
                name = "commentary_critical";
                break;
            case 8:
            case 12:
                name = "torreys";
                break;
            case 7:
            case 11:
                name = "smiths";
                break;
            case 6:
            case 10:
                name = "naves";
                break;
            default:
                break;
        }
        return name;
    }

    public String getImageName() {
        if ( mPhotoFileName == null )
            return null;
        // Dashes become underscores, so "a-b.png" turns into "a_b.png".
        String name = mPhotoFileName.replace('-', '_');
        return name;
    }

    public boolean isOfflineTranslation() {
        return mIsOfflineTranslation;
    }

    public String getProductImagePath() {
        // Resolves against the app's internal files folder through the application context, not
        // through any activity.
        Context context = CustomApplication.getAppContext();
        File dir = context.getFilesDir();
        // file to image file name
        File imgPath = new File(dir, this.getImageName() );
        // to prevent error due to not existing dir
        dir.mkdirs();
        return imgPath.getAbsolutePath();
    }

    public boolean isImageExist() {
        // A product without a photo file name never has a cached image.
        if ( this.getImageName() == null )
            return false;
        Context context = CustomApplication.getAppContext();
        File dir = context.getFilesDir();
        // file to image file name
        File imgPath = new File(dir, this.getImageName() );
        return imgPath.exists();
    }

    public boolean isKJV() {
        return mName.equalsIgnoreCase("kjv");
    }

    @Override
    public boolean equals(Object o) {
        // && binds tighter than ||, so this means the same reference, or a Product with an equal
        // mID.
        return this == o || o instanceof Product && this.mID == ((Product) o).mID;
    }

    @Override
    public int hashCode() {
        // Matches equals, which also uses only mID.
        return mID;
    }
}
