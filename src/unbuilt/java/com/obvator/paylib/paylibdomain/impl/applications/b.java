/*
 * Supplies a_2 instances built from an ApplicationsNetworkClient and a PaylibLoggerFactory. The
 * static a taking two providers creates this factory. Its get() resolves both providers and
 * delegates to the static a taking instances, which can also be called directly when both objects
 * are already at hand.
 */
package com.obvator.paylib.paylibdomain.impl.applications;

import com.flatten.hierarchy.inject.ProviderFactory;
import com.obvator.paylib.payliblogging.api.logging.PaylibLoggerFactory;
import com.obvator.paylib.paylibpayment.api.network.applications.ApplicationsNetworkClient;

import javax.inject.Provider;

public final class b implements ProviderFactory<a_2> {

    private final Provider<ApplicationsNetworkClient> a;

    private final Provider<PaylibLoggerFactory> b;

    public b(Provider<ApplicationsNetworkClient> clientProvider, Provider<PaylibLoggerFactory> loggerFactoryProvider) {
        this.a = clientProvider;
        this.b = loggerFactoryProvider;
    }

    public static a_2 a(ApplicationsNetworkClient client, PaylibLoggerFactory loggerFactory) {
        return new a_2(client, loggerFactory);
    }

    public static b a(Provider<ApplicationsNetworkClient> clientProvider, Provider<PaylibLoggerFactory> loggerFactoryProvider) {
        return new b(clientProvider, loggerFactoryProvider);
    }

    @Override
    public a_2 get() {
        // On each call the client is resolved first, then the logger factory, and a new a_2 is
        // built, so nothing is cached here.
        return a(a.get(), b.get());
    }
}
