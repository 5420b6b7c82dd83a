/*
 * Describes a product details query as a list of Product entries, each pairing a product id with a
 * product type string. Both levels use builders: Product.Builder yields the entries, and
 * QueryProductDetailsParams.Builder wraps the list the caller supplies.
 */
package com.taptap.payment.api;

import java.util.List;

/**
 * 查询商品明细参数
 * Product:商品查询请求对象
 */
public class QueryProductDetailsParams {

    private final List<Product> productList;

    /**
     * Stores the builder's list reference as is, so changes the caller later makes to that list
     * show up here. The list is null when setProductList was never called.
     */
    public QueryProductDetailsParams(Builder builder) {
        this.productList = builder.productList;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public List<Product> getProductList() {
        return this.productList;
    }

    public static class Product {

        private final String productId;

        private final String productType;


        /**
         * Neither field is checked, so a Product may carry a null id or type.
         */
        private Product(Product.Builder builder) {
            this.productId = builder.productId;
            this.productType = builder.productType;
        }

        public static Product.Builder newBuilder() {
            return new Product.Builder();
        }

        public String getProductId() {
            return this.productId;
        }

        public String getProductType() {
            return this.productType;
        }

        public static class Builder {

            private String productId;

            private String productType;

            /**
             * Public, unlike the outer Builder constructor, so entries can also be created with
             * new Product.Builder().
             */
            public Builder() {
            }

            public Product build() {
                return new Product(this);
            }


            public Builder setProductId(String productId) {
                this.productId = productId;
                return this;
            }

            public Builder setProductType(String productType) {
                this.productType = productType;
                return this;
            }
        }
    }

    public static class Builder {

        private List<Product> productList;

        private Builder() {
        }

        public QueryProductDetailsParams build() {
            return new QueryProductDetailsParams(this);
        }

        public Builder setProductList(List<Product> productList) {
            this.productList = productList;
            return this;
        }
    }
}
