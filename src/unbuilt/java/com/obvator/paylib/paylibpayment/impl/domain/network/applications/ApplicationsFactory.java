/*
 * Supplies ApplicationsClient objects that need no dependencies: get and the static createInstance
 * each build a new client. One shared ApplicationsFactory is reached through getInstance by way of
 * a nested holder class.
 */
package com.obvator.paylib.paylibpayment.impl.domain.network.applications;

import com.flatten.hierarchy.sb.e;

public final class ApplicationsFactory implements e<ApplicationsClient> {

    @Override
    public ApplicationsClient get() {
        return createInstance();
    }

    /**
     * Holds the shared factory instance.
     */
    public static final class ApplicationsSingletonHolder {
        /**
         * The JVM initializes the holder on first access, which creates INSTANCE exactly once
         * without explicit locking.
         */
        private static final ApplicationsFactory INSTANCE =
                new ApplicationsFactory();

        public static ApplicationsFactory getInstance() {
            return INSTANCE;
        }
    }

    public static ApplicationsFactory getInstance() {
        return ApplicationsSingletonHolder.getInstance();
    }

    public static ApplicationsClient createInstance() {
        return new ApplicationsClient();
    }
}
