/*
 * Assembles the NetworkDataSource from seven collaborators: a PaylibHttpClient, a UrlConfig, a
 * BackendUrlProvider, a NetworkStatus, a LoggingInterceptor, a ServiceAccessor and a
 * PaylibLoggerFactory. Each is held as a Provider and resolved only inside get, which hands the
 * instances to createInstance to construct a new data source. NetworkStatusFactory and
 * DataAccessorFactory produce two of these input types, and the applications, cards and Bistro
 * repository factories consume the NetworkDataSource built here.
 */
package com.obvator.paylib.paylibpayment.impl.domain.network.data;

import com.flatten.hierarchy.sb.e;
import com.obvator.paylib.payliblogging.api.logging.PaylibLoggerFactory;
import com.obvator.paylib.paylibpayment.api.config.BackendUrlProvider;
import com.obvator.paylib.paylibpayment.impl.domain.network.data.interceptor.LoggingInterceptor;
import com.obvator.paylib.paylibpayment.impl.domain.network.data.okhttp.PaylibHttpClient;

import javax.inject.Provider;

public final class NetworkSourceFactory implements e<NetworkDataSource> {

    /**
     * The provider is not called until get runs, so building this factory requests no
     * PaylibHttpClient.
     */
    private final Provider<PaylibHttpClient> okHttpProvider;

    private final Provider<UrlConfig> urlProvider;

    private final Provider<BackendUrlProvider> backendUrlProvider;

    private final Provider<NetworkStatus> networkStatusProvider;

    private final Provider<LoggingInterceptor> interceptorProvider;

    /**
     * Holds the ServiceAccessor provider; DataAccessorFactory.provide returns a Provider of this
     * type.
     */
    private final Provider<ServiceAccessor> retryProvider;

    private final Provider<PaylibLoggerFactory> loggerFactoryProvider;

    public NetworkSourceFactory(Provider<PaylibHttpClient> okHttpProvider, Provider<UrlConfig> urlProvider, Provider<BackendUrlProvider> backendUrlProvider, Provider<NetworkStatus> networkStatusProvider, Provider<LoggingInterceptor> interceptorProvider, Provider<ServiceAccessor> retryProvider, Provider<PaylibLoggerFactory> loggerFactoryProvider) {
        this.okHttpProvider = okHttpProvider;
        this.urlProvider = urlProvider;
        this.backendUrlProvider = backendUrlProvider;
        this.networkStatusProvider = networkStatusProvider;
        this.interceptorProvider = interceptorProvider;
        this.retryProvider = retryProvider;
        this.loggerFactoryProvider = loggerFactoryProvider;
    }

    /**
     * Receives resolved instances and passes them positionally to the NetworkDataSource
     * constructor. Keep this order identical in create, the constructor, the fields and get when
     * changing dependencies.
     */
    public static NetworkDataSource createInstance(PaylibHttpClient okHttpProvider, UrlConfig urlProvider, BackendUrlProvider backendUrlProvider, NetworkStatus networkStatusProvider, LoggingInterceptor interceptorProvider, ServiceAccessor retryProvider, PaylibLoggerFactory loggerFactoryProvider) {
        return new NetworkDataSource(okHttpProvider, urlProvider, backendUrlProvider, networkStatusProvider, interceptorProvider, retryProvider, loggerFactoryProvider);
    }

    public static NetworkSourceFactory create(Provider<PaylibHttpClient> okHttpProvider, Provider<UrlConfig> urlProvider, Provider<BackendUrlProvider> backendUrlProvider, Provider<NetworkStatus> networkStatusProvider, Provider<LoggingInterceptor> interceptorProvider, Provider<ServiceAccessor> retryProvider, Provider<PaylibLoggerFactory> loggerFactoryProvider) {
        return new NetworkSourceFactory(okHttpProvider, urlProvider, backendUrlProvider, networkStatusProvider, interceptorProvider, retryProvider, loggerFactoryProvider);
    }

    @Override
    public NetworkDataSource get() {
        // All seven providers are resolved left to right on every call, and each call yields a new
        // NetworkDataSource. An exception from any provider stops the build before the constructor
        // runs.
        return createInstance(okHttpProvider.get(), urlProvider.get(), backendUrlProvider.get(), networkStatusProvider.get(), interceptorProvider.get(), retryProvider.get(), loggerFactoryProvider.get());
    }
}
