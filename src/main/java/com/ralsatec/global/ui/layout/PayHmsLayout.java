/*
 * Runs an HMS purchase from a screen with no views, and on success confirms the order with the
 * server before completing. setParams stores the order result and onDetach starts the payment. On
 * success, the status, signature, data, amount, currency and order number are posted to the notify
 * endpoint while a loading dialog shows. In the same pass, Global is sent result 1 and an
 * encrypted feedback record is saved, without waiting for the reply. The server reply decides
 * between success, including a one-time tourist branch, and failure code -2. Failure and cancel
 * report -2 and -1 directly, with no dialog.
 */
package com.ralsatec.global.ui.layout;

import android.app.Activity;

import com.ralsatec.global.OrderInfo;
import com.ralsatec.global.analyze.DataAnalyzeUtils;
import com.ralsatec.global.api.UrlConfig;
import com.ralsatec.global.cache.CryptoUtils;
import com.ralsatec.global.cache.TrackDataBuilder;
import com.ralsatec.global.domain.OrderResult;
import com.ralsatec.global.domain.Result;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.feedback.FeedbackManager;
import com.ralsatec.global.net.ResultCallback;
import com.ralsatec.global.paycallback.PayResultForwarder;
import com.ralsatec.global.third.ThirdChannel;
import com.ralsatec.global.third.ThirdController;
import com.ralsatec.global.third.domain.PayResult;
import com.ralsatec.global.third.interfaces.OnPayResultListener;
import com.ralsatec.global.ui.layout.manager.BaseLayout;
import com.ralsatec.global.utils.ConfigUtil;
import com.ralsatec.global.utils.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * 华为支付的逻辑类，
 *
 */
public class PayHmsLayout extends BaseLayout implements OnPayResultListener {

    private OrderResult orderResult; // 接口一返回的参数

    public PayHmsLayout(Activity ctx) {
        super(ctx);
    }

    // 适配自动填充参数
    @Override
    public void setParams(Map<String, Object> params) {
        super.setParams(params);
        // 获取接口一返回的参数
        Logger.d("PayHmsLayout...initData");
        // Must run before onDetach, which dereferences orderResult.
        orderResult = (OrderResult) getParam("result");
    }

    // 显示在界面上之后调用，这个界面只是一个没有任何UI部件的空界面，在这里发起支付
    @Override
    public void onDetach() {
        super.onDetach();
        Logger.d("PayHmsLayout...showAfter");
        orderResult.setCustomMsg(orderResult.getHgOrderNum());
        // The forwarder routes the HMS outcome back to the callbacks below.
        ThirdController.payThird(activity, ThirdChannel.HMS, orderResult, new PayResultForwarder(activity, this));
    }

    @Override
    protected int getLayoutId() {
        return 0;
    }

    @Override
    protected void initViews() {
    }

    @Override
    protected int getToolbarLayoutId() {
        return 0;
    }

