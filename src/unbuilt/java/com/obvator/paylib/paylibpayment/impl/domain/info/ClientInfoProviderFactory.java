/*
 * Produces ClientInfoProvider objects from an Android Context. get asks the stored provider for a
 * Context and passes it to createProvider, which constructs a new ClientInfoProvider on each call.
 */
package com.obvator.paylib.paylibpayment.impl.domain.info;

import android.content.Context;

import com.flatten.hierarchy.sb.e;

import javax.inject.Provider;

public final class ClientInfoProviderFactory implements e<ClientInfoProvider> {

    private final Provider<Context> provider;

    public ClientInfoProviderFactory(Provider<Context> provider) { this.provider = provider; }

    public static ClientInfoProvider createProvider(Context context) {
        return new ClientInfoProvider(context);
    }

    public static ClientInfoProviderFactory create(Provider<Context> provider) {
        return new ClientInfoProviderFactory(provider);
    }

    @Override
    public ClientInfoProvider get() {
        // The factory keeps no Context of its own; it requests one from the provider on every
        // call.
        return createProvider(provider.get());
    }
}
