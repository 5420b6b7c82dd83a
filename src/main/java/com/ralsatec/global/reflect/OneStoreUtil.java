package com.ralsatec.global.reflect;

import android.content.Context;

import com.ralsatec.global.api.UrlConfig;
import com.ralsatec.global.listener.IResultListener;
import com.ralsatec.global.third.BaseThird;
import com.ralsatec.global.utils.Logger;

import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Bridge to the ONE store pay module (third.onestore), reached by reflection so that the module may be
 * left out of a build: then the channel class is null and the other calls do nothing. The receipt
 * check posts to the backend's notify endpoint itself.
 */
public class OneStoreUtil {
    private static final String TAG = "hgsdk.OneStoreUtil";

    public static Class<? extends BaseThird> getThirdOneStore() {
        try {
            Logger.d(TAG, "getThirdOneStore");
            return (Class<? extends BaseThird>) Class.forName("com.ralsatec.global.third.onestore.ThirdOneStore");
        } catch (ClassNotFoundException e) {
            Logger.d(TAG, "getThirdOneStore...return null");
        } catch (Throwable e) {
        }
        return null;
    }

    public static Class<?> getThirdOneStoreUtil() {
        try {
            return Class.forName("com.ralsatec.global.third.onestore.ThirdOneStoreUtil");
        } catch (Throwable e) {
            Logger.d(TAG, "getThirdOneStoreUtil...return null");
        }
        return null;
    }

    /**
     * Hands the key from the third config to the module's static init(String). Any failure is only
     * printed.
     */
    public static void init(String key) {
        try {
            Class<?> clz = getThirdOneStoreUtil();
            if (clz != null) {
                Method method = clz.getDeclaredMethod("init", String.class);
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
            Class<?> clz = getThirdOneStoreUtil();
            if (clz != null) {
                Method method = clz.getDeclaredMethod("queryPurchasesAsync", Context.class);
                method.invoke(clz, context);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /** Posts the receipt to NOTIFY_ONE_STORE_ORDER; see ReceiptNotify. */
    public static void verifyOneStoreReceipts(Context context, HashMap<String, Object> map, final IResultListener resultListener) {
        ReceiptNotify.post(context, UrlConfig.ApiEndpoint.NOTIFY_ONE_STORE_ORDER, map, TAG, resultListener);
    }
}
