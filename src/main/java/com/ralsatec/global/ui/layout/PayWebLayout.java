/*
 * Hosts a payment web page in a WebView and turns its redirects into payment results. setParams
 * must run before initViews, because initViews loads the "url" param; the success prefix
 * ("url_guard"), the failure prefix ("url_failed"), the order number, amount, currency and goods
 * id also come from the params. PayWebViewClient intercepts navigations whose URL starts with
 * either prefix. It parses the query and fragment into a Bundle and routes to onPaySuccess or
 * onPayFailed, which report through BaseLayout's payment methods; load errors are also reported as
 * failures. PayWebChromeClient drives the progress bar, and the back action walks WebView history
 * before offering a cancel prompt.
 */
package com.ralsatec.global.ui.layout;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.ralsatec.global.R;
import com.ralsatec.global.cache.UiTextUtils;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.third.ThirdChannel;
import com.ralsatec.global.ui.dialog.PayCancelTipDialog;
import com.ralsatec.global.ui.layout.manager.BaseLayout;
import com.ralsatec.global.utils.ConfigUtil;
import com.ralsatec.global.utils.Logger;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Map;

public class PayWebLayout extends BaseLayout {

  private WebView webView;
  private ProgressBar progressBar;
  /**
   * These are filled only by setParams; when guardUrl or failedUrl is null, the matching redirect
   * check in handleRedirect is skipped.
   */
  private String url, guardUrl, failedUrl, orderNum, currency,goodsId;
  private double amount;
  private final boolean pending = false;

  private int progress = 0;

  public PayWebLayout(Activity activity) {
    super(activity);
  }

  @Override
  protected int getLayoutId() {
    return R.layout.hg_sdk_layout_payweb;
  }

  @Override
  protected void initViews() {
    progressBar = findView(R.id.progressbar);
    webView = findView(R.id.webview);
    webView.setVerticalScrollBarEnabled(false);
    webView.setHorizontalScrollBarEnabled(false);
    webView.setWebViewClient(new PayWebViewClient());
    webView.setWebChromeClient(new PayWebChromeClient());
    // JavaScript is enabled before loadUrl so the payment page's scripts run from its first load.
    webView.getSettings().setJavaScriptEnabled(true);
    webView.loadUrl(url);
    webView.getSettings().setSavePassword(false);
  }

  private static Bundle parseUrlBundle(String url) {
    try {
      URL u = new URL(url);
      Bundle b = parseQuery(u.getQuery());
      b.putAll(parseQuery(u.getRef()));
      return b;
    } catch (MalformedURLException e) {
      return new Bundle();
    }
  }
  /**
   * Splits on "&" and then on "=". A piece with exactly one "=" becomes a decoded key and value,
   * and a bare key gets an empty value, as does "k=" because split drops the trailing empty part.
   * A piece like "t=a=b" splits into three parts and is dropped. Null input gives an empty Bundle,
   * and a repeated key keeps its last value.
   */
  public static Bundle parseQuery(String s) {

    Bundle params = new Bundle();
      if (s != null) {
        String array[] = s.split("&");
        for (String parameter : array) {
          String v[] = parameter.split("=");
          try {
            if (v.length == 2) {
              params.putString(URLDecoder.decode(v[0], "UTF-8"),
                  URLDecoder.decode(v[1], "UTF-8"));
            } else if (v.length == 1) {
              params.putString(URLDecoder.decode(v[0], "UTF-8"), "");
            }

          } catch (UnsupportedEncodingException e) {
            continue;
          }
        }
      }
      return params;
  }

  @Override
  public boolean isActive() {
    // Overrides the base back action, which closes the top page. It returns true so the back event
    // counts as handled, and it shows the cancel prompt only when the WebView has no history left.
    if (webView.canGoBack()){
      webView.goBack();
    }else {
      PayCancelTipDialog.showPayCancelTipWithoutOrder(activity);
    }
    return true;
  }

  @Override
  public void setParams(Map<String, Object> params) {
    super.setParams(params);
    url = getParam("url");
    guardUrl = getParam("url_guard");
    failedUrl = getParam("url_failed");
    orderNum = getParam("hgOrderNum");
    amount = getParam("amount");
    currency = getParam("currency");
    goodsId = getParam("goodsId");
  }

  // This page has no toolbar layout.
  @Override
  protected int getToolbarLayoutId() {
    // BaseLayout.inflateToolbar returns null if inflating this id throws, and then no toolbar
    // content is added.
    return 0;
  }

  private class PayWebViewClient extends WebViewClient {


