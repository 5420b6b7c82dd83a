/*
 * Launches a RuStore payment for the order result from params and maps the store's outcome onto
 * the layout's shared success and failure paths. setParams must run first, because onDetach reads
 * orderResult and orderInfo to fill in the custom message, game user id and promotion flag before
 * starting the purchase. Every callback logs an analytics event first. A success also stores the
 * order and feedback in SharedPreferences as encrypted, signed JSON keyed by the order number.
 */
package com.ralsatec.global.ui.layout;

import android.app.Activity;

import com.ralsatec.global.OrderInfo;
import com.ralsatec.global.analyze.DataAnalyzeUtils;
import com.ralsatec.global.cache.CryptoUtils;
import com.ralsatec.global.domain.OrderResult;
import com.ralsatec.global.feedback.FeedbackManager;
import com.ralsatec.global.paycallback.PayResultForwarder;
import com.ralsatec.global.third.ThirdChannel;
import com.ralsatec.global.third.ThirdController;
import com.ralsatec.global.third.domain.PayResult;
import com.ralsatec.global.third.interfaces.OnPayResultListener;
import com.ralsatec.global.ui.layout.manager.BaseLayout;
import com.ralsatec.global.utils.ConfigUtil;
import com.ralsatec.global.utils.Logger;

import java.util.Map;

/**
 * RuStore 支付
 */
public class PayRuStoreLayout extends BaseLayout implements OnPayResultListener {


    /**
     * Null until setParams reads the "result" param. onDetach and every callback dereference it.
     */
    private OrderResult orderResult;

    public PayRuStoreLayout(Activity activity) {
        super(activity);
    }

    @Override
    public void setParams(Map<String, Object> params) {
        super.setParams(params);
        Logger.d("PayRuStoreLayout...initData");
        orderResult = (OrderResult) getParam("result");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Logger.d("PayRuStoreLayout...showAfter");
        orderResult.setCustomMsg(orderResult.getHgOrderNum());
        orderResult.setGameUserId(orderInfo.getGameUserId());
        // True only for a promotion value of exactly 1. Any other value gives false.
        orderResult.setPromotionApplicable(orderInfo.getPromotionApplicable() == 1);
        // This layout is wrapped by the forwarder, so the callbacks below receive the outcome.
        ThirdController.payThird(activity, ThirdChannel.RUSTORE_PAY, orderResult, new PayResultForwarder(activity, this));
    }

    @Override
    protected int getLayoutId() {
        return 0;
    }

    @Override
    protected void initViews() {

    }

    @Override
    public void onPayCancel(ThirdChannel channel) {
        DataAnalyzeUtils.thirdPayResult(activity,orderResult,orderInfo,channel.getTag(),"0","cancel");
        // Cancel is reported as -1 with no message. onPayFailed uses -2 with the store's error
        // text.
        onPayFailure(-1, null);
    }

    @Override
    public void onPayContinue(ThirdChannel channel) {
        // Relaunches the same order with a new forwarder and logs no analytics event.
        ThirdController.payThird(activity, ThirdChannel.RUSTORE_PAY, orderResult, new PayResultForwarder(activity, this));
    }

    @Override
    public void onPayFailed(ThirdChannel channel, String err) {
        DataAnalyzeUtils.thirdPayResult(activity,orderResult,orderInfo,channel.getTag(),"0",err);
        onPayFailure(-2, err);
    }

    @Override
    public void onPaySucceed(ThirdChannel channel, PayResult feedback) {
        DataAnalyzeUtils.thirdPayResult(activity,orderResult,orderInfo,channel.getTag(),"1","success");
        onPaymentSuccess(feedback.getHgOrderNum(), feedback.getAmount(), feedback.getCurrency(), "", orderResult,"RuStore");
        // Called after onPaymentSuccess, so the success report goes out before the order is
        // stored.
        saveOrder(orderInfo, feedback);
    }

    //保存补单相关信息
    private void saveOrder(OrderInfo order, PayResult feedback) {

        String content = FeedbackManager.buildFeedbackJson(order, feedback);

        // The stored value is the encrypted, signed form of the JSON, not the JSON itself.
        content = CryptoUtils.encryptWithSign(content, FeedbackManager.FEEDBACK_KEY);
        ConfigUtil.writeConfig2SharedPreferences(activity, FeedbackManager.encodeConfigKey(
                feedback.getHgOrderNum()), content);
    }

}
