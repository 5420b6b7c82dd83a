/*
 * Ties one WebView to a registry of native functions and page-event handlers that page JavaScript
 * can reach. The chained add methods register listeners and functions, and setup configures the
 * WebView and installs BridgeWebViewClient, which reads the listener maps directly. Each function
 * is bound as a JS interface named invokePrefix plus its name. A matching snippet is kept in
 * exposedScripts, which joinExposedScripts merges into one string. Async results go back to the
 * page through callbackTemplate, either from AsyncJsInvoker or from callbackAsync.
 */
package com.ralsatec.global.web;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.ralsatec.global.utils.CommonUtils;
import com.ralsatec.global.utils.Logger;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.SortedMap;
import java.util.TreeMap;

public class JsBridge {
    protected Context context;
    /**
     * Owner handed back by getHost; SdkMethodDispatcher expects a PayOuterWebLayout or
     * PayListWebLayout here.
     */
    protected Object host;

    protected WebView webView;
    protected String name;
    /**
     * Sorted by key so BridgeWebViewClient calls handlers in alphabetical order of their names;
     * adding under an existing name replaces the earlier handler.
     */
    protected SortedMap<String, UrlOverrideHandler> urlLoadingHandlers;
    protected SortedMap<String, ResourceInterceptor> requestInterceptors;
    protected SortedMap<String, PageStartedHandler> pageStartedListeners;
    protected SortedMap<String, PageFinishedHandler> pageFinishedListeners;
    protected SortedMap<String, ReceivedErrorHandler> errorListeners;
    /**
     * Keyed by method name; the add methods put each handler in one of syncFunctions,
     * asyncFunctions or manualFunctions, and its snippet in exposedScripts.
     */
    protected HashMap<String, SyncMethodHandler> syncFunctions;
    protected HashMap<String, String> syncScripts;
    protected HashMap<String, ResultMethodHandler> asyncFunctions;
    protected HashMap<String, CallbackMethodHandler> manualFunctions;
    protected HashMap<String, String> exposedScripts;

    /**
     * Each bound interface gets this prefix plus the method name, for example
     * "__j000_invoke_func_android" for the android flag.
     */
    protected String invokePrefix;

    public JsBridge(Context context, Object host, WebView webView) {
        this.webView = webView;
        this.context = context;
        this.host = host;
        this.urlLoadingHandlers = new TreeMap<>();
        this.requestInterceptors = new TreeMap<>();
        this.pageStartedListeners = new TreeMap<>();
        this.pageFinishedListeners = new TreeMap<>();
        this.errorListeners = new TreeMap<>();
        this.syncFunctions = new HashMap<>();
        this.syncScripts = new HashMap<>();
        this.invokePrefix = "__j000_invoke_func_";
        this.asyncFunctions = new HashMap<>();
        this.manualFunctions = new HashMap<>();
        this.exposedScripts = new HashMap<>();
    }

    /**
     * The cast is unchecked, so a wrong target type throws ClassCastException where the result is
     * assigned.
     */
    public <T> T getHost() {
        return (T) host;
    }

    public WebView getWebView() {
        return webView;
    }

    /**
     * Values come from a HashMap, so the order of the joined scripts is not fixed; entries are
     * separated by " ,\n".
     */
    protected String joinSyncScripts() {
        StringBuilder sb = new StringBuilder();
        for (String script : syncScripts.values()) {
            if (sb.length() > 0) {
                sb.append(" ");
                sb.append(",\n");
            }
            sb.append(script);
        }
        return sb.toString();
    }

    /**
     * 拼接暴露给前端的js脚本
     */
    protected String joinExposedScripts() {
        StringBuilder sb = new StringBuilder();
        for (String script : exposedScripts.values()) {
            if (sb.length() > 0) {
                sb.append(" ");
                sb.append(",\n");
            }
            sb.append(script);
        }
        return sb.toString();
    }

    public Context getContext() {
        return context;
    }

    /**
     * Runs settings and debugging, then the onSetup hook for subclasses, then installs the client,
     * the built-in interceptor and the platform flags; returns this for chaining.
     */
    public JsBridge setup() {
        configureSettings();
        enableDebugging();
        onSetup();
        webView.setWebViewClient(new BridgeWebViewClient(this));
        // answers the page's request for heroJsBridge.js with the injector script
        addRequestInterceptor("heroJsBridge", JsBridgeHelper.scriptInjector);
        // platform flags: ios() returns false, android() returns true
        addSyncFunction("ios", (SyncMethodHandler) (handler, method_name, params) -> Boolean.FALSE, "");
        addSyncFunction("android", (SyncMethodHandler) (handler, method_name, params) -> Boolean.TRUE, "");
        return this;
    }

    public void configureSettings() {
        WebSettings webSettings = webView.getSettings();
        // JavaScript must be enabled for any bridge call to run; DOM storage lets the page use
        // localStorage.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDefaultTextEncodingName("utf-8");
    }

