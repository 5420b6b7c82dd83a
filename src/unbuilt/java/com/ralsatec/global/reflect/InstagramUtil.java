package com.ralsatec.global.reflect;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.ralsatec.global.OnResultListener;
import com.ralsatec.global.cache.ShareUtils;
import com.ralsatec.global.bean.ShareInfo;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.third.BaseThird;
import com.ralsatec.global.utils.Logger;

import java.io.File;
import java.lang.reflect.Method;

public class InstagramUtil {
    private static final String TAG = "hgsdk.InstagramUtil";
    private static final String INSTAGRAM_PACKAGE = "com.instagram.android";

    public static Class<? extends BaseThird> getThirdInstagram() {
        try {
            Logger.d(TAG, "getThirdInstagram");
            return (Class<? extends BaseThird>) Class.forName("com.ralsatec.global.third.instagram.ThirdInstagram");
        } catch (ClassNotFoundException e) {
            Logger.d(TAG, "getThirdInstagram...return null");
        } catch (Throwable e) {
        }
        return null;
    }

    public static Class<?> getThirdInstagramUtil() {
        try {
            Logger.d(TAG, "getThirdInstagramUtil");
            return Class.forName("com.ralsatec.global.third.instagram.ThirdInstagramUtil");
        } catch (ClassNotFoundException e) {
            Logger.d(TAG, "getThirdInstagramUtil...return null");
        } catch (Throwable e) {
        }
        return null;
    }

    /**
     * getPackageInfo throws NameNotFoundException for an uninstalled package, and on Android 11
     * and later also for one that isn't visible to this app, so both cases report not installed.
     */
    private static boolean checkAppInstalled(Context context, String pkgName) {
        if (TextUtils.isEmpty(pkgName)) {
            return false;
        }
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(pkgName, 0);
            return pi != null;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return false;
    }

    /**
     * Type 2 shares an image. Every other type, including unknown ones, falls through to a text
     * share. Unlike KaKaoUtil, no check is made that the Instagram module is present.
     */
    public static void share(Activity activity, ShareInfo shareInfo, OnResultListener resultListener) {
        int type = shareInfo.getType();
        if (type == 2) {
            shareImage(activity, shareInfo, resultListener);
        } else {
            shareText(activity, shareInfo, resultListener);
        }
    }

    private static void shareImage(Activity activity, Class<?> iUtilClass, ShareInfo shareInfo, OnResultListener resultListener) {
        try {
            Method method = iUtilClass.getDeclaredMethod("shareImage", Activity.class, ShareInfo.class, OnResultListener.class);
            method.invoke(null, activity, shareInfo, resultListener);
        } catch (Exception e) {
            Logger.d("InstagramUtil shareImage invoke exception:" + e.getMessage());
            resultListener.onResult(Global.getInstance().buildShareRetParams(
                    -2, "open instagram error"
            ));
        }
    }

    /**
     * Failures report -2 at once. Only after a share intent is launched is the listener stored in
     * Global, so a successful result arrives later and the early failures never register it.
     */
    public static void shareText(Activity activity, ShareInfo shareInfo, OnResultListener resultListener) {
        // 1. 判断APP是否安装
        if (!checkAppInstalled(activity, INSTAGRAM_PACKAGE)) {
            Logger.d("ThirdInstagramUtil instagram app not install");
            resultListener.onResult(Global.getInstance().buildShareRetParams(
                    -2, "instagram app not installed"
            ));
            return;
        }
        // 2. 判断内容，优先url,其次 text,最后title
        if (TextUtils.isEmpty(shareInfo.getTitle()) && TextUtils.isEmpty(shareInfo.getText())
                && TextUtils.isEmpty(shareInfo.getUrl())) {
            Logger.d("share content :title text  url all empty");
            resultListener.onResult(Global.getInstance().buildShareRetParams(
                    -2, "share content is empty"
            ));
            return;
        }
        Logger.d("start instagram share ...");
        // Only one field is sent. With both url and text set, only the url is shared, and the
        // title is used only when url and text are both empty.
        if (!TextUtils.isEmpty(shareInfo.getUrl())) {
            ShareUtils.shareText(activity, shareInfo.getUrl(), INSTAGRAM_PACKAGE);
        } else if (!TextUtils.isEmpty(shareInfo.getText())) {
            ShareUtils.shareText(activity, shareInfo.getText(), INSTAGRAM_PACKAGE);
        } else {
            // title
            ShareUtils.shareText(activity, shareInfo.getTitle(), INSTAGRAM_PACKAGE);
        }
        Global.getInstance().setShareCallback(resultListener);
    }

    public static void shareImage(Activity activity, ShareInfo shareInfo, OnResultListener resultListener) {
        // 1. 判断APP是否安装
        if (!checkAppInstalled(activity, INSTAGRAM_PACKAGE)) {
            Logger.d("ThirdInstagramUtil instagram app not install");
            resultListener.onResult(Global.getInstance().buildShareRetParams(
                    -2, "instagram app not installed"
            ));
            return;
        }
        // 2. 判断内容是否为空 imagePath
        if (TextUtils.isEmpty(shareInfo.getImagePath())) {
            Logger.d("ThirdInstagramUtil instagram image path is empty");
            resultListener.onResult(Global.getInstance().buildShareRetParams(
                    -2, "image path is empty"
            ));
            return;
        }
        // Only an empty path is rejected here. The path is passed on as a File without checking
        // that it exists.
        ShareUtils.shareImage(activity, new File(shareInfo.getImagePath()), INSTAGRAM_PACKAGE);
        Global.getInstance().setShareCallback(resultListener);
    }
}
