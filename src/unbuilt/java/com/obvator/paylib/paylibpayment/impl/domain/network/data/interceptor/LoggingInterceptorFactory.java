/*
 * Builds LoggingInterceptor objects from a provided PaylibLoggerFactory. The create method wraps
 * the provider, and each get call asks that provider for a logger factory and passes it to
 * newInstance, which constructs a new interceptor.
 */
package com.obvator.paylib.paylibpayment.impl.domain.network.data.interceptor;

import com.flatten.hierarchy.sb.e;
import com.obvator.paylib.payliblogging.api.logging.PaylibLoggerFactory;

import javax.inject.Provider;

public final class LoggingInterceptorFactory implements e<LoggingInterceptor> {
    /**
     * This provider is queried on every get call, not at construction, so a null provider fails
     * only when get runs.
     */
    private final Provider<PaylibLoggerFactory> loggerFactoryProvider;
    
    public LoggingInterceptorFactory(Provider<PaylibLoggerFactory> provider) {
        this.loggerFactoryProvider = provider;
    }
    
    public static LoggingInterceptor newInstance(PaylibLoggerFactory paylibLoggerFactory) {
        return new LoggingInterceptor(paylibLoggerFactory);
    }

    public static LoggingInterceptorFactory create(Provider<PaylibLoggerFactory> provider) {
        return new LoggingInterceptorFactory(provider);

    }

    @Override
    public LoggingInterceptor get() {
        return newInstance(this.loggerFactoryProvider.get());
    }
}
