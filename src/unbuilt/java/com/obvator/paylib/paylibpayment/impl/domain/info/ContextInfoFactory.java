/*
 * Produces ContextInfo objects: the Context comes from the injected provider when get runs, and
 * createInfo wraps it in a new ContextInfo.
 */
package com.obvator.paylib.paylibpayment.impl.domain.info;

import android.content.Context;

import com.flatten.hierarchy.sb.e;

import javax.inject.Provider;

public final class ContextInfoFactory implements e<ContextInfo> {

    private final Provider<Context> provider;

    public ContextInfoFactory(Provider<Context> provider) { this.provider = provider; }

    public static ContextInfo createInfo(Context context) {
        return new ContextInfo(context);
    }

    public static ContextInfoFactory create(Provider<Context> provider) {
        return new ContextInfoFactory(provider);
    }

    @Override
    public ContextInfo get() {
        // The static createInfo can also be called directly when a Context is already at hand,
        // without going through the provider.
        return createInfo(provider.get());
    }
}
