// Stand-in for ONE store IAP (com.gaa.sdk.iap): only the members this SDK calls. No ONE store service here, so every call answers "service unavailable" and nothing is owned.
package com.gaa.sdk.iap;

public final class RecurringProductParams {
    private final PurchaseData purchaseData;
    private final String recurringAction;

    private RecurringProductParams(PurchaseData purchaseData, String recurringAction) {
        this.purchaseData = purchaseData;
        this.recurringAction = recurringAction;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public PurchaseData getPurchaseData() {
        return purchaseData;
    }

    public String getRecurringAction() {
        return recurringAction;
    }

    public static final class Builder {
        private PurchaseData purchaseData;
        private String recurringAction;

        public Builder setPurchaseData(PurchaseData purchaseData) {
            this.purchaseData = purchaseData;
            return this;
        }

        public Builder setRecurringAction(String recurringAction) {
            this.recurringAction = recurringAction;
            return this;
        }

        public RecurringProductParams build() {
            return new RecurringProductParams(purchaseData, recurringAction);
        }
    }
}
