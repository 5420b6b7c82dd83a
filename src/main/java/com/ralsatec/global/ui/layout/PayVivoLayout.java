/*
 * Starts a vivo payment for the order result passed in params and handles the channel's outcome.
 * setParams must run before onDetach, which sets the custom message and launches the payment
 * through a forwarder that calls back here. On success, the order number always goes to Global's
 * noticePayResult first. Then a tourist login with no "isPoint" flag stored is announced directly
 * through Global, and both flags are written. Every other case goes through onPaymentSuccess, and
 * no order data is saved for later recovery.
 */
package com.ralsatec.global.ui.layout;

import android.app.Activity;

import com.ralsatec.global.analyze.DataAnalyzeUtils;
import com.ralsatec.global.domain.OrderResult;
import com.ralsatec.global.global.Global;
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
 * 调起vivo支付页面
 */
public class PayVivoLayout extends BaseLayout implements OnPayResultListener {

    /**
     * Null until setParams reads the "result" param.
     */
    private OrderResult orderResult;

    public PayVivoLayout(Activity activity) {
        super(activity);
    }

    @Override
    public void setParams(Map<String, Object> params) {
        super.setParams(params);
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
        // Only the custom message is set before launch; the game user id and promotion flag are
        // left unchanged.
        orderResult.setCustomMsg(orderResult.getHgOrderNum());
        ThirdController.payThird(activity, ThirdChannel.VIVO, orderResult, new PayResultForwarder(activity, this));
    }

    @Override
    protected int getToolbarLayoutId() {
        return 0;
    }

    @Override
    public void onPayCancel(ThirdChannel channel) {
        DataAnalyzeUtils.thirdPayResult(activity,orderResult,orderInfo,channel.getTag(),"0","cancel");
        Logger.d("hgsdk", "PayVivoLayout onPayCancel");
        // Cancel maps to -1 with a null message, while a failure maps to -2 with the error text.
        onPayFailure(-1, null);
    }

    @Override
    public void onPayContinue(ThirdChannel channel) {
        // Relaunches the same order with a fresh forwarder and logs no analytics event.
        ThirdController.payThird(activity, ThirdChannel.VIVO, orderResult, new PayResultForwarder(activity, this));
    }

    @Override
    public void onPayFailed(ThirdChannel channel, String err) {
        DataAnalyzeUtils.thirdPayResult(activity,orderResult,orderInfo,channel.getTag(),"0",err);
        Logger.d("hgsdk", "PayVivoLayout onPayFailed err:" + err);
        onPayFailure(-2, err);
    }


    @Override
    public void onPaySucceed(ThirdChannel channel, PayResult feedback) {
        DataAnalyzeUtils.thirdPayResult(activity,orderResult,orderInfo,channel.getTag(),"1","success");
        Logger.d("hgsdk", "PayVivoLayout onPaySucceed feedback.getHgOrderNum():" + feedback.getHgOrderNum());

        // Runs on every success, before the branch below decides how the success is announced.
        Global.getInstance().noticePayResult(1,feedback.getHgOrderNum());

        // Example: a tourist with "isPoint" unread gets the default 0, takes the first branch and
        // stores 1. The next tourist purchase reads 1 and uses onPaymentSuccess. Non-tourist
        // logins always take the else branch.
        if (Global.getInstance().getLoginResult().getLoginType() == ThirdChannel.TOURIST.getValueInt()
                && ConfigUtil.readConfigFromSharedPreferences(activity, "isPoint", 0) == 0) {
            Global.getInstance().noticePaySuccess(feedback.getHgOrderNum(), feedback.getAmount(), feedback.getCurrency(), "", orderResult, "VIVO");
            // Written after the notice, so only the first qualifying success takes the direct
            // route.
            ConfigUtil.writeConfig2SharedPreferences(activity, "isPoint", 1);
            ConfigUtil.writeConfig2SharedPreferences(activity, "ispay", 1);
        } else {
            onPaymentSuccess(feedback.getHgOrderNum(), feedback.getAmount(), feedback.getCurrency(), "", orderResult, "VIVO");
        }
    }

}
