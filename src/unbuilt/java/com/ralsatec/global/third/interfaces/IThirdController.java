package com.ralsatec.global.third.interfaces;

import android.content.Intent;
import android.os.Bundle;

import com.ralsatec.global.domain.OrderResult;
import com.ralsatec.global.third.ThirdChannel;

/**
 * The channels of one Activity: picks or creates the channel for each call and forwards the
 * Activity's lifecycle to it.
 */
public interface IThirdController {
    void login(ThirdChannel channel, OnLoginListener listener);

    void pay(ThirdChannel channel, OrderResult orderResult, OnPayListener listener);

    void share(ThirdChannel channel, OnShareListener listener);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onCreate(Bundle savedInstanceState);

    void onDestroy();

    void onNewIntent(Intent intent);

    void onPause();

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    void onResume();
}
