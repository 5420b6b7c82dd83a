/*
 * Assembles a PaylibHttpClient from four dependencies: feature flags, payment configuration, a
 * WebClientFactory and a HeaderInterceptor. The constructor only stores the four providers. Each
 * get call queries all of them and passes the results to newInstance, which constructs a new
 * client, so two get calls yield two distinct clients even if the providers return shared objects.
 */
package com.obvator.paylib.paylibpayment.impl.domain.network.data.okhttp;

import com.flatten.hierarchy.sb.e;
import com.obvator.paylib.paylibnetwork.api.domain.client.WebClientFactory;
import com.obvator.paylib.paylibpayment.api.config.PayLibPaymentFeatureFlags;
import com.obvator.paylib.paylibpayment.impl.domain.config.PaymentConfig;

import javax.inject.Provider;

public final class HttpClientFactory implements e<PaylibHttpClient> {
    private final Provider<PayLibPaymentFeatureFlags> flagsProvider;
    private final Provider<PaymentConfig> configProvider;
    private final Provider<WebClientFactory> webClientFactoryProvider;
    private final Provider<HeaderInterceptor> interceptorProvider;

    /**
     * Providers are kept, not resolved, so dependencies are looked up at get time and a null
     * provider surfaces there as a NullPointerException.
     */
    public HttpClientFactory(Provider<PayLibPaymentFeatureFlags> provider, Provider<PaymentConfig> provider2, Provider<WebClientFactory> provider3, Provider<HeaderInterceptor> provider4) {
        this.flagsProvider = provider;
        this.configProvider = provider2;
        this.webClientFactoryProvider = provider3;
        this.interceptorProvider = provider4;
    }

    public static PaylibHttpClient newInstance(PayLibPaymentFeatureFlags payLibPaymentFeatureFlags, PaymentConfig paymentConfig, WebClientFactory webClientFactory, HeaderInterceptor headerInterceptor) {
        return new PaylibHttpClient(payLibPaymentFeatureFlags, paymentConfig, webClientFactory, headerInterceptor);
    }

    public static HttpClientFactory create(Provider<PayLibPaymentFeatureFlags> provider, Provider<PaymentConfig> provider2, Provider<WebClientFactory> provider3, Provider<HeaderInterceptor> provider4) {
        return new HttpClientFactory(provider, provider2, provider3, provider4);

    }

    @Override
    public PaylibHttpClient get() {
        // Arguments are evaluated left to right, so the flags provider is queried first and the
        // interceptor provider last, which matters only if a provider has side effects.
        return newInstance(this.flagsProvider.get(), this.configProvider.get(), this.webClientFactoryProvider.get(), this.interceptorProvider.get());
    }
}
