package com.ralsatec.global.reflect;

import com.ralsatec.global.third.BaseThird;
import com.ralsatec.global.utils.Logger;

/**
 * Reflective bridge to the optional VK ID module. getThirdVKID is null when the module is not in the build, so
 * the channel shows as unsupported.
 */
public class VKIDUtil {
    private static final String TAG = "hgsdk.VKIDUtil";

    public static Class<? extends BaseThird> getThirdVKID() {
        try {
            Logger.d(TAG, "getThirdVKID");
            return (Class<? extends BaseThird>) Class.forName("com.ralsatec.global.third.vkid.ThirdVKID");
        } catch (ClassNotFoundException e) {
            Logger.d(TAG, "getThirdVKID...return null");
        } catch (Throwable e) {
        }
        return null;
    }
}
