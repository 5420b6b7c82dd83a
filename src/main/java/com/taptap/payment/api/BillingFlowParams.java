/*
 * Carries the arguments for launching a purchase: a ProductDetailsParams wrapping one
 * ProductDetails, plus an optional account id string. Both are put together through builders
 * obtained from the static newBuilder methods. BillingFlowParams.Builder.build copies its two
 * fields straight into a new instance without checking them, so either getter may return null.
 */
package com.taptap.payment.api;

import com.taptap.payment.api.bean.ProductDetails;

/**
 * 拉起计费流程参数
 * ProductDetailsParams: 商品明细参数
 * obfuscatedAccountId: 支持外部用户ID
 */
public class BillingFlowParams {

    private ProductDetailsParams productDetailsParams;

    private String accountId;

    public static Builder newBuilder() {
        return new BillingFlowParams.Builder();
    }

    public final String getObfuscatedAccountId() {
        return this.accountId;
    }

    public ProductDetailsParams getProductDetailsParams() {
        return productDetailsParams;
    }


    public final static class ProductDetailsParams {

        private final ProductDetails productDetails;

        /**
         * Takes the builder's current ProductDetails, so later setter calls on the same builder do
         * not affect an instance already built.
         */
        private ProductDetailsParams(BillingFlowParams.ProductDetailsParams.Builder builder) {
            this.productDetails = builder.productDetails;
        }

        public static ProductDetailsParams.Builder newBuilder() {
            return new ProductDetailsParams.Builder();
        }


        public final ProductDetails getProductDetails() {
            return this.productDetails;
        }

        public static class Builder {

            private ProductDetails productDetails;

            private Builder() {
            }

            public ProductDetailsParams build() {
                return new ProductDetailsParams(this);
            }

            public Builder setProductDetails(ProductDetails productDetails) {
                this.productDetails = productDetails;
                return this;
            }
        }
    }


    public static class Builder {

        private String accountId;

        private ProductDetailsParams productDetailsParams;


        private Builder() {
        }

        /**
         * The nested builder writes the outer private fields directly. Each build call yields a
         * fresh instance that shares the same ProductDetailsParams reference.
         */
        public BillingFlowParams build() {
            BillingFlowParams params = new BillingFlowParams();
            params.accountId = this.accountId;
            params.productDetailsParams = this.productDetailsParams;
            return params;
        }

        public Builder setObfuscatedAccountId(String accountId) {
            this.accountId = accountId;
            return this;
        }

        public Builder setProductDetailsParams(ProductDetailsParams productDetailsParams) {
            this.productDetailsParams = productDetailsParams;
            return this;
        }
    }

}
