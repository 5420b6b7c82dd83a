/*
 * Forwards WebView page events to the listener maps a JsBridge owns, so features plug in by name
 * instead of subclassing the client. Each event walks its map in sorted key order. Interception
 * and URL override stop at the first handler that claims the request. Load and HTTP errors are
 * also reported to EventTracker as "g_p_web_err".
 */
package com.ralsatec.global.web;

import android.graphics.Bitmap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralsatec.global.support.EventTracker;
import com.ralsatec.global.utils.Logger;

import java.util.Map;

public class BridgeWebViewClient extends WebViewClient {
    private final JsBridge host;

    public BridgeWebViewClient(JsBridge host) {
        this.host = host;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        // The maps are TreeMaps, so listeners run in alphabetical order of their names; a null
        // value here would throw.
        final Map<String, PageFinishedHandler> listeners = host.pageFinishedListeners;
        if (listeners.isEmpty()) {
            return;
        }
        for (String key : listeners.keySet()) {
            PageFinishedHandler handler = listeners.get(key);
            handler.onPageFinished(host, view, url);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);

        final Map<String, PageStartedHandler> listeners = host.pageStartedListeners;
        if (listeners.isEmpty()) {
            return;
        }
        for (String key : listeners.keySet()) {
            PageStartedHandler handler = listeners.get(key);
            handler.onPageStarted(host, view, url, favicon);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // The event array alternates key and value; listeners then get the code, description and
        // failing url, not the WebView.
        Logger.d("onReceivedHttpError2 code=" + errorCode + " url=" + failingUrl);
        super.onReceivedError(view, errorCode, description, failingUrl);
        EventTracker.track(view.getContext(), "g_p_web_err", new Object[]{"method", "onReceivedError", "errorCode", String.valueOf(errorCode), "description", description, "failingUrl", failingUrl});
        final Map<String, ReceivedErrorHandler> listeners = host.errorListeners;
        if (listeners.isEmpty()) {
            return;
        }
        for (String key : listeners.keySet()) {
            ReceivedErrorHandler handler = listeners.get(key);
            handler.onReceivedError(host, errorCode, description, failingUrl);
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        // HTTP error statuses are only tracked and never reach the error listeners; a null request
        // or response is replaced by a text note.
        Logger.d("onReceivedHttpError");
        EventTracker.track(view.getContext(), "g_p_web_err", new Object[]{"method", "onReceivedHttpError", "errorCode", errorResponse == null ? "errorResponse is null" : "" + errorResponse.getStatusCode(), "description", errorResponse == null ? "errorResponse is null" : errorResponse.getReasonPhrase(), "failingUrl", request == null ? "request is null" : request.getUrl()});
        super.onReceivedHttpError(view, request, errorResponse);

    }

    /**
     * The request-based overloads reduce to the URL-string versions, so handlers deal with one
     * form only.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return shouldInterceptRequest(view, request.getUrl().toString());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return shouldOverrideUrlLoading(view, request.getUrl().toString());
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // WebView calls this on a background thread, so interceptors run there too.
        Logger.d("request url=" + url);
        final Map<String, ResourceInterceptor> interceptors = host.requestInterceptors;
        if (interceptors != null && !interceptors.isEmpty()) {
            for (String key : interceptors.keySet()) {
                ResourceInterceptor handler = interceptors.get(key);
                // Null entries are skipped, and the first non-null response is served to the page,
                // such as the scriptInjector registered as "heroJsBridge" in JsBridge.setup.
                if (handler == null) {
                    continue;
                }
                WebResourceResponse response = handler.interceptRequest(host, view, url);
                if (response != null) {
                    Logger.d("\tintercept request url=" + url);
                    return response;
                }
            }
        }
        // No interceptor claimed the url, so WebView loads it normally.
        return super.shouldInterceptRequest(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        final Map<String, UrlOverrideHandler> handlers = host.urlLoadingHandlers;
        // Returning true tells WebView the navigation is handled and the page must not load it;
        // the first handler that returns true ends the loop.
        if (handlers.isEmpty()) {
            return super.shouldOverrideUrlLoading(view, url);
        }
        for (String key : handlers.keySet()) {
            UrlOverrideHandler handler = handlers.get(key);
            if (handler.overrideUrlLoading(host, view, url)) {
                return true;
            }
        }
        return super.shouldOverrideUrlLoading(view, url);
    }
}
