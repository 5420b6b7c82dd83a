/*
 * Hands a URL to whichever app handles ACTION_VIEW; if none does, or the start fails otherwise,
 * the exception is logged and not thrown.
 */
package com.ralsatec.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.ralsatec.error.ErrorUtils;

public class UrlLauncher {
    /** Opens the URL in the device's browser. */
    public static void open(Activity activity, String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            ErrorUtils.printExceptionInfo(e);
        }
    }
}
