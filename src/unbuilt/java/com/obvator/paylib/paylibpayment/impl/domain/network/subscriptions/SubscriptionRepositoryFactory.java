/*
 * Builds SubscriptionRepository objects from the subscription API, a network data source, a JSON
 * parser and a logger factory. Unlike the product and purchase repository factories, it takes no
 * PaymentInfoProvider. The constructor stores the four providers, and each get call resolves them
 * and passes the values to newInstance for a new repository.
 */
package com.obvator.paylib.paylibpayment.impl.domain.network.subscriptions;

import com.flatten.hierarchy.sb.e;
import com.obvator.paylib.payliblogging.api.logging.PaylibLoggerFactory;
import com.obvator.paylib.paylibpayment.impl.domain.network.data.NetworkDataSource;
import com.obvator.paylib.paylibpayment.impl.domain.network.json.JsonParser;

import javax.inject.Provider;

public final class SubscriptionRepositoryFactory implements e<SubscriptionRepository> {
    private final Provider<SubscriptionApi> apiProvider;
    private final Provider<NetworkDataSource> dataSourceProvider;
    private final Provider<JsonParser> jsonParserProvider;
    private final Provider<PaylibLoggerFactory> loggerFactoryProvider;

    public SubscriptionRepositoryFactory(Provider<SubscriptionApi> provider, Provider<NetworkDataSource> provider2, Provider<JsonParser> provider3, Provider<PaylibLoggerFactory> provider4) {
        this.apiProvider = provider;
        this.dataSourceProvider = provider2;
        this.jsonParserProvider = provider3;
        this.loggerFactoryProvider = provider4;
    }

    /**
     * Static, so a repository can be built from already resolved dependencies without creating
     * this factory.
     */
    public static SubscriptionRepository newInstance(SubscriptionApi subscriptionApi, NetworkDataSource networkDataSource, JsonParser jsonParser, PaylibLoggerFactory paylibLoggerFactory) {
        return new SubscriptionRepository(subscriptionApi, networkDataSource, jsonParser, paylibLoggerFactory);
    }

    public static SubscriptionRepositoryFactory create(Provider<SubscriptionApi> provider, Provider<NetworkDataSource> provider2, Provider<JsonParser> provider3, Provider<PaylibLoggerFactory> provider4) {
        return new SubscriptionRepositoryFactory(provider, provider2, provider3, provider4);
    }

    @Override
    public SubscriptionRepository get() {
        // Each call asks all four providers again, in field order, and never reuses an earlier
        // repository.
        return newInstance(this.apiProvider.get(), this.dataSourceProvider.get(), this.jsonParserProvider.get(), this.loggerFactoryProvider.get());
    }
}
