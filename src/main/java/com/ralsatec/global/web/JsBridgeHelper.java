/*
 * Builds the JavaScript side of the web bridge. The string templates describe page-side stubs:
 * async stubs register a waiting promise and get answered later through callbackTemplate, while
 * sync stubs call the Java task and eval what it returns. scriptInjector answers requests for a
 * URL ending in "heroJsBridge.js" with a generated script: the j000_async helper plus a
 * heroJsBridge object built from the bridge's name and its joined sync and exposed scripts.
 * delayHandler is a handler that blocks for eight seconds, and getGson shares one lazily created
 * Gson.
 */
package com.ralsatec.global.web;

import android.webkit.WebResourceResponse;

import com.google.gson.Gson;
import com.ralsatec.global.utils.Logger;

import java.io.ByteArrayInputStream;

public class JsBridgeHelper {

    private static Gson gson;

    /**
     * The patterns use MessageFormat quoting: a doubled quote becomes one quote and '{'…'}'
     * becomes literal braces. {0} is the member name, {1} a prefix joined in front of it and {2}
     * an argument list. Async stubs wait up to 10 seconds and pass taskId as the first argument,
     * which the Java side must echo back through callbackTemplate.
     */
    static String asyncCallWithParamTemplate = "{0}: (param) => j000_async.asyncCall(10, taskId => {1}{0}.task.apply({1}{0}, [taskId, JSON.stringify(param)]))";
    static String asyncCallNoParamTemplate = "{0}: () => j000_async.asyncCall(10, taskId => {1}{0}.task.apply({1}{0}, [taskId,'''']))";
    /**
     * With {2} = "a, b" the stub sends JSON.stringify({a, b}), so named arguments reach Java as
     * one JSON object.
     */
    static String asyncCallArgsTemplate = "{0}: ({2}) => j000_async.asyncCall(10, taskId => {1}{0}.task.apply({1}{0}, [taskId, JSON.stringify('{'{2}'}')]))";

    /**
     * The task's return value goes through eval, so Java must return JavaScript source text, not a
     * plain value.
     */
    static String syncCallWithParamTemplate = "{0}: (param) => new Promise((resolve, reject) => resolve(eval({1}{0}.task.apply({1}{0}, [JSON.stringify(param)]))))";
    static String syncCallNoParamTemplate = "{0}: () => new Promise((resolve, reject) => resolve(eval({1}{0}.task(''''))))";
    static String syncCallArgsTemplate = "{0}: ({2}) => new Promise((resolve, reject) => resolve(eval({1}{0}.task.apply({1}{0}, [JSON.stringify('{'{2}'}')]))))";

    /**
     * {0} is placed inside quotes as the waiting id, but {1} is inserted raw, so it must be a
     * valid JavaScript expression such as JSON text.
     */
    static String callbackTemplate = "javascript:j000_async.ret(''{0}'', {1})";

    /**
     * Blocks the calling thread for 8 seconds and then returns "ok"; an interrupt ends the wait
     * early and returns "failed".
     */
    public static ResultMethodHandler delayHandler = (bridge, methodName, param) -> {
        try {
            // 等待8秒
            Thread.sleep(1000 * 8);
            return "ok";
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return "failed";
    };

    /**
     * Returning null for any other URL lets the WebView load that resource normally.
     */
    public static ResourceInterceptor scriptInjector = (bridge, view, url) -> {
        // Only a URL that ends exactly with this name matches, so a URL with a query string after
        // it is not intercepted.
        if (url.endsWith("heroJsBridge.js")) {

            StringBuilder sb = new StringBuilder();
            // Ids look like "$1_1234.5": the serial number plus performance.now(). ret resolves
            // and removes the waiting entry, and asyncCall rejects with 'timeOut' after timeOut
            // seconds.
            sb.append("const j000_async = {\n" +
                "  _serialNo: 0,\n" +
                "  _Prefix: '$',\n" +
                "  _genId: function () {\n" +
                "    this._serialNo++;\n" +
                "    const tag = window.performance.now().toString();\n" +
                "    return this._Prefix + this._serialNo + '_' + tag;\n" +
                "  },\n" +
                "  _waitPool: new Map(),\n" +
                "\n" +
                "  ret: function (cbId, ...result) { // 返回结果\n" +
                "    console.log('try return result for task=', cbId, ' value=', result);\n" +
                "    const cb = this._waitPool.get(cbId);\n" +
                "    if (cb) {\n" +
                "      this._waitPool.delete(cbId);\n" +
                "      cb.apply(cb, result);\n" +
                "      return true\n" +
                "    }\n" +
                "    return false\n" +
                "  },\n" +
                "  asyncCall: function (timeOut, task) {\n" +
                "    return new Promise((resolve, reject) => {\n" +
                "      const waitId = this._genId();\n" +
                "      console.log('try call for task=', waitId);\n" +
                "      this._waitPool.set(waitId, info => {\n" +
                "        window.clearTimeout(timeOutId);\n" +
                "        resolve(info);\n" +
                "      })\n" +
                "      const timeOutId = window.setTimeout(() => {\n" +
                "        this._waitPool.delete(waitId);\n" +
                "        reject('timeOut');\n" +
                "      }, timeOut*1000);\n" +
                "      task(waitId);\n" +
                "    })\n" +
                "  }\n" +
                "};\n" +
                "const heroJsBridge={\n" +
                "  data:")
                .append(bridge.name);

            String js;
            // Each part gets its leading comma only when it is non-empty, which keeps the object
            // literal valid when a part is missing.
            if ((js = bridge.joinSyncScripts()).length() > 0) {
                sb.append(",\n")
                    .append(js);
            }
            if ((js = bridge.joinExposedScripts()).length() > 0) {
                sb.append(",\n")
                    .append(js);
            }
            sb.append("\n}");
            String injectScript = sb.toString();
            Logger.d(injectScript);
            // getBytes() encodes as UTF-8 on Android, which matches the declared encoding.
            return new WebResourceResponse("application/x-javascript", "UTF-8",
                new ByteArrayInputStream(injectScript.getBytes()));
        }
        return null;
    };

    /**
     * synchronized keeps concurrent first calls from creating two instances.
     */
    protected static synchronized Gson getGson() {
        if (gson == null) {
            gson = new Gson();
        }
        return gson;
    }


}
