/*
 * Bundles an open id and a client id for a purchases query. It is built through a builder with a
 * private constructor whose build copies both values without checking them, so either getter may
 * return null.
 */
package com.taptap.payment.api;

/**
 * 请求订单参数
 */
public class QueryPurchasesParams {

    private String openId;

    private String clientId;


    /**
     * Copies the builder's current values, so setting them again on the builder afterwards leaves
     * this instance unchanged.
     */
    private QueryPurchasesParams(QueryPurchasesParams.Builder builder) {
        this.openId = builder.openId;
        this.clientId = builder.clientId;
    }

    public static QueryPurchasesParams.Builder newBuilder() {
        return new QueryPurchasesParams.Builder();
    }

    public final String getClientId() {
        return this.clientId;
    }

    public final String getOpenId() {
        return this.openId;
    }


    public static class Builder {

        private String openId;

        private String clientId;


        private Builder() {
        }

        public QueryPurchasesParams build() {
            return new QueryPurchasesParams(this);
        }

        public Builder setClientId(String clientId) {
            this.clientId = clientId;
            return this;
        }

        public Builder setOpenId(String openId) {
            this.openId = openId;
            return this;
        }
    }
}
