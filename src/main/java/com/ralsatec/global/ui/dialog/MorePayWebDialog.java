/*
 * Web payment dialog that turns page callbacks into OnPayListener results. initData reads the URL,
 * listener and order from the dialog params, and the base class hooks deliver order-number,
 * "ultra", exit and Alipay URLs. Back and close actions run CommonUtils.checkOrderStatus before
 * reporting success or failure and closing. A result URL reports from its status parameter, and
 * destroying the dialog with neither a result nor an order reports a cancel.
 */
package com.ralsatec.global.ui.dialog;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.ralsatec.global.cache.PayLauncher;
import com.ralsatec.global.domain.OrderResult;
import com.ralsatec.global.listener.IStatusListener;
import com.ralsatec.global.third.interfaces.OnPayListener;
import com.ralsatec.global.ui.dialog.manger.DialogStack;
import com.ralsatec.global.utils.CommonUtils;
import com.ralsatec.global.utils.ErrorUtils;
import com.ralsatec.global.utils.Logger;

import java.util.Map;

public class MorePayWebDialog extends BaseWebDialog {
    private OrderResult orderResult;
    private OnPayListener payListener;
    /**
     * Set once a result URL has been handled, so onDestroy does not add a cancel after a reported
     * result.
     */
    private boolean payCompleted;

    public MorePayWebDialog(Activity activity) {
        super(activity);
    }

    @Override
    protected void goBackOrClose() {
        // Back and close both end in the status check instead of navigating the page back.
        startOrderStatusCheck();
    }

    private void startOrderStatusCheck() {
        showProgress();
        // Either outcome reports to the listener, if there is one, and then closes the top dialog
        // so the next queued one shows.
        CommonUtils.checkOrderStatus(activity, orderResult, new IStatusListener() {
            @Override
            public void onSuccess() {
                closeProgress();
                if (payListener != null) {
                    payListener.onPaySucceed(null, null);
                }

                DialogStack.dismissTopAndShowNext(activity);
            }

            @Override
            public void onFailed(String errorMsg) {
                closeProgress();
                if (payListener != null) {
                    payListener.onPayFailed(null, errorMsg);
                }
                DialogStack.dismissTopAndShowNext(activity);
            }
        });
    }

    @Override
    public void onDestroy() {
        WebView view = webView;
        if (view != null) {
            view.clearCache(true);
        }
        super.onDestroy();
        // A cancel is reported only when no result URL was handled and no order was passed in;
        // with an order present, nothing is reported here.
        if (payListener != null && !payCompleted && orderResult == null) {
            payListener.onPayCancel(null);
        }
    }

    @Override
    protected void handleClick(View view) {
        if (view == closeButton3 || view == textBackButton || view == backButton2) {
            startOrderStatusCheck();
        }
    }

    @Override
    protected void onOrderNumUrl(String url) {
        if (orderResult != null) {
            // Records the order number parsed from the URL on orderResult; without an order the
            // URL is ignored.
            orderResult.setHgOrderNum(PayLauncher.getOrderNum(url));
        }
    }

    @Override
    protected void onUltraUrl(String url) {
        try {
            Uri ultraUri = Uri.parse(url);
            String uriAuthority = ultraUri.getAuthority();
            // The "ultraResult" authority is handled as a result; any other authority goes to
            // PayLauncher as an external payment launch with the same listener.
            if ("ultraResult".equals(uriAuthority)) {
                handleResultUri(ultraUri);
            } else {
                PayLauncher.launchOspPay(activity, ultraUri, payListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleResultUri(final Uri uri) {
        CommonUtils.runOnMainThread(activity, new Runnable() {
            @Override
            public void run() {
                try {
                    if (payListener != null) {
                        String status = uri.getQueryParameter("status");
                        // Success is "COMPLETED" in any case, or exactly lowercase "done".
                        // Anything else, including a missing status (null), is a failure carrying
                        // the raw status.
                        if ("COMPLETED".equalsIgnoreCase(status) || "done".equals(status)) {
                            payListener.onPaySucceed(null, null);
                        } else {
                            Logger.d("xsolla exit failed.");
                            payListener.onPayFailed(null, status);
                        }
                    }
                    // Marked complete even without a listener, so onDestroy will not report a
                    // cancel.
                    payCompleted = true;
                    DialogStack.dismissTopAndShowNext(activity);
                } catch (Exception e) {
                    ErrorUtils.printExceptionInfo(e);
                }

            }
        });
    }

    @Override
    protected void onExitUrl(final String exitUrl) {
        // Parses on the main thread and hands the URI to handleResultUri, which posts once more
        // before reporting.
        CommonUtils.runOnMainThread(activity, new Runnable() {
            @Override
            public void run() {
                try {
                    Uri uri = Uri.parse(exitUrl);
                    handleResultUri(uri);
                } catch (Exception e) {
                    ErrorUtils.printExceptionInfo(e);
                }
            }
        });
    }

    @Override
    public boolean handleAlipayUrl(String url) {
        Logger.d("handle Alipay url ...");
        // The return value is whatever PayLauncher reports for the Alipay launch.
        return PayLauncher.launchAlipay(activity, Uri.parse(url), payListener);
    }

    @Override
    public void initData(Map<String, Object> params) {
        super.initData(params);
        // The keys must match what the caller put in the params; a value of the wrong type throws
        // ClassCastException here.
        url = (String) getDataParam("xsollaUrl");
        payListener = (OnPayListener) getDataParam("pay_listener");
        orderResult = (OrderResult) getDataParam("order_result");
        Logger.d("more pay:" + url);
    }
}
