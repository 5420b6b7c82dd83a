/*
 * Exposes one native method to page JavaScript as a blocking call: buildScript produces the
 * snippet JsBridge publishes, and task runs the handler and hands back its result as JSON in the
 * same call.
 */
package com.ralsatec.global.web;

import android.webkit.JavascriptInterface;

import com.ralsatec.global.utils.Logger;

import java.text.MessageFormat;

public class SyncJsInvoker {
    private final JsBridge bridge;
    private final SyncMethodHandler function;
    private final String methodName;
    private final String[] params;


    public SyncJsInvoker(JsBridge bridge, String methodName, SyncMethodHandler function, String... params) {
        this.bridge = bridge;
        this.methodName = methodName;
        this.function = function;
        this.params = params;
    }

    /**
     * Makes the same choice as the async invoker, using the sync templates: no params, a leading
     * "" as used for the ios and android flags, or comma-joined names.
     */
    public String buildScript(String invokePrefix) {
        if (params == null || params.length == 0) {
            return MessageFormat.format(JsBridgeHelper.syncCallWithParamTemplate, methodName, invokePrefix);
        }
        if (params[0].length() == 0) {
            return MessageFormat.format(JsBridgeHelper.syncCallNoParamTemplate, methodName, invokePrefix);
        }
        StringBuilder sb = new StringBuilder();
        for (String param : params) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(param);
        }
        return MessageFormat.format(JsBridgeHelper.syncCallArgsTemplate, methodName, invokePrefix, sb.toString());
    }

    /**
     * 由前端调用，同步执行处理函数并以JSON返回结果
     */
    @JavascriptInterface
    public String task(String params) {
        // Runs on a WebView background thread, not the main thread, and the page's JavaScript
        // waits until it returns.
        Logger.d("\t\ttask[" + methodName + "]: params=" + params);
        Object ret = function.invoke(bridge, methodName, params);
        return JsonHelper.stringify(ret);
    }
}
