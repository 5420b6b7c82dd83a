// Stand-in for the AppCoins (Aptoide) billing client, here under com.flatten.hierarchy: only the members this SDK calls. No wallet app here, so billing is unavailable and nothing is owned.
package com.flatten.hierarchy.billing;

public final class SkuDetails {
    private final String sku;

    public SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
