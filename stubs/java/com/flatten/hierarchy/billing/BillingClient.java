// Stand-in for the AppCoins (Aptoide) billing client, here under com.flatten.hierarchy: only the members this SDK calls. No wallet app here, so billing is unavailable and nothing is owned.
package com.flatten.hierarchy.billing;

import android.app.Activity;

import com.flatten.hierarchy.listeners.BillingClientStateListener;
import com.flatten.hierarchy.listeners.ConsumeResponseListener;
import com.flatten.hierarchy.listeners.SkuDetailsResponseListener;

import java.util.ArrayList;

public class BillingClient {
    private static final int UNAVAILABLE = ResponseCode.BILLING_UNAVAILABLE.getCode();

    public BillingClient(PurchasesUpdatedListener listener) {
    }

    public boolean isReady() {
        return false;
    }

    public void startConnection(BillingClientStateListener listener) {
        listener.onBillingSetupFinished(UNAVAILABLE);
    }

    public void endConnection() {
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        listener.onSkuDetailsResponse(UNAVAILABLE, new ArrayList<>());
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        return UNAVAILABLE;
    }

    public PurchasesResult queryPurchases(String skuType) {
        return new PurchasesResult(ResponseCode.OK.getCode(), new ArrayList<>());
    }

    public void consumeAsync(String purchaseToken, ConsumeResponseListener listener) {
        listener.onConsumeResponse(ResponseCode.ITEM_NOT_OWNED.getCode(), purchaseToken);
    }
}
