/*
 * Builds a ClientWrapper from ClientSettings. The factory keeps a Provider of settings; each get
 * call pulls settings from it and passes them to createWrapper, which makes a new wrapper every
 * time.
 */
package com.obvator.paylib.paylibnetwork.impl.domain.client;

import com.flatten.hierarchy.sb.e;
import com.obvator.paylib.paylibnetwork.impl.domain.ClientSettings;

import javax.inject.Provider;

public final class ClientWrapperFactory implements e<ClientWrapper> {

    private final Provider<ClientSettings> provider;

    public ClientWrapperFactory(Provider<ClientSettings> provider) { this.provider = provider; }

    public static ClientWrapper createWrapper(ClientSettings clientSettings) {
        return new ClientWrapper(clientSettings);
    }

    public static ClientWrapperFactory create(Provider<ClientSettings> provider) {
        return new ClientWrapperFactory(provider);
    }

    @Override
    public ClientWrapper get() {
        // Settings are requested anew on every call, so whether two wrappers share settings
        // depends only on what the provider returns.
        return createWrapper(provider.get());
    }
}
