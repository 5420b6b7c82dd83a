package com.ralsatec.global.utils;

import android.content.Context;
import android.util.Log;

import com.ralsatec.global.SDKManager;
import com.ralsatec.global.bean.LogBean;
import com.ralsatec.global.storage.LogStore;

/**
 * 打印.
 */

public class Logger {

    private static final String TAG = "hgsdk";

    private static LogStore logStore;

    /**
     * The message is logged twice: once with an empty tag and once under "hgsdk".
     */
    public static void init(Context context) {
        logStore = LogStore.getInstance(context.getApplicationContext());
        String msg = SDKManager.getVersionDesc() + ", pkg" + ":" + context.getPackageName();
        Logger.d("", msg);
        Log.d(TAG, msg);
    }

    /**
     * Only level 1 maps to Log.e. So e and w log as errors, while d, i and v log as debug.
     */
    private static void logHandler(String tag, String msg, int level) {
        if (level == 1) {
            Log.e(tag, msg);
        } else {
            Log.d(tag, msg);
        }
        if (logStore != null) {
            LogBean logBean = new LogBean();
            logBean.setTimeStamp(System.currentTimeMillis());
            logBean.setTag(tag);
            logBean.setMessage(msg);
            logBean.setLevel(level == 1 ? "e" : "d");
            logStore.enqueue(logBean);
        }
    }


    // tag hgsdk

    public static void d(String msg) {
        logHandler(TAG, msg, 0);
    }

    public static void e(String msg) {
        logHandler(TAG, msg, 1);
    }

    public static void i(String msg) {
        logHandler(TAG, msg, 0);
    }

    public static void v(String msg) {
        logHandler(TAG, msg, 0);
    }

    public static void w(String msg) {
        logHandler(TAG, msg, 1);
    }


    // 对应每个TAG，都有一个

    public static void d(String tag, String msg) {
        logHandler(tag, msg, 0);
    }

    public static void e(String tag, String msg) {
        logHandler(tag, msg, 1);
    }

    public static void i(String tag, String msg) {
        logHandler(tag, msg, 0);
    }

    public static void v(String tag, String msg) {
        logHandler(tag, msg, 0);
    }

    public static void w(String tag, String msg) {
        logHandler(tag, msg, 1);
    }

}
