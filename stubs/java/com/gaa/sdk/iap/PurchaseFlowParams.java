// Stand-in for ONE store IAP (com.gaa.sdk.iap): only the members this SDK calls. No ONE store service here, so every call answers "service unavailable" and nothing is owned.
package com.gaa.sdk.iap;

public final class PurchaseFlowParams {
    private final String productId;
    private final String productType;
    private final String developerPayload;
    private final String productName;
    private final String gameUserId;
    private final boolean promotionApplicable;

    /**
     * The builder's values are copied without checks, and the stub's launchPurchaseFlow reads none
     * of them, while the real flow sends them to ONE store's purchase screen.
     */
    private PurchaseFlowParams(Builder b) {
        productId = b.productId;
        productType = b.productType;
        developerPayload = b.developerPayload;
        productName = b.productName;
        gameUserId = b.gameUserId;
        promotionApplicable = b.promotionApplicable;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private String productId;
        private String productType;
        private String developerPayload;
        private String productName;
        private String gameUserId;
        private boolean promotionApplicable;

        public Builder setProductId(String productId) {
            this.productId = productId;
            return this;
        }

        public Builder setProductType(String productType) {
            this.productType = productType;
            return this;
        }

        public Builder setDeveloperPayload(String developerPayload) {
            this.developerPayload = developerPayload;
            return this;
        }

        public Builder setProductName(String productName) {
            this.productName = productName;
            return this;
        }

        public Builder setGameUserId(String gameUserId) {
            this.gameUserId = gameUserId;
            return this;
        }

        public Builder setPromotionApplicable(boolean promotionApplicable) {
            this.promotionApplicable = promotionApplicable;
            return this;
        }

        public PurchaseFlowParams build() {
            return new PurchaseFlowParams(this);
        }
    }
}
