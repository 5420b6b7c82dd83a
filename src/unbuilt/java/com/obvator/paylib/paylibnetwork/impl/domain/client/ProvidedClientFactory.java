/*
 * Builds a ProvidedClient around a ClientWrapper taken from an injected Provider. get fetches the
 * wrapper and hands it to createClient, which constructs a fresh client on each call.
 */
package com.obvator.paylib.paylibnetwork.impl.domain.client;

import com.flatten.hierarchy.sb.e;

import javax.inject.Provider;

public final class ProvidedClientFactory implements e<ProvidedClient> {

    private final Provider<ClientWrapper> provider;

    public ProvidedClientFactory(Provider<ClientWrapper> provider) { this.provider = provider; }

    public static ProvidedClient createClient(ClientWrapper clientWrapper) {
        return new ProvidedClient(clientWrapper);
    }

    public static ProvidedClientFactory create(Provider<ClientWrapper> provider) {
        return new ProvidedClientFactory(provider);
    }

    @Override
    public ProvidedClient get() {
        // The constructor does not check the provider, so a null provider fails only here, with a
        // NullPointerException.
        return createClient(provider.get());
    }
}
