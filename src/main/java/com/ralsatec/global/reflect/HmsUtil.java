/*
 * Forwards calls to helper classes that are loaded by name at runtime, so the caller works whether
 * or not they are present. Each call resolves ThirdHmsUtil again and invokes its static
 * initAGConnect or querySku with the given arguments. A missing class turns a call into a silent
 * no-op, and any reflection or target failure is only printed.
 */
package com.ralsatec.global.reflect;

import android.app.Activity;
import android.content.Context;

import com.ralsatec.global.listener.ISkuDetailsListener;
import com.ralsatec.global.third.BaseThird;
import com.ralsatec.global.utils.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class HmsUtil {
    private static final String TAG = "hgsdk.HmsUtil";

    /**
     * Returns the ThirdHMS class, or null when it cannot be loaded; the cast to a BaseThird
     * subtype is unchecked.
     */
    public static Class<? extends BaseThird> getThirdHms() {
        try {
            Logger.d(TAG, "getThirdHms");
            return (Class<? extends BaseThird>) Class.forName("com.ralsatec.global.third.hms.ThirdHMS");
        } catch (ClassNotFoundException e) {
            Logger.d(TAG, "getThirdHms...return null");
        } catch (Throwable e) {
        }
        return null;
    }

    /**
     * Looks up the helper class used by both forwarding methods. It returns null when the class is
     * absent (logged) or loading fails otherwise (silent).
     */
    public static Class<?> getThirdHmsUtil() {
        try {
            Logger.d(TAG, "getThirdHmsUtil");
            return Class.forName("com.ralsatec.global.third.hms.ThirdHmsUtil");
        } catch (ClassNotFoundException e) {
            Logger.d(TAG, "getThirdHmsUtil...return null");
        } catch (Throwable e) {
        }
        return null;
    }

    /**
     * Invokes the helper's static initAGConnect(Context). The Class object passed as receiver is
     * ignored for static methods, so an instance target would throw and only be printed.
     */
    public static void initAGConnect(Context context) {
        try {
            Class<?> hmsUtilClz = getThirdHmsUtil();
            if (hmsUtilClz != null) {
                Method method = hmsUtilClz.getDeclaredMethod("initAGConnect", Context.class);
                method.invoke(hmsUtilClz, context);
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    // 华为的购买列表查询
    public static void querySku(Activity context, List<String> prop, ISkuDetailsListener skuDetailsListener) {
        try {
            Logger.d(TAG, "querySku");
            Class<?> hmsUtilClz = getThirdHmsUtil();
            if (hmsUtilClz != null) {
                // Looks up querySku by exact parameter types and passes the id strings unchanged.
                // If the lookup or the call fails, the listener is never called.
                Method method = hmsUtilClz.getDeclaredMethod("querySku", Activity.class, List.class, ISkuDetailsListener.class);
                method.invoke(hmsUtilClz, context, prop, skuDetailsListener);
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


}
