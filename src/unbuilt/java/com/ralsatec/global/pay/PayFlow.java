package com.ralsatec.global.pay;

import android.app.Activity;
import android.text.TextUtils;

import com.ralsatec.global.OrderInfo;
import com.ralsatec.global.analyze.DataAnalyzeUtils;
import com.ralsatec.global.api.UrlConfig;
import com.ralsatec.global.cache.TrackDataBuilder;
import com.ralsatec.global.domain.MyCardResult;
import com.ralsatec.global.domain.OrderResult;
import com.ralsatec.global.domain.Result;
import com.ralsatec.global.net.ResultCallback;
import com.ralsatec.global.ui.layout.PayAptoideLayout;
import com.ralsatec.global.ui.layout.PayBazaarLayout;
import com.ralsatec.global.ui.layout.PayGoogleLayout;
import com.ralsatec.global.ui.layout.PayHmsLayout;
import com.ralsatec.global.ui.layout.PayMTSLayout;
import com.ralsatec.global.ui.layout.PayMoreLayout;
import com.ralsatec.global.ui.layout.PayOneStoreLayout;
import com.ralsatec.global.ui.layout.PayOppoLayout;
import com.ralsatec.global.ui.layout.PayRuStoreLayout;
import com.ralsatec.global.ui.layout.PaySamsungLayout;
import com.ralsatec.global.ui.layout.PayTapTapLayout;
import com.ralsatec.global.ui.layout.PayVivoLayout;
import com.ralsatec.global.ui.layout.PayWebLayout;
import com.ralsatec.global.ui.layout.manager.ActivityPageStack;
import com.ralsatec.global.utils.Logger;

import java.util.HashMap;

/**
 * Places an order with the server for the chosen channel, then opens that channel's payment page.
 * Every outcome reaches the caller through PayResultCallback.
 */
public class PayFlow {
    /**
     * code is 0 when the order was placed and the payment page opened, and -2 on any failure.
     * orderCode is 0 on success; otherwise it holds the status or server code, or -1 for local
     * errors.
     */
    public interface PayResultCallback {
        void onResult(int code, String msg, int orderCode);
    }

