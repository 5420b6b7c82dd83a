package com.ralsatec.global.activity;

import android.content.Intent;

public interface ActivityHost {

    // Forward Activity lifecycle events that may affect the host view.
    void onPause();
    void onResume();
    void onDestroy();

    // Handle Activity results / permission callbacks that the host wants to listen to.
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    void onNewIntent(Intent intent);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * Display the view on screen.
     */
    void show();

    void finish();

    boolean isActive();

    boolean isFinishing();
}
