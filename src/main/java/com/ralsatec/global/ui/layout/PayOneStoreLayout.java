/*
 * Starts a ONE Store purchase for an order passed in by an earlier step, then turns the store's
 * answer into the layout's shared success or failure reports. setParams has to run before
 * onDetach, because the launch reads orderResult from the "result" param and also uses the
 * inherited orderInfo. Each result callback first logs an analytics event. On success, the order
 * and the store feedback are also encrypted, signed and written to SharedPreferences under a key
 * built from the order number.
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

public class PayOneStoreLayout extends BaseLayout implements OnPayResultListener {


    /**
     * Null until setParams runs. onDetach and every callback dereference it.
     */
    private OrderResult orderResult;

    public PayOneStoreLayout(Activity activity) {
        super(activity);
    }

    @Override
    public void setParams(Map<String, Object> params) {
        super.setParams(params);
        Logger.d("PayOneStoreLayout...initData");
        orderResult = (OrderResult) getParam("result");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Logger.d("PayOneStoreLayout...showAfter");
        // The purchase starts here, after the base detach, not when the layout is shown.
        orderResult.setCustomMsg(orderResult.getHgOrderNum());
        orderResult.setGameUserId(orderInfo.getGameUserId());
        // True only when the promotion value is exactly 1. A value of 0, 2 or anything else gives
        // false.
        orderResult.setPromotionApplicable(orderInfo.getPromotionApplicable() == 1);
        // The forwarder wraps this layout, so the store's outcome comes back through the callbacks
        // below.
        ThirdController.payThird(activity, ThirdChannel.ONE_STORE, orderResult, new PayResultForwarder(activity, this));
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
        // Cancel is reported as -1 with no message, while onPayFailed uses -2 and passes the
        // store's error text.
        onPayFailure(-1, null);
    }

    @Override
    public void onPayContinue(ThirdChannel channel) {
        // Relaunches the purchase with the same orderResult and a new forwarder, and logs no
        // analytics event.
        ThirdController.payThird(activity, ThirdChannel.ONE_STORE, orderResult, new PayResultForwarder(activity, this));
    }

    @Override
    public void onPayFailed(ThirdChannel channel, String err) {
        DataAnalyzeUtils.thirdPayResult(activity,orderResult,orderInfo,channel.getTag(),"0",err);
        onPayFailure(-2, err);
    }

    @Override
    public void onPaySucceed(ThirdChannel channel, PayResult feedback) {
        DataAnalyzeUtils.thirdPayResult(activity,orderResult,orderInfo,channel.getTag(),"1","success");
        onPaymentSuccess(feedback.getHgOrderNum(), feedback.getAmount(), feedback.getCurrency(), "", orderResult,"OneStore");
        // Runs after onPaymentSuccess, so the success report goes out before the order data is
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
