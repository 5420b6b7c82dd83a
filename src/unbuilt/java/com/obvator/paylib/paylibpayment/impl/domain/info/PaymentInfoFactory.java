/*
 * Assembles PaymentInfo from four dependencies, each held as a Provider: a PaymentHolder, a
 * ClientInfoProvider, a PaylibClientInfoProvider and the payment feature flags. get resolves all
 * four and passes them to createInstance, which calls the PaymentInfo constructor with them in the
 * same order. Nothing is cached, so every get produces a new PaymentInfo.
 */
package com.obvator.paylib.paylibpayment.impl.domain.info;

import com.flatten.hierarchy.sb.e;
import com.obvator.paylib.paylibpayment.api.config.PayLibPaymentFeatureFlags;
import com.obvator.paylib.paylibpayment.api.domain.PaylibClientInfoProvider;

import javax.inject.Provider;

public final class PaymentInfoFactory implements e<PaymentInfo> {

    private final Provider<PaymentHolder> holderProvider;

    private final Provider<ClientInfoProvider> infoProvider;

    private final Provider<PaylibClientInfoProvider> clientInfoProvider;

    private final Provider<PayLibPaymentFeatureFlags> flagsProvider;

    public PaymentInfoFactory(Provider<PaymentHolder> holderProvider, Provider<ClientInfoProvider> infoProvider, Provider<PaylibClientInfoProvider> clientInfoProvider, Provider<PayLibPaymentFeatureFlags> flagsProvider) {
        this.holderProvider = holderProvider;
        this.infoProvider = infoProvider;
        this.clientInfoProvider = clientInfoProvider;
        this.flagsProvider = flagsProvider;
    }

    /**
     * Arguments go positionally to the PaymentInfo constructor. Adding a dependency means changing
     * this signature, create, the constructor, the fields and get together.
     */
    public static PaymentInfo createInstance(PaymentHolder holder, ClientInfoProvider infoProvider, PaylibClientInfoProvider clientInfoProvider, PayLibPaymentFeatureFlags flags) {
        return new PaymentInfo(holder, infoProvider, clientInfoProvider, flags);
    }

    public static PaymentInfoFactory create(Provider<PaymentHolder> holderProvider, Provider<ClientInfoProvider> infoProvider, Provider<PaylibClientInfoProvider> clientInfoProvider, Provider<PayLibPaymentFeatureFlags> flagsProvider) {
        return new PaymentInfoFactory(holderProvider, infoProvider, clientInfoProvider, flagsProvider);
    }

    @Override
    public PaymentInfo get() {
        // Java evaluates arguments left to right, so the providers are queried in the order
        // holder, client info, Paylib client info, flags. An exception from any of them stops the
        // build before PaymentInfo is constructed.
        return createInstance(holderProvider.get(), infoProvider.get(), clientInfoProvider.get(), flagsProvider.get());
    }
}
