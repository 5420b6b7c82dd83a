// Stand-in for ONE store IAP (com.gaa.sdk.iap): only the members this SDK calls. No ONE store service here, so every call answers "service unavailable" and nothing is owned.
package com.gaa.sdk.iap;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;

public class PurchaseClient {
    private static final String UNAVAILABLE = "service unavailable: no ONE store here (stand-in)";

    private final PurchasesUpdatedListener listener;

    PurchaseClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    private static IapResult unavailable() {
        return new IapResult(IapResult.RESULT_SERVICE_UNAVAILABLE, UNAVAILABLE);
    }

    public void startConnection(PurchaseClientStateListener stateListener) {
        stateListener.onSetupFinished(unavailable());
    }

    public void endConnection() {
    }

    public void queryPurchasesAsync(String productType, PurchasesListener purchasesListener) {
        purchasesListener.onPurchasesResponse(unavailable(), new ArrayList<>());
    }

    /**
     * No payment screen opens, as it would with the real client; the listener, if one was set,
     * hears "service unavailable" at once with a null purchase list.
     */
    public void launchPurchaseFlow(Activity activity, PurchaseFlowParams params) {
        if (listener != null) {
            listener.onPurchasesUpdated(unavailable(), null);
        }
    }

    public void consumeAsync(ConsumeParams params, ConsumeListener consumeListener) {
        consumeListener.onConsumeResponse(unavailable(), params.getPurchaseData());
    }

    public void acknowledgeAsync(AcknowledgeParams params, AcknowledgeListener acknowledgeListener) {
        acknowledgeListener.onAcknowledgeResponse(unavailable(), params.getPurchaseData());
    }

    public void launchLoginFlowAsync(Activity activity, IapResultListener resultListener) {
        resultListener.onResponse(unavailable());
    }

    public void launchUpdateOrInstallFlow(Activity activity, IapResultListener resultListener) {
        resultListener.onResponse(unavailable());
    }

    public void queryProductDetailsAsync(ProductDetailsParams params, ProductDetailsListener detailsListener) {
        detailsListener.onProductDetailsResponse(unavailable(), new ArrayList<>());
    }

    public void manageRecurringProductAsync(RecurringProductParams params, RecurringProductListener recurringListener) {
        recurringListener.onRecurringResponse(unavailable(), params.getPurchaseData(), params.getRecurringAction());
    }

    public void getStoreInfoAsync(StoreInfoListener storeInfoListener) {
        storeInfoListener.onStoreInfoResponse(unavailable(), null);
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        /**
         * The key is ignored here, while the real builder keeps it so that purchase data can be
         * checked against its signature.
         */
        public Builder setBase64PublicKey(String key) {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public PurchaseClient build() {
            return new PurchaseClient(listener);
        }
    }
}
