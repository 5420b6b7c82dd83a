/*
 * Functional hook that returns a replacement response for a URL, or null, as scriptInjector does
 * for URLs it does not match.
 */
package com.ralsatec.global.web;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

@FunctionalInterface
public interface ResourceInterceptor {
    WebResourceResponse interceptRequest(JsBridge jsBridge, WebView view, String url);
}
