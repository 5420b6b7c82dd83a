/*
 * Serves SubscriptionApi objects through one shared factory returned by create, and each get or
 * newInstance call builds a new SubscriptionApi without dependencies.
 */
package com.obvator.paylib.paylibpayment.impl.domain.network.subscriptions;

import com.flatten.hierarchy.sb.e;

public final class SubscriptionApiFactory implements e<SubscriptionApi> {

    public static final class SingletonHolder {
        /**
         * The JVM runs this initializer once, when SingletonHolder is first initialized by a
         * getInstance call.
         */
        private static final SubscriptionApiFactory INSTANCE = new SubscriptionApiFactory();

        public static SubscriptionApiFactory getInstance() {
            return INSTANCE;
        }
    }

    public static SubscriptionApiFactory create() {
        return SingletonHolder.getInstance();
    }

    public static SubscriptionApi newInstance() {
        return new SubscriptionApi();
    }

    @Override
    public SubscriptionApi get() {
        return newInstance();
    }
}
