package com.ralsatec.global.reflect;

import com.ralsatec.global.third.BaseThird;
import com.ralsatec.global.utils.Logger;

/**
 * Reflective bridge to the optional Bazaar module. getThirdBazaar is null when the module is not in the build, so
 * the channel shows as unsupported.
 */
public class BazaarUtil {
    private static final String TAG = "hgsdk.BazaarUtil";

    public static Class<? extends BaseThird> getThirdBazaar() {
        try {
            Logger.d(TAG, "getThirdBazaar");
            return (Class<? extends BaseThird>) Class.forName("com.ralsatec.global.third.bazaar.ThirdBazaar");
        } catch (ClassNotFoundException e) {
            Logger.d(TAG, "getThirdBazaar...return null");
        } catch (Throwable e) {
        }
        return null;
    }
}
