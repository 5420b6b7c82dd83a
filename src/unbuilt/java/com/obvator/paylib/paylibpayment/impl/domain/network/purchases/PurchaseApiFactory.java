/*
 * Provides PurchaseApi objects: create returns a single shared factory, while each get or
 * newInstance call constructs a fresh PurchaseApi that needs no arguments.
 */
package com.obvator.paylib.paylibpayment.impl.domain.network.purchases;

import com.flatten.hierarchy.sb.e;

public final class PurchaseApiFactory implements e<PurchaseApi> {

    public static final class SingletonHolder {
        private static final PurchaseApiFactory INSTANCE = new PurchaseApiFactory();

        public static PurchaseApiFactory getInstance() {
            return INSTANCE;
        }
    }

    /**
     * Every call returns the same factory object.
     */
    public static PurchaseApiFactory create() {
        return SingletonHolder.getInstance();
    }

    public static PurchaseApi newInstance() {
        return new PurchaseApi();
    }

    @Override
    public PurchaseApi get() {
        return newInstance();
    }
}