    /**
     * Notify the host application that a page has started loading. This method is called once for
     * each main frame load so a page with iframes or framesets will call onPageStarted one time for
     * the main frame. This also means that onPageStarted will not be called when the contents of an
     * embedded frame changes, i.e. clicking a link whose target is an iframe. Parameters: view –
     * The WebView that is initiating the callback. url – The url to be loaded. favicon – The
     * favicon for this page if it already exists in the database. #WebViewClient#onPageFinished(WebView,
     * String)
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      Logger.d("onPageStarted url: " + url);
      super.onPageStarted(view, url, favicon);
    }

    // if intercept is true, the webview will not be updated.
    private boolean handleRedirect(WebView view, String url) {
      Logger.d("Redirect URL: " + url);

      if (guardUrl != null && url.startsWith(guardUrl)) {
        Logger.d("交易成功：SUCCESS!");
        Bundle bundle = parseUrlBundle(url);
        onPaySuccess(bundle);
        return true;
      }

      if (failedUrl != null && url.startsWith(failedUrl)) {
        Logger.d("交易失败：Failed!");
        Bundle bundle = parseUrlBundle(url);
        String error = bundle.getString("error");
        // Falls back to a fixed message when the failure URL has no usable "error" parameter.
        error = UiTextUtils.isBlank(error) ? "pay failed" : error;
        onPayFailed(bundle, error);
        return true;
      }

      // Any other URL returns false, so the WebView loads it normally.
      return false;
    }

    /**
     * Returns true when the url is the success or failure callback and is handled here, so the
     * WebView does not load it.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      Logger.d("shouldOverrideUrlLoading url:" + url);
      return handleRedirect(view, url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);
      Logger.d("onPageFinished");
      // Closes a loading dialog shown through BaseLayout once a page finishes loading.
      dismissDialog();
    }

    @Override
    public void onReceivedError(WebView view, int errorCode,
        String description, String failingUrl) {
      super.onReceivedError(view, errorCode, description, failingUrl);
      Logger.d("onReceivedError");
      // A load error ends the payment as failed, with the WebView's description as the message.
      Bundle bundle = parseUrlBundle(failingUrl);
      onPayFailed(bundle, description);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
      super.onReceivedSslError(view, handler, error);
      // The load is cancelled on a certificate error, and the reason is only logged, never shown
      // to the user.
      handler.cancel();
      Logger.d(sslErrorMessage(error));
    }

    /**
     * Maps the primary error code to a log text; codes not listed get a generic message.
     */
    private String sslErrorMessage(SslError error) {
      String msg;
      switch (error.getPrimaryError()) {
        case SslError.SSL_DATE_INVALID:
          msg = "The certificate date is invalid.";
          break;
        case SslError.SSL_EXPIRED:
          msg = "The certificate has expired";
          break;
        case SslError.SSL_IDMISMATCH:
          msg = "The certificate hostname does not match.";
          break;
        case SslError.SSL_NOTYETVALID:
          msg = "The certificate is not yet valid.";
          break;
        case SslError.SSL_UNTRUSTED:
          msg = "The SSL certificate is issued by an untrusted authority.";
          break;
        default:
          msg = "The SSL certificate is invalid.";
          break;
      }
      return msg;
    }
  }


  private class PayWebChromeClient extends WebChromeClient {

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
      super.onProgressChanged(view, newProgress);
      if (progressBar == null) {
        return;
      }
      // Progress below 20 is raised to 20 so the bar shows some fill at the start. At 100 the bar
      // is hidden, and it becomes visible again when a later load reports progress.
      if (newProgress < 20) {
        newProgress = 20;
      }
      if (newProgress == 100) {
        progressBar.setVisibility(View.INVISIBLE);
        return;
      }
      if (View.INVISIBLE == progressBar.getVisibility()) {
        progressBar.setVisibility(View.VISIBLE);
      }
      progressBar.setProgress(newProgress);
    }
  }

  private void onPaySuccess(Bundle bundle) {
    // For a tourist login, the success notice and the switch to PayEmptyLayout happen only while
    // the "isPoint" preference is 0. The code then stores 1 under "isPoint" and "ispay", so this
    // branch runs once for as long as the stored preferences last.
    if (Global.getInstance().getLoginResult().getLoginType() == ThirdChannel.TOURIST.getValueInt()){
      int isPointGet = ConfigUtil.readConfigFromSharedPreferences(activity, "isPoint", 0);
      if (isPointGet == 0){
        Global.getInstance().noticePaySuccess(orderNum, amount, currency, goodsId,null, "MyCard");
        startLayout(PayEmptyLayout.class, true);
        ConfigUtil.writeConfig2SharedPreferences(activity, "isPoint", 1);
        ConfigUtil.writeConfig2SharedPreferences(activity, "ispay", 1);
      }
    }
    // Runs for every login type, with a null order result and a fixed channel label.
    onPaymentSuccess(orderNum, amount, currency, goodsId,null, "MyCard");
  }

  private void onPayFailed(Bundle bundle, String error) {
    // Every failure is reported with code -2, which BaseLayout.onPayFailure forwards with status
    // -1.
    onPayFailure(-2, error);
  }
}
