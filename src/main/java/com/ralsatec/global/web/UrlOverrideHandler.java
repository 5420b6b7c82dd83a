/*
 * Functional hook given the bridge, WebView and URL, returning a boolean.
 */
package com.ralsatec.global.web;

import android.webkit.WebView;

@FunctionalInterface
public interface UrlOverrideHandler {
    boolean overrideUrlLoading(JsBridge jsBridge, WebView view, String url);
}
