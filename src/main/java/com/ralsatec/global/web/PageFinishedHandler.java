/*
 * Functional hook given the bridge, WebView and URL when a page finishes.
 */
package com.ralsatec.global.web;

import android.webkit.WebView;

@FunctionalInterface
public interface PageFinishedHandler {
    boolean onPageFinished(JsBridge jsBridge, WebView view, String url);
}
