/*
 * Builds InvoiceMapper objects from a PaymentConfig and a JsonParser. The create method stores the
 * two providers, and each get call resolves both and passes them to newInstance for a new mapper.
 */
package com.obvator.paylib.paylibpayment.impl.domain.network.invoice;

import com.flatten.hierarchy.sb.e;
import com.obvator.paylib.paylibpayment.impl.domain.config.PaymentConfig;
import com.obvator.paylib.paylibpayment.impl.domain.network.json.JsonParser;

import javax.inject.Provider;

public final class InvoiceMapperFactory implements e<InvoiceMapper> {
    private final Provider<PaymentConfig> configProvider;
    private final Provider<JsonParser> jsonParserProvider;

    public InvoiceMapperFactory(Provider<PaymentConfig> provider, Provider<JsonParser> provider2) {
        this.configProvider = provider;
        this.jsonParserProvider = provider2;
    }

    public static InvoiceMapper newInstance(PaymentConfig paymentConfig, JsonParser jsonParser) {
        return new InvoiceMapper(paymentConfig, jsonParser);
    }

    public static InvoiceMapperFactory create(Provider<PaymentConfig> provider, Provider<JsonParser> provider2) {
        return new InvoiceMapperFactory(provider, provider2);
    }

    @Override
    public InvoiceMapper get() {
        // The config provider is queried before the JSON parser, matching the InvoiceMapper
        // constructor's parameter order, and nothing is cached between calls.
        return newInstance(this.configProvider.get(), this.jsonParserProvider.get());
    }
}
