/*
 * Builds c instances from a CardsNetworkClient and a PaylibLoggerFactory. The static a(Provider,
 * Provider) wraps the two providers in a factory. Its get() resolves them and hands the results to
 * the static a(client, loggerFactory), which can also be used directly with ready instances.
 */
package com.obvator.paylib.paylibdomain.impl.cards;

import com.flatten.hierarchy.inject.ProviderFactory;
import com.obvator.paylib.payliblogging.api.logging.PaylibLoggerFactory;
import com.obvator.paylib.paylibpayment.api.network.cards.CardsNetworkClient;

import javax.inject.Provider;

public final class d implements ProviderFactory<c> {

    private final Provider<CardsNetworkClient> a;

    private final Provider<PaylibLoggerFactory> b;

    public d(Provider<CardsNetworkClient> clientProvider, Provider<PaylibLoggerFactory> loggerFactoryProvider) {
        this.a = clientProvider;
        this.b = loggerFactoryProvider;
    }

    public static c a(CardsNetworkClient client, PaylibLoggerFactory loggerFactory) {
        return new c(client, loggerFactory);
    }

    public static d a(Provider<CardsNetworkClient> clientProvider, Provider<PaylibLoggerFactory> loggerFactoryProvider) {
        return new d(clientProvider, loggerFactoryProvider);
    }

    @Override
    public c get() {
        // Both providers are resolved again on each call, the client before the logger factory.
        return a(a.get(), b.get());
    }
}
