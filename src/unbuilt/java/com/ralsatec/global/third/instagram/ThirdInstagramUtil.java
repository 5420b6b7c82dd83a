package com.ralsatec.global.third.instagram;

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
 * Shares text or a local image only through the Instagram package. Every check that fails before
 * the share starts reports code -2 to the listener and returns.
 */
public class ThirdInstagramUtil {

    private static final String INSTAGRAM_PACKAGE = "com.instagram.android";

    public static void shareText(Activity activity, ShareInfo shareInfo, OnResultListener onResultListener) {
        if (!ThirdInstagramUtil.checkAppInstalled(activity, INSTAGRAM_PACKAGE)) {
            Logger.d(ThirdInstagramUtil.class.getSimpleName() + " instagram app not install");
            onResultListener.onResult(Global.getInstance().buildShareRetParams(-2, "instagram app not installed"));
            return;
        }
        // Rejects the share only when title, text and url are all empty. One non-empty field is
        // enough.
        if (TextUtils.isEmpty(shareInfo.getTitle()) && TextUtils.isEmpty(shareInfo.getText()) && TextUtils.isEmpty(shareInfo.getUrl())) {
            Logger.d("share content :title text  url all empty");
            onResultListener.onResult(Global.getInstance().buildShareRetParams(-2, "share content is empty"));
            return;
        }
        Logger.d("start instagram share ...");
        // Sends a single field, chosen in the order url, text, title. The other fields are
        // dropped.
        if (!TextUtils.isEmpty(shareInfo.getUrl())) {
            ShareUtils.shareText(activity, shareInfo.getUrl(), new String[]{INSTAGRAM_PACKAGE});
        } else if (!TextUtils.isEmpty(shareInfo.getText())) {
            ShareUtils.shareText(activity, shareInfo.getText(), new String[]{INSTAGRAM_PACKAGE});
        } else {
            ShareUtils.shareText(activity, shareInfo.getTitle(), new String[]{INSTAGRAM_PACKAGE});
        }
        // The listener is registered with Global after the share starts and is not invoked here.
        Global.getInstance().setShareCallback(onResultListener);
    }

    public static void shareImage(Activity activity, ShareInfo shareInfo, OnResultListener onResultListener) {
        if (!ThirdInstagramUtil.checkAppInstalled(activity, INSTAGRAM_PACKAGE)) {
            Logger.d(ThirdInstagramUtil.class.getSimpleName() + " instagram app not install");
            onResultListener.onResult(Global.getInstance().buildShareRetParams(-2, "instagram app not installed"));
            return;
        }

        if (TextUtils.isEmpty(shareInfo.getImagePath())) {
            Logger.d(ThirdInstagramUtil.class.getSimpleName() + " instagram image path is empty");
            onResultListener.onResult(Global.getInstance().buildShareRetParams(-2, "image path is empty"));
            return;
        }

        // Only an empty path is rejected. Whether the file exists is not checked here.
        ShareUtils.shareImage(activity, new File(shareInfo.getImagePath()), new String[]{INSTAGRAM_PACKAGE});
        Global.getInstance().setShareCallback(onResultListener);
    }

    /**
     * Returns false for an empty name or when NameNotFoundException is thrown.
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
