// Stand-in for the AppCoins (Aptoide) billing client, here under com.flatten.hierarchy: only the members this SDK calls. No wallet app here, so billing is unavailable and nothing is owned.
package com.flatten.hierarchy.billing;

import java.util.List;

public final class SkuDetailsParams {
    private String skuType;
    private List<String> skuList;

    public void setSkuType(String skuType) {
        this.skuType = skuType;
    }

    public void setSkuList(List<String> skuList) {
        this.skuList = skuList;
    }
}
