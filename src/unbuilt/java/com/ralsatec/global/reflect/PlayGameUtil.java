package com.ralsatec.global.reflect;

import com.ralsatec.global.third.BaseThird;
import com.ralsatec.global.utils.Logger;

/**
 * Reflective bridge to the optional Play Games module. getThirdPlayGame is null when the module is not in the build, so
 * the channel shows as unsupported.
 */
public class PlayGameUtil {
    private static final String TAG = "hgsdk.PlayGameUtil";

    public static Class<? extends BaseThird> getThirdPlayGame() {
        try {
            Logger.d(TAG, "getThirdPlayGame");
            return (Class<? extends BaseThird>) Class.forName("com.ralsatec.global.third.playgame.ThirdPlayGame");
        } catch (ClassNotFoundException e) {
            Logger.d(TAG, "getThirdPlayGame...return null");
        } catch (Throwable e) {
        }
        return null;
    }
}
