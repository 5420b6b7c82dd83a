// Stand-in for the RuStore SDK public API (ru.rustore.sdk): only the members this SDK calls. No RuStore app here, so payments are unavailable and nothing is owned.
package ru.rustore.sdk.billingclient;

import android.content.Context;

import ru.rustore.sdk.billingclient.provider.BillingClientThemeProvider;

public final class RuStoreBillingClientFactory {
    public static final RuStoreBillingClientFactory INSTANCE = new RuStoreBillingClientFactory();

    private RuStoreBillingClientFactory() {
    }

    public RuStoreBillingClient create(Context context, String consoleApplicationId, String deeplinkScheme,
                                       BillingClientThemeProvider themeProvider, Object externalPaymentLoggerFactory,
                                       boolean debugLogs, Object options) {
        return new RuStoreBillingClient();
    }
}