    /**
     * The endpoint, the result class and the casts below all depend on the channel. A new channel
     * must be added to PayHelper.getOrderType, PayHelper.getResultClass and the switches here
     * together.
     */
    public static void tryOrder(final Activity activity, final PayItem payItem, final OrderInfo info, final PayResultCallback callback) {
        // 通过PayType获取对应接口的name和url
        UrlConfig.ApiEndpoint api = PayHelper.getOrderType(payItem.getChannel());
        // 通过PayType获取对应的订单类-MyCardResult或OrderResult
        Class<? extends Result> resultClass = PayHelper.getResultClass(payItem.getChannel());
        // 发送下单请求参数
        HashMap<String, Object> params = PayHelper.buildOrderParams(payItem, info);
        // Order statistics are recorded before the request, so they count attempts even when the
        // request fails. resultClass needs a public no-arg constructor; if it has none, the catch
        // blocks report -1.
        try {
            // 订单信息统计
            DataAnalyzeUtils.getOrderInfo(activity, null, info, payItem.getChannel().getTypeName());
            // 实例化对象
            final Result response = resultClass.newInstance();
            // 发送下单请求
            TrackDataBuilder.track(activity, api.getFullUrl(), params, new ResultCallback<Result>() {
                // onFailure reads this same instance again, so its code and message there are
                // whatever was written into this object.
                @Override
                public Result getResponseResultObject() {
                    return response;
                }

                @Override
                public void onFailure(int statusCode, String errorMsg) {
                    // errorMessage may be replaced by the server's message for the log and the
                    // caller. The analytics record below still gets the original errorMsg.
                    String errorMessage = errorMsg;
                    // 服务端返回该错误码时使用其自带的提示信息
                    if (response.getCode() == 142000001 && !TextUtils.isEmpty(response.getMsg())) {
                        errorMessage = response.getMsg();
                    }
                    // This case list must match the channels for which PayHelper.getResultClass
                    // returns MyCardResult. Every other channel's object is cast to OrderResult.
                    switch (payItem.getPayItem().getChannel()) {
                        case MYCARD:
                        case MYCARDBILLING_ZH839:
                        case MYCARDBILLING_SNDH:
                        case MYCARDBILLING_TGD:
                        case MYCARDBILLING_YT:
                        case MYCARDBILLING_WB:
                        case MYCARDBILLING_YC:
                        case MYCARDPOINT:
                        case MYCARDINGAME:
                            // "0" marks a failed order in the statistics; onSuccess passes "1".
                            DataAnalyzeUtils.generateOrderResult(activity, (MyCardResult) response, info, payItem.getChannel().getTypeName(), "0", errorMsg);
                            break;
                        default:
                            DataAnalyzeUtils.generateOrderResult(activity, (OrderResult) response, info, payItem.getChannel().getTypeName(), "0", errorMsg);
                    }

                    Logger.d("tryOrder onFailure statusCode=" + statusCode + ", err=" + errorMessage);
                    notifyOrderFail(activity, statusCode, errorMessage, callback);
                }

                // This statistics entry is written as success before notifyOrderSuccess checks the
                // server code.
                @Override
                public void onSuccess(Result result, boolean isOrderParamError) {
                    switch (payItem.getPayItem().getChannel()) {
                        case MYCARD:
                        case MYCARDBILLING_ZH839:
                        case MYCARDBILLING_SNDH:
                        case MYCARDBILLING_TGD:
                        case MYCARDBILLING_YT:
                        case MYCARDBILLING_WB:
                        case MYCARDBILLING_YC:
                        case MYCARDPOINT:
                        case MYCARDINGAME:
                            DataAnalyzeUtils.generateOrderResult(activity, (MyCardResult) result, info, payItem.getChannel().getTypeName(), "1", "success");
                            break;
                        default:
                            // 订单结果统计统计
                            DataAnalyzeUtils.generateOrderResult(activity, (OrderResult) result, info, payItem.getChannel().getTypeName(), "1", "success");
                            break;
                    }
                    notifyOrderSuccess(activity, payItem, info, callback, result);
                }
            });
        } catch (InstantiationException e) {
            // Reflection failures are reported like server failures, with status code -1.
            e.printStackTrace();
            notifyOrderFail(activity, -1, e.getMessage(), callback);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            notifyOrderFail(activity, -1, e.getMessage(), callback);
        }
    }

