/*
 * Constructs ProductRepository objects from five dependencies: the product API, a network data
 * source, payment info, a JSON parser and a logger factory. The constructor stores the providers
 * untouched. Then get resolves each of them and forwards the values to newInstance, so every get
 * call produces a distinct repository. Unlike the invoice repository factory, no mapper is
 * involved.
 */
package com.obvator.paylib.paylibpayment.impl.domain.network.products;

import com.flatten.hierarchy.sb.e;
import com.obvator.paylib.payliblogging.api.logging.PaylibLoggerFactory;
import com.obvator.paylib.paylibpayment.impl.domain.info.PaymentInfoProvider;
import com.obvator.paylib.paylibpayment.impl.domain.network.data.NetworkDataSource;
import com.obvator.paylib.paylibpayment.impl.domain.network.json.JsonParser;

import javax.inject.Provider;

public final class ProductRepositoryFactory implements e<ProductRepository> {
    private final Provider<ProductApi> apiProvider;
    private final Provider<NetworkDataSource> dataSourceProvider;
    private final Provider<PaymentInfoProvider> paymentInfoProvider;
    private final Provider<JsonParser> jsonParserProvider;
    private final Provider<PaylibLoggerFactory> loggerFactoryProvider;

    /**
     * No argument is checked, so a null provider is stored as given and only fails when get
     * dereferences it.
     */
    public ProductRepositoryFactory(Provider<ProductApi> provider, Provider<NetworkDataSource> provider2, Provider<PaymentInfoProvider> provider3, Provider<JsonParser> provider4, Provider<PaylibLoggerFactory> provider5) {
        this.apiProvider = provider;
        this.dataSourceProvider = provider2;
        this.paymentInfoProvider = provider3;
        this.jsonParserProvider = provider4;
        this.loggerFactoryProvider = provider5;
    }

    /**
     * Static, so a repository can be built from ready-made dependencies without any providers.
     */
    public static ProductRepository newInstance(ProductApi productApi, NetworkDataSource networkDataSource, PaymentInfoProvider paymentInfoProvider, JsonParser jsonParser, PaylibLoggerFactory paylibLoggerFactory) {
        return new ProductRepository(productApi, networkDataSource, paymentInfoProvider, jsonParser, paylibLoggerFactory);
    }

    public static ProductRepositoryFactory create(Provider<ProductApi> provider, Provider<NetworkDataSource> provider2, Provider<PaymentInfoProvider> provider3, Provider<JsonParser> provider4, Provider<PaylibLoggerFactory> provider5) {
        return new ProductRepositoryFactory(provider, provider2, provider3, provider4, provider5);
    }

    @Override
    public ProductRepository get() {
        // Provider values are requested in field order, the same order the ProductRepository
        // constructor takes them.
        return newInstance(this.apiProvider.get(), this.dataSourceProvider.get(), this.paymentInfoProvider.get(), this.jsonParserProvider.get(), this.loggerFactoryProvider.get());
    }
}
