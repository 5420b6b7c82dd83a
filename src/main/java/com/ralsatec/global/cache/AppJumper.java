/*
 * Opens a URL in whatever app handles it. jumpToUrl drops a null or empty string and logs the URL,
 * then startViewIntent wraps it in an ACTION_VIEW intent started from the given activity. Failures
 * are caught and logged, never thrown to the caller.
 */
package com.ralsatec.global.cache;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * 应用跳转
 */

public class AppJumper {
    private static final String TAG = "Jump_App_Utils";

    /**
     * 应用跳转(如浏览器)
     * @param jumpUrl 跳转url
     */
    public static void jumpToUrl(Activity context, String jumpUrl) {
        try {
            if(jumpUrl == null || jumpUrl.isEmpty()) {
                Log.d(TAG, "url is null or empty.");
                return;
            }
            Log.d(TAG, "url:" + jumpUrl);
            startViewIntent(context, jumpUrl);
        } catch (Exception e) {
            Log.d(TAG, "jump url is error");
        }
    }

    private static void startViewIntent(Activity context, String url) {
        try {
            // No component is named, so the system chooses the handling app from the parsed URI.
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri content_url = Uri.parse(url);
            intent.setData(content_url);
            context.startActivity(intent);
        } catch (Exception e) {
            Log.d(TAG, "jump to uri error");
            e.printStackTrace();
        }
    }
}
