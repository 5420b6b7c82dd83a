/*
 * Adapts a ServiceModule to the ServiceAccessor interface. getService forwards to the module, and
 * provide wraps one adapter with f.a and returns it typed as a Provider.
 */
package com.obvator.paylib.paylibpayment.impl.domain.network.data;

import javax.inject.Provider;

public final class DataAccessorFactory implements ServiceAccessor {

    private final ServiceModule delegate;

    public DataAccessorFactory(ServiceModule delegate) {
        this.delegate = delegate;
    }

    @Override
    public NetworkService getService() {
        // Nothing is cached here, so each call asks the module again.
        return delegate.getService();
    }

    public static Provider<ServiceAccessor> provide(ServiceModule delegate) {
        return com.flatten.hierarchy.sb.f.a(new DataAccessorFactory(delegate));
    }
}
