/*
 * Wires an InvoiceRepository from six collaborators: the invoice API, a network data source, a
 * payment info provider, an invoice mapper, a JSON parser and a logger factory. The factory keeps
 * only Providers and resolves them on each get call. It hands the six results to newInstance,
 * which passes them by position to the InvoiceRepository constructor. Each get therefore returns a
 * new repository, and whether its collaborators are shared depends on what the providers return.
 */
package com.obvator.paylib.paylibpayment.impl.domain.network.invoice;

import com.flatten.hierarchy.sb.e;
import com.obvator.paylib.payliblogging.api.logging.PaylibLoggerFactory;
import com.obvator.paylib.paylibpayment.impl.domain.info.PaymentInfoProvider;
import com.obvator.paylib.paylibpayment.impl.domain.network.data.NetworkDataSource;
import com.obvator.paylib.paylibpayment.impl.domain.network.json.JsonParser;

import javax.inject.Provider;

public final class InvoiceRepositoryFactory implements e<InvoiceRepository> {
    private final Provider<InvoiceApi> apiProvider;
    private final Provider<NetworkDataSource> networkDataSourceProvider;
    /**
     * Holds a Provider of PaymentInfoProvider, not a PaymentInfoProvider itself, and the value is
     * fetched with get like the others.
     */
    private final Provider<PaymentInfoProvider> paymentInfoProvider;
    private final Provider<InvoiceMapper> mapperProvider;
    private final Provider<JsonParser> jsonParserProvider;
    private final Provider<PaylibLoggerFactory> loggerFactoryProvider;

    public InvoiceRepositoryFactory(Provider<InvoiceApi> provider, Provider<NetworkDataSource> provider2, Provider<PaymentInfoProvider> provider3, Provider<InvoiceMapper> provider4, Provider<JsonParser> provider5, Provider<PaylibLoggerFactory> provider6) {
        this.apiProvider = provider;
        this.networkDataSourceProvider = provider2;
        this.paymentInfoProvider = provider3;
        this.mapperProvider = provider4;
        this.jsonParserProvider = provider5;
        this.loggerFactoryProvider = provider6;
    }

    /**
     * Lets a caller that already holds the six objects build a repository directly, skipping the
     * providers.
     */
    public static InvoiceRepository newInstance(InvoiceApi invoiceApi, NetworkDataSource networkDataSource, PaymentInfoProvider paymentInfoProvider, InvoiceMapper invoiceMapper, JsonParser jsonParser, PaylibLoggerFactory paylibLoggerFactory) {
        return new InvoiceRepository(invoiceApi, networkDataSource, paymentInfoProvider, invoiceMapper, jsonParser, paylibLoggerFactory);
    }

    public static InvoiceRepositoryFactory create(Provider<InvoiceApi> provider, Provider<NetworkDataSource> provider2, Provider<PaymentInfoProvider> provider3, Provider<InvoiceMapper> provider4, Provider<JsonParser> provider5, Provider<PaylibLoggerFactory> provider6) {
        return new InvoiceRepositoryFactory(provider, provider2, provider3, provider4, provider5, provider6);
    }

    @Override
    public InvoiceRepository get() {
        // All six providers are called in field order on every call, and a provider that throws
        // stops construction before InvoiceRepository is created.
        return newInstance(this.apiProvider.get(), this.networkDataSourceProvider.get(), this.paymentInfoProvider.get(), this.mapperProvider.get(), this.jsonParserProvider.get(), this.loggerFactoryProvider.get());
    }
}
