/*
 * Builds a BistroRepository from a NetworkDataSource, a JsonParser and a PaylibLoggerFactory, each
 * held as a Provider. Unlike the applications and cards repository factories, it takes no client
 * object. get resolves the three providers, and createInstance constructs the repository with
 * them.
 */
package com.obvator.paylib.paylibpayment.impl.domain.network.bistro;

import com.flatten.hierarchy.sb.e;
import com.obvator.paylib.payliblogging.api.logging.PaylibLoggerFactory;
import com.obvator.paylib.paylibpayment.impl.domain.network.data.NetworkDataSource;
import com.obvator.paylib.paylibpayment.impl.domain.network.json.JsonParser;

import javax.inject.Provider;

public final class BistroFactory implements e<BistroRepository> {

    private final Provider<NetworkDataSource> dataProvider;

    private final Provider<JsonParser> jsonProvider;

    private final Provider<PaylibLoggerFactory> loggerFactoryProvider;

    public BistroFactory(Provider<NetworkDataSource> dataProvider, Provider<JsonParser> jsonProvider, Provider<PaylibLoggerFactory> loggerFactoryProvider) {
        this.dataProvider = dataProvider;
        this.jsonProvider = jsonProvider;
        this.loggerFactoryProvider = loggerFactoryProvider;
    }

    /**
     * The order data source, parser, logger must match the BistroRepository constructor. This
     * method needs no providers, so it can be used with instances already built.
     */
    public static BistroRepository createInstance(NetworkDataSource dataProvider, JsonParser jsonProvider, PaylibLoggerFactory loggerFactoryProvider) {
        return new BistroRepository(dataProvider, jsonProvider, loggerFactoryProvider);
    }

    public static BistroFactory create(Provider<NetworkDataSource> dataProvider, Provider<JsonParser> jsonProvider, Provider<PaylibLoggerFactory> loggerFactoryProvider) {
        return new BistroFactory(dataProvider, jsonProvider, loggerFactoryProvider);
    }

    @Override
    public BistroRepository get() {
        // Providers are resolved in argument order on every call, and a new BistroRepository
        // results each time.
        return createInstance(dataProvider.get(), jsonProvider.get(), loggerFactoryProvider.get());
    }
}
