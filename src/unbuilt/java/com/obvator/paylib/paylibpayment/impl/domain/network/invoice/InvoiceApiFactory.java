/*
 * Supplies InvoiceApi objects: create always returns one shared factory, and every get or
 * newInstance call constructs a new InvoiceApi with no dependencies.
 */
package com.obvator.paylib.paylibpayment.impl.domain.network.invoice;

import com.flatten.hierarchy.sb.e;

public final class InvoiceApiFactory implements e<InvoiceApi> {

    public static final class SingletonHolder {
        private static final InvoiceApiFactory INSTANCE = new InvoiceApiFactory();

        public static InvoiceApiFactory getInstance() {
            return INSTANCE;
        }
    }

    /**
     * Repeated calls return the same factory object rather than a new one.
     */
    public static InvoiceApiFactory create() {
        return SingletonHolder.getInstance();
    }

    public static InvoiceApi newInstance() {
        return new InvoiceApi();
    }

    @Override
    public InvoiceApi get() {
        return newInstance();
    }
}
