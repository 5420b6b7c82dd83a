package com.ralsatec.global.third;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ralsatec.global.domain.OrderResult;
import com.ralsatec.global.third.interfaces.IThird;
import com.ralsatec.global.third.interfaces.OnPayListener;
import com.ralsatec.global.third.interfaces.OnShareListener;

import java.util.Map;

/**
 * Base of every channel. ThirdFactory creates a channel through its public (Activity) constructor
 * and calls init with the third config. A channel that has no pay or share answers those with a
 * failure; the lifecycle methods do nothing unless a channel overrides them.
 */
public abstract class BaseThird implements IThird {
    protected Activity mActivity;

    public BaseThird(Activity activity) {
        this.mActivity = activity;
    }

    public Activity getActivity() {
        return mActivity;
    }

    @Override
    public abstract void init(Map<String, Object> config);

    @Override
    public void pay(OrderResult orderResult, OnPayListener listener) {
        if (listener != null) {
            listener.onPayFailed(getChannel(), "pay is not supported by " + getChannel().getTag());
        }
    }

    @Override
    public void share(OnShareListener listener) {
        if (listener != null) {
            listener.onShareFailed(getChannel(), "share is not supported by " + getChannel().getTag());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onNewIntent(Intent intent) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
