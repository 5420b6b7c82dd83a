/*
 * Wires an ApplicationsRepository from four collaborators: an ApplicationsClient, a
 * NetworkDataSource, a JsonParser and a PaylibLoggerFactory. Each is held as a Provider and
 * resolved only when get runs, then handed to createInstance, which builds a new repository.
 * ApplicationsFactory and NetworkSourceFactory produce the client and data source types this
 * factory consumes.
 */
package com.obvator.paylib.paylibpayment.impl.domain.network.applications;

import com.flatten.hierarchy.sb.e;
import com.obvator.paylib.payliblogging.api.logging.PaylibLoggerFactory;
import com.obvator.paylib.paylibpayment.impl.domain.network.data.NetworkDataSource;
import com.obvator.paylib.paylibpayment.impl.domain.network.json.JsonParser;

import javax.inject.Provider;

public final class ApplicationsRepositoryFactory implements e<ApplicationsRepository> {

    private final Provider<ApplicationsClient> clientProvider;

    private final Provider<NetworkDataSource> dataProvider;

    private final Provider<JsonParser> jsonProvider;

    private final Provider<PaylibLoggerFactory> loggerFactoryProvider;

    public ApplicationsRepositoryFactory(Provider<ApplicationsClient> clientProvider, Provider<NetworkDataSource> dataProvider, Provider<JsonParser> jsonProvider, Provider<PaylibLoggerFactory> loggerFactoryProvider) {
        this.clientProvider = clientProvider;
        this.dataProvider = dataProvider;
        this.jsonProvider = jsonProvider;
        this.loggerFactoryProvider = loggerFactoryProvider;
    }

    /**
     * Takes resolved instances, not providers, and passes them in this order to the
     * ApplicationsRepository constructor. Code outside injection can call it directly.
     */
    public static ApplicationsRepository createInstance(ApplicationsClient clientProvider, NetworkDataSource dataProvider, JsonParser jsonProvider, PaylibLoggerFactory loggerFactoryProvider) {
        return new ApplicationsRepository(clientProvider, dataProvider, jsonProvider, loggerFactoryProvider);
    }

    public static ApplicationsRepositoryFactory create(Provider<ApplicationsClient> clientProvider, Provider<NetworkDataSource> dataProvider, Provider<JsonParser> jsonProvider, Provider<PaylibLoggerFactory> loggerFactoryProvider) {
        return new ApplicationsRepositoryFactory(clientProvider, dataProvider, jsonProvider, loggerFactoryProvider);
    }

    @Override
    public ApplicationsRepository get() {
        // Each call resolves all four providers left to right and builds a fresh repository. Two
        // calls give two repositories even when the providers return shared dependencies.
        return createInstance(clientProvider.get(), dataProvider.get(), jsonProvider.get(), loggerFactoryProvider.get());
    }
}
