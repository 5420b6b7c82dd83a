/*
 * The channel hooks: HotfixSdk.onCreate passes the game's Application to onApplicationInit, and
 * each Activity hook is called from the RalsaTec method of the same name, before that method's own
 * deep link or clipboard steps.
 */
package com.ralsatec.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * The Application and Activity hooks that a channel receives.
 */
public interface ILifecycleBase {
    void onApplicationInit(Context context);

    void onCreate(Activity activity);

    void onStart(Activity activity);

    void onResume(Activity activity);

    void onPause(Activity activity);

    void onStop(Activity activity);

    void onDestroy(Activity activity);

    void onRestart(Activity activity);

    void onNewIntent(Activity activity, Intent intent);

    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
}
