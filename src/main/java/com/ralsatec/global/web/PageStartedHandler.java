/*
 * Functional hook given the bridge, WebView, URL and favicon when a page starts.
 */
package com.ralsatec.global.web;

import android.graphics.Bitmap;
import android.webkit.WebView;

@FunctionalInterface
public interface PageStartedHandler {
    boolean onPageStarted(JsBridge jsBridge, WebView view, String url, Bitmap favicon);
}
