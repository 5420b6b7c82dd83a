package com.ralsatec.global.reflect;

import android.app.Activity;
import android.content.Context;

import com.ralsatec.global.third.BaseThird;
import com.ralsatec.global.utils.Logger;

import java.lang.reflect.Method;

/**
 * Reflective bridge to the optional MTS module. With the module absent the channel class is null
 * and init and the purchase query do nothing.
 */
public class MtsUtil {
    private static final String TAG = "hgsdk.MtsUtil";

    public static Class<? extends BaseThird> getThirdMts() {
        try {
            Logger.d(TAG, "getThirdMts");
            return (Class<? extends BaseThird>) Class.forName("com.ralsatec.global.third.mts.ThirdMts");
        } catch (ClassNotFoundException e) {
            Logger.d(TAG, "getThirdMts...return null");
        } catch (Throwable e) {
        }
        return null;
    }

    public static Class<?> getThirdMtsUtil() {
        try {
            return Class.forName("com.ralsatec.global.third.mts.ThirdMtsUtil");
        } catch (Throwable e) {
            Logger.d(TAG, "getThirdMtsUtil...return null");
        }
        return null;
    }

    /**
     * The target must be a static initMtsSdk(Context, String). Any failure is only printed.
     */
    public static void initMtsSdk(Context context, String miniappId) {
        try {
            Class<?> clz = getThirdMtsUtil();
            if (clz != null) {
                Method method = clz.getDeclaredMethod("initMtsSdk", Context.class, String.class);
                method.invoke(clz, context, miniappId);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void queryPurchasesAsync(Activity activity) {
        try {
            Class<?> clz = getThirdMtsUtil();
            if (clz != null) {
                Method method = clz.getDeclaredMethod("queryPurchasesAsync", Activity.class);
                method.invoke(clz, activity);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