    public JsBridge addRequestInterceptor(String name, ResourceInterceptor interceptor) {
        this.requestInterceptors.put(name, interceptor);
        return this;
    }

    public JsBridge setName(String name) {
        this.name = name;
        return this;
    }

    public void enableDebugging() {
        // This switch applies to every WebView in the process and is on only when the app is built
        // debuggable.
        WebView.setWebContentsDebuggingEnabled(
                (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    }

    public JsBridge addPageFinishedListener(String name, PageFinishedHandler listener) {
        this.pageFinishedListeners.put(name, listener);
        return this;
    }

    /**
     * 删除暴露给前端的js脚本
     */
    public JsBridge removeScripts(String... names) {
        // Clears only the maps; the interface object stays bound in the WebView until another is
        // added under the same name.
        for (String m : names) {
            asyncFunctions.remove(m);
            manualFunctions.remove(m);
            exposedScripts.remove(m);
        }
        return this;
    }

    public JsBridge addErrorListener(String name, ReceivedErrorHandler listener) {
        this.errorListeners.put(name, listener);
        return this;
    }

    /**
     * 添加 addAsyncFunction，并且暴露给前端注册
     */
    public JsBridge addAsyncFunction(String methodName, ResultMethodHandler handler,
                                     String... params) {
        // Clears any sync entry of the same name first, so the name is not left registered as both
        // kinds.
        removeFunctions(methodName);
        AsyncJsInvoker invoker = new AsyncJsInvoker(this, methodName, handler, params);
        asyncFunctions.put(methodName, handler);
        exposedScripts.put(methodName, invoker.buildScript(invokePrefix));
        String invokeName = invokePrefix + methodName;
        Logger.d("addInvokeAsync " + invokeName);
        // Bound objects become visible to page JavaScript only after the next page load, so
        // functions added after loadUrl need a reload.
        webView.addJavascriptInterface(invoker, invokeName);
        return this;
    }

    /**
     * Works like addAsyncFunction, but the handler also gets the task id and may return "Wait" to
     * answer later through callbackAsync.
     */
    public JsBridge addManualFunction(String methodName, CallbackMethodHandler handler,
                                      String... params) {
        removeFunctions(methodName);
        AsyncJsInvoker invoker = new AsyncJsInvoker(this, methodName, handler, params);
        manualFunctions.put(methodName, handler);
        exposedScripts.put(methodName, invoker.buildScript(invokePrefix));
        String invokeName = invokePrefix + methodName;
        Logger.d("addInvokeManual " + invokeName);
        webView.addJavascriptInterface(invoker, invokeName);
        return this;
    }

    /**
     * 添加 addSyncFunction
     */
    public JsBridge addSyncFunction(String methodName, SyncMethodHandler handler,
                                    String... params) {
        // Clears async and manual entries of the same name first, so the sync version replaces
        // them.
        removeScripts(methodName);
        SyncJsInvoker invoker = new SyncJsInvoker(this, methodName, handler, params);
        syncFunctions.put(methodName, handler);
        exposedScripts.put(methodName, invoker.buildScript(invokePrefix));
        String invokeName = invokePrefix + methodName;
        Logger.d("addInvoke " + invokeName);
        webView.addJavascriptInterface(invoker, invokeName);
        return this;
    }

    public JsBridge removeFunctions(String... methodNames) {
        for (String m : methodNames) {
            syncFunctions.remove(m);
            syncScripts.remove(m);
        }
        return this;
    }

    public JsBridge loadUrl(String url) {
        webView.loadUrl(url);
        return this;
    }

    public void callJs(String functionName, String params) {
        // params is inserted as raw JavaScript, so the caller must quote strings: ("onPay",
        // "'ok'") runs onPay('ok'). evaluateJavascript needs the main thread, and this method does
        // not switch to it.
        String js = "javascript:" + functionName + "(" + params + ")";
        webView.evaluateJavascript(js, null);
    }

    /**
     * 异步回调给前端
     */
    public void callbackAsync(String callbackId, Object callbackValue) {
        // Can be called from any thread because the work is posted to the main thread; callbackId
        // is the taskId the page passed to task, and the value is sent as JSON.
        CommonUtils.runOnMainThread(getContext(), () -> {
            Logger.d("\t\tcallbackJsAsync[" + callbackId + "]: ret=" + callbackValue);
            String retStr = JsonHelper.stringify(callbackValue);
            String js = MessageFormat.format(JsBridgeHelper.callbackTemplate, callbackId, retStr);
            Logger.d("\t\tcallbackJsAsync[" + callbackId + "]: return " + js);
            if (getWebView() == null) {
                Logger.e("handler.V() is null");
            } else {
                getWebView().evaluateJavascript(js, null);
            }
        });
    }

    /**
     * Hook that setup runs before the client is installed; empty here.
     */
    public void onSetup() {
    }
}
