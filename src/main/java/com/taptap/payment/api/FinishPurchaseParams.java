/*
 * Holds the identifiers sent when finishing a purchase: an id, an order token and a purchase
 * token. They are set through a builder and read back through getters, and instances come only
 * from Builder.build, which requires the purchase token.
 */
package com.taptap.payment.api;

/**
 * 完成订单参数体
 */
public class FinishPurchaseParams {

    private String id;

    private String orderToken;

    private String purchaseToken;

    /**
     * Private so that every instance goes through the purchase token check in build.
     */
    private FinishPurchaseParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getId() {
        return id;
    }

    public String getOrderToken() {
        return orderToken;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public static final class Builder {

        private String id;

        private String orderToken;

        private String purchaseToken;

        private Builder() {
        }

        /**
         * Only a null purchase token is rejected, with IllegalArgumentException. An empty string
         * passes, and id and orderToken may stay null.
         */
        public FinishPurchaseParams build() {
            if (this.purchaseToken == null) {
                throw new IllegalArgumentException("Purchase token must be set");
            } else {
                FinishPurchaseParams params = new FinishPurchaseParams();
                params.id = this.id;
                params.orderToken = this.orderToken;
                params.purchaseToken = this.purchaseToken;
                return params;
            }
        }

        public Builder setId(String id) {
            this.id = id;
            return this;
        }

        public Builder setOrderToken(String orderToken) {
            this.orderToken = orderToken;
            return this;
        }

        public Builder setPurchaseToken(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }
    }
}
