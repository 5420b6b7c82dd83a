/*
 * Each method mirrors the Activity method of the same name, so a dialog can receive the activity's
 * pause, resume, results, permission answers, configuration changes and new intents.
 */
package com.ralsatec.global.lifecycle;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;

/**
 * The activity events that DialogStack forwards to the dialogs it holds.
 */
public interface DialogLifecycle {
    void onPause();

    void onResume();

    void onDestroy();

    void finish();

    boolean isFinishing();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    void onConfigurationChanged(Configuration newConfig);

    void onNewIntent(Intent intent);

    View getRootView();
}
