/*
 * Receives the host Activity's lifecycle calls for this channel through one shared instance;
 * onResume, onPause and onActivityResult pass straight to SDKManager with the same arguments, and
 * every other hook only writes its name to the log under TAG.
 */
package com.ralsatec.channel.ultraglobal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ralsatec.base.ILifecycleBase;
import com.ralsatec.global.SDKManager;

/**
 * The channel's Activity hooks: resume, pause and activity results go to SDKManager; the others are
 * only logged (the Application steps run in ChannelApplication).
 */
public class Lifecycle implements ILifecycleBase {
    /**
     * Built from Sdk.TAG_PRE plus "lifecycle"; it is a non-final static, so code may reassign it.
     */
    public static String TAG = Sdk.TAG_PRE + "lifecycle";

    /**
     * Volatile so that the double-checked lock in getInstance publishes a fully built object to
     * other threads.
     */
    private static volatile Lifecycle instance;

    private Lifecycle() {
    }

    public static Lifecycle getInstance() {
        // The unlocked check skips locking once the instance exists; the second check inside the
        // lock stops two threads that both saw null from making two objects.
        if (instance == null) {
            synchronized (Lifecycle.class) {
                if (instance == null) {
                    instance = new Lifecycle();
                }
            }
        }
        return instance;
    }

    @Override
    public void onApplicationInit(Context context) {
        Log.d(TAG, "onApplicationInit");
    }

    @Override
    public void onCreate(Activity activity) {
        Log.d(TAG, "onCreate");
    }

    @Override
    public void onStart(Activity activity) {
        Log.d(TAG, "onStart");
    }

    @Override
    public void onResume(Activity activity) {
        SDKManager.onResume(activity);
    }

    @Override
    public void onPause(Activity activity) {
        SDKManager.onPause(activity);
    }

    @Override
    public void onStop(Activity activity) {
        Log.d(TAG, "onStop");
    }

    @Override
    public void onDestroy(Activity activity) {
        Log.d(TAG, "onDestroy");
    }

    @Override
    public void onRestart(Activity activity) {
        Log.d(TAG, "onRestart");
    }

    @Override
    public void onNewIntent(Activity activity, Intent intent) {
        Log.d(TAG, "onNewIntent");
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        SDKManager.onActivityResult(activity, requestCode, resultCode, data);
    }
}
