/*
 * Shares one factory through create and builds a new dependency-free ProductApi on each get or
 * newInstance call.
 */
package com.obvator.paylib.paylibpayment.impl.domain.network.products;

import com.flatten.hierarchy.sb.e;

public final class ProductApiFactory implements e<ProductApi> {

    public static final class SingletonHolder {
        /**
         * Initialized once by the JVM when SingletonHolder is first used, through getInstance.
         */
        private static final ProductApiFactory INSTANCE = new ProductApiFactory();

        public static ProductApiFactory getInstance() {
            return INSTANCE;
        }
    }

    public static ProductApiFactory create() {
        return SingletonHolder.getInstance();
    }

    public static ProductApi newInstance() {
        return new ProductApi();
    }

    @Override
    public ProductApi get() {
        return newInstance();
    }
}
