/*
 * Handles JSON commands sent from the web page of the order-fix screen, each shaped as
 * {"method_name": ..., "params": {...}}. invokeMakeUpMethod runs actions at once, on the bridge
 * host when it is a FixOrderLayout or by starting KFActivity, and always answers "ok" after
 * parsing succeeds. invokeFixOrderMethod handles the asynchronous "getFixOrderList": it answers
 * "Wait" right away and later passes the built order JSON to the bridge's callbackAsync under the
 * page's callback id.
 */
package com.ralsatec.global.web;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.ralsatec.global.domain.FixOrderResult;
import com.ralsatec.global.net.ResultCallbackBase;
import com.ralsatec.global.ui.dialog.newui.KFActivity;
import com.ralsatec.global.ui.layout.FixOrderLayout;
import com.ralsatec.global.utils.ErrorUtils;
import com.ralsatec.global.utils.Logger;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class FixOrderMethodDispatcher {
    public static String[] methodKeys = new String[]{"method_name", "params"};
    public static String[] fallbackMethodKeys = new String[]{"method_name", "params"};

    /**
     * Returns "Invalid" only when the text does not parse; unknown method names and caught
     * exceptions still return "ok".
     */
    public static Object invokeMakeUpMethod(JsBridge detailJsBridge, String objName, String param) {
        try {
            Logger.d("invokeSdkMethodNew");
            JSONObject jsonObject = JsonHelper.parseObject(param);
            if (jsonObject == null) {
                return "Invalid";
            }
            Logger.d("invokeSdkMethod json: " + param);
            // optString returns "" for a missing key, so the switch never gets null and falls to
            // default.
            String methodName = jsonObject.optString("method_name");
            // Null when "params" is missing or not an object; makeUpToPay passes it on as is.
            JSONObject paramsObj = jsonObject.optJSONObject("params");
            if (paramsObj != null) {
                Log.d("hgsdk", "paramsObj:" + paramsObj);
            }

            switch (methodName) {
                case "makeUpOpenKefu":
                    //点击联系客服
                    Activity context = (Activity)detailJsBridge.getContext();
                    Intent intent = new Intent(context, KFActivity.class);
                    context.startActivity(intent);
                    Logger.d("启动KFActivity");
                    break;

                case "makeUpToPay":
                    //打开单项补单支付界面
                    if (detailJsBridge.getHost() instanceof FixOrderLayout) {
                        ((FixOrderLayout)detailJsBridge.getHost()).openFixOrderPay(paramsObj);
                    }
                    break;
                case "makeUpUnlocked":
                    if (detailJsBridge.getHost() instanceof FixOrderLayout) {
                        ((FixOrderLayout) detailJsBridge.getHost()).removeLocalUserCache();
                        ((FixOrderLayout) detailJsBridge.getHost()).isActive();
                    }
                    break;
                case "makeUpFinishPay"://完整支付完成

                    Log.d("hgsdk", "完整支付完成 ...");
                    if (detailJsBridge.getHost() instanceof FixOrderLayout) {
                        ((FixOrderLayout)detailJsBridge.getHost()).closeAndNotify();
                    }

                    break;
                default:
                    break;
            }
        } catch (Exception exception) {
            // Exceptions are only logged; the caller still receives "ok".
            ErrorUtils.printExceptionInfo(exception);
        }
        return "ok";
    }

    /**
     * Returns "Invalid" for unparsable text, "Wait" for getFixOrderList, and null for any other
     * method name or on exception.
     */
    public static Object invokeFixOrderMethod(JsBridge detailJsBridge, String objName, String param,final String cbId) {
        try {
            JSONObject jsonObject = JsonHelper.parseObject(param);
            if (jsonObject == null) {
                return "Invalid";
            }
            Log.d("hgsdk", "obj:"+ jsonObject.toString());
            String url = jsonObject.optString("method_name");
            JSONObject paramsObj = jsonObject.optJSONObject("params");
            HashMap<String, String> paramsMap = new HashMap<>();
            if (paramsObj != null) {
                Iterator<String> keys = paramsObj.keys();

                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = paramsObj.optString(key);
                    paramsMap.put(key, value);
                }
            }

            Log.d("hgsdk","url is->" + url);

            // optString never returns null, so equals cannot throw here.
            if (url.equals("getFixOrderList")) {
                //得到订单列表
                if (detailJsBridge.getHost() instanceof FixOrderLayout) {
                    ((FixOrderLayout)detailJsBridge.getHost()).fetchFixOrders(new ResultCallbackBase<FixOrderResult>(FixOrderResult.class) {
                        @Override
                        public void onFailure(int statusCode, String err) {
                            Log.d("hgsdk","getFixOrderList onFailure statusCode:" + statusCode
                                    + ";err:" + err);

                        }

                        @Override
                        public void onSuccess(FixOrderResult result, boolean jsonResult) {
                            Log.d("hgsdk", "getFixOrderList result:" + result);
                            // Runs when the fetch succeeds and hands the order JSON to
                            // callbackAsync under the cbId the page sent, which pairs the answer
                            // with its waiting call.
                            String r = ((FixOrderLayout)detailJsBridge.getHost()).buildOrderJson(result);
                            detailJsBridge.callbackAsync(cbId,r);

                        }
                    });
                }
                // "Wait" is returned even when the host is not a FixOrderLayout, in which case no
                // callback follows.
                return "Wait";
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return null;
    }

}
