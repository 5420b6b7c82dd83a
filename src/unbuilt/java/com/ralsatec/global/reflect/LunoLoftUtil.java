package com.ralsatec.global.reflect;

import android.app.Activity;

import com.ralsatec.global.OnResultListener;
import com.ralsatec.global.bean.ShareInfo;
import com.ralsatec.global.global.Global;

/**
 * Bridge for share platform 30009. No module for that platform is in this build, so a share
 * answers -2 at once, as the other bridges do when their module is absent.
 */
public class LunoLoftUtil {

    public static void share(Activity activity, ShareInfo shareInfo, OnResultListener l) {
        l.onResult(Global.getInstance().buildShareRetParams(-2, "not support!"));
    }
}
