/*
 * Starts an optional Vivo SDK module that is reached only by class name at runtime. initVivoSdk
 * loads ThirdVivoUtil and calls its static initVivoSdk(Context, String) through reflection. When
 * the module is absent nothing happens, and every failure is printed rather than thrown, so
 * callers get no sign of whether initialisation worked.
 */
package com.ralsatec.global.reflect;

import android.content.Context;

import com.ralsatec.global.third.BaseThird;
import com.ralsatec.global.utils.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class VivoUtil {
    private static final String TAG = "hgsdk.VivoUtil";

    /**
     * Returns ThirdVivo or null. The cast is unchecked, so the class is not verified to extend
     * BaseThird, and any load error besides ClassNotFoundException also gives null.
     */
    public static Class<? extends BaseThird> getThirdVivo() {
        Class<? extends BaseThird> clazz = null;
        try {
            Logger.d(TAG, "getThirdVivo");
            clazz = (Class<? extends BaseThird>) Class.forName("com.ralsatec.global.third.vivo.ThirdVivo");
        } catch (ClassNotFoundException e) {
            Logger.d(TAG, "getThirdVivo...return null");
            return null;
        } catch (Throwable e) {
        }
        return clazz;
    }

    public static Class<?> getThirdVivoUtil() {
        Class<?> clazz = null;
        try {
            Logger.d(TAG, "getThirdVivoUtil");
            clazz = Class.forName("com.ralsatec.global.third.vivo.ThirdVivoUtil");
        } catch (ClassNotFoundException e) {
            Logger.d(TAG, "getThirdVivoUtil...return null");
            return null;
        } catch (Throwable e) {
        }
        return clazz;
    }

    public static void initVivoSdk(Context context, String appId) {
        try {
            Logger.d(TAG, "initVivoSdk");
            Class<?> clazz = getThirdVivoUtil();
            if (clazz != null) {
                Method method = clazz.getDeclaredMethod("initVivoSdk", Context.class, String.class);
                // The Class passed as receiver is ignored for a static method; an exception from
                // the target arrives as InvocationTargetException and is only printed.
                method.invoke(clazz, context, appId);
            }
        } catch (NoSuchMethodException noSuchMethodException) {
            noSuchMethodException.printStackTrace();
        } catch (IllegalAccessException illegalAccessException) {
            illegalAccessException.printStackTrace();
        } catch (InvocationTargetException invocationTargetException) {
            invocationTargetException.printStackTrace();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }
}
