/*
 * Sends share requests to the X app, either directly through ShareUtils with the app's package
 * name or through an optional tweet module loaded by class name. shareTwitter and
 * shareTwitterFriends dispatch on ShareInfo type to shareText or shareImage. Those two check that
 * the app is installed and that there is content, and report failures to the listener with code
 * -2. Otherwise they start the share and hand the listener to Global for the later result. The
 * reflection helpers load TweetComposerUtils on every call, invoke a static method of the same
 * name, return nothing and only print their failures.
 */
package com.ralsatec.global.reflect;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.ralsatec.global.OnResultListener;
import com.ralsatec.global.cache.ShareUtils;
import com.ralsatec.global.bean.ShareInfo;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.listener.IPermissionsPromptListener;
import com.ralsatec.global.utils.Logger;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class TwitterUtil {
    private static final String TAG = "hgsdk.TwitterUtil";

    /**
     * The package counts as installed when getPackageInfo finds it. An unknown name throws
     * NameNotFoundException and gives false, and an empty or null name gives false without
     * querying the PackageManager.
     */
    private static boolean checkAppInstalled(Context context, String pkgName) {
        if (TextUtils.isEmpty(pkgName))
            return false;

        PackageManager pm = context.getPackageManager();

        try {
            PackageInfo pi = pm.getPackageInfo(pkgName, 0);

            if (pi != null)
                return true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }

    private static final String TWITTER_PACKAGE = "com.twitter.android";

    /**
     * Returns the tweet module class or null; load errors other than ClassNotFoundException are
     * caught as well and also leave null.
     */
    public static Class<?> getTweetComposerUtils() {
        Class<?> clazz = null;
        try {
            Logger.d(TAG, "getTweetComposerUtils");
            clazz = Class.forName("com.ralsatec.global.third.tweet.TweetComposerUtils");
        } catch (ClassNotFoundException e) {
            Logger.d(TAG, "getTweetComposerUtils...return null");
            return null;
        } catch (Throwable e) {
        }
        return clazz;
    }

    public static void shareImage(Activity activity, ShareInfo shareInfo, OnResultListener listener) {
        // The install check runs first, so a missing app is reported even when the image path is
        // also empty.
        if (!checkAppInstalled(activity, TWITTER_PACKAGE)) {
            Logger.d("TweetComposerUtils X app not install");
            listener.onResult(Global.getInstance().buildShareRetParams(-2, "X app not installed"));
            return;
        }

        if (TextUtils.isEmpty(shareInfo.getImagePath())) {
            Logger.d("TweetComposerUtils twitter image path is empty");

            listener.onResult(Global.getInstance().buildShareRetParams(-2, "image path is empty"));
            return;
        }
        // Only the path string is checked; the File is built without testing that it exists.
        ShareUtils.shareImage(activity, new File(shareInfo.getImagePath()), TWITTER_PACKAGE);

        // The listener is registered only after the share has started and is not called here on
        // success; Global holds it for the eventual result.
        Global.getInstance().setShareCallback(listener);
    }

    /**
     * No listener is involved here: if the module is absent the call does nothing, and any failure
     * is only printed.
     */
    public static void shareImage2Tweets(Activity activity, String text, String imageUrl) {
        try {
            Class<?> clazz = getTweetComposerUtils();
            if (clazz != null) {
                Method method = clazz.getDeclaredMethod("shareImage2Tweets", Activity.class, String.class, String.class);
                // The Class passed as receiver is ignored only for a static target, so these calls
                // can succeed only if the module's methods are static.
                method.invoke(clazz, activity, text, imageUrl);
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    public static void shareImage2TwitterFriends(Activity activity, String imageUrl) {
        try {
            Class<?> clazz = getTweetComposerUtils();
            if (clazz != null) {
                Method method = clazz.getDeclaredMethod("shareImage2TwitterFriends", Activity.class, String.class);
                method.invoke(clazz, activity, imageUrl);
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    public static void shareText(Activity activity, ShareInfo shareInfo, OnResultListener listener) {
        if (!checkAppInstalled(activity, TWITTER_PACKAGE)) {
            Logger.d("TweetComposerUtils X app not install");

            listener.onResult(Global.getInstance().buildShareRetParams(-2, "X app not installed"));
            return;
        }
        // The request is refused only when all three fields are empty; one non-empty field is
        // enough to proceed.
        if (TextUtils.isEmpty(shareInfo.getTitle()) && TextUtils.isEmpty(shareInfo.getText()) && TextUtils.isEmpty(shareInfo.getUrl())) {
            Logger.d("share content :title text  url all empty");
            listener.onResult(Global.getInstance().buildShareRetParams(-2, "share content is empty"));
            return;
        }
        Logger.d("start twitter share ...");
        // Exactly one field is sent, by priority url, then text, then title: with url empty, text
        // "hi" and title "T", only "hi" is shared.
        if (!TextUtils.isEmpty(shareInfo.getUrl())) {
            ShareUtils.shareText(activity, shareInfo.getUrl(), TWITTER_PACKAGE);
        } else if (!TextUtils.isEmpty(shareInfo.getText())) {
            ShareUtils.shareText(activity, shareInfo.getText(), TWITTER_PACKAGE);
        } else {
            ShareUtils.shareText(activity, shareInfo.getTitle(), TWITTER_PACKAGE);
        }
        Global.getInstance().setShareCallback(listener);
    }

    public static void shareText2Tweets(Activity activity, String text) {
        try {
            Class<?> clazz = getTweetComposerUtils();
            if (clazz != null) {
                Method method = clazz.getDeclaredMethod("shareText2Tweets", Activity.class, String.class);
                method.invoke(clazz, activity, text);
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    public static void shareText2TwitterFriends(Activity activity, String text) {
        try {
            Class<?> clazz = getTweetComposerUtils();
            if (clazz != null) {
                Method method = clazz.getDeclaredMethod("shareText2TwitterFriends", Activity.class, String.class);
                method.invoke(clazz, activity, text);
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * The specific catches do the same as the final Throwable catch: print the stack trace and
     * return.
     */
    public static void shareTextImage(Activity activity, String text, Bitmap image) {
        try {
            Class<?> clazz = getTweetComposerUtils();
            if (clazz != null) {
                Method method = clazz.getDeclaredMethod("shareTextImage", Activity.class, String.class, Bitmap.class);
                method.invoke(clazz, activity, text, image);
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

    public static void shareTwitter(Activity activity, ShareInfo shareInfo, OnResultListener listener) {
        Logger.d("TwitterUtil share to twitter .");

        // Types 1 and 3 share text and type 2 shares an image; any other type is refused with code
        // -2 before the install check runs.
        switch (shareInfo.getType()) {
            case 1:
            case 3:
                shareText(activity, shareInfo, listener);
                break;
            case 2:
                shareImage(activity, shareInfo, listener);
                break;
            default:
                listener.onResult(Global.getInstance().buildShareRetParams(-2, "not support share type!"));
                break;
        }
    }

    public static void shareTwitterFriends(Activity activity, ShareInfo shareInfo, OnResultListener listener) {
        Logger.d("TwitterUtil share to twitter friends");

        // Routes exactly as shareTwitter does, so the friends variant reaches the same ShareUtils
        // calls.
        switch (shareInfo.getType()) {
            case 1:
            case 3:
                shareText(activity, shareInfo, listener);
                break;
            case 2:
                shareImage(activity, shareInfo, listener);
                break;
            default:
                listener.onResult(Global.getInstance().buildShareRetParams(-2, "not support share type!"));
                break;
        }
    }

    public static void twitterShare(Activity activity, Bitmap bitmap, IPermissionsPromptListener listener) {
        try {
            Class<?> clazz = getTweetComposerUtils();
            if (clazz != null) {
                Method method = clazz.getDeclaredMethod("twitterShare", Activity.class, Bitmap.class, IPermissionsPromptListener.class);
                method.invoke(clazz, activity, bitmap, listener);
            }
        } catch (Throwable throwable) {
            // Unlike the other helpers, this one also logs the message under TAG before printing
            // the trace.
            Log.d(TAG, "twitterShare...ex:" + throwable.getMessage());
            throwable.printStackTrace();
        }
    }
}
