/*
 * Supplies a_2 instances that need only a PaymentMethodSelector. get() resolves the selector
 * provider on every call and passes the result to the static a(selector), which constructs a fresh
 * a_2.
 */
package com.obvator.paylib.paylibdomain.impl.cards;

import com.flatten.hierarchy.inject.ProviderFactory;
import com.obvator.paylib.paylibdomain.api.payment.PaymentMethodSelector;

import javax.inject.Provider;

public final class b implements ProviderFactory<a_2> {

    private final Provider<PaymentMethodSelector> a;

    public b(Provider<PaymentMethodSelector> selectorProvider) {
        this.a = selectorProvider;
    }

    public static a_2 a(PaymentMethodSelector selector) {
        return new a_2(selector);
    }

    public static b a(Provider<PaymentMethodSelector> selectorProvider) {
        return new b(selectorProvider);
    }

    @Override
    public a_2 get() {
        return a(a.get());
    }
}
