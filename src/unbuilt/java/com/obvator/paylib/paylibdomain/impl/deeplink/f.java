/*
 * Builds e instances from the same pair of inputs as the c factory in this package: an a_2 and a
 * PaylibLoggerFactory. Each get() resolves both providers and constructs a new e through the
 * static a(interactor, loggerFactory).
 */
package com.obvator.paylib.paylibdomain.impl.deeplink;

import com.flatten.hierarchy.inject.ProviderFactory;
import com.obvator.paylib.payliblogging.api.logging.PaylibLoggerFactory;

import javax.inject.Provider;

public final class f implements ProviderFactory<e> {

    private final Provider<a_2> a;

    private final Provider<PaylibLoggerFactory> b;

    public f(Provider<a_2> interactorProvider, Provider<PaylibLoggerFactory> loggerFactoryProvider) {
        this.a = interactorProvider;
        this.b = loggerFactoryProvider;
    }

    public static e a(a_2 interactor, PaylibLoggerFactory loggerFactory) {
        return new e(interactor, loggerFactory);
    }

    public static f a(Provider<a_2> interactorProvider, Provider<PaylibLoggerFactory> loggerFactoryProvider) {
        return new f(interactorProvider, loggerFactoryProvider);
    }

    @Override
    public e get() {
        // There is no null check here; whatever the providers return goes straight to the e
        // constructor.
        return a(a.get(), b.get());
    }
}
