/*
 * Starts a More-channel payment with no view of its own, choosing how to open the order URL from
 * its prefix. An empty URL fails at once. URLs starting with globalultra or an Alipay scheme open
 * outside the page through PayLauncher and arm pendingOrderCheck. Any other URL opens
 * MorePayWebDialog with this class as its listener. When the page resumes with the flag armed, the
 * flag is cleared and CommonUtils.checkOrderStatus decides success or failure, and each outcome is
 * reported under the MORE tag.
 */
package com.ralsatec.global.ui.layout;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import com.ralsatec.global.analyze.DataAnalyzeUtils;
import com.ralsatec.global.cache.PayLauncher;
import com.ralsatec.global.domain.OrderResult;
import com.ralsatec.global.listener.IStatusListener;
import com.ralsatec.global.pay.PayChannelType;
import com.ralsatec.global.third.ThirdChannel;
import com.ralsatec.global.third.domain.PayResult;
import com.ralsatec.global.third.interfaces.OnPayListener;
import com.ralsatec.global.ui.dialog.MorePayWebDialog;
import com.ralsatec.global.ui.dialog.manger.DialogStack;
import com.ralsatec.global.ui.layout.manager.BaseLayout;
import com.ralsatec.global.utils.CommonUtils;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * More支付显示界面
 */
public class PayMoreLayout extends BaseLayout implements OnPayListener {

    private OrderResult orderResult;
    /**
     * Set when the payment opens in another app, so the next onResume knows to check the order
     * status.
     */
    private final AtomicBoolean pendingOrderCheck = new AtomicBoolean(false);

    public PayMoreLayout(Activity activity) {
        super(activity);
    }

    @Override
    protected int getLayoutId() {
        return 0;
    }

    @Override
    protected void initViews() {

    }

    @Override
    public void setParams(Map<String, Object> data) {
        super.setParams(data);
        this.orderResult = this.<OrderResult>getParam("result");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears any flag left from an earlier attach before a path is chosen.
        pendingOrderCheck.compareAndSet(true, false);
        String url = orderResult.getOrderUrl();
        if (TextUtils.isEmpty(url)) {
            onPayFailure(-2, "url..is..null");
        } else if (url.startsWith("globalultra")) {
            pendingOrderCheck.compareAndSet(false, true);
            PayLauncher.launchOspPay(activity, Uri.parse(url), this);
        } else if (url.startsWith("alipays://") || url.startsWith("alipay://")) {
            pendingOrderCheck.compareAndSet(false, true);
            PayLauncher.launchAlipay(activity, Uri.parse(url), this);
        } else {
            // The dialog receives this layout as pay_listener along with the URL and the order, so
            // its results come back through the OnPayListener methods here.
            DialogStack.ParamBuilder<String, Object> params = DialogStack.createParams()
                    .add("pay_listener", this)
                    .add("key_overlay", true)
                    .add("xsollaUrl", orderResult.getOrderUrl())
                    .add("order_result", orderResult);
            DialogStack.showDialogWithData(activity, MorePayWebDialog.class, params);
        }
    }

    @Override
    public void onPayCancel(ThirdChannel channelTag) {
        DataAnalyzeUtils.thirdPayResult(activity, orderResult, orderInfo,
                PayChannelType.MORE.getTag(), "0", "cancel");
        onPayFailure(-1, null);
    }

    @Override
    public void onPayFailed(ThirdChannel channelTag, String msg) {
        DataAnalyzeUtils.thirdPayResult(activity, orderResult, orderInfo,
                PayChannelType.MORE.getTag(), "0", msg);
        onPayFailure(-2, msg);
    }

    @Override
    public void onPaySucceed(ThirdChannel channelTag, PayResult payResult) {
        DataAnalyzeUtils.thirdPayResult(activity, orderResult, orderInfo,
                PayChannelType.MORE.getTag(), "1", "success");
        // Amount and currency come from the order result, and the passed payResult is not read.
        onPaymentSuccess(orderResult.getHgOrderNum(), orderResult.getAmount(),
                orderResult.getCurrency(), "", orderResult, "More");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the first resume after an outside launch queries. The flag is cleared before the
        // query, so a later resume does not repeat it.
        if (pendingOrderCheck.get()) {
            pendingOrderCheck.compareAndSet(true, false);
            queryOrderStatus();
        }
    }

    private void queryOrderStatus() {
        showDefaultLoading();
        // Both outcomes close loading first. A failure message becomes a -2 failure, and success
        // reports the order's own amount and currency.
        CommonUtils.checkOrderStatus(activity, orderResult, new IStatusListener() {
            @Override
            public void onFailed(String msg) {
                dismissDialog();
                DataAnalyzeUtils.thirdPayResult(activity, orderResult, orderInfo,
                        PayChannelType.MORE.getTag(), "0", msg);
                onPayFailure(-2, msg);
            }

            @Override
            public void onSuccess() {
                dismissDialog();
                DataAnalyzeUtils.thirdPayResult(activity, orderResult, orderInfo,
                        PayChannelType.MORE.getTag(), "1", "success");
                onPaymentSuccess(orderResult.getHgOrderNum(), orderResult.getAmount(),
                        orderResult.getCurrency(), "", orderResult, "More");
            }
        });
    }
}
