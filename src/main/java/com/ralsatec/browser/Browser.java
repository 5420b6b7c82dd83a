/*
 * Opens a URL in a full-screen dialog holding a JavaScript-enabled WebView and reports to the
 * optional callback at most once: success with the URL of the first page that finishes, or failure
 * with the code and description of the first main-frame error.
 */
package com.ralsatec.browser;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralsatec.listener.IBrowserCallback;

/**
 * The in-app browser: a full-screen dialog over the game with a WebView. The callback hears once,
 * when the first page has loaded or failed.
 */
public class Browser {
    public static void open(final Activity activity, final String url, final IBrowserCallback callback) {
        // Dialog and WebView must be made on the UI thread, so the whole setup is posted there and
        // open may be called from any thread; it returns before the page loads.
        activity.runOnUiThread(() -> {
            Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            WebView webView = new WebView(activity);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient() {
                // Guards the single report: onPageFinished fires again for later pages and
                // redirects, and can also follow an error.
                private boolean reported;

                @Override
                public void onPageFinished(WebView view, String url) {
                    if (!reported && callback != null) {
                        reported = true;
                        callback.onSuccess(url);
                    }
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    if (!reported && callback != null && request.isForMainFrame()) {
                        reported = true;
                        callback.onFailed(String.valueOf(error.getErrorCode()), String.valueOf(error.getDescription()));
                    }
                }
            });
            dialog.setContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            dialog.show();
            webView.loadUrl(url);
        });
    }
}
