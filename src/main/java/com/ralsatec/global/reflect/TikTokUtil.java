/*
 * Bridges the SDK to an optional TikTok module that it reaches only by class name at runtime, so
 * nothing breaks when that module is not packaged. Each public entry point first loads the
 * module's helper class through getThirdTikTokUtil, and a null class ends the call with a code -2
 * result to the listener. share and shareSystem then choose a private helper by ShareInfo type.
 * Each helper looks up a static method taking (Activity, ShareInfo, OnResultListener) and invokes
 * it, turning any failure into a code -2 result. init passes the key to initTikTokShareSdk(String)
 * by the same kind of lookup.
 */
package com.ralsatec.global.reflect;

import android.app.Activity;

import com.ralsatec.global.OnResultListener;
import com.ralsatec.global.bean.ShareInfo;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.third.BaseThird;
import com.ralsatec.global.utils.Logger;

import java.lang.reflect.Method;

public class TikTokUtil {
    private static final String TAG = "hgsdk.TikTokUtil";

    public static Class<? extends BaseThird> getThirdTikTok() {
        Class<? extends BaseThird> clazz = null;
        try {
            Logger.d(TAG, "TikTokUtil");
            clazz = (Class<? extends BaseThird>) Class.forName("com.ralsatec.global.third.tiktok.ThirdTikTok");
        } catch (ClassNotFoundException e) {
            Logger.d(TAG, "TikTokUtil...return null");
            return null;
        } catch (Throwable e) {
        }
        // Any other load failure, such as a linkage or static initializer error, also leaves clazz
        // null, so callers only ever get the class or null; the cast above is unchecked, so
        // nothing verifies at runtime that the class extends BaseThird.
        return clazz;
    }

    public static Class<?> getThirdTikTokUtil() {
        Class<?> clazz = null;
        try {
            Logger.d(TAG, "getThirdTikTokUtil");

            clazz = Class.forName("com.ralsatec.global.third.tiktok.ThirdTikTokUtil");
        } catch (ClassNotFoundException e) {
            Logger.d(TAG, "getThirdTikTokUtil...return null");

            return null;
        } catch (Throwable e) {

        }
        return clazz;
    }

    public static void share(Activity activity, ShareInfo shareInfo, OnResultListener l) {
        Class<?> c = getThirdTikTokUtil();
        if (c == null) {
            l.onResult(Global.getInstance().buildShareRetParams(-2, "not support!"));
            return;
        }
        // Only type 2 is handled here, through the API-based image share; every other type is
        // refused without reaching the module, unlike shareSystem.
        if (shareInfo.getType() == 2) {
            shareImage(activity, c, shareInfo, l);
        } else {
            l.onResult(Global.getInstance().buildShareRetParams(-2, "not support share type!"));
        }
    }

    private static void shareImage(Activity activity, Class<?> clazz, ShareInfo shareInfo, OnResultListener l) {
        try {
            // getDeclaredMethod finds only methods declared on the helper class itself, not
            // inherited ones, and the parameter types must match exactly.
            Method method = clazz.getDeclaredMethod("shareWithTikTokApi", Activity.class, ShareInfo.class, OnResultListener.class);

            // A null receiver works only for a static method; this wrapper reports nothing itself
            // on success, leaving the result to whatever the target does with the listener.
            method.invoke(null, activity, shareInfo, l);
        } catch (Exception e) {
            Logger.d("TikTokUtil shareImage invoke exception:" + e.getMessage());
            // Exceptions thrown inside the target arrive wrapped in InvocationTargetException and
            // end here too, so a failed lookup and a failed share give the same code -2 result.
            l.onResult(Global.getInstance().buildShareRetParams(-2, "open tiktok error"));
        }
    }

    private static void shareImageSystem(Activity activity, Class<?> clazz, ShareInfo shareInfo, OnResultListener l) {
        try {
            Method method = clazz.getDeclaredMethod("shareImageSystem", Activity.class, ShareInfo.class, OnResultListener.class);

            method.invoke(null, activity, shareInfo, l);
        } catch (Exception e) {
            Logger.d("TikTokUtil shareImage invoke exception:" + e.getMessage());
            l.onResult(Global.getInstance().buildShareRetParams(-2, "open tiktok error"));
        }
    }

    private static void shareLink(Activity activity, Class<?> clazz, ShareInfo shareInfo, OnResultListener l) {
        try {
            Method method = clazz.getDeclaredMethod("shareText", Activity.class, ShareInfo.class, OnResultListener.class);

            method.invoke(null, activity, shareInfo, l);
        } catch (Exception e) {
            Logger.d("TikTokUtil shareLink invoke exception:" + e.getMessage());
            l.onResult(Global.getInstance().buildShareRetParams(-2, "open tiktok error"));
        }
    }

    private static void shareLinkSystem(Activity activity, Class<?> clazz, ShareInfo shareInfo, OnResultListener l) {
        try {
            Method method = clazz.getDeclaredMethod("shareTextSystem", Activity.class, ShareInfo.class, OnResultListener.class);

            method.invoke(null, activity, shareInfo, l);
        } catch (Exception e) {
            Logger.d("TikTokUtil shareLink invoke exception:" + e.getMessage());
            l.onResult(Global.getInstance().buildShareRetParams(-2, "open tiktok error"));
        }
    }

    public static void shareSystem(Activity activity, ShareInfo shareInfo, OnResultListener l) {
        Class<?> c = getThirdTikTokUtil();
        if (c == null) {
            l.onResult(Global.getInstance().buildShareRetParams(-2, "not support!"));
            return;
        }
        // Type 2 goes to the system image share, and every other type goes, without further
        // checks, to the system text share.
        if (shareInfo.getType() == 2) {
            shareImageSystem(activity, c, shareInfo, l);
        } else {
            shareLinkSystem(activity, c, shareInfo, l);
        }
    }

    /**
     * Failures are only logged, so callers get no signal whether the share SDK was initialised.
     */
    public static void init(String key) {
        Class<?> c = getThirdTikTokUtil();
        if (c != null) {
            try {
                Method method = c.getDeclaredMethod("initTikTokShareSdk", String.class);
                // For a static method the receiver argument is ignored, so passing the Class
                // behaves like passing null.
                method.invoke(c, key);
            } catch (Exception e) {
                // Logs the wrapped cause when there is one, so an error raised inside the module
                // shows instead of the reflection wrapper.
                Logger.d(TAG, "init invoke exception:" + (e.getCause() != null ? e.getCause() : e));
            }
        }
    }
}
