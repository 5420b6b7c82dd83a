/*
 * Builds a_2 instances from five dependencies: a CardsHolder, CoroutineDispatchers,
 * PaylibDomainFeatureFlags, an InvoiceNetworkClient and a PaylibLoggerFactory. The static a taking
 * five providers creates this factory. Its get() resolves all five providers and passes them to
 * the static a taking instances, which calls the a_2 constructor. Both static forms share the name
 * a and are told apart only by their parameter types.
 */
package com.obvator.paylib.paylibdomain.impl.invoice;

import com.flatten.hierarchy.inject.ProviderFactory;
import com.obvator.paylib.paylibdomain.api.cards.CardsHolder;
import com.obvator.paylib.paylibdomain.api.config.PaylibDomainFeatureFlags;
import com.obvator.paylib.payliblogging.api.logging.PaylibLoggerFactory;
import com.obvator.paylib.paylibpayment.api.network.invoice.InvoiceNetworkClient;
import com.obvator.paylib.paylibplatform.api.coroutines.CoroutineDispatchers;

import javax.inject.Provider;

public final class b implements ProviderFactory<a_2> {

    private final Provider<CardsHolder> a;

    private final Provider<CoroutineDispatchers> b;

    private final Provider<PaylibDomainFeatureFlags> c;

    private final Provider<InvoiceNetworkClient> d;

    private final Provider<PaylibLoggerFactory> e;

    /**
     * Fields a through e hold the providers in constructor order, and get() relies on that order
     * to pass each argument in its matching position.
     */
    public b(Provider<CardsHolder> cardsHolderProvider, Provider<CoroutineDispatchers> dispatchersProvider, Provider<PaylibDomainFeatureFlags> featureFlagsProvider, Provider<InvoiceNetworkClient> clientProvider, Provider<PaylibLoggerFactory> loggerFactoryProvider) {
        this.a = cardsHolderProvider;
        this.b = dispatchersProvider;
        this.c = featureFlagsProvider;
        this.d = clientProvider;
        this.e = loggerFactoryProvider;
    }

    public static a_2 a(CardsHolder cardsHolder, CoroutineDispatchers dispatchers, PaylibDomainFeatureFlags featureFlags, InvoiceNetworkClient client, PaylibLoggerFactory loggerFactory) {
        return new a_2(cardsHolder, dispatchers, featureFlags, client, loggerFactory);
    }

    public static b a(Provider<CardsHolder> cardsHolderProvider, Provider<CoroutineDispatchers> dispatchersProvider, Provider<PaylibDomainFeatureFlags> featureFlagsProvider, Provider<InvoiceNetworkClient> clientProvider, Provider<PaylibLoggerFactory> loggerFactoryProvider) {
        return new b(cardsHolderProvider, dispatchersProvider, featureFlagsProvider, clientProvider, loggerFactoryProvider);
    }

    @Override
    public a_2 get() {
        // The argument order must match a(CardsHolder, CoroutineDispatchers,
        // PaylibDomainFeatureFlags, InvoiceNetworkClient, PaylibLoggerFactory). The providers are
        // resolved left to right on every call.
        return a(a.get(), b.get(), c.get(), d.get(), e.get());
    }
}
