/*
 * Applies in-app billing purchase results to the local product records and the user's account
 * state. The async entry point runs the synchronous handler on a new thread. It then posts message
 * 0 with a null payload to an optional Handler, so the caller learns of completion on that
 * Handler's thread. The synchronous path acts only on the PURCHASED state: it reads the product id
 * from the developer payload, updates that product in the shared products database, and then
 * records either a pro account or an offline translation through the engine. The two restore
 * overloads update only the local database, one by store id and one by product id.
 */
package com.android.vending.billing.util;

import android.os.Handler;
import android.os.Message;

import com.android.vending.billing.helper.Purchase;
import com.welberia.ebible.BibleEngine;
import com.welberia.ebible.CustomApplication;
import com.welberia.ebible.Product;
import com.welberia.ebible.User;
import com.welberia.ebible.database.ProductsDatabase;

public class ResponseHandler {
    private static final String TAG = "ResponseHandler";

    /**
     * Handles a google purchase response in a secondary thread
     * and notifies the given handler when done.
     */
    public static void googlePurchaseResponseAsync(final Purchase purchase, final Handler handler) {
        // The engine and database work runs off the calling thread, and the message is sent only
        // after that work has returned.
        new Thread(new Runnable() {
            public void run() {
                googlePurchaseResponseSync(purchase);
                // Posting holds the class monitor, so completion messages from concurrent response
                // threads are sent one at a time.
                synchronized (ResponseHandler.class) {
                    if (handler!=null) {
                       Message msg = handler.obtainMessage(0);
                       msg.obj = null;
                       handler.sendMessage(msg);
                    }
                }
            }
        }).start();
    }
    
    /**
     * Any state other than PURCHASED leaves the database, the engine and the user unchanged.
     */
    public static void googlePurchaseResponseSync(Purchase purchase) {
        // parse purchase state
        Consts.PurchaseState purchaseState = Consts.PurchaseState.valueOf(purchase.getPurchaseState());
        
        if (purchaseState==Consts.PurchaseState.PURCHASED) {
            
            // The developer payload must be a decimal product id: payload "17" selects product 17,
            // while a non-numeric payload makes parseInt throw NumberFormatException on the
            // running thread.
            int productId = Integer.parseInt(purchase.getDeveloperPayload());
        
            Product product = ProductsDatabase.getInstance().updateProductByID(productId, purchaseState);
            
            // Only the category "pro" takes the subscription path; every other category is handled
            // as an offline translation purchase.
            if (product.mCategory.equals("pro")) {
                
                if (!BibleEngine.purchaseGoogleProMonthly(purchase,product.mBasicPrice)) {
                }
                
                // Storing user status
                User user = CustomApplication.getUser_2();
                // The account flag is set and saved to preferences whatever the engine call
                // returned.
                user.account = "pro";
                user.savePreferences();
                
            } else {
                
                if (!BibleEngine.purchaseOfflineTranslation(product, purchase.getOrderId(), 
                                                                     product.mBasicPrice)) {
                }
            }
            
            // Runs after either branch, so translation states reflect the product just marked as
            // purchased.
            ProductsDatabase.getInstance().refreshOfflineTranslationsStates();
        }
    }
    
    /**
     * Restores a purchase in the local database.
     * 
     * @param purchase the purchase to restore
     * @return the product name if the product was not purchased before, otherwise null
     */
    public static String restorePurchaseLocally(Purchase purchase) {
        // Stays null when the state is not PURCHASED, the SKU matches no product, or the product
        // was already purchased.
        String productName = null;
        Consts.PurchaseState purchaseState = Consts.PurchaseState.valueOf(purchase.getPurchaseState());
        
        if (purchaseState==Consts.PurchaseState.PURCHASED) {
                        
            String storeId = purchase.getSku();
            Product product = ProductsDatabase.getInstance().getProductByStoreId(storeId);
        
            if (product != null) {
                // Read before the update, because the update would report the product as purchased
                // and hide a first-time restore.
                boolean isNot_purchased = !product.isPurchased();
                
                // Only the local database is updated with the product of this purchase.
                ProductsDatabase.getInstance().updateProductByStoreID(storeId, purchaseState);
                if (isNot_purchased) {
                    // if product was not already purchased
                    productName = product.mName;
                }
            }
        }
        return productName;
    }
    
    /**
     * Returns true when a product with this id exists and its state was written, and false when
     * none matches; unlike the SKU overload, it writes whatever state is passed, not only
     * PURCHASED.
     */
    public static boolean restorePurchaseLocally(int productID, Consts.PurchaseState purchaseState) {
        boolean rv = false;
        
        Product product = ProductsDatabase.getInstance().getProductById(productID); 
        
        if (product == null) {
        } else {
            ProductsDatabase.getInstance().updateProductByID(productID, purchaseState);
            rv = true;
        }
        
        return rv;
    }
}
