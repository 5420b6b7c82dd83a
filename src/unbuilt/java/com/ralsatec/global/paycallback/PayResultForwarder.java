package com.ralsatec.global.paycallback;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ralsatec.global.third.ThirdChannel;
import com.ralsatec.global.third.domain.PayResult;
import com.ralsatec.global.third.interfaces.OnPayExitListener;
import com.ralsatec.global.third.interfaces.OnPayListener;
import com.ralsatec.global.third.interfaces.OnPayResultListener;
import com.ralsatec.global.ui.dialog.PayCancelTipDialog;
import com.ralsatec.global.ui.dialog.manger.DialogStack;
import com.ralsatec.global.utils.CommonUtils;
import com.ralsatec.global.utils.Logger;

public class PayResultForwarder implements OnPayListener {

    private OnPayResultListener resultListener;
    private Activity activity;

    public PayResultForwarder(Activity activity, OnPayResultListener resultListener) {
        this.resultListener = resultListener;
        this.activity = activity;
    }

    @Override
    public void onPayCancel(final ThirdChannel channel) {
        final boolean shouldNotShowDialog = PayCancelTipDialog.shouldShowTip(activity);
        if (shouldNotShowDialog) {
            Logger.d("不展示支付挽留弹窗...");
            //延时500ms关闭顶部弹窗
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    DialogStack.dismissTop(activity);
                }
            }, 500);
            if (resultListener != null) {
                resultListener.onPayCancel(channel);
            }
        } else {
            try {
                CommonUtils.runOnMainThread(activity, new Runnable() {
                    @Override
                    public void run() {
                        DialogStack.ParamBuilder<String, Object> param = DialogStack.createParams().
                                add("key_overlay", true).
                                add("onPayExitListener", new OnPayExitListener() {

                                    @Override
                                    public void onPayContinue() {
                                        if (resultListener != null) {
                                            resultListener.onPayContinue(channel);
                                        }
                                    }

                                    @Override
                                    public void onPayExit() {
                                        if (resultListener != null) {
                                            resultListener.onPayCancel(channel);
                                        }
                                    }

                                });
                        DialogStack.createAndShowDialog(activity, PayCancelTipDialog.class, param, true);
                    }
                });
            } catch (Throwable e) {
                e.printStackTrace();
                if (resultListener != null) {
                    resultListener.onPayCancel(channel);
                }
            }
        }
    }

    @Override
    public void onPayFailed(ThirdChannel channel, String message) {
        if (resultListener != null) {
            resultListener.onPayFailed(channel, message);
        }
    }

    @Override
    public void onPaySucceed(ThirdChannel channel, PayResult result) {
        if (resultListener != null) {
            resultListener.onPaySucceed(channel, result);
        }
    }
}
