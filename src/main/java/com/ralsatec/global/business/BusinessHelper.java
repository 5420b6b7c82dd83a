/*
 * Decides once, in init, whether the SDK runs in business mode, and then lets the other methods
 * branch on that one flag. The flag picks the logo resource name, whether registration goes
 * straight to SDKManager.registerAccount or may first ask the user, whether logcat upload is
 * wanted and whether its button shows. A single lazily created instance holds the flag, which is
 * false until init sets it, so calls made before init act as non-business. It also offers a static
 * class lookup that tries a second name when the first class is not found.
 */
package com.ralsatec.global.business;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.ralsatec.global.Config;
import com.ralsatec.global.OnResultListener;
import com.ralsatec.global.R;
import com.ralsatec.global.SDKManager;
import com.ralsatec.global.cache.Preconditions;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.utils.CommonUtils;
import com.ralsatec.global.utils.ConfigUtil;
import com.ralsatec.global.utils.ResUtils;

public class BusinessHelper {
    private boolean businessMode = false;

    /**
     * Holder idiom: the JVM creates INSTANCE on first access to this nested class, which gives one
     * lazily built, thread-safe instance without explicit locking.
     */
    private static class SingletonHolder {
        private static final BusinessHelper INSTANCE = new BusinessHelper();
    }
    public static BusinessHelper getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public boolean isBusinessMode() {
        return businessMode;
    }

    /**
     * logo 图片名
     */
    public String getBusinessLogoName() {
        if (businessMode) {
            Log.i("BusinessUtils", "business logo name:" + "hu_sdk_ultra_img_logo");
            return "hg_sdk_ultra_img_logo";
        } else {
            Log.i("BusinessUtils", "not business logo name:" + "hg_sdk_img_logo");
            return "hg_sdk_img_logo";
        }
    }

    private BusinessHelper() {
        businessMode = false;
    }

    /**
     * Checks three sources in order and stops at the first that enables business mode: the passed
     * config's demo flags, then the global config's demo flags, then a manifest meta-data value of
     * 1. Any other outcome sets the flag back to false. Because every call overwrites the flag,
     * calling init again can switch modes.
     */
    public void init(Context context, Config config) {
        // Demo app can force-enable business mode through its config.
        if (config != null && config.isDemoApp()
                && config.isDemoBusiness()) {
            businessMode = true;
            return;
        }

        // Same demo check against the globally stored config, used when the passed config is null
        // or not a demo config.
        if (Global.getInstance().getConfig() != null && Global.getInstance().getConfig().isDemoApp()
                && Global.getInstance().getConfig().isDemoBusiness()) {
            businessMode = true;
            return;
        }

        // Default behaviour: business mode is decided by `com.ralsatec.business` meta-data.
        if (ConfigUtil.get_metaData_int(context, "com.ralsatec.business") == 1) {
            Log.i("BusinessUtils", "this sdk is business sdk");
            businessMode = true;
            return;
        }

        Log.i("BusinessUtils", "this sdk is not business sdk");
        businessMode = false;
    }


    /**
     * 注册账号，如果是business模式，直接注册，非business模式在注册开关打开时需要展示是否注册提示框
     */
    public void register(final Activity activity,final OnResultListener listener) {
        // A null activity fails here with IllegalStateException before any branch runs. A null
        // listener is allowed; the registration result is then simply dropped.
        Preconditions.checkNotNull(activity, "activity");
        // Business mode never prompts and hands straight to registerAccount, forwarding its result
        // to the listener.
        if (businessMode) {
            Log.i("BusinessUtils", "business sdk direct register account.");
            SDKManager.registerAccount(activity, new OnResultListener() {
                @Override
                public void onResult(Intent data) {
                    //注册回调
                    if (listener != null) {
                        listener.onResult(data);
                    }
                }
            });
        } else {
            Log.i("BusinessUtils", "not business sdk need judge switch flag");
            // With the register switch on, the user is asked first. Choosing no only closes the
            // dialog and never calls the listener, so callers must not wait for a callback in that
            // case.
            if (Global.getInstance().isShowRegister()) {
                Log.i("BusinessUtils", "show register switch is open");
                // The dialog is built and shown through runOnMainThread, which lets register be
                // called from a thread that is not the UI thread.
                CommonUtils.runOnMainThread(activity, new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(activity)
                                .setTitle(activity.getString(ResUtils.id(activity, R.string.hg_str_register_account)))
                                .setMessage(activity.getString(ResUtils.id(activity, R.string.hg_str_register_account_prompt)))
                                .setPositiveButton(activity.getString(ResUtils.id(activity, R.string.hg_str_yes)), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        SDKManager.registerAccount(activity, new OnResultListener() {
                                            @Override
                                            public void onResult(Intent data) {
                                                //注册回调
                                                if (listener != null) {
                                                    listener.onResult(data);
                                                }
                                            }
                                        });
                                    }

                                }).setNegativeButton(activity.getString(ResUtils.id(activity, R.string.hg_str_no)), null)
                                .show();
                    }
                });
            } else {
                // With the switch off, a non-business SDK registers directly, the same as business
                // mode.
                Log.i("BusinessUtils", "show register switch is close");
                SDKManager.registerAccount(activity, new OnResultListener() {
                    @Override
                    public void onResult(Intent data) {
                        //注册回调
                        if (listener != null) {
                            listener.onResult(data);
                        }
                    }
                });
            }
        }
    }


    /**
     * 是否需要把游戏log日志上传到sdk服务器
     */
    public boolean shouldUploadLogcat() {
        // The result is always the inverse of businessMode: false in business mode, true
        // otherwise.
        if (businessMode) {
            Log.i("BusinessUtils", "business sdk is not need upload logcat to server.");
            return false;
        } else {
            Log.i("BusinessUtils", "not business sdk is need upload logcat to server.");
            return true;
        }
    }

    /**
     * 设置上传按钮是否展示
     */
    public void setLogcatButtonVisible(View view) {
        // The view must be non-null. It is hidden with GONE, so it takes no layout space, in
        // business mode and shown otherwise.
        if (businessMode) {
            Log.i("BusinessUtils", "business sdk not show upload logcat btn");
            view.setVisibility(View.GONE);
        } else {
            Log.i("BusinessUtils", "not business sdk is show business sdk");
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 反射获取给定的类，找不到时改用备用类名
     */
    public static Class<?> forNameOrFallback(String sdkN, String fbN) throws ClassNotFoundException {
        // Tries sdkN first and tries fbN only if sdkN is missing. If both are missing, the second
        // lookup's ClassNotFoundException is rethrown to the caller. Errors that are not
        // ClassNotFoundException, such as a failing static initialiser, are not caught here.
        try {
            return Class.forName(sdkN);
        } catch (ClassNotFoundException e1) {
            try {
                return Class.forName(fbN);
            } catch (ClassNotFoundException e2) {
                Log.d("BusinessUtils",  "nt fd cls");
                throw e2;
            }
        }
    }

}
