/*
 * Supplies a_2 instances that depend only on a PaylibLoggerFactory. The logger-factory provider is
 * resolved on each get(), and a new a_2 is constructed through the static a(loggerFactory).
 */
package com.obvator.paylib.paylibdomain.impl.deeplink;

import com.flatten.hierarchy.inject.ProviderFactory;
import com.obvator.paylib.payliblogging.api.logging.PaylibLoggerFactory;

import javax.inject.Provider;

public final class b implements ProviderFactory<a_2> {

    private final Provider<PaylibLoggerFactory> a;

    public b(Provider<PaylibLoggerFactory> loggerFactoryProvider) {
        this.a = loggerFactoryProvider;
    }

    public static a_2 a(PaylibLoggerFactory loggerFactory) {
        return new a_2(loggerFactory);
    }

    /**
     * The overload is chosen by argument type: passing a provider returns this factory, while
     * passing a logger factory returns an a_2.
     */
    public static b a(Provider<PaylibLoggerFactory> loggerFactoryProvider) {
        return new b(loggerFactoryProvider);
    }

    @Override
    public a_2 get() {
        return a(a.get());
    }
}
