/*
 * Produces PurchaseRepository objects from the purchase API, a network data source, payment info,
 * a JSON parser and a logger factory. The constructor only records the five providers. Each get
 * call pulls one value from each provider and forwards them to newInstance, which constructs a new
 * repository. It has the same shape as the product repository factory, differing only in the API
 * type it takes.
 */
package com.obvator.paylib.paylibpayment.impl.domain.network.purchases;

import com.flatten.hierarchy.sb.e;
import com.obvator.paylib.payliblogging.api.logging.PaylibLoggerFactory;
import com.obvator.paylib.paylibpayment.impl.domain.info.PaymentInfoProvider;
import com.obvator.paylib.paylibpayment.impl.domain.network.data.NetworkDataSource;
import com.obvator.paylib.paylibpayment.impl.domain.network.json.JsonParser;

import javax.inject.Provider;

public final class PurchaseRepositoryFactory implements e<PurchaseRepository> {
    /**
     * Like every field here, this provider is resolved afresh on each get call, so the factory
     * itself holds no built dependencies.
     */
    private final Provider<PurchaseApi> apiProvider;
    private final Provider<NetworkDataSource> dataSourceProvider;
    private final Provider<PaymentInfoProvider> paymentInfoProvider;
    private final Provider<JsonParser> jsonParserProvider;
    private final Provider<PaylibLoggerFactory> loggerFactoryProvider;

    public PurchaseRepositoryFactory(Provider<PurchaseApi> provider, Provider<NetworkDataSource> provider2, Provider<PaymentInfoProvider> provider3, Provider<JsonParser> provider4, Provider<PaylibLoggerFactory> provider5) {
        this.apiProvider = provider;
        this.dataSourceProvider = provider2;
        this.paymentInfoProvider = provider3;
        this.jsonParserProvider = provider4;
        this.loggerFactoryProvider = provider5;
    }

    public static PurchaseRepository newInstance(PurchaseApi purchaseApi, NetworkDataSource networkDataSource, PaymentInfoProvider paymentInfoProvider, JsonParser jsonParser, PaylibLoggerFactory paylibLoggerFactory) {
        return new PurchaseRepository(purchaseApi, networkDataSource, paymentInfoProvider, jsonParser, paylibLoggerFactory);
    }

    public static PurchaseRepositoryFactory create(Provider<PurchaseApi> provider, Provider<NetworkDataSource> provider2, Provider<PaymentInfoProvider> provider3, Provider<JsonParser> provider4, Provider<PaylibLoggerFactory> provider5) {
        return new PurchaseRepositoryFactory(provider, provider2, provider3, provider4, provider5);
    }

    @Override
    public PurchaseRepository get() {
        // Providers are queried left to right in field order, and if one throws, the later ones
        // are not called and no repository is built.
        return newInstance(this.apiProvider.get(), this.dataSourceProvider.get(), this.paymentInfoProvider.get(), this.jsonParserProvider.get(), this.loggerFactoryProvider.get());
    }
}
