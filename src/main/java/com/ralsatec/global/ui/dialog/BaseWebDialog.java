/*
 * Hosts a WebView under a toolbar inside a stacked dialog and hands selected URLs to subclass
 * hooks. initContent wires the back icon, text back label and close icon, configures the WebView,
 * installs a progress-reporting chrome client and a URL-intercepting view client, then loads the
 * url field, so subclasses must set url before content is initialised. Back presses and the back
 * icon first step through WebView history, and they dismiss the dialog through DialogStack only
 * once no earlier page remains. Intercepted URLs are checked in a fixed order: error exit, success
 * exit, the two custom prefixes, then payment schemes.
 */
package com.ralsatec.global.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralsatec.global.R;
import com.ralsatec.global.ui.dialog.manger.BaseDialog;
import com.ralsatec.global.ui.dialog.manger.DialogStack;
import com.ralsatec.global.utils.Logger;

import java.util.Map;

/**
 * Base class for dialogs that display web content with toolbar
 */
public abstract class BaseWebDialog extends BaseDialog implements DialogInterface.OnCancelListener {

    protected ImageView backButton2;
    protected TextView textBackButton;
    protected ImageView closeButton3;
    private ProgressBar progressBar;
    /**
     * Created in initContent and null until then, which is why loadUrl and the back handlers check
     * it.
     */
    protected WebView webView;

    /**
     * Target page, loaded once at the very end of initContent, so subclasses assign it beforehand.
     */
    protected String url;

    public BaseWebDialog(Activity activity) {
        super(activity);
    }

    /**
     * Load URL into WebView
     */
    private void loadUrl(String targetUrl) {
        if (webView != null) {
            webView.loadUrl(targetUrl);
        }
    }

    /**
     * Handle back navigation within WebView history
     */
    protected void goBackOrClose() {
        // Example: the first page links to a second; one back press returns to the first, and a
        // second press finds no history, dismisses this dialog and shows the one beneath it.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            DialogStack.dismissTopAndShowNext(activity);
        }
    }

    @Override
    public void onBackPressed() {
        goBackOrClose();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling the dialog goes to the base class toolbar back handling, not to the WebView
        // history.
        onToolBarBack();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        handleClick(v);
    }

    @Override
    public void setContentView(View view) {
        setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        WindowManager.LayoutParams l = getWindow().getAttributes();
        // -1 is MATCH_PARENT, so the window fills the screen; the view itself is also added at
        // full size just above.
        l.width = -1;
        l.height = -1;
        l.gravity = Gravity.CENTER;
        getWindow().setAttributes(l);
    }

    /**
     * Handle toolbar clicks
     */
    protected void handleClick(View v) {
        // The close icon and the text back label both dismiss at once, while only the back icon
        // steps through WebView history first.
        if (v == closeButton3 || v == textBackButton) {
            DialogStack.dismissTopAndShowNext(activity);
        } else if (v == backButton2) {
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
            } else {
                DialogStack.dismissTopAndShowNext(activity);
            }
        }
    }

    @Override
    protected void initContent(Map<String, Object> data) {
        backButton2 = (ImageView) findView(R.id.back);
        backButton2.setOnClickListener(this);

        textBackButton = (TextView) findView(R.id.text_back);
        textBackButton.setOnClickListener(this);

        closeButton3 = (ImageView) findView(R.id.img_close);
        closeButton3.setOnClickListener(this);

        progressBar = (ProgressBar) findView(R.id.progressbar);
        webView = (WebView) findView(R.id.web_view);

        WebSettings settings = webView.getSettings();
        // JavaScript, script-opened windows, DOM storage, and file and content access are enabled
        // for hosted pages, while mixed HTTP content on an HTTPS page stays blocked further down.
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setAllowFileAccess(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowContentAccess(true);

        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        // Wide viewport with overview mode lays the page out at its declared width and scales it
        // to fit, since zooming is turned off.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                String message = consoleMessage.message();
                // Page console output is logged in the form source:line - message.
                Log.d("hgsdk", consoleMessage.sourceId() + ":" + consoleMessage.lineNumber() + " - " + message);
                return super.onConsoleMessage(consoleMessage);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // At 100 the bar is hidden; any lower value shows it and sets its progress, so
                // each new navigation makes it reappear.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String loadUrl) {
                Logger.d("hgsdk", "base...Loading...url:" + loadUrl);
                Logger.d("hgsdk", "加载url ---:");

                // Returning true stops the WebView from loading the marker URL, so only the
                // toolbar back handling runs.
                if (loadUrl.contains("code:[error:exit]")) {
                    onToolBarBack();
                    return true;
                }

                // The same success marker is matched raw, fully percent-encoded (%3A for the
                // colon, %5B and %5D for the brackets) and with only the brackets encoded. After
                // onExitUrl the default decision applies, so the WebView may still load the URL.
                if (loadUrl.contains("code:[success:exit]") || loadUrl.contains("code%3A%5Bsuccess%3Aexit%5D") || loadUrl.contains("code:%5Bsuccess:exit%5D")) {
                    onExitUrl(loadUrl);
                    return super.shouldOverrideUrlLoading(view, loadUrl);
                }

                // Both custom prefixes are consumed by subclass hooks and never reach the WebView.
                if (loadUrl.startsWith("globalultra")) {
                    onUltraUrl(loadUrl);
                    return true;
                }

                if (loadUrl.startsWith("globalordernum")) {
                    onOrderNumUrl(loadUrl);
                    return true;
                }

                if (loadUrl.startsWith("alipays://") || loadUrl.startsWith("alipay://")) {
                    Logger.d("alipay ..............");
                    // The return value of handleAlipayUrl decides whether the WebView skips the
                    // URL; the default returns false, which leaves it to the WebView.
                    return handleAlipayUrl(loadUrl);
                }

                if (loadUrl.startsWith("paypal://") || loadUrl.startsWith("paypalme://")) {
                    // PayPal schemes are only logged and then fall through to the default handling
                    // below.
                    Logger.d("paypal ..............");
                }

                return super.shouldOverrideUrlLoading(view, loadUrl);
            }
        });

        // Runs last, so both clients are installed before the first request is made.
        loadUrl(url);
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.hg_sdk_dialog_url_web;
    }

    /**
     * Handle ultra URL
     */
    protected abstract void onUltraUrl(String loadUrl);

    /**
     * Handle order number URL
     */
    protected abstract void onOrderNumUrl(String loadUrl);

    /**
     * Handle exit URL
     */
    protected abstract void onExitUrl(String loadUrl);

    /**
     * Handle Alipay URL
     */
    public boolean handleAlipayUrl(String url) {
        // False leaves the URL to the WebView; a subclass returns true when it handles the Alipay
        // link itself.
        return false;
    }
}
