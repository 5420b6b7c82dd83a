package com.torsato.channel.heroglobal;

import android.app.Activity;
import android.util.Log;

import com.torsato.TorsaTo;
import com.torsato.base.ISdkBase;

public class Sdk implements ISdkBase {
    /**
     * This is computed once, when the class initializes, from the channel name, so later changes
     * to it are not seen. Lifecycle, Pay and User build their tags from it, e.g. ccn "abc" gives
     * "torsato.abc.sdk".
     */
    public static String TAG_PRE = "torsato." + TorsaTo.getInstance().getCcn() + ".";
    public String TAG = TAG_PRE + "sdk";

    private static volatile Sdk instance;

    private final com.ralsatec.base.ISdkBase mDelegate;

    private Sdk(com.ralsatec.base.ISdkBase sdkBase) {
        mDelegate = sdkBase;
    }

    public static Sdk getInstance() {
        if (instance == null) {
            synchronized (Sdk.class) {
                //如果前面释放了instance，这里就要重新New
                if (instance == null) {
                    instance = new Sdk(Factory.getDelegateFactory().getSdk());
                }
            }
        }
        return instance;
    }

    @Override
    public void init(Activity activity) {
        Log.d(TAG, "init");
        mDelegate.init(activity);
    }

    @Override
    public void exit(Activity activity) {
        Log.d(TAG, "exit");
        mDelegate.exit(activity);
    }

    @Override
    public String getChannelVersion() {
        return mDelegate.getChannelVersion();
    }

    @Override
    public boolean isChannelHasExitDialog() {
        return mDelegate.isChannelHasExitDialog();
    }

    @Override
    public boolean callExtendApi(Activity activity, int apiCode) {
        Log.d(TAG, "callExtendApi");
        return mDelegate.callExtendApi(activity, apiCode);
    }

    /**
     * The varargs reach the delegate as a single array, unchanged.
     */
    @Override
    public boolean callExtendApiNew(int apiCode, Object... args) {
        Log.d(TAG, "callExtendApiNew");
        return mDelegate.callExtendApiNew(apiCode, args);
    }

    /**
     * SdkListener calls the methods below on the main thread. With no listener registered, the
     * result is only logged.
     */
    public void initSuccess() {
        Log.d(TAG, "initSuccess");
        if (TorsaTo.getInstance().getInitListener() != null) {
            TorsaTo.getInstance().getInitListener().onSuccess();
        }
    }

    public void initFailed(String msg) {
        Log.e(TAG, "initFailed msg:" + msg);
        if (TorsaTo.getInstance().getInitListener() != null) {
            TorsaTo.getInstance().getInitListener().onFailed(msg);
        }
    }

    public void exitSuccess() {
        Log.d(TAG, "exitSuccess");
        if (TorsaTo.getInstance().getExitListener() != null) {
            TorsaTo.getInstance().getExitListener().onSuccess();
        }
    }

    public void exitFailed(String msg) {
        Log.e(TAG, "exitFailed msg:" + msg);
        if (TorsaTo.getInstance().getExitListener() != null) {
            TorsaTo.getInstance().getExitListener().onFailed(msg);
        }
    }
}
