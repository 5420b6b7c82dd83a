package com.ralsatec.global.reflect;

import com.ralsatec.global.third.BaseThird;
import com.ralsatec.global.utils.Logger;

/**
 * Reflective bridge to the LINE module (third.line). getThirdLine is null when the module is not in the build, so
 * the channel shows as unsupported.
 */
public class LineUtil {
    private static final String TAG = "hgsdk.LineUtil";

    public static Class<? extends BaseThird> getThirdLine() {
        try {
            Logger.d(TAG, "getThirdLine");
            return (Class<? extends BaseThird>) Class.forName("com.ralsatec.global.third.line.ThirdLine");
        } catch (ClassNotFoundException e) {
            Logger.d(TAG, "getThirdLine...return null");
        } catch (Throwable e) {
        }
        return null;
    }
}
