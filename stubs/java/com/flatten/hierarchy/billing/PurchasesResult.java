// Stand-in for the AppCoins (Aptoide) billing client, here under com.flatten.hierarchy: only the members this SDK calls. No wallet app here, so billing is unavailable and nothing is owned.
package com.flatten.hierarchy.billing;

import java.util.List;

public final class PurchasesResult {
    private final int responseCode;
    private final List<Purchase> purchasesList;

    public PurchasesResult(int responseCode, List<Purchase> purchasesList) {
        this.responseCode = responseCode;
        this.purchasesList = purchasesList;
    }

    public List<Purchase> getPurchasesList() {
        return purchasesList;
    }
}
