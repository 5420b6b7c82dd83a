// Stand-in for the AppCoins (Aptoide) billing client, here under com.flatten.hierarchy: only the members this SDK calls. No wallet app here, so billing is unavailable and nothing is owned.
package com.flatten.hierarchy.billing;

/** Ordinals equal the codes: callers index values() by code. */
public enum ResponseCode {
    OK, USER_CANCELED, SERVICE_UNAVAILABLE, BILLING_UNAVAILABLE, ITEM_UNAVAILABLE, DEVELOPER_ERROR, ERROR,
    ITEM_ALREADY_OWNED, ITEM_NOT_OWNED;

    public int getCode() {
        return ordinal();
    }
}
