package com.ralsatec.global.reflect;

import android.content.Context;

import com.ralsatec.global.api.UrlConfig;
import com.ralsatec.global.listener.IResultListener;
import com.ralsatec.global.third.BaseThird;
import com.ralsatec.global.utils.Logger;

import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Bridge to the TapTap pay module (third.taptap), reached by reflection so that the module may be
 * left out of a build: then the channel class is null and the other calls do nothing. The receipt
 * check posts to the backend's notify endpoint itself.
 */
public class TapTapUtil {
    private static final String TAG = "hgsdk.TapTapUtil";

    public static Class<? extends BaseThird> getThirdTapTap() {
        try {
            Logger.d(TAG, "getThirdTapTap");
            return (Class<? extends BaseThird>) Class.forName("com.ralsatec.global.third.taptap.ThirdTapTap");
        } catch (ClassNotFoundException e) {
            Logger.d(TAG, "getThirdTapTap...return null");
        } catch (Throwable e) {
        }
        return null;
    }

    public static Class<?> getThirdTapTapUtil() {
        try {
            return Class.forName("com.ralsatec.global.third.taptap.ThirdTapTapUtil");
        } catch (Throwable e) {
            Logger.d(TAG, "getThirdTapTapUtil...return null");
        }
        return null;
    }

    /**
     * Hands the client id and token from the third config to the module's static
     * initTapTapSdk(String, String). Any failure is only printed.
     */
    public static void init(String clientId, String clientToken) {
        try {
            Class<?> clz = getThirdTapTapUtil();
            if (clz != null) {
                Method method = clz.getDeclaredMethod("initTapTapSdk", String.class, String.class);
                method.invoke(clz, clientId, clientToken);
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
            Class<?> clz = getThirdTapTapUtil();
            if (clz != null) {
                Method method = clz.getDeclaredMethod("queryPurchasesAsync", Context.class);
                method.invoke(clz, context);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /** Posts the receipt to NOTIFY_TAPTAP_ORDER; see ReceiptNotify. */
    public static void verifyTapTapReceipts(Context context, HashMap<String, Object> map, final IResultListener resultListener) {
        ReceiptNotify.post(context, UrlConfig.ApiEndpoint.NOTIFY_TAPTAP_ORDER, map, TAG, resultListener);
    }
}
