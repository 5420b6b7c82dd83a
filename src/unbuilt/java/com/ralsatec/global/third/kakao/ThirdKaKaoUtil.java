package com.ralsatec.global.third.kakao;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.ralsatec.global.OnResultListener;
import com.ralsatec.global.bean.ShareInfo;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.utils.Logger;
import com.ralsatec.global.cache.ShareUtils;

import java.io.File;

/**
 * Same flow as the Instagram helper, aimed at the KakaoTalk package. Each early failure reports
 * code -2 and returns.
 */
public class ThirdKaKaoUtil {

    private static final String KAKAO_PACKAGE = "com.kakao.talk";

    public static void shareText(Activity activity, ShareInfo shareInfo, OnResultListener onResultListener) {
        if (!ThirdKaKaoUtil.checkAppInstalled(activity, KAKAO_PACKAGE)) {
            Logger.d(ThirdKaKaoUtil.class.getSimpleName() + " KAKAO app not install");
            onResultListener.onResult(Global.getInstance().buildShareRetParams(-2, "kakao app not installed"));
            return;
        }
        // Fails only if title, text and url are all empty.
        if (TextUtils.isEmpty(shareInfo.getTitle()) && TextUtils.isEmpty(shareInfo.getText()) && TextUtils.isEmpty(shareInfo.getUrl())) {
            Logger.d("share content :title text  url all empty");
            onResultListener.onResult(Global.getInstance().buildShareRetParams(-2, "share content is empty"));
            return;
        }
        Logger.d("start kakao share ...");
        // Exactly one field is shared: url first, then text, then title.
        if (!TextUtils.isEmpty(shareInfo.getUrl())) {
            ShareUtils.shareText(activity, shareInfo.getUrl(), new String[]{KAKAO_PACKAGE});
        } else if (!TextUtils.isEmpty(shareInfo.getText())) {
            ShareUtils.shareText(activity, shareInfo.getText(), new String[]{KAKAO_PACKAGE});
        } else {
            ShareUtils.shareText(activity, shareInfo.getTitle(), new String[]{KAKAO_PACKAGE});
        }
        // The listener is handed to Global once the share has launched. It gets no call here.
        Global.getInstance().setShareCallback(onResultListener);
    }

    public static void shareImage(Activity activity, ShareInfo shareInfo, OnResultListener onResultListener) {
        if (!ThirdKaKaoUtil.checkAppInstalled(activity, KAKAO_PACKAGE)) {
            Logger.d(ThirdKaKaoUtil.class.getSimpleName() + " kakao app not install");
            onResultListener.onResult(Global.getInstance().buildShareRetParams(-2, "kakao app not installed"));
            return;
        }

        if (TextUtils.isEmpty(shareInfo.getImagePath())) {
            Logger.d(ThirdKaKaoUtil.class.getSimpleName() + " kakao image path is empty");
            onResultListener.onResult(Global.getInstance().buildShareRetParams(-2, "image path is empty"));
            return;
        }

        // The path is only checked for emptiness, not for an existing file.
        ShareUtils.shareImage(activity, new File(shareInfo.getImagePath()), new String[]{KAKAO_PACKAGE});
        Global.getInstance().setShareCallback(onResultListener);
    }

    /**
     * Returns false on an empty package name or NameNotFoundException. Flag 0 asks for no extra
     * package details.
     */
    private static boolean checkAppInstalled(Context context, String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            if (packageInfo != null) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return false;
    }
}
