/*
 * Hands out one shared factory through create and builds a fresh HeaderInterceptor on each get or
 * newInstance call, since the interceptor takes no dependencies.
 */
package com.obvator.paylib.paylibpayment.impl.domain.network.data.okhttp;

import com.flatten.hierarchy.sb.e;

public final class HeaderInterceptorFactory implements e<HeaderInterceptor> {

    public static final class SingletonHolder {
        /**
         * Created once, when the JVM first initializes SingletonHolder, which happens on the first
         * getInstance call.
         */
        private static final HeaderInterceptorFactory INSTANCE = new HeaderInterceptorFactory();

        public static HeaderInterceptorFactory getInstance() {
            return INSTANCE;
        }
    }

    public static HeaderInterceptorFactory create() {
        return SingletonHolder.getInstance();
    }

    public static HeaderInterceptor newInstance() {
        return new HeaderInterceptor();
    }

    @Override
    public HeaderInterceptor get() {
        return newInstance();
    }
}
