// Stand-in for Google Play Billing (com.android.billingclient): only the members this SDK calls. No Play Store here, so billing answers unavailable and nothing is owned;
// with -Dstandin.billing.connected=true a connection succeeds, but the store sells nothing and holds no purchase.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.function.Function;

public abstract class BillingClient {

    /** Builds the client that Builder.build() returns; code among the tests alone may replace it. */
    public static Function<PurchasesUpdatedListener, BillingClient> standIn = Unavailable::new;

    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int FEATURE_NOT_SUPPORTED = -2;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public abstract boolean isReady();

    public abstract void startConnection(BillingClientStateListener listener);

    public abstract void endConnection();

    public abstract void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener);

    public abstract void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener);

    public abstract BillingResult launchBillingFlow(Activity activity, BillingFlowParams params);

    public abstract void consumeAsync(ConsumeParams params, ConsumeResponseListener listener);

    public abstract void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener);

    public abstract void getBillingConfigAsync(GetBillingConfigParams params, BillingConfigResponseListener listener);

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * The pending-purchases setting is accepted and dropped. Play Billing's builder records
         * it, and its build() throws when it was never enabled.
         */
        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder enableAutoServiceReconnection() {
            return this;
        }

        /**
         * There is no listener check here, so even a null listener reaches standIn; Play Billing's
         * build() rejects a missing listener.
         */
        public BillingClient build() {
            return standIn.apply(listener);
        }
    }

    /** The default: no billing service on this device, unless the setting standin.billing.connected is true when it connects. */
    static final class Unavailable extends BillingClient {
        private static final BillingResult UNAVAILABLE = new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE, "billing unavailable (stand-in)");
        private BillingResult service = UNAVAILABLE;

        Unavailable(PurchasesUpdatedListener listener) {
        }

        @Override public boolean isReady() { return service.getResponseCode() == BillingResponseCode.OK; }
        @Override public void startConnection(BillingClientStateListener listener) {
            service = Boolean.getBoolean("standin.billing.connected") ? new BillingResult(BillingResponseCode.OK, "connected (stand-in)") : UNAVAILABLE;
            listener.onBillingSetupFinished(service);
        }
        @Override public void endConnection() { service = UNAVAILABLE; }
        @Override public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
            listener.onProductDetailsResponse(service, new QueryProductDetailsResult(new ArrayList<>()));
        }
        /**
         * This answers OK with no purchases even before startConnection, whereas Play Billing
         * reports a disconnected service then.
         */
        @Override public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
            listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), new ArrayList<>());
        }
        @Override public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            return isReady() ? new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE, "no such product (stand-in)") : UNAVAILABLE;
        }
        @Override public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
            listener.onConsumeResponse(new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "not owned"), params.getPurchaseToken());
        }
        @Override public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
            listener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "not owned"));
        }
        @Override public void getBillingConfigAsync(GetBillingConfigParams params, BillingConfigResponseListener listener) {
            listener.onBillingConfigResponse(UNAVAILABLE, null);
        }
    }
}
