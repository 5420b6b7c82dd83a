/*
 * Runs the channel payment flow. pay stores the order and role in static fields and makes sure the
 * product list from the server is loaded into orderMap. It then looks up the order's goods ID,
 * sets the amount in cents, and creates the SDK order through HttpApi.pay. The outcome comes back
 * as a main-thread Handler message carrying an Order_State_* code. Success hands over to the
 * factory base's channel pay, and every other outcome goes to RalsaTec's pay listener as a
 * failure. generateOrder reads the cached order and role rather than its own arguments, so it
 * depends on pay having run first.
 */
package com.ralsatec.compat;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.ralsatec.RalsaTec;
import com.ralsatec.analyze.OrderAnalytics;
import com.ralsatec.base.IFactoryBase;
import com.ralsatec.bean.OrderInfo;
import com.ralsatec.bean.RoleInfo;
import com.ralsatec.common.PluginNode;
import com.ralsatec.common.PluginUtils;
import com.ralsatec.error.ErrorUtils;
import com.ralsatec.http.HttpApi;
import com.ralsatec.listener.ICommonListener;
import com.ralsatec.listener.IPayListener;
import com.ralsatec.utils.SdkManager;
import com.ralsatec.utils.OrderCache;
import com.ralsatec.utils.OrderLogger;
import com.ralsatec.utils.UiUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PayCompat {
    private static final String LOG_TAG = "frameLib.PayCompat";
    /**
     * Written by pay and read by generateOrder; a later pay call replaces the values for any flow
     * still waiting.
     */
    private static OrderInfo cacheOrderInfo = null;
    private static RoleInfo cacheRoleInfo = null;

    /**
     * Maps goods ID to product config; null until the first parsed response, then replaced as a
     * whole and never cleared.
     */
    private static Map<String, ProductConfig> orderMap = null;

    /**
     * Used as the Handler message "what" values passed between generateOrder and startPay.
     */
    public static final int Order_State_Success = 0;
    public static final int Order_State_Failed = 1;
    public static final int Order_State_Cancel = 2;
    public static final int Order_State_Switch_Pay = 3;

    private static IFactoryBase getFactoryBase() {
        return SdkManager.getInstance().getFactoryBase();
    }

    public static class ProductConfig {
        public String remark;
        public String goodsId;
        public double price;
        public String payType;

        /**
         * Only goodsId ("g") and price ("a") are filled; remark and payType stay null, and a
         * missing "a" gives NaN.
         */
        public ProductConfig(JSONObject jObj) {
            if (jObj != null) {
                goodsId = jObj.optString("g");
                price = jObj.optDouble("a");
            }
        }
    }

    /**
     * Nothing is reported when no pay listener is registered.
     */
    private static void notifyPayFailed(final String order,final String msg) {

        final IPayListener payListener = RalsaTec.getInstance().getPayListener();
        if (payListener != null) {
            payListener.onFailed(order, msg);
        }
    }

    /**
     * Returns null when the body is not JSON or has no "data" array; array items that are not
     * objects are skipped, and a repeated goods ID keeps the last item. Example:
     * {"data":[{"g":"p1","a":6}]} gives a one-entry map from "p1" to price 6.0.
     */
    private static Map<String, ProductConfig> parseOrderConfig(final String body) {
        JSONObject jObj = null;
        Map<String, ProductConfig> result = null;
        try {
            jObj = new JSONObject(body);

            JSONArray dataArray = jObj.optJSONArray("data");
            if (dataArray != null) {
                result = new HashMap<>();
                for (int i = 0; i < dataArray.length(); i++) {
                    JSONObject cObj = dataArray.optJSONObject(i);
                    if (cObj != null) {
                        ProductConfig config = new ProductConfig(cObj);
                        result.put(config.goodsId, config);
                    }
                }
            }
        } catch (Exception e) {
            ErrorUtils.printExceptionInfo(e);
        }

        return result;
    }

    /**
     * Prefetches the product list; a failed request or an unparsable body leaves the previous map
     * in place.
     */
    public static void getOrderListOnBackground(final Context context) {
        Log.d(LOG_TAG, "get OList back");
        HttpApi.getInstance().getOrderList(context, new ICommonListener() {
            @Override
            public void onSuccess(int code, String body) {
                Map<String, ProductConfig> tempMap = parseOrderConfig(body);
                if (tempMap != null) {
                    PayCompat.orderMap = tempMap;
                }
            }

            @Override
            public void onFailed(int code, String body) {

            }
        }, false);
    }

    public static void pay(final Activity activity, final OrderInfo order, final RoleInfo role) {
        try {
            Log.d(LOG_TAG, "do channel pay");
            // Cached for generateOrder, which is reached through startPay.
            cacheOrderInfo = order;
            cacheRoleInfo = role;
            if (orderMap == null) {
                HttpApi.getInstance().getOrderList(activity, new ICommonListener() {
                    @Override
                    public void onSuccess(int code, String body) {
                        // Parses on the main thread and calls startPay even when parsing failed,
                        // in which case startPay reports the product as not configured.
                        UiUtils.runOnMainThread(()->{
                            Map<String, ProductConfig> tempMap = parseOrderConfig(body);
                            if (tempMap != null) {
                                PayCompat.orderMap = tempMap;
                            }

                            startPay(activity, order, role);
                        });
                    }

                    @Override
                    public void onFailed(int code, String body) {
                        // The response body is passed on as the failure message.
                        notifyPayFailed(order.getCpOrderId(), body);
                    }
                }, false);
            } else {
                startPay(activity, order, role);
            }
        } catch (Exception e) {
            ErrorUtils.printExceptionInfo(e);
        }
    }

    private static void startPay(final Activity activity,final OrderInfo order, final RoleInfo role) {
        Log.d(LOG_TAG, "startPay");
        try {

            if (orderMap != null) {
                ProductConfig config = orderMap.get(order.getGoodsId());
                if (config != null) {
                    // The price is multiplied by 100 and truncated to an int, so 6.0 becomes 600
                    // and 1.5 becomes 150.
                    order.setAmount((int) (config.price * 100));

                    OrderAnalytics.trackChannelPay(activity, order);

                    //调用真正的支付
                    generateOrder(activity, new Handler(Looper.getMainLooper(), msg -> {
                        if (msg.what == Order_State_Success) {
                            PayCompat.getFactoryBase().getPay().pay(activity, order, role);
                        } else {
                            notifyPayFailed(order.getCpOrderId(), String.valueOf(msg.obj));
                        }
                        return true;
                    }));
                    return;
                }
            }

            // Reached when the map is still null or has no entry for this goods ID.
            notifyPayFailed(order.getCpOrderId(), "未在中台配置此商品");
        } catch (Exception e) {
            ErrorUtils.printExceptionInfo(e);
        }
    }

    public static void generateOrder(final Activity activity, final Handler handler) {
        final OrderInfo order = cacheOrderInfo;
        final RoleInfo role = cacheRoleInfo;
        // Both must have been cached by pay; otherwise the handler gets a failure message at once
        // and no request is sent.
        if (order == null || role == null) {
            Log.d(LOG_TAG, "gen order null");
            handler.obtainMessage(Order_State_Failed, "客户端下单异常！").sendToTarget();
            return;
        }
        // Turns the HttpApi result into one Handler message with the matching Order_State_* code.
        IPayListener payListener = new IPayListener() {
            @Override
            public void onSuccess(String sdkOrderId, String token, String ext) {
                Bundle bundle;
                try {
                    bundle = new Bundle();
                    bundle.putString("global.caller.prop_id", order.getGoodsId());
                    bundle.putString("global.caller.prop_name", order.getGoodsName());
                    // The amount is in cents, as set by startPay.
                    bundle.putInt("global.caller.amount", (int) order.getAmount());

                    // The SDK order ID is stored in the bundle and on the order only when
                    // non-empty.
                    if (!TextUtils.isEmpty(sdkOrderId)) {
                        bundle.putString("global.caller.cporder", sdkOrderId);
                        order.setSdkOrderId(sdkOrderId);
                    }

                    if (!TextUtils.isEmpty(ext)) {
                        order.setExtraParams(ext);
                    }

                    OrderAnalytics.trackPayResult(activity, order,"1", "success");

                    // When switching payment is required, a tip is shown and the flow stops here
                    // with Order_State_Switch_Pay, skipping the plugin hook and the success
                    // message.
                    if (SdkManager.getInstance().shouldSwitchPay()) {
                        UiUtils.showToast(activity, SdkManager.getInstance().getSwitchPayInfo().getTip());
                        handler.obtainMessage(Order_State_Switch_Pay, "切换支付").sendToTarget();
                        return;
                    }

                    PluginUtils.getInstance().invokePlugin(
                            PluginNode.BEFORE_CHANNEL_PAY,
                            activity,
                            order,
                            role,
                            RalsaTec.getInstance().getUserInfo(),
                            sdkOrderId,
                            token,
                            ext
                    );

                    // The bundle is sent as msg.obj, but startPay's handler does not read it on
                    // success.
                    handler.obtainMessage(Order_State_Success, bundle).sendToTarget();

                } catch (Exception e) {
                    // An exception in this block is only logged, and then no message reaches the
                    // handler.
                    ErrorUtils.printExceptionInfo(e);
                }
            }

            @Override
            public void onCancel(String message) {
                OrderAnalytics.trackPayResult(activity, order, "0", "cancel");
                handler.obtainMessage(Order_State_Cancel, "支付取消！").sendToTarget();
            }

            @Override
            public void onFailed(String cpOrderNo, String failedMsg) {
                OrderAnalytics.trackPayResult(activity, order, "0", failedMsg);
                handler.obtainMessage(Order_State_Failed, failedMsg).sendToTarget();
            }
        };
        String uuidString;
        // Missing pay components, an empty value or the literal text "null" (any case) all become
        // an empty parameter string.
        if (getFactoryBase() != null && getFactoryBase().getPay() != null) {
            uuidString = getFactoryBase().getPay().getChannelPayParams();
            if (TextUtils.isEmpty(uuidString) || uuidString.equalsIgnoreCase("null")) {
                uuidString = "";
            }
        } else {
            uuidString = "";
        }
        // The role is saved, the order logged and the start tracked before the request, so these
        // happen even when the request fails.
        OrderCache.saveRole(role);
        OrderLogger.logOrder(order);
        Log.d(LOG_TAG, "do sdk pay");
        OrderAnalytics.trackPayStart(activity, order);
        HttpApi.getInstance().pay(activity, order, role, uuidString, false, payListener);
    }

    public static boolean supportDelayOrder(Activity activity) {
        // Returns whatever the channel SDK's extended API reports for code 20009 with this
        // activity.
        return PayCompat.getFactoryBase().getSdk().callExtendApi(activity, 20009);
    }
}
