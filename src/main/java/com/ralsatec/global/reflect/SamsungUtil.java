package com.ralsatec.global.reflect;

import android.content.Context;

import com.ralsatec.global.api.UrlConfig;
import com.ralsatec.global.listener.IResultListener;
import com.ralsatec.global.third.BaseThird;
import com.ralsatec.global.utils.Logger;

import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Bridge to the Samsung (Galaxy Store) pay module (third.samsung), reached by reflection so that the module may be
 * left out of a build: then the channel class is null and the other calls do nothing. The receipt
 * check posts to the backend's notify endpoint itself.
 */
public class SamsungUtil {
    private static final String TAG = "hgsdk.SamsungUtil";

    public static Class<? extends BaseThird> getThirdSamsung() {
        try {
            Logger.d(TAG, "getThirdSamsung");
            return (Class<? extends BaseThird>) Class.forName("com.ralsatec.global.third.samsung.ThirdSamsung");
        } catch (ClassNotFoundException e) {
            Logger.d(TAG, "getThirdSamsung...return null");
        } catch (Throwable e) {
        }
        return null;
    }

    public static Class<?> getThirdSamsungUtil() {
        try {
            return Class.forName("com.ralsatec.global.third.samsung.ThirdSamsungUtil");
        } catch (Throwable e) {
            Logger.d(TAG, "getThirdSamsungUtil...return null");
        }
        return null;
    }

    /**
     * Restores unfinished purchases through the module's static queryPurchasesAsync(Context). Any
     * failure is only printed.
     */
    public static void queryPurchasesAsync(Context context) {
        try {
            Class<?> clz = getThirdSamsungUtil();
            if (clz != null) {
                Method method = clz.getDeclaredMethod("queryPurchasesAsync", Context.class);
                method.invoke(clz, context);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /** Posts the receipt to NOTIFY_SAMSUNG_ORDER; see ReceiptNotify. */
    public static void verifySamsungReceipts(Context context, HashMap<String, Object> map, final IResultListener resultListener) {
        ReceiptNotify.post(context, UrlConfig.ApiEndpoint.NOTIFY_SAMSUNG_ORDER, map, TAG, resultListener);
    }

    private static final String PREFS = "hg_samsung_iap";
    private static final String KEY_ENABLE = "samsung_pay_enable";

    /**
     * True once Samsung IAP has answered a product query on this device, so the start-up restore
     * binds to Samsung IAP only where it has worked.
     */
    public static boolean samsungPayStatusEnable(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ENABLE, false);
    }

    public static void saveSamsungEnableStatus(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_ENABLE, true).apply();
    }
}
