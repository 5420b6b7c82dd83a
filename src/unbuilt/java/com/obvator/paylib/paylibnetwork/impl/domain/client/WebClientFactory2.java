/*
 * Adapts a WebClientCreator to the WebClientFactory interface. create forwards each
 * WebClientConfig unchanged to createWebClient and returns its result, and provide wraps one such
 * adapter for injection.
 */
package com.obvator.paylib.paylibnetwork.impl.domain.client;

import com.obvator.paylib.paylibnetwork.api.domain.client.WebClientConfig;

import javax.inject.Provider;

public final class WebClientFactory2 implements WebClientFactory {

    private final WebClientCreator delegate;

    public WebClientFactory2(WebClientCreator delegate) {
        this.delegate = delegate;
    }

    @Override
    public WebClient create(WebClientConfig config) {
        return delegate.createWebClient(config);
    }

    public static Provider<WebClientFactory> provide(WebClientCreator delegate) {
        // Each provide call builds one adapter and passes it to f.a, and the result is returned
        // typed as a Provider of the interface.
        return com.flatten.hierarchy.sb.f.a(new WebClientFactory2(delegate));
    }
}