    /**
     * 华为支付成功回调,做具体的充值逻辑
     */
    @Override
    public void onPaySucceed(ThirdChannel payThird, PayResult payResult) {
        // 埋点
        DataAnalyzeUtils.thirdPayResult(activity, orderResult, orderInfo, "HMS Pay", "1", "success");
        Logger.d("PayHmsLayout...onPaySucceed");

        // These six fields are what the notify request sends to the server so it can check the
        // purchase.
        Map<String, Object> paras = new HashMap<String, Object>();
        paras.put("status", payResult.getStatus());
        paras.put("signature", payResult.getSignature());
        paras.put("data", payResult.getData());
        paras.put("amount", payResult.getAmount());
        paras.put("currency", payResult.getCurrency());
        paras.put("hgOrderNum", payResult.getHgOrderNum());
        // The loading dialog is shown before the request; each branch of the callback calls
        // dismissDialog first.
        showDefaultLoading();
        TrackDataBuilder.track(activity, UrlConfig.ApiEndpoint.NOTIFY_HMS_ORDER.getFullUrl(), paras, new ResultCallback<Result>() {

            @Override
            public Result getResponseResultObject() {
                return new Result();
            }

            @Override
            public void onSuccess(Result result, boolean fromCache) {
                Logger.d("", "NotifyOrder onSuccess code=" + result.getCode() + ", msg=" + result.getMsg());
                dismissDialog();
                // Code 0 means the server accepted the order. Any other code, for example 1, falls
                // through to onPayFailure(-2) with the server's message.
                if (result.getCode() == 0) {
                    // Removes the preference stored under the raw order number once the server has
                    // confirmed the order.
                    ConfigUtil.removeConfigFromSharedPreferences(activity, payResult.getHgOrderNum());
                    // Tourist logins get a one-time path: the first confirmed payment goes to
                    // Global.noticePaySuccess instead of onPaymentSuccess.
                    if (Global.getInstance().getLoginResult().getLoginType() == ThirdChannel.TOURIST.getValueInt()) {
                        // "isPoint" reads 0 when never written. After the first tourist payment it
                        // is set to 1, so every later tourist payment takes the onPaymentSuccess
                        // branch.
                        if (ConfigUtil.readConfigFromSharedPreferences(activity, "isPoint", 0) == 0) {
                            Global.getInstance().noticePaySuccess(payResult.getHgOrderNum(), payResult.getAmount(), payResult.getCurrency(), "", orderResult, "HMS");
                            ConfigUtil.writeConfig2SharedPreferences(activity, "isPoint", 1);
                            ConfigUtil.writeConfig2SharedPreferences(activity, "ispay", 1);
                        } else {
                            onPaymentSuccess(payResult.getHgOrderNum(),
                                    payResult.getAmount(), payResult.getCurrency(), "",
                                    orderResult, "HMS");
                        }
                    } else {
                        onPaymentSuccess(payResult.getHgOrderNum(),
                                payResult.getAmount(), payResult.getCurrency(), "",
                                orderResult, "HMS");
                    }
                } else {
                    onPayFailure(-2, result.getMsg());
                }
            }

            @Override
            public void onFailure(int code, String msg) {
                Logger.d("", "NotifyOrder onFailure code=" + code + ", err=" + msg);
                dismissDialog();
                // A transport failure is treated like a server rejection: dismiss the dialog, then
                // report -2 with the error text.
                onPayFailure(-2, msg);
            }
        });
        // 把结果发送到Global里面，统一处理
        Global.getInstance().noticePayResult(1, payResult.getHgOrderNum());
        // 本地保存订单记录
        saveOrderRecord(orderInfo, payResult);
    }
    /**
     * 华为支付失败回调
     */
    @Override
    public void onPayFailed(ThirdChannel payThird, String err) {
        // 埋点
        DataAnalyzeUtils.thirdPayResult(activity, orderResult, orderInfo, "HMS Pay", "0", err);

        // Unlike the Google layout, failure is reported at once with no help dialog and no failure
        // counter.
        onPayFailure(-2, err);
    }
    /**
     * 支付取消走失败的逻辑，返回码为-1，不走服务器
     */
    @Override
    public void onPayCancel(ThirdChannel payThird) {
        // 埋点
        DataAnalyzeUtils.thirdPayResult(activity, orderResult, orderInfo, "HMS Pay", "0", "cancel");
        // Cancel never contacts the server. Code -1 with a null message lets the caller tell it
        // apart from a -2 failure.
        onPayFailure(-1, null);
    }

    @Override
    public void onPayContinue(ThirdChannel payThird) {
        // Starts the HMS payment again with the same order and a new forwarder.
        ThirdController.payThird(activity, ThirdChannel.HMS, orderResult, new PayResultForwarder(activity, this));
    }

    /**
     * 获取订单信息，保存到本地
     *
     * @param orderInfo 订单信息
     * @param result    支付结果
     */
    private void saveOrderRecord(OrderInfo orderInfo, PayResult result) {
        // Same storage as the Google layout: the JSON is signed and encrypted with FEEDBACK_KEY,
        // under a key built from the order number.
        String json = FeedbackManager.buildFeedbackJson(orderInfo, result);
        String key = FeedbackManager.encodeConfigKey(result.getHgOrderNum());
        ConfigUtil.writeConfig2SharedPreferences(activity, key,
                CryptoUtils.encryptWithSign(json, FeedbackManager.FEEDBACK_KEY));
    }
}
