/*
 * Base activity for screens that buy or restore in-app products through the shared IabHelper.
 * Subclasses provide refreshAfterDBUpdate, which a Handler calls on the constructing thread's
 * looper after a database update or a restore. A restore optionally checks login, asks for
 * confirmation, then queries Google asynchronously. On success a RestorePurchases task runs on the
 * background pool, and its RefreshView posts the restored map to that handler, which syncs one
 * owned pack and shows a dialog. Purchase results are routed by mRequestCode, which must be set
 * before onCreate for initPurchaseInfo to install a listener.
 */
package com.welberia.ebible;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.android.vending.billing.helper.IabHelper;
import com.android.vending.billing.helper.IabResult;
import com.android.vending.billing.helper.Inventory;
import com.android.vending.billing.helper.Purchase;
import com.android.vending.billing.util.ResponseHandler;
import com.welberia.ebible.usertasks.BackgroundJobsThreadPool;
import com.welberia.ebible.usertasks.RestorePurchases;
import com.welberia.ebible.utils.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;

/**
 * Defines Google Purchase related constants and methods.
 *
 */
public abstract class GooglePurchaseActivity extends CommonActivity {

    protected final String TAG = this.getClass().getSimpleName();

    /**
     * The request codes run consecutively from 20000: not defined, offline, explain, supporter.
     */
    public static final int GOOGLE_PURCHASE_NOT_DEFINED  = 20000;
    public static final int GOOGLE_PURCHASE_OFFLINE  = GOOGLE_PURCHASE_NOT_DEFINED + 1;
    public static final int GOOGLE_PURCHASE_EXPLAIN  = GOOGLE_PURCHASE_NOT_DEFINED + 2;
    public static final int GOOGLE_PURCHASE_SUPPORTER  = GOOGLE_PURCHASE_NOT_DEFINED + 3;
    /**
     * Selects both the listener initPurchaseInfo installs and the branch in onActivityResult; it
     * is separate from the request code passed to onActivityResult.
     */
    protected int mRequestCode = GOOGLE_PURCHASE_NOT_DEFINED;

    public static final int MSG_REFRESH_GUI_AFTER_DB_UPDATE = 0;
    public static final int MSG_REFRESH_GUI_AFTER_DB_RESTORE = 1;
    public IabHelper.OnIabPurchaseFinishedListener mOnIabPurchaseFinishedListener = null;
    public IabHelper.OnIabRestorePurchases mOnIabRestorePurchases = null;
    public Alert.OnPositiveButtonClickListener mOnPositiveButtonClickListener = null;

    public abstract void refreshAfterDBUpdate();