    // 下单成功: 跳转本地支付
    private static void notifyOrderSuccess(Activity activity, PayItem payItem, OrderInfo info, PayResultCallback callback, Result result) {
        Logger.d("notifyOrderSuccess");
        // A null result or a nonzero server code still counts as a failed order. The caller gets
        // the server code (or -1 for null) and its message.
        if (result == null || result.getCode() != 0) {
            Logger.d("notifyOrderSuccess result == null || result.getCode() != 0");
            notifyOrderFail(activity, result == null ? -1 : result.getCode(), (result == null ? null : result.getMsg()), callback);
            return;
        }
        PayChannelType type = payItem.getChannel();
        // This is recorded before the channel switch, so an unsupported channel still logs a
        // third-party pay call.
        DataAnalyzeUtils.callThirdPay(activity, type.getTypeName());
        // 调用支付
        switch (type) {
            case MYCARD:
            case MYCARDBILLING_ZH839:
            case MYCARDBILLING_SNDH:
            case MYCARDBILLING_TGD:
            case MYCARDBILLING_YT:
            case MYCARDBILLING_WB:
            case MYCARDBILLING_YC:
            case MYCARDPOINT:
            case MYCARDINGAME:
                // MyCard orders open a web page with the order URL and the success and failure
                // callback URLs taken from the order result.
                MyCardResult mycardResult = (MyCardResult) result;
                ActivityPageStack.openPage(activity, PayWebLayout.class, ActivityPageStack.newParams().with("data", info).with("url", mycardResult.getOrderUrl()).with("url_guard", mycardResult.getCallbackUrl()).with("url_failed", mycardResult.getFailedCallbackUrl()).with("hgOrderNum", mycardResult.getHgOrderNum()).with("amount", Double.valueOf(mycardResult.getAmount())).with("currency", mycardResult.getCurrency()).with("goodsId", mycardResult.getGoodsId()), true);
                break;
            case GOOGLE_PLAY:
                Logger.d("notifyOrderSuccess...GOOGLE_PLAY");
                ActivityPageStack.openPage(activity, PayGoogleLayout.class, ActivityPageStack.newParams().with("data", info).with("result", (OrderResult) result), true);
                break;
            case HMS:
                Logger.d("notifyOrderSuccess...HMS");
                ActivityPageStack.openPage(activity, PayHmsLayout.class, ActivityPageStack.newParams().with("data", info).with("result", (OrderResult) result), true);
                break;
            case VIVO:
                Logger.d("notifyOrderSuccess...VIVO");
                ActivityPageStack.openPage(activity, PayVivoLayout.class, ActivityPageStack.newParams().with("data", info).with("result", (OrderResult) result), true);
                break;
            case OPPO:
                Logger.d("notifyOrderSuccess...OPPO");
                ActivityPageStack.openPage(activity, PayOppoLayout.class, ActivityPageStack.newParams().with("data", info).with("result", (OrderResult) result), true);
                break;
            case ONE_STORE:
                Logger.d("notifyOrderSuccess...ONE_STORE");
                ActivityPageStack.openPage(activity, PayOneStoreLayout.class, ActivityPageStack.newParams().with("data", info).with("result", (OrderResult) result), true);
                break;
            case BAZAAR:
                ActivityPageStack.openPage(activity, PayBazaarLayout.class, ActivityPageStack.newParams().with("data", info).with("result", (OrderResult) result), true);
                break;
            case MTS_PAY:
                ActivityPageStack.openPage(activity, PayMTSLayout.class, ActivityPageStack.newParams().with("data", info).with("result", (OrderResult) result), true);
                break;
            case TAPTAP_PAY:
                ActivityPageStack.openPage(activity, PayTapTapLayout.class, ActivityPageStack.newParams().with("data", info).with("result", (OrderResult) result), true);
                break;
            case RUSTORE_PAY:
                ActivityPageStack.openPage(activity, PayRuStoreLayout.class, ActivityPageStack.newParams().with("data", info).with("result", (OrderResult) result), true);
                break;
            case SAMSUNG_PAY:
                ActivityPageStack.openPage(activity, PaySamsungLayout.class, ActivityPageStack.newParams().with("data", info).with("result", (OrderResult) result), true);
                break;
            case APTOIDE_PAY:
                ActivityPageStack.openPage(activity, PayAptoideLayout.class, ActivityPageStack.newParams().with("data", info).with("result", (OrderResult) result), true);
                break;
            // WEB_PAY and MORE share one page, just as they share the PAY_MORE endpoint.
            case WEB_PAY:
            case MORE:
                ActivityPageStack.openPage(activity, PayMoreLayout.class, ActivityPageStack.newParams().with("data", info).with("result", (OrderResult) result), true);
                break;
            default:
                // Returns before the pay statistics and the success callback, so the caller sees
                // only this failure.
                notifyOrderFail(activity, -1, "Unsupport pay channel!", callback);
                return;
        }

        // 支付请求统计
        try {
            // Exceptions from the statistics are printed and swallowed so that the success
            // callback below still runs.
            if (result instanceof OrderResult) {
                DataAnalyzeUtils.generateOrderToPay(activity, (OrderResult) result, info, type.getTypeName(), "1", "success");
            } else {
                DataAnalyzeUtils.generateOrderToPay(activity, (MyCardResult) result, info, type.getTypeName(), "1", "success");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Success here means the order was placed and the payment page opened; this class makes no
        // further callback.
        if (callback != null) callback.onResult(0, null, 0);
    }

    // 下单失败
    private static void notifyOrderFail(Activity activity, int statusCode, String errorMsg, PayResultCallback callback) {
        Logger.d("notifyOrderFail");
        // Every failure path ends here, so each one is logged under the same analytics event.
        DataAnalyzeUtils.payError(activity, "g_p_notifyOrderFail", errorMsg);

        // code is always -2 for failures; statusCode travels in orderCode.
        if (callback != null) callback.onResult(-2, errorMsg, statusCode);
    }
}
