/*
 * Bridge exposed to WebView JavaScript. Its methods are called on a WebView thread, so UI work is
 * posted to the Activity's UI thread.
 */
package com.ralsatec.global.utils;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.ralsatec.global.ui.dialog.manger.DialogStack;

public class WebInterface {
    private Activity activity;

    public WebInterface(Activity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void closeWebview(String msg) {
        // A null Activity makes this call do nothing; msg is not used.
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DialogStack.dismissTopAndShowNext(activity);
                }
            });
        }
    }

    @JavascriptInterface
    public void receiveMsg(String msg) {
        // Only a fixed line is logged; the content of msg is not written out.
        Logger.d("WebInterface...receiveMsg");
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                }
            });
        }
    }
}