    /**
     * This is the handler which refreshes the GUI after a database update
     * or a purchase restore
     */
    public Handler mObserverHandler = null;
    protected IabHelper mIabHelper = null;
    public GooglePurchaseActivity() {
        // The helper is fetched when the activity object is constructed. The no-argument Handler
        // binds to the looper of the constructing thread.
        mIabHelper = CustomApplication.getGoogleBillingHelper();
        // GUI updates go here
        mObserverHandler = new Handler() {
            @SuppressWarnings("unchecked")
            @Override
            public void handleMessage(Message msg) {
                switch(msg.what) {
                case MSG_REFRESH_GUI_AFTER_DB_UPDATE:
                    refreshAfterDBUpdate();
                    break;
                case MSG_REFRESH_GUI_AFTER_DB_RESTORE:
                    refreshAfterDBUpdate();
                    Map<String, Purchase> mapRestoredSKU = (Map<String, Purchase>)msg.obj;
                    boolean bSku61 = false;
                    boolean bSku62 = false;
                    String sku61 = CustomApplication.getAdFreeForLifeProductStringID();
                    String sku62 = CustomApplication.getUltimateValuePackProductStringID();
                    // The map is keyed by product name; the purchases are looked up by SKU.
                    Map<String, Purchase> mapSKU = new HashMap<String, Purchase>();
                    for(Purchase restored : mapRestoredSKU.values()){
                        mapSKU.put(restored.getSku(), restored);
                    }
                    // sku62 wins and ends the scan, while sku61 is only noted. So a restored set
                    // holding both SKUs selects sku62 whatever the iteration order is.
                    for(String key : mapSKU.keySet()){
                        if(key.equals(sku62)){
                            bSku62 = true;
                            break;
                        } else if(key.equals(sku61)){
                            bSku61 = true;
                        }
                    }
                    Purchase purchase = null;
                    if(bSku62) {
                        purchase = mapSKU.get(sku62);
                    } else if(bSku61) {
                        purchase = mapSKU.get(sku61);
                    }
                    // At most one purchase is synced: the sku62 pack if restored, otherwise sku61,
                    // and neither if neither was restored.
                    if(purchase != null) {
                        ResponseHandler.googlePurchaseResponseSync(purchase);
                    }
                    // Stops the mRPIEngine that the confirmation handler started, before the
                    // restored-purchases dialog is shown.
                    mRPIEngine.stop();
                    Alert.showRestoredPurchasesDialog(
                            GooglePurchaseActivity.this, mapRestoredSKU);
                    break;
                }
                super.handleMessage(msg);
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initPurchaseInfo();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String purchaseData = null;
        String dataSignature = null;
        Bundle bundle = null;
        if(data != null) {
            bundle = data.getExtras();
        }
        // The switch is on mRequestCode, not on the requestCode argument. The supporter and
        // not-defined codes fall through with no handling here.
        switch(mRequestCode) {
        case GOOGLE_PURCHASE_OFFLINE :
            if(data != null) {
                // A missing intent, missing extras or a non-OK result calls flagEndAsync, so the
                // helper's pending operation is closed without being handled.
                if(bundle != null && resultCode == Activity.RESULT_OK) {
                    if(bundle.containsKey("INAPP_PURCHASE_DATA")) {
                        purchaseData = data.getStringExtra(
                                "INAPP_PURCHASE_DATA");
                    }
                    if(bundle.containsKey("INAPP_DATA_SIGNATURE")) {
                        dataSignature = data.getStringExtra(
                                "INAPP_DATA_SIGNATURE");
                    }
                    if(purchaseData != null && dataSignature != null) {
                        // Replace 62 with 61
                        int id61 =
                                CustomApplication.getAdFreeForLifeProductID();
                        int id62 =
                                CustomApplication.getUltimateValuePackProductID();
                        String sku61 =
                                CustomApplication.getAdFreeForLifeProductStringID();
                        String sku62 =
                                CustomApplication.getUltimateValuePackProductStringID();
                        try {
                            Purchase purchase =
                                    new Purchase(purchaseData, dataSignature);
                            int developerPayload =
                                    Integer.parseInt(
                                            purchase.getDeveloperPayload());
                            // The developer payload is parsed as a product id. Any purchase other
                            // than the ultimate pack goes straight to the helper, unchanged.
                            if(developerPayload != id62) {
                                mIabHelper.handleActivityResult(
                                        requestCode, resultCode, data);
                                break;
                            }
                        } catch (JSONException e) {
                            // Unparseable purchase JSON closes the pending operation without
                            // passing the result on.
                            mIabHelper.flagEndAsync();
                            e.printStackTrace();
                            break;
                        }
                        // String.replace rewrites every occurrence of the sku62 text and of the
                        // decimal id text anywhere in the JSON, not just in one field.
                        purchaseData = purchaseData.replace(sku62, sku61);
                        purchaseData = purchaseData.replace(id62 + "", id61 + "");
                        // The helper is called twice. First it receives the original data; then
                        // the purchase-data extra is swapped for the rewritten JSON and it is
                        // called again. The ultimate-pack result is thus handled once as itself
                        // and once under the ad-free SKU and id.
                        mIabHelper.handleActivityResult(
                                requestCode, resultCode, data);
                        data.removeExtra("INAPP_PURCHASE_DATA");
                        data.putExtra("INAPP_PURCHASE_DATA",
                                purchaseData);
                        mIabHelper.handleActivityResult(
                                requestCode, resultCode, data);
                    }
                } else {
                    mIabHelper.flagEndAsync();
                }
            } else {
                mIabHelper.flagEndAsync();
            }
            break;
        case GOOGLE_PURCHASE_EXPLAIN :
            mIabHelper.handleActivityResult(requestCode, resultCode, data);
            break;
        }
    }
    /**
     * For the offline, explain and supporter codes it installs a finish listener, which refreshes
     * only when the purchase succeeded and App.isStaging() is true. With the not-defined code the
     * listener stays null.
     */
    private void initPurchaseInfo() {
        Utils.LOGD(TAG, "Google purchase dialog closed");
        switch(mRequestCode) {
        case GOOGLE_PURCHASE_OFFLINE :
        case GOOGLE_PURCHASE_EXPLAIN :
        case GOOGLE_PURCHASE_SUPPORTER :
            mOnIabPurchaseFinishedListener =
                new IabHelper.OnIabPurchaseFinishedListener() {
                public void onIabPurchaseFinished(IabResult result,
                                                  Purchase purchase) {
                    if (result.isSuccess() && App.isStaging()) {
                    	refreshAfterPurchase();
                    }
                }
            };
            break;
        case GOOGLE_PURCHASE_NOT_DEFINED :
            break;
        }
    }

    /**
     * An empty default; subclasses may override it to react after a purchase.
     */
    public void refreshAfterPurchase() {

    }
    /******************Google Purchase related************************/
    protected void restoreAllPurchasesFromGoogle() {
        // The listener is an inner-class instance of the helper, so requireNonNull throws at once
        // if no helper was obtained.
        IabHelper.QueryInventoryFinishedListener queryInvFinLis =
                Objects.requireNonNull(mIabHelper).
                new QueryInventoryFinishedListener() {

            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                // A failed query is dropped silently, so no refresh message is ever posted.
                if(!result.isFailure()) {
                    BackgroundJobsThreadPool backgroundThreadPool =
                            CustomApplication.getBackgroundThreadPool();
                    RestorePurchases restore =
                            new RestorePurchases(inv,
                                    new RefreshView(inv));
                    backgroundThreadPool.submitTask(restore);
                }
            }
        };
        mIabHelper.queryPurchasesAsync(queryInvFinLis);
    }

    protected void restoreAllPurchases(boolean bCheckUserLogin) {
        // The listeners are registered before the login check, so they are set even when the
        // method returns early with the sign-up dialog.
        mIabHelper.setOnIabPurchaseFinishedListener(
                mOnIabPurchaseFinishedListener, mOnIabRestorePurchases);
        if(bCheckUserLogin) {
            // Login is checked only when requested and a positive-button listener exists;
            // otherwise the confirmation dialog always shows.
            if(mOnPositiveButtonClickListener != null) {
                User user = CustomApplication.getUser_2();
                if(!user.isLoggedIn()) {
                    freeAccountRequiredDialog();
                    return;
                }
            }
        }
        Alert.showAlertDialog(
                "Restore Purchased Content",
                getString(R.string.restore_purchases_message),
                true, "Check", true, "Cancel", GooglePurchaseActivity.this,
                new Alert.OnPositiveButtonClickListener() {

                    @Override
                    public void onButtonClickListener() {
                        Handler handler = new Handler(){
                            @Override
                            public void handleMessage(Message msg) {
                                mRPIEngine.start();
                                restoreAllPurchasesFromGoogle();
                                super.handleMessage(msg);
                            }
                        };
                        // Posting a message defers the engine start and the Google query to a
                        // later pass of this thread's looper, outside the click callback.
                        handler.obtainMessage().sendToTarget();
                    }
                });
    }

    public void freeAccountRequiredDialog() {
        // The Sign up button calls mOnPositiveButtonClickListener, which a subclass must assign.
        Alert.showAlertDialog("Free Account Required",
                getString(R.string.free_account_required_message),
                true, "Sign up", true, "Later", this,
                mOnPositiveButtonClickListener);

    }

    /********************
     * Runnables used with ThreadPools
     *************************/
    protected class RefreshView implements Runnable {

        Inventory mInventory = null;
        public RefreshView(Inventory inv) {
            mInventory = inv;
        }

        @Override
        public void run() {
            // Runs on the background pool after the restore task. It takes a clone of the restored
            // items, which the handler later casts back to Map<String, Purchase>.
            Map<String, Purchase> arrRestoredSKU =
                    mInventory.getRestoredItemsListClone();
            synchronized (mObserverHandler) {
                if(mObserverHandler != null) {
                    Message message =
                            mObserverHandler.
                            obtainMessage(MSG_REFRESH_GUI_AFTER_DB_RESTORE);
                    message.obj = arrRestoredSKU;
                    mObserverHandler.sendMessage(message);
                }
            }
        }
    }
}
