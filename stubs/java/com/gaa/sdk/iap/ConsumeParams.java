// Stand-in for ONE store IAP (com.gaa.sdk.iap): only the members this SDK calls. No ONE store service here, so every call answers "service unavailable" and nothing is owned.
package com.gaa.sdk.iap;

public final class ConsumeParams {
    private final PurchaseData purchaseData;

    private ConsumeParams(PurchaseData purchaseData) {
        this.purchaseData = purchaseData;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public PurchaseData getPurchaseData() {
        return purchaseData;
    }

    public static final class Builder {
        private PurchaseData purchaseData;

        public Builder setPurchaseData(PurchaseData purchaseData) {
            this.purchaseData = purchaseData;
            return this;
        }

        public ConsumeParams build() {
            return new ConsumeParams(purchaseData);
        }
    }
}
