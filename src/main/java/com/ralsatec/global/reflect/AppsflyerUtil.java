package com.ralsatec.global.reflect;

import android.content.Context;

import com.ralsatec.global.cache.MarketUtils;

import java.lang.reflect.Method;

/**
 * AppsFlyer values from the optional market module (the same MarketSDK class that MarketUtils
 * sends AppsFlyer events to). Null when the module is absent or the call fails; callers send null
 * as "".
 */
public class AppsflyerUtil {

    public static String getAppsFlyerUID(Context context) {
        try {
            Class<?> clz = MarketUtils.getInstance().getMarketSdkClass();
            if (clz != null) {
                Method method = clz.getDeclaredMethod("getAppsFlyerUID", Context.class);
                return (String) method.invoke(clz, context);
            }
        } catch (Throwable e) {
        }
        return null;
    }

    public static String getVersion() {
        try {
            Class<?> clz = MarketUtils.getInstance().getMarketSdkClass();
            if (clz != null) {
                Method method = clz.getDeclaredMethod("getAppsFlyerVersion");
                return (String) method.invoke(clz);
            }
        } catch (Throwable e) {
        }
        return null;
    }
}
