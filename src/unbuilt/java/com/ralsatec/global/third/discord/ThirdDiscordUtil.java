package com.ralsatec.global.third.discord;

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
 * Shares to Discord through the system share sheet, limited to the Discord package. Every early
 * exit reports code -2 to the callback right away.
 */
public class ThirdDiscordUtil {
    private static final String DISCORD_PACKAGE= "com.discord";

    /**
     * 分享文本
     */
    public static void shareText(Activity activity, ShareInfo shareInfo, final OnResultListener callback){
        // The install check runs first, so a missing app is reported even when the content is also
        // empty.
        if (!checkAppInstalled(activity,DISCORD_PACKAGE)) {
            Logger.d("ThirdDiscordUtil discord app not install");
            callback.onResult(Global.getInstance().buildShareRetParams(-2,"discord app not installed"));

            return;
        }
        if (TextUtils.isEmpty(shareInfo.getTitle()) && TextUtils.isEmpty(shareInfo.getText()) && TextUtils.isEmpty(shareInfo.getUrl())) {
            Logger.d("share content :title text  url all empty");
            callback.onResult(Global.getInstance().buildShareRetParams(-2,"share content is empty"));
            return;
        }
        Logger.d("start discord share ...");
        // Only one field is shared, in the order url, then text, then title. For example, with url
        // "" and text "B", "B" is shared and the title is ignored.
        if (!TextUtils.isEmpty(shareInfo.getUrl())) {
            ShareUtils.shareText(activity, shareInfo.getUrl(), new String[]{DISCORD_PACKAGE});
        } else if (!TextUtils.isEmpty(shareInfo.getText())) {
            ShareUtils.shareText(activity, shareInfo.getText(), new String[]{DISCORD_PACKAGE});
        } else {
            ShareUtils.shareText(activity, shareInfo.getTitle(), new String[]{DISCORD_PACKAGE});
        }
        // The callback is not called on success. It is handed to Global after the share sheet is
        // launched.
        Global.getInstance().setShareCallback(callback);
    }


    /**
     * 分享单张图片
     * @param shareInfo image path
     */
    public static void shareSingleImage(Activity activity, ShareInfo shareInfo, final OnResultListener callback) {
        Logger.d("ThirdDiscordUtil discord shareSingleImage");
        if (!checkAppInstalled(activity,DISCORD_PACKAGE)) {
            Logger.d("ThirdDiscordUtil discord app not install");
            callback.onResult(Global.getInstance().buildShareRetParams(-2, "discord app not installed"));
            return;
        }
        // Only emptiness is checked here. A path to a file that does not exist still goes to the
        // share sheet.
        if (TextUtils.isEmpty(shareInfo.getImagePath())) {
            Logger.d("ThirdDiscordUtil discord image path is empty");
            callback.onResult(Global.getInstance().buildShareRetParams(-2, "image path is empty"));
            return;
        }
        Logger.d("ThirdDiscordUtil discord shareSingleImage start." +shareInfo.getImagePath());
        ShareUtils.shareImage(activity, new File(shareInfo.getImagePath()), new String[]{DISCORD_PACKAGE});
        Global.getInstance().setShareCallback(callback);
    }


    /**
     * 检测App是否安装
     *
     * @param packageName 包名
     * @return 已安装返回true
     */
    private static boolean checkAppInstalled(Context ctx, String packageName) {
        if (TextUtils.isEmpty(packageName)) { return false; }
        PackageManager packageManager = ctx.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            if (null != packageInfo) { return true; }
        } catch (PackageManager.NameNotFoundException ignore) {}
        return false;
    }
}
