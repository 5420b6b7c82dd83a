/*
 * Supplies CertificatePinningConfig objects: get delegates to the static createConfig, which takes
 * no inputs and builds a new config on every call. One shared factory object is reached through
 * getInstance.
 */
package com.obvator.paylib.paylibnetwork.impl.domain.certificatepinning;

import com.flatten.hierarchy.sb.e;

public final class CertificatePinningConfigFactory implements e<CertificatePinningConfig> {

    @Override
    public CertificatePinningConfig get() {
        return createConfig();
    }

    public static CertificatePinningConfig createConfig() {
        return new CertificatePinningConfig();
    }

    /**
     * Holds the shared factory instance.
     */
    public static final class CertificatePinningSingletonHolder {
        /**
         * The JVM initializes this holder class once, on its first use by getInstance, so this
         * single factory is built lazily and only once, even if the first calls come in
         * concurrently.
         */
        private static final CertificatePinningConfigFactory INSTANCE =
                new CertificatePinningConfigFactory();

        public static CertificatePinningConfigFactory getInstance() {
            return INSTANCE;
        }
    }

    public static CertificatePinningConfigFactory getInstance() {
        return CertificatePinningSingletonHolder.getInstance();
    }
}
