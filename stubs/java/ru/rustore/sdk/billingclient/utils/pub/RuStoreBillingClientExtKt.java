// Stand-in for the RuStore SDK public API (ru.rustore.sdk): only the members this SDK calls. No RuStore app here, so payments are unavailable and nothing is owned.
package ru.rustore.sdk.billingclient.utils.pub;

import android.content.Context;

import ru.rustore.sdk.billingclient.RuStoreBillingClient;
import ru.rustore.sdk.core.exception.RuStoreException;
import ru.rustore.sdk.core.feature.model.FeatureAvailabilityResult;
import ru.rustore.sdk.core.tasks.Task;

public final class RuStoreBillingClientExtKt {
    private RuStoreBillingClientExtKt() {
    }

    public static Task<FeatureAvailabilityResult> checkPurchasesAvailability(RuStoreBillingClient.Companion companion, Context context) {
        return Task.completed(new FeatureAvailabilityResult.Unavailable(new RuStoreException("RuStore app is not installed (stand-in)")));
    }
}
