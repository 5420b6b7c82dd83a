package com.ralsatec.global.third.interfaces;

import android.content.Intent;
import android.os.Bundle;

import com.ralsatec.global.domain.OrderResult;
import com.ralsatec.global.third.ThirdChannel;

import java.util.Map;

/**
 * One third-party channel bound to an Activity: set up from the third config, then login, pay or
 * share, with the Activity's lifecycle forwarded to it.
 */
public interface IThird {
    void init(Map<String, Object> config);

    boolean isSessionValid();

    ThirdChannel getChannel();

    void login(OnLoginListener listener);

    void pay(OrderResult orderResult, OnPayListener listener);

    void share(OnShareListener listener);

    void onCreate(Bundle savedInstanceState);

    void onResume();

    void onPause();

    void onDestroy();

    void onNewIntent(Intent intent);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
