// Stand-in for Amazon in-app purchasing's Item: only its item types.
package com.amazon.inapp.purchasing;

public class Item {

    public enum ItemType {
        ENTITLED,
        SUBSCRIPTION
    }
}
