// Stand-in for the billing sample's Consts: the purchase states only. The local database stores
// a state as its ordinal, so valueOf(int) is the inverse of ordinal().
package com.android.vending.billing.util;

public class Consts {

    public enum PurchaseState {
        NOTPURCHASED,
        PURCHASED,
        CANCELED,
        REFUNDED;

        /** The state with this ordinal; any other number is NOTPURCHASED. */
        public static PurchaseState valueOf(int index) {
            PurchaseState[] values = values();
            if (index < 0 || index >= values.length) {
                return NOTPURCHASED;
            }
            return values[index];
        }

        /** The state named by a server status, in any case; any other text is NOTPURCHASED. */
        public static PurchaseState valueOfString(String status) {
            for (PurchaseState state : values()) {
                if (state.name().equalsIgnoreCase(status)) {
                    return state;
                }
            }
            return NOTPURCHASED;
        }
    }
}
