package com.torsato.channel.heroglobal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.torsato.base.ILifecycleBase;

public class Lifecycle implements ILifecycleBase {
    /**
     * TAG is fixed when the class loads. Reading Sdk.TAG_PRE loads Sdk, whose static initializer
     * calls TorsaTo.getInstance().getCcn().
     */
    public static String TAG = Sdk.TAG_PRE + "lifecycle";

    private static volatile Lifecycle instance;

    /**
     * Every lifecycle callback logs, then forwards unchanged to this delegate. No callback is
     * filtered or reordered.
     */
    private final com.ralsatec.base.ILifecycleBase mDelegate;

    private Lifecycle(com.ralsatec.base.ILifecycleBase lifecycleBase) {
        mDelegate = lifecycleBase;
    }

    public static Lifecycle getInstance() {
        if (instance == null) {
            synchronized (Lifecycle.class) {
                //如果前面释放了instance，这里就要重新New
                if (instance == null) {
                    // The first call here may create the shared delegate factory and attach
                    // SdkListener as a side effect.
                    instance = new Lifecycle(Factory.getDelegateFactory().getLifecycle());
                }
            }
        }
        return instance;
    }

    @Override
    public void onApplicationInit(Context context) {
        Log.d(TAG, "onApplicationInit");
        mDelegate.onApplicationInit(context);
    }

    @Override
    public void onCreate(Activity activity) {
        Log.d(TAG, "onCreate");
        mDelegate.onCreate(activity);
    }

    @Override
    public void onStart(Activity activity) {
        Log.d(TAG, "onStart");
        mDelegate.onStart(activity);
    }

    @Override
    public void onResume(Activity activity) {
        Log.d(TAG, "onResume");
        mDelegate.onResume(activity);
    }

    @Override
    public void onPause(Activity activity) {
        Log.d(TAG, "onPause");
        mDelegate.onPause(activity);
    }

    @Override
    public void onStop(Activity activity) {
        Log.d(TAG, "onStop");
        mDelegate.onStop(activity);
    }

    @Override
    public void onDestroy(Activity activity) {
        Log.d(TAG, "onDestroy");
        mDelegate.onDestroy(activity);
    }

    @Override
    public void onRestart(Activity activity) {
        Log.d(TAG, "onRestart");
        mDelegate.onRestart(activity);
    }

    @Override
    public void onNewIntent(Activity activity, Intent intent) {
        Log.d(TAG, "onNewIntent");
        mDelegate.onNewIntent(activity, intent);
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult");
        mDelegate.onActivityResult(activity, requestCode, resultCode, data);
    }
}
