package com.ralsatec.global.ui.dialog;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.ralsatec.global.cache.PayLauncher;
import com.ralsatec.global.domain.OrderResult;
import com.ralsatec.global.listener.IStatusListener;
import com.ralsatec.global.third.interfaces.OnPayExitListener;
import com.ralsatec.global.third.interfaces.OnPayListener;
import com.ralsatec.global.ui.dialog.manger.DialogStack;
import com.ralsatec.global.utils.CommonUtils;
import com.ralsatec.global.utils.ErrorUtils;
import com.ralsatec.global.utils.Logger;

import java.util.Map;

public class XsollaWebDialog extends BaseWebDialog {
    private OnPayListener payListener;
    private boolean payHandled;
    private OrderResult orderResult;

    public XsollaWebDialog(Activity context) {
        super(context);
    }

    @Override
    public void initData(Map<String, Object> params) {
        super.initData(params);
        url = (String) getDataParam("xsollaUrl");
        payListener = (OnPayListener) getDataParam("pay_listener");
        orderResult = (OrderResult) getDataParam("order_result");
        Logger.d("xsolla:" + url);
    }

    @Override protected void goBackOrClose() {
        WebView view = webView;
        if (view != null && view.canGoBack()) {
            webView.goBack();
        }else{
            queryOrderStatus();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (payListener != null && !payHandled && orderResult == null) {
            payListener.onPayCancel(null);
        }
    }

    @Override protected void onUltraUrl(String url) {
        try {
            Uri uri = Uri.parse(url);
            String authority = uri.getAuthority();
            if ("ultraResult".equals(authority)) {
                handleResultUri(uri);
            } else {
                PayLauncher.launchOspPay(activity, uri, payListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override protected void onOrderNumUrl(String orderNumStr) {
        if (orderResult != null) {
            orderResult.setHgOrderNum(PayLauncher.getOrderNum(orderNumStr));
        }
    }

    @Override protected void onExitUrl(final String exitUrlStr) {
        CommonUtils.runOnMainThread(activity, new Runnable() {
            @Override public void run() {
                try {
                    Uri exitUri = Uri.parse(exitUrlStr);
                    handleResultUri(exitUri);
                } catch (Exception e) {
                    ErrorUtils.printExceptionInfo(e);
                }
            }
        });
    }

    private void handleResultUri(final Uri resultUrl) {
        CommonUtils.runOnMainThread(activity, new Runnable() {
            @Override public void run() {
                try {
                    if (payListener != null) {
                        String status = resultUrl.getQueryParameter("status");
                        if("COMPLETED".equalsIgnoreCase(status) || "done".equals(status)){
                            payListener.onPaySucceed(null, null);
                        }else{
                            Logger.d("xsolla exit failed.");
                            payListener.onPayFailed(null, status);
                        }
                    }
                    payHandled = true;
                    DialogStack.dismissTopAndShowNext(activity);
                } catch (Exception e) {
                    ErrorUtils.printExceptionInfo(e);
                }
            }
        });
    }

    @Override protected void handleClick(View v) {
        if (v == closeButton3 || v == textBackButton) {
            queryOrderStatus();
        } else if (v == backButton2) {
            WebView view = webView;
            if (view != null && view.canGoBack()) {
                webView.goBack();
            }else{
                queryOrderStatus();
            }
        }
    }

    //查询订单结果
    private void queryOrderStatus() {
        showProgress();
        CommonUtils.checkOrderStatus(activity, orderResult, new IStatusListener() {
            @Override public void onFailed(String msg) {
                closeProgress();
                showPayExitDialog(activity, msg);
            }

            @Override public void onSuccess() {
                closeProgress();
                if (payListener != null) {
                    payListener.onPaySucceed(null, null);
                }
                DialogStack.dismissTopAndShowNext(activity);
            }
        });
    }

    private void showPayExitDialog(final Activity activity, final String msg) {
        showLocked.set(true);
        DialogStack.showDialogWithData(
                activity,
                PayCancelTipDialog.class,
                DialogStack.createParams()
                        .add("key_overlay", Boolean.TRUE)
                        .add("call_source_from_dialog", Boolean.TRUE)
                        .add("onPayExitListener", new OnPayExitListener() {
                            @Override
                            public void onPayExit() {
                                if (payListener != null) {
                                    payListener.onPayFailed(null, msg);
                                }
                                DialogStack.dismissTopAndShowNext(activity);
                            }

                            @Override
                            public void onPayContinue() {
                                showLocked.set(false);
                            }
                        })
        );
    }
}
