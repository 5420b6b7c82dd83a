/*
 * Serves the page's SDK calls. invokeSdkMethod reads a JSON object with method_name and params,
 * maps the name to an action code and carries it out on the bridge's host layout.
 * handlePayTypeList answers the page's request for the pay-type list. UI work is posted to the
 * main thread, so invokeSdkMethod returns before it runs. Its result only says whether the request
 * was accepted ("ok") or unusable ("Invalid").
 */
package com.ralsatec.global.web;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.ralsatec.global.analyze.DataAnalyzeUtils;
import com.ralsatec.global.support.EventTracker;
import com.ralsatec.global.ui.layout.PayListWebLayout;
import com.ralsatec.global.ui.layout.PayOuterWebLayout;
import com.ralsatec.global.utils.CommonUtils;
import com.ralsatec.global.utils.ErrorUtils;
import com.ralsatec.global.utils.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class SdkMethodDispatcher {

    /**
     * JSON keys read by invokeSdkMethod; URL_KEYS lists those read by handlePayTypeList.
     */
    public static String[] SDK_METHOD_KEYS = new String[]{
            "method_name", "params"
    };

    public static String[] URL_KEYS = new String[]{
            "url", "params"
    };

    /**
     * The signature matches the bridge handler form; method_name is the bridge name, while the
     * action comes from the JSON.
     */
    @SuppressWarnings("all")
    public static Object invokeSdkMethod(JsBridge handler, String method_name, String params) {
        try {
            Logger.d("invokeSdkMethodNew");
            final JSONObject paramJson = JsonHelper.parseObject(params);
            // Unparseable input returns "Invalid" before anything runs.
            if (paramJson == null) {
                return "Invalid";
            }

            Context context = handler.getContext();
            int what = -1;
            JSONObject jsParams;
            String methodName;
            Logger.d("invokeSdkMethod json: " + params);
            // optString returns "" for a missing key, so the switch never sees null; an unknown
            // name leaves what at -1, and the method returns "ok" without acting.
            methodName = paramJson.optString("method_name");
            jsParams = paramJson.optJSONObject("params");

            // Action codes: closeModal 0, inPay 1, open_browser 2, current_page_exit 3, pay_detail
            // 4, buriedPoint 5.
            switch (methodName) {
                case "inPay":
                    what = 1;
                    break;
                case "open_browser":
                    what = 2;
                    break;
                case "current_page_exit":
                    what = 3;
                    break;
                case "pay_detail":
                    //支付支付选项之后
                    what = 4;
                    break;
                case "buriedPoint":
                    what = 5;
                    break;
                case "closeModal":
                    what = 0;
            }
            // A copy that the Runnables below can capture.
            JSONObject finalJsParams = jsParams;
            switch (what) {
                case 0:
                    // The host must be a PayOuterWebLayout; any other type throws
                    // ClassCastException, which the outer catch logs before "ok" is returned.
                    final PayOuterWebLayout layout = (PayOuterWebLayout) handler.getHost();
                    if (layout == null) {
                        return "Invalid";
                    }
                    CommonUtils.runOnMainThread(context, new Runnable() {
                        @Override
                        public void run() {
                            layout.isActive();
                        }
                    });
                    break;
                case 1:
                    CommonUtils.runOnMainThread(context, new Runnable() {
                        @Override
                        public void run() {
                            if (finalJsParams != null) {
                                PayOuterWebLayout web = (PayOuterWebLayout) handler.getHost();
                                if (web != null) {
                                    // A missing type reads as "", so only type "0" starts payment
                                    // with the stored PayOuterWebLayout.payParams; {"type":"1"} or
                                    // no type opens the index layout.
                                    if (TextUtils.equals(finalJsParams.optString("type"), "0")) {
                                        web.startPay(PayOuterWebLayout.payParams);
                                    } else {
                                        web.openIndexLayout();
                                    }
                                }
                            }
                        }
                    });
                    break;
                case 2:
                    CommonUtils.runOnMainThread(context, new Runnable() {
                        @Override
                        public void run() {
                            if (finalJsParams != null) {
                                // With no url key this is "", which openBrowser rejects.
                                String open_url = finalJsParams.optString("url");
                                openBrowser(context, open_url);
                            }
                        }
                    });
                    break;
                case 3:
                    final PayListWebLayout payListWeb = (PayListWebLayout) handler.getHost();
                    // The method reference is bound on the calling thread, while isActive itself
                    // runs on the main thread.
                    CommonUtils.runOnMainThread(context, payListWeb::isActive);
                    break;
                case 4:
                    final PayListWebLayout payListLayout = (PayListWebLayout) handler.getHost();
                    if (payListLayout == null) {
                        return "Invalid";
                    }
                    CommonUtils.runOnMainThread(context, new Runnable() {
                        @Override
                        public void run() {
                            // finalJsParams may be null here and is passed on unchanged.
                            payListLayout.onPayItemSelected(finalJsParams);
                        }
                    });
                    break;
                case 5:
                    // Unlike the other actions, this runs on the calling thread, not the main
                    // thread.
                    trackEvent(context, jsParams);
                    break;
            }
        } catch (Exception e) {
            // Any failure is logged, and the method still returns "ok".
            ErrorUtils.printExceptionInfo(e);
        }
        return "ok";
    }

    /**
     * Expects {"url":..., "params":{...}}. It returns the host's pay-list JSON when the url ends
     * with "payTypeList.lg" and the host is a PayListWebLayout, and "" for any other url or host.
     * Unparseable input gets "Invalid", and a thrown exception gets null.
     */
    public static Object handlePayTypeList(JsBridge handler, String method_name, String params) {
        try {
            JSONObject paramJson = JsonHelper.parseObject(params);
            if (paramJson == null) {
                return "Invalid";
            }
            String url = paramJson.optString("url");
            JSONObject jsonParams = paramJson.optJSONObject("params");

            Map<String, String> map = new HashMap<>();
            if (jsonParams != null) {
                for (Iterator<String> it = jsonParams.keys(); it.hasNext(); ) {
                    String key = (String) it.next();
                    String value = jsonParams.optString(key);
                    map.put(key, value);
                }
            }
            if (url.endsWith("payTypeList.lg") && handler.getHost() instanceof PayListWebLayout) {
                return ((PayListWebLayout) handler.getHost()).getPayListJson();
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return "";
    }

    /**
     * Expects {"event": name, "params": {...}}. An empty event is ignored. An event with a params
     * object goes to DataAnalyzeUtils, and one without goes to EventTracker with no extra fields.
     */
    public static void trackEvent(Context context, JSONObject jsonParams) {
        if (jsonParams == null) {
            return;
        }
        try {
            String event = jsonParams.optString("event");
            JSONObject params = jsonParams.optJSONObject("params");
            if (TextUtils.isEmpty(event)) {
                return;
            }
            if (params != null) {
                DataAnalyzeUtils.track(context, event, params);
            } else {
                EventTracker.track(context, event, new Object[0]);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * ACTION_VIEW with the BROWSABLE category hands the url to an app that opens links.
     * FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity. If no app can
     * handle the url, startActivity throws and the catch logs it.
     */
    public static void openBrowser(Context context, String url) {
        try {

            if (TextUtils.isEmpty(url)) {
                Logger.d("openBrowser fail, url is empty");
                return;
            }

            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            intent.addCategory("android.intent.category.BROWSABLE");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri uri = Uri.parse(url);
            intent.setData(uri);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
