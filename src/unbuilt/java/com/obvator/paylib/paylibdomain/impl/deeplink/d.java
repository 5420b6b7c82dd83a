/*
 * Builds c instances from an a_2 and a PaylibLoggerFactory. get() resolves the a_2 provider, then
 * the logger provider, and passes both to the static a(interactor, loggerFactory), which calls the
 * c constructor with them in that order.
 */
package com.obvator.paylib.paylibdomain.impl.deeplink;

import com.flatten.hierarchy.inject.ProviderFactory;
import com.obvator.paylib.payliblogging.api.logging.PaylibLoggerFactory;

import javax.inject.Provider;

public final class d implements ProviderFactory<c> {

    private final Provider<a_2> a;

    private final Provider<PaylibLoggerFactory> b;

    public d(Provider<a_2> interactorProvider, Provider<PaylibLoggerFactory> loggerFactoryProvider) {
        this.a = interactorProvider;
        this.b = loggerFactoryProvider;
    }

    public static c a(a_2 interactor, PaylibLoggerFactory loggerFactory) {
        return new c(interactor, loggerFactory);
    }

    /**
     * Only stores the two providers; nothing is fetched until get() runs.
     */
    public static d a(Provider<a_2> interactorProvider, Provider<PaylibLoggerFactory> loggerFactoryProvider) {
        return new d(interactorProvider, loggerFactoryProvider);
    }

    @Override
    public c get() {
        return a(a.get(), b.get());
    }
}
