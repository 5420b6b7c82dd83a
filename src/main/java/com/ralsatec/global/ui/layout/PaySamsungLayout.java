/*
 * Starts a Samsung store payment for the order result passed in params and forwards the result to
 * the layout's shared handlers. setParams must run before onDetach, which copies the order number,
 * game user id and promotion flag onto orderResult and then launches the purchase. Each callback
 * logs an analytics event with "1" for success or "0" otherwise. Unlike some other store layouts,
 * a success here writes nothing to SharedPreferences.
 */
package com.ralsatec.global.ui.layout;

import android.app.Activity;

import com.ralsatec.global.analyze.DataAnalyzeUtils;
import com.ralsatec.global.domain.OrderResult;
import com.ralsatec.global.paycallback.PayResultForwarder;
import com.ralsatec.global.third.ThirdChannel;
import com.ralsatec.global.third.ThirdController;
import com.ralsatec.global.third.domain.PayResult;
import com.ralsatec.global.third.interfaces.OnPayResultListener;
import com.ralsatec.global.ui.layout.manager.BaseLayout;
import com.ralsatec.global.utils.Logger;

import java.util.Map;

/**
 * 三星商店支付
 */
public class PaySamsungLayout extends BaseLayout implements OnPayResultListener {


    /**
     * Null until setParams reads the "result" param. The launch and every callback dereference it.
     */
    private OrderResult orderResult;

    public PaySamsungLayout(Activity activity) {
        super(activity);
    }

    @Override
    public void setParams(Map<String, Object> params) {
        super.setParams(params);
        Logger.d("PayRuStoreLayout...initData");
        orderResult = (OrderResult) getParam("result");
    }

    @Override
    protected int getLayoutId() {
        return 0;
    }

    @Override
    protected void initViews() {

    }

    @Override
    public void onDetach() {
        super.onDetach();
        Logger.d("PayRuStoreLayout...showAfter");
        orderResult.setCustomMsg(orderResult.getHgOrderNum());
        orderResult.setGameUserId(orderInfo.getGameUserId());
        // True only when the promotion value equals 1.
        orderResult.setPromotionApplicable(orderInfo.getPromotionApplicable() == 1);
        // The forwarder wraps this layout, so the store's outcome returns through the callbacks
        // below.
        ThirdController.payThird(activity, ThirdChannel.SAMSUNG_PAY, orderResult, new PayResultForwarder(activity, this));
    }

    @Override
    protected int getToolbarLayoutId() {
        return 0;
    }

    @Override
    public void onPayCancel(ThirdChannel channel) {
        DataAnalyzeUtils.thirdPayResult(activity,orderResult,orderInfo,channel.getTag(),"0","cancel");
        // A cancel becomes -1 with no message, while a failure becomes -2 carrying the error text.
        onPayFailure(-1, null);
    }

    @Override
    public void onPayContinue(ThirdChannel channel) {
        // Relaunches the same order with a new forwarder and logs no analytics event.
        ThirdController.payThird(activity, ThirdChannel.SAMSUNG_PAY, orderResult, new PayResultForwarder(activity, this));
    }

    @Override
    public void onPayFailed(ThirdChannel channel, String err) {
        DataAnalyzeUtils.thirdPayResult(activity,orderResult,orderInfo,channel.getTag(),"0",err);
        onPayFailure(-2, err);
    }


    @Override
    public void onPaySucceed(ThirdChannel channel, PayResult feedback) {
        DataAnalyzeUtils.thirdPayResult(activity,orderResult,orderInfo,channel.getTag(),"1","success");
        // Only the success report is made here; no order data is stored.
        onPaymentSuccess(feedback.getHgOrderNum(), feedback.getAmount(), feedback.getCurrency(), "", orderResult,"Samsung");
    }

}
