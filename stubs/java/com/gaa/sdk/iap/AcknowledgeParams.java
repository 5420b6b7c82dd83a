// Stand-in for ONE store IAP (com.gaa.sdk.iap): only the members this SDK calls. No ONE store service here, so every call answers "service unavailable" and nothing is owned.
package com.gaa.sdk.iap;

public final class AcknowledgeParams {
    private final PurchaseData purchaseData;

    private AcknowledgeParams(PurchaseData purchaseData) {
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

        public AcknowledgeParams build() {
            return new AcknowledgeParams(purchaseData);
        }
    }
}
