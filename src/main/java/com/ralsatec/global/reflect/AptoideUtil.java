package com.ralsatec.global.reflect;

import android.content.Context;

import com.ralsatec.global.api.UrlConfig;
import com.ralsatec.global.listener.IResultListener;
import com.ralsatec.global.third.BaseThird;
import com.ralsatec.global.utils.Logger;

import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Bridge to the Aptoide (AppCoins) pay module (third.aptoide), reached by reflection so that the module may be
 * left out of a build: then the channel class is null and the other calls do nothing. The receipt
 * check posts to the backend's notify endpoint itself.
 */
public class AptoideUtil {
    private static final String TAG = "hgsdk.AptoideUtil";

    public static Class<? extends BaseThird> getThirdAptoide() {
        try {
            Logger.d(TAG, "getThirdAptoide");
            return (Class<? extends BaseThird>) Class.forName("com.ralsatec.global.third.aptoide.ThirdAptoide");
        } catch (ClassNotFoundException e) {
            Logger.d(TAG, "getThirdAptoide...return null");
        } catch (Throwable e) {
        }
        return null;
    }

    public static Class<?> getThirdAptoideUtil() {
        try {
            return Class.forName("com.ralsatec.global.third.aptoide.ThirdAptoideUtil");
        } catch (Throwable e) {
            Logger.d(TAG, "getThirdAptoideUtil...return null");
        }
        return null;
    }

    /**
     * Hands the key from the third config to the module's static initSdk(String). Any failure is only
     * printed.
     */
    public static void init(String key) {
        try {
            Class<?> clz = getThirdAptoideUtil();
            if (clz != null) {
                Method method = clz.getDeclaredMethod("initSdk", String.class);
                method.invoke(clz, key);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    /**
     * Restores unfinished purchases through the module's static queryPurchasesAsync(Context). Any
     * failure is only printed.
     */
    public static void queryPurchasesAsync(Context context) {
        try {
            Class<?> clz = getThirdAptoideUtil();
            if (clz != null) {
                Method method = clz.getDeclaredMethod("queryPurchasesAsync", Context.class);
                method.invoke(clz, context);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /** Posts the receipt to NOTIFY_APTOIDE_ORDER; see ReceiptNotify. */
    public static void verifyAptoideReceipts(Context context, HashMap<String, Object> map, final IResultListener resultListener) {
        ReceiptNotify.post(context, UrlConfig.ApiEndpoint.NOTIFY_APTOIDE_ORDER, map, TAG, resultListener);
    }
}
