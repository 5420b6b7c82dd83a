// Stand-in for the AppCoins (Aptoide) billing client, here under com.flatten.hierarchy: only the members this SDK calls. No wallet app here, so billing is unavailable and nothing is owned.
package com.flatten.hierarchy.factory;

import android.content.Context;

import com.flatten.hierarchy.billing.BillingClient;
import com.flatten.hierarchy.billing.PurchasesUpdatedListener;

public final class BillingClientFactory {
    private BillingClientFactory() {
    }

    public static BillingClient create(Context context, String base64PublicKey, PurchasesUpdatedListener listener) {
        return new BillingClient(listener);
    }
}
