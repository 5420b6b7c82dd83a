/*
 * Maps Activity-style calls onto a plain Dialog: finish becomes dismiss, isFinishing stays false,
 * getRootView exposes the window's decor view, and isLandscape reads the current orientation.
 */
package com.ralsatec.global.base;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.view.Window;

import com.ralsatec.global.lifecycle.DialogLifecycle;

/**
 * Root of the SDK's dialogs: a Dialog that DialogStack can pause, resume and finish with its
 * activity. Every lifecycle hook does nothing unless a subclass overrides it.
 */
public class BaseDialog2 extends Dialog implements DialogLifecycle {

    public BaseDialog2(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void finish() {
        // A dialog has no finishing state of its own, so finishing is just a dismiss.
        dismiss();
    }

    @Override
    public boolean isFinishing() {
        // Always false, even while dismissing, since nothing here tracks a finishing state.
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onNewIntent(Intent intent) {
    }

    @Override
    public View getRootView() {
        Window window = getWindow();
        // Null before the dialog has a window, otherwise the top-level decor view that holds the
        // content.
        return window == null ? null : window.getDecorView();
    }

    public boolean isLandscape() {
        // Reads the configuration at call time, so it follows rotations without
        // onConfigurationChanged doing anything.
        return getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
