package com.ralsatec.global.reflect;

import android.app.Activity;

import com.ralsatec.global.OnResultListener;
import com.ralsatec.global.bean.ShareInfo;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.utils.Logger;

import java.lang.reflect.Method;

/**
 * Reflective bridge to the Discord share module (third.discord). An image (type 2) goes to its
 * shareSingleImage, a link or text to its shareText; with the module absent, or when the call
 * cannot be made, the listener gets -2.
 */
public class DiscordUtil {
    private static final String TAG = "hgsdk.DiscordUtil";

    public static Class<?> getThirdDiscordUtil() {
        try {
            return Class.forName("com.ralsatec.global.third.discord.ThirdDiscordUtil");
        } catch (Throwable e) {
            Logger.d(TAG, "getThirdDiscordUtil...return null");
        }
        return null;
    }

    public static void share(Activity activity, ShareInfo shareInfo, OnResultListener l) {
        Class<?> c = getThirdDiscordUtil();
        if (c == null) {
            l.onResult(Global.getInstance().buildShareRetParams(-2, "not support!"));
            return;
        }
        String target = shareInfo.getType() == 2 ? "shareSingleImage" : "shareText";
        try {
            Method method = c.getDeclaredMethod(target, Activity.class, ShareInfo.class, OnResultListener.class);
            method.invoke(null, activity, shareInfo, l);
        } catch (Exception e) {
            Logger.d(TAG, target + " invoke exception:" + e.getMessage());
            l.onResult(Global.getInstance().buildShareRetParams(-2, "open discord error"));
        }
    }
}
