package com.ralsatec.global.reflect;

import android.app.Activity;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Reflective bridge to the optional AiHelp customer-service module. When that module is not in
 * the build, nothing is shown and showBotSupport returns false, so the SDK's own help dialog opens.
 */
public class AiHelpUtil {
    private static final String TAG = "hgsdk.AiHelpUtil";

    private static Class<?> getThirdAiHelpUtil() {
        try {
            return Class.forName("com.ralsatec.global.third.aihelp.ThirdAiHelpUtil");
        } catch (Throwable e) {
            Log.d(TAG, "getThirdAiHelpUtil...return null");
            return null;
        }
    }

    public static void updateUserInfo(Activity activity) {
        Class<?> c = getThirdAiHelpUtil();
        if (c == null) {
            return;
        }
        try {
            Method method = c.getMethod("updateUserInfo", Activity.class);
            method.invoke(null, activity);
        } catch (Throwable e) {
            Log.d(TAG, "updateUserInfo failed: " + e);
        }
    }

    public static boolean showBotSupport() {
        Class<?> c = getThirdAiHelpUtil();
        if (c == null) {
            return false;
        }
        try {
            Method method = c.getMethod("showBotSupport");
            return Boolean.TRUE.equals(method.invoke(null));
        } catch (Throwable e) {
            Log.d(TAG, "showBotSupport failed: " + e);
            return false;
        }
    }
}
