/*
 * Runs an MTS payment with no view of its own: the layout id is 0 and initViews is empty.
 * setParams takes the server order under "result". onDetach fills in the order number as the
 * custom message, the game user id and the promotion flag, then starts the third-party pay, with
 * PayResultForwarder passing results back to this class. Cancel fails with -1 and failure with -2
 * and its message. Continue restarts the same payment, and success reports the result and stores
 * encrypted feedback for the order.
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

public class PayMTSLayout extends BaseLayout implements OnPayResultListener {

    private OrderResult orderResult;

    public PayMTSLayout(Activity activity) {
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
        Logger.d("PayOneStoreLayout...initData");
        this.orderResult = getParam("result");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Logger.d("PayOneStoreLayout...showAfter");
        // orderResult must have been set through setParams, since it is used here without a null
        // check.
        orderResult.setCustomMsg(orderResult.getHgOrderNum());
        orderResult.setGameUserId(orderInfo.getGameUserId());
        // Only a promotion value of 1 counts as applicable. Any other value gives false.
        orderResult.setPromotionApplicable(orderInfo.getPromotionApplicable() == 1);
        ThirdController.payThird(activity,
                ThirdChannel.MTS_PAY, orderResult, new PayResultForwarder(activity, this));
    }

    @Override
    public void onPayCancel(ThirdChannel channelTag) {
        DataAnalyzeUtils.thirdPayResult(activity, orderResult, orderInfo,
                channelTag.getTag(), "0", "cancel");
        onPayFailure(-1, null);
    }

    @Override
    public void onPayContinue(ThirdChannel channelTag) {
        // Starts the same MTS payment again, with a new forwarder and the order already filled in
        // onDetach.
        ThirdController.payThird(activity,
                ThirdChannel.MTS_PAY, orderResult, new PayResultForwarder(activity, this));
    }

    @Override
    public void onPayFailed(ThirdChannel channelTag, String msg) {
        DataAnalyzeUtils.thirdPayResult(activity, orderResult, orderInfo,
                channelTag.getTag(), "0", msg);
        onPayFailure(-2, msg);
    }

    @Override
    public void onPaySucceed(ThirdChannel channelTag, PayResult payResult) {
        DataAnalyzeUtils.thirdPayResult(activity, orderResult, orderInfo,
                channelTag.getTag(), "1", "success");
        // Amount and currency come from the channel's pay result, not from the order.
        onPaymentSuccess(payResult.getHgOrderNum(), payResult.getAmount(), payResult.getCurrency(),
                "", orderResult, "MTS");
        // 保存本地反馈信息
        saveOrderToPreferences(orderInfo, payResult);
    }

    /**
     * Stores the feedback JSON, signed and encrypted with the feedback key, under a key derived
     * from the order number, so each order gets its own entry.
     */
    private void saveOrderToPreferences(OrderInfo orderInfo, PayResult payResult) {
        // 写入SharedPreferences{key: order_num, content: 加密后的json}
        String orderNum = payResult.getHgOrderNum();
        String json = FeedbackManager.buildFeedbackJson(orderInfo, payResult);
        String encryptLauncherPayInfo = CryptoUtils.encryptWithSign(json,
                FeedbackManager.FEEDBACK_KEY);
        ConfigUtil.writeConfig2SharedPreferences(activity, FeedbackManager.encodeConfigKey(orderNum),
                encryptLauncherPayInfo);
    }
}
