/*
 * Runs an in-app purchase with no layout of its own. Each time it is shown, it stretches its
 * window to full screen, shows a progress indicator and posts the "data" OrderInfo to the order
 * endpoint. The returned OrderResult goes to Google billing through ThirdController, and this
 * dialog receives the outcome as OnPayListener. A completed purchase is reported at once, saved
 * locally as an encrypted record and posted to the notify endpoint. Each cancel or failure path
 * reports through Global.noticePayResult, -1 for a cancel and -2 for a failure, and then closes
 * the dialog with onToolBarBack.
 */
package com.ralsatec.global.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.WindowManager;

import com.ralsatec.global.OrderInfo;
import com.ralsatec.global.cache.CryptoUtils;
import com.ralsatec.global.cache.TrackDataBuilder;
import com.ralsatec.global.api.UrlConfig;
import com.ralsatec.global.domain.OrderResult;
import com.ralsatec.global.domain.Result;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.feedback.FeedbackManager;
import com.ralsatec.global.net.ResultCallback;
import com.ralsatec.global.third.ThirdChannel;
import com.ralsatec.global.third.ThirdController;
import com.ralsatec.global.third.domain.PayResult;
import com.ralsatec.global.third.interfaces.OnPayListener;
import com.ralsatec.global.ui.dialog.manger.BaseDialog;
import com.ralsatec.global.utils.ConfigUtil;
import com.ralsatec.global.utils.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * 支付流程弹窗（下单 + 调用内购）
 */
public class PayDialog extends BaseDialog implements OnPayListener, DialogInterface.OnCancelListener {

    public PayDialog(Activity activity) {
        super(activity);

    }

    @Override
    protected int getContentLayoutId() {
        // No content layout; initContent is empty too, so the window holds only what the progress
        // indicator draws.
        return 0;
    }

    @Override
    protected void initContent(Map<String, Object> params) {

    }

    @Override
    public void showAfter() {
        super.showAfter();

        // -1 is MATCH_PARENT, so the window covers the whole screen before the order request
        // starts; placeOrder runs on every call to showAfter.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = -1;
        params.height = -1;
        params.gravity = Gravity.CENTER;
        getWindow().setAttributes(params);
        placeOrder();
    }

    private void placeOrder(){
        // Passing this dialog as the cancel listener means dismissing the indicator ends the flow
        // in onCancel.
        showProgress(null, true, this);
        // Requires an OrderInfo under "data" and an active login result; if either is null, the
        // getter calls below throw NullPointerException.
        OrderInfo orderInfo = (OrderInfo) getDataParam("data");
        HashMap<String, Object> values = new HashMap<>();
        values.put("accessToken", Global.getInstance().getLoginResult().getAccessToken());

        values.put("goodsId", orderInfo.getGoodsId());
        values.put("customMsg", orderInfo.getCustomMsg());
        values.put("cpOrder", orderInfo.getCpOrder());
        values.put("roleId", orderInfo.getRoleId());
        values.put("serverId", orderInfo.getServerId());
        values.put("roleName", orderInfo.getRoleName());
        values.put("serverName", orderInfo.getServerName());
        values.put("callbackUrl", orderInfo.getCallbackUrl());

        // The request goes through TrackDataBuilder.track, and getResponseResultObject supplies
        // the empty OrderResult that the response fills.
        TrackDataBuilder.track(activity, UrlConfig.ApiEndpoint.PAY_ORDER.getFullUrl(), values,
                new ResultCallback<OrderResult>() {
                    @Override
                    public OrderResult getResponseResultObject() {
                        return new OrderResult();
                    }

                    @Override
                    public void onFailure(int statusCode, String errorMessage) {
                        Logger.d("PlaceOrder PayDialog onFailure statusCode=" + statusCode + ", err=" + errorMessage);
                        // Ordering failed before billing started, so the failure is reported with
                        // the server message and the dialog closes.
                        Global.getInstance().noticePayResult(-2, errorMessage);
                        onToolBarBack();
                    }

                    @Override
                    public void onSuccess(OrderResult data, boolean shouldCache) {
                        Logger.d("PlaceOrder onSuccess result=" + data.getGoodsId());
                        // Copies the server order number into the custom message field, so the
                        // object handed to billing carries it there.
                        data.setCustomMsg(data.getHgOrderNum());
                        ThirdController.payThird(activity, ThirdChannel.GOOGLE, data, PayDialog.this);
                    }
                });
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        Logger.d("ProgressDialog onCancel");
        // Cancelling the progress indicator counts as a user cancel; tracking is switched back on
        // before closing.
        Global.getInstance().noticePayResult(-1, null);
        TrackDataBuilder.setTrackingEnabled(activity, true);
        onToolBarBack();
    }

