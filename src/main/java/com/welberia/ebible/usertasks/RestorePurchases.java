/*
 * Walks every SKU in the given inventory. For each purchase in the PURCHASED state, it restores
 * the purchase locally and records it in the inventory's restored list under the name the restore
 * returns.
 */
package com.welberia.ebible.usertasks;

import com.android.vending.billing.helper.Inventory;
import com.android.vending.billing.helper.Purchase;
import com.android.vending.billing.util.Consts;
import com.android.vending.billing.util.ResponseHandler;

import java.util.Set;

import org.json.JSONObject;

public class RestorePurchases extends Task {

    Inventory mInventory = null;
    TaskResults<JSONObject> result_ = new TaskResults<>();

    public RestorePurchases(Inventory inventory, Runnable runnnable) {
        result_.setTaskType(17);
        result_.setRunnable(runnnable);
        result_.setErrorCode(1);
        mInventory = inventory;
        // Clearing the list here means each task rebuilds the restored list from empty.
        mInventory.clearRestoredSKU();
    }

    @Override
    public TaskResults<?> call() throws Exception {
        Set<String> setSKU = mInventory.getSKUList();

        for (String sku: setSKU) {
            final Purchase purchase = mInventory.getPurchase(sku);

            if( Consts.PurchaseState.PURCHASED == Consts.PurchaseState.valueOf(purchase.getPurchaseState())  ){
                String mName = ResponseHandler.restorePurchaseLocally( purchase );
                // A null name from the local restore leaves that purchase out of the restored
                // list.
                if ( mName != null )
                    mInventory.addRestored(mName, purchase);
            }
        }
        return result_;
    }
}
