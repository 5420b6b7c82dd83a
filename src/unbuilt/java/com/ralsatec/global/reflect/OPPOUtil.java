package com.ralsatec.global.reflect;

import android.content.Context;

import com.ralsatec.global.third.BaseThird;
import com.ralsatec.global.utils.Logger;

import java.lang.reflect.Method;

/**
 * Reflective bridge to the optional OPPO module. With the module absent the channel class is null
 * and init does nothing.
 */
public class OPPOUtil {
    private static final String TAG = "hgsdk.OPPOUtil";

    public static Class<? extends BaseThird> getThirdOPPO() {
        try {
            Logger.d(TAG, "getThirdOPPO");
            return (Class<? extends BaseThird>) Class.forName("com.ralsatec.global.third.oppo.ThirdOPPO");
        } catch (ClassNotFoundException e) {
            Logger.d(TAG, "getThirdOPPO...return null");
        } catch (Throwable e) {
        }
        return null;
    }

    public static Class<?> getThirdOPPOUtil() {
        try {
            return Class.forName("com.ralsatec.global.third.oppo.ThirdOPPOUtil");
        } catch (Throwable e) {
            Logger.d(TAG, "getThirdOPPOUtil...return null");
        }
        return null;
    }

    /**
     * The target must be a static initOPPO(Context, String). Any failure is only printed.
     */
    public static void initOPPO(Context context, String secret) {
        try {
            Class<?> clz = getThirdOPPOUtil();
            if (clz != null) {
                Method method = clz.getDeclaredMethod("initOPPO", Context.class, String.class);
                method.invoke(clz, context, secret);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
