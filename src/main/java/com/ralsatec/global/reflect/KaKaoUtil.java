/*
 * Shares text or an image to the app with package com.kakao.talk through ShareUtils. share first
 * requires the ThirdKaKaoUtil class to be loadable, then sends type 2 to image sharing and types 1
 * and 3 to text sharing; any other type is rejected. Failures such as a missing app or empty
 * content are reported at once with code -2. After a launch, the listener is stored in Global,
 * which delivers the later result.
 */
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

public class KaKaoUtil {
    private static final String TAG = "hgsdk.KaKaoUtil";
    private static final String KAKAO_PACKAGE = "com.kakao.talk";

    /**
     * Returns the ThirdKaKao class, or null when it cannot be loaded; the cast is unchecked.
     */
    public static Class<? extends BaseThird> getThirdKaKao() {
        try {
            Logger.d(TAG, "getThirdKaKao");
            return (Class<? extends BaseThird>) Class.forName("com.ralsatec.global.third.kakao.ThirdKaKao");
        } catch (ClassNotFoundException e) {
            Logger.d(TAG, "getThirdKaKao...return null");
        } catch (Throwable e) {
        }
        return null;
    }

    /**
     * Returns the helper class by name, or null when it is absent (logged) or loading fails
     * otherwise (silent).
     */
    public static Class<?> getThirdKaKaoUtil() {
        try {
            Logger.d(TAG, "getThirdKaKaoUtil");
            return Class.forName("com.ralsatec.global.third.kakao.ThirdKaKaoUtil");
        } catch (ClassNotFoundException e) {
            Logger.d(TAG, "getThirdKaKaoUtil...return null");
        } catch (Throwable e) {
        }
        return null;
    }

    /**
     * Returns true only when the package manager knows the package; an empty name or
     * NameNotFoundException gives false.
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

    public static void share(Activity activity, ShareInfo shareInfo, OnResultListener resultListener) {
        // The helper class must be present even though the sharing below goes through ShareUtils
        // and not the helper; without it, the call reports "not support!".
        Class<?> iUtilClass = getThirdKaKaoUtil();
        if (iUtilClass == null) {
            resultListener.onResult(Global.getInstance().buildShareRetParams(
                    -2, "not support!"
            ));
            return;
        }
        int type = shareInfo.getType();
        if (type == 2) {
            shareImage(activity, shareInfo, resultListener);
        } else if (type == 1 || type == 3) {
            // 文字分享
            shareText(activity, shareInfo, resultListener);
        } else {
            // For example, type 0 or 4 ends here with "not support share type!" and nothing is
            // launched.
            resultListener.onResult(Global.getInstance().buildShareRetParams(
                    -2, "not support share type!"
            ));
        }
    }

    public static void shareText(Activity activity, ShareInfo shareInfo, OnResultListener resultListener) {
        // 1. 判断APP是否安装
        if (!checkAppInstalled(activity, KAKAO_PACKAGE)) {
            Logger.d("ThirdKaKaoUtil KAKAO app not install");
            resultListener.onResult(Global.getInstance().buildShareRetParams(
                    -2, "kakao app not installed"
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
        Logger.d("start kakao share ...");
        // Prefers url, then text, then title; for example, an empty url with text "hi" shares
        // "hi".
        if (!TextUtils.isEmpty(shareInfo.getUrl())) {
            ShareUtils.shareText(activity, shareInfo.getUrl(), KAKAO_PACKAGE);
        } else if (!TextUtils.isEmpty(shareInfo.getText())) {
            ShareUtils.shareText(activity, shareInfo.getText(), KAKAO_PACKAGE);
        } else {
            // title
            ShareUtils.shareText(activity, shareInfo.getTitle(), KAKAO_PACKAGE);
        }
        // Registers the listener only after a launch, so the early returns above report through
        // the listener directly.
        Global.getInstance().setShareCallback(resultListener);
    }

    public static void shareImage(Activity activity, ShareInfo shareInfo, OnResultListener resultListener) {
        // 1. 判断APP是否安装
        if (!checkAppInstalled(activity, KAKAO_PACKAGE)) {
            Logger.d("ThirdKaKaoUtil kakao app not install");
            resultListener.onResult(Global.getInstance().buildShareRetParams(
                    -2, "kakao app not installed"
            ));
            return;
        }
        // 2. 判断内容是否为空 imagePath
        if (TextUtils.isEmpty(shareInfo.getImagePath())) {
            Logger.d("ThirdKaKaoUtil kakao image path is empty");
            resultListener.onResult(Global.getInstance().buildShareRetParams(
                    -2, "image path is empty"
            ));
            return;
        }
        ShareUtils.shareImage(activity, new File(shareInfo.getImagePath()), KAKAO_PACKAGE);
        // Stores the listener in Global, so the share result arrives later through Global rather
        // than from this call.
        Global.getInstance().setShareCallback(resultListener);
    }
}
