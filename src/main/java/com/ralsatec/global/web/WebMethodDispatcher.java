/*
 * Handles JSON commands from the web page, where the bridge host is typically a CustomWebActivity.
 * "cancelSuccess" only sets a static flag; a later "close" reads it and, when set, clears the
 * login result, reports 0 to the delete-account listener and finishes with RESULT_OK. Without the
 * flag, "close" may report -1 and finishes without a result. "buriedPoint" forwards an analytics
 * event. The order of calls therefore matters: "cancelSuccess" has to arrive before "close" for
 * the success path.
 */
package com.ralsatec.global.web;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.ralsatec.global.CustomWebActivity;
import com.ralsatec.global.analyze.DataAnalyzeUtils;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.utils.ConstantUtils;
import com.ralsatec.global.utils.ErrorUtils;
import com.ralsatec.global.utils.Logger;

import org.json.JSONObject;

public class WebMethodDispatcher {

    /**
     * invokeSdkMethod reads the method name from methodKeys[0] and the parameters from
     * methodKeys[1].
     */
    public static String[] methodKeys = new String[]{"method_name", "params"},
            urlKeys = new String[]{"url", "params"};
    /**
     * Static, so it outlives a single page or activity until a "close" clears it.
     */
    public static boolean cancelPending = false;

    public static Object invokeSdkMethod(JsBridge bridge, String objName, String param) {

        try {
            Logger.d("invokeSdkMethodNew");
            JSONObject jsonObject = JsonHelper.parseObject(param);
            if (jsonObject == null) {
                return "Invalid";
            }
            Logger.d("invokeSdkMethod json: " + param);

            String methodName = jsonObject.optString(methodKeys[0]);
            JSONObject paramsObj = jsonObject.optJSONObject(methodKeys[1]);
            switch (methodName) {

                case "close": {
                    if (cancelPending) {
                        // The flag and the login result are cleared even when the host is not a
                        // CustomWebActivity.
                        cancelPending = false;
                        Global.getInstance().setLoginResult(null);

                        if (bridge.getHost() instanceof CustomWebActivity) {
                            Global.getInstance().noticeOnDeleteAccountListener(0);
                            ((CustomWebActivity) bridge.getHost()).setResult(Activity.RESULT_OK);
                            ((CustomWebActivity) bridge.getHost()).finish();
                        }
                    } else if (bridge.getHost() instanceof CustomWebActivity) {
                        cancelPending = false;
                        // -1 is reported only when automatic account deletion was flagged; the
                        // activity finishes without setting a result.
                        if (ConstantUtils.sIsAutoAccountDelete)
                            Global.getInstance().noticeOnDeleteAccountListener(-1);
                        ((CustomWebActivity) bridge.getHost()).finish();
                    }
                    // Reset after every "close", whichever branch ran.
                    ConstantUtils.sIsAutoAccountDelete = false;

                    break;
                }
                case "cancelSuccess": {
                    cancelPending = true;

                    break;
                }
                case "buriedPoint":
                    // Events with an empty name are dropped. Missing nested params send empty
                    // strings; example: {"event":"e","params":{"is_success":"1"}} sends "1" and
                    // reason "", because optString returns "" for a missing key.
                    if (bridge.getHost() instanceof CustomWebActivity && paramsObj != null) {
                        String eventName = paramsObj.optString("event");
                        JSONObject paramsObj2 = paramsObj.optJSONObject("params");
                        String is_success = "";
                        String reason = "";

                        if (!TextUtils.isEmpty(eventName)) {
                            if (paramsObj2 != null) {
                                is_success = paramsObj2.optString("is_success");
                                reason = paramsObj2.optString("reason");
                                DataAnalyzeUtils.buriedPoint((Context) bridge.getHost(), eventName, "0", is_success, reason);
                            } else {
                                DataAnalyzeUtils.buriedPoint((Context) bridge.getHost(), eventName, "0", "", "");
                            }
                        }
                    }
                    break;

                default:
                    break;
            }

        } catch (Exception e) {
            // Exceptions are only logged, so the page still receives "ok".
            ErrorUtils.printExceptionInfo(e);
        }
        return "ok";
    }
}
