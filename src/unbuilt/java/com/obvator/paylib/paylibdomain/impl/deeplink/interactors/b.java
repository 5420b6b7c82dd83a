/*
 * Supplies a_2 instances that need an Android Context. get() fetches the Context from its provider
 * each time and constructs a new a_2 via the static a(context).
 */
package com.obvator.paylib.paylibdomain.impl.deeplink.interactors;

import android.content.Context;

import com.flatten.hierarchy.inject.ProviderFactory;

import javax.inject.Provider;

public final class b implements ProviderFactory<a_2> {

    private final Provider<Context> a;

    public b(Provider<Context> contextProvider) {
        this.a = contextProvider;
    }

    public static a_2 a(Context context) {
        return new a_2(context);
    }

    public static b a(Provider<Context> contextProvider) {
        return new b(contextProvider);
    }

    @Override
    public a_2 get() {
        return a(a.get());
    }
}
