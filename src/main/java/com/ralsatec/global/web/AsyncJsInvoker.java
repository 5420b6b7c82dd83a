/*
 * Exposes one native method to page JavaScript as an asynchronous call. JsBridge binds one
 * instance per name and publishes the snippet from buildScript. The page calls task with a task
 * id, the handler runs on the TaskExecutor pool, and the JSON result is sent back on the main
 * thread through callbackTemplate keyed by that id.
 */
package com.ralsatec.global.web;

import android.webkit.JavascriptInterface;

import com.ralsatec.global.utils.CommonUtils;
import com.ralsatec.global.utils.Logger;

import java.text.MessageFormat;

public class AsyncJsInvoker {

    private final JsBridge bridge;

    /**
     * Either a CallbackMethodHandler, which also gets the task id, or a ResultMethodHandler.
     */
    private final Object callback;

    private final String methodName;

    /**
     * Used only by buildScript; task's own params argument is the raw string from the page.
     */
    private final String[] params;


    public AsyncJsInvoker(JsBridge bridge, String methodName, Object callback, String... params) {
        this.bridge = bridge;
        this.methodName = methodName;
        this.callback = callback;
        this.params = params;
    }

    /**
     * Returns "ok" at once, before the handler has run; the real result reaches the page later
     * under the same taskId.
     */
    @JavascriptInterface
    public Object task(final String taskId, final String params) {
        Logger.d("\t\ttask[" + methodName + "]: taskId=" + taskId + " params=" + params);
        TaskExecutor.getInstance().execute(() -> {
            final Object ret;
            if (callback instanceof CallbackMethodHandler) {
                ret = ((CallbackMethodHandler) callback).invokeWithCallback(bridge, methodName, params, taskId);
            } else {
                ret = ((ResultMethodHandler) callback).invokeWithResult(bridge, methodName, params);
            }
            // A handler that returns "Wait" delivers the result itself, for example through
            // JsBridge.callbackAsync with this task id, so nothing is sent here.
            if ("Wait".equals(ret)) {
                Logger.d("\t\ttask[" + methodName + "]: wait for async callback");
                return;
            }
            // evaluateJavascript must run on the main thread, so the result leaves the pool thread
            // here.
            CommonUtils.runOnMainThread(bridge.getContext(), () -> {
                Logger.d("\t\ttask[" + methodName + "]: ret=" + ret);
                String retStr = JsonHelper.stringify(ret);
                String js = MessageFormat.format(JsBridgeHelper.callbackTemplate, taskId, retStr);
                Logger.d("\t\ttask[" + methodName + "]: return " + js);
                if (bridge == null || bridge.getWebView() == null) {
                    Logger.e("handler is null ,or handler.V() is null");
                } else {
                    bridge.getWebView().evaluateJavascript(js, null);
                }
            });
        });
        return "ok";
    }

    /**
     * With no params the WithParam template is used, and with a leading "" the NoParam template;
     * otherwise names are comma-joined, so {"a","b"} fills {2} with "a,b".
     */
    public String buildScript(String invokePrefix) {
        if (params == null || params.length == 0) {
            return MessageFormat.format(JsBridgeHelper.asyncCallWithParamTemplate, methodName, invokePrefix);
        }
        if (params[0].length() == 0) {
            return MessageFormat.format(JsBridgeHelper.asyncCallNoParamTemplate, methodName, invokePrefix);
        }
        StringBuilder sb = new StringBuilder();
        for (String param : params) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(param);
        }
        return MessageFormat.format(JsBridgeHelper.asyncCallArgsTemplate, methodName, invokePrefix, sb.toString());
    }
}