    @Override
    public void onPayCancel(ThirdChannel channel) {
        Global.getInstance().noticePayResult(-1, null);
        onToolBarBack();
    }

    @Override
    public void onPayFailed(ThirdChannel channel, String msg) {
        Global.getInstance().noticePayResult(-2, msg);
        onToolBarBack();
    }

    @Override
    public void onPaySucceed(ThirdChannel channel, PayResult payResult) {
        // The notify payload is taken field by field from the billing receipt, plus the server
        // order number and the order id.
        HashMap<String, Object> values = new HashMap<>();
        values.put("status", payResult.getStatus());
        values.put("signature", payResult.getSignature());
        values.put("data", payResult.getData());
        values.put("amount", payResult.getAmount());
        values.put("currency", payResult.getCurrency());
        values.put("hgOrderNum", payResult.getHgOrderNum());
        values.put("orderId", payResult.getOrderId());
        TrackDataBuilder.track(getActivity(), UrlConfig.ApiEndpoint.NOTIFY_ORDER.getFullUrl(), values, new ResultCallback<Result>() {
            @Override
            public Result getResponseResultObject() {
                return new Result();
            }

            @Override
            public void onFailure(int statusCode, String errorMessage) {
                Logger.d("", "NotifyOrder onFailure code=" + statusCode + ", err=" + errorMessage);
                Global.getInstance().noticePayResult(-2, errorMessage);
                onToolBarBack();
            }

            @Override
            public void onSuccess(Result data, boolean shouldCache) {
                Logger.d("", "NotifyOrder onSuccess code=" + data.getCode() + ", msg=" + data.getMsg());
                // Only this branch calls noticePaySuccess; it runs after the server has accepted
                // the receipt.
                Global.getInstance().noticePaySuccess(payResult.getHgOrderNum(), payResult.getAmount(),
                        payResult.getCurrency(), "", null, "");
                // Removes the preference stored under the raw order number.
                ConfigUtil.removeConfigFromSharedPreferences(activity, payResult.getHgOrderNum());

                // 标记游客登录类型支付状态
                if (Global.getInstance().getLoginResult().getLoginType() == ThirdChannel.TOURIST.getValueInt()) {
                    // Only for tourist logins, and only once: the first paid purchase sets isPoint
                    // and ispay to 1, and later purchases see isPoint == 1 and skip.
                    int isPoint = ConfigUtil.readConfigFromSharedPreferences(activity, "isPoint", 0);
                    if (isPoint == 0) {
                        ConfigUtil.writeConfig2SharedPreferences(activity, "isPoint", 1);
                        ConfigUtil.writeConfig2SharedPreferences(activity, "ispay", 1);
                    }
                }

                onToolBarBack();
            }
        });
        // Reported right after the notify request is started, without waiting for its callback, so
        // a later notify failure adds a second report of -2.
        Global.getInstance().noticePayResult(1, payResult.getHgOrderNum());
        // The record is written whatever the notify outcome; it needs the same "data" OrderInfo
        // used in placeOrder.
        saveOrderRecord((OrderInfo) getDataParam("data"), payResult);
    }

    /**
     * Builds the feedback JSON from the order and the receipt, encrypts and signs it with
     * FEEDBACK_KEY, and stores it under a key encoded from the order number.
     */
    private void saveOrderRecord(OrderInfo orderInfo, PayResult payResult) {
        String json = FeedbackManager.buildFeedbackJson(orderInfo, payResult);
        ConfigUtil.writeConfig2SharedPreferences(activity,
                FeedbackManager.encodeConfigKey(payResult.getHgOrderNum()),
                CryptoUtils.encryptWithSign(json, FeedbackManager.FEEDBACK_KEY));
    }


}
