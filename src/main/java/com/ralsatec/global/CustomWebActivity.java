/*
 * Shows a web page for the logout and account-deletion flow inside a WebView. Its URL is built
 * from the configured logout address plus the access token, locale, app name, API host and product
 * code. A JsBridge exposes an async invokeSdkMethod so the page can call SDK methods through
 * WebMethodDispatcher. Pressing back reports the outcome to the delete-account listener, based on
 * flags shared with that dispatcher and ConstantUtils, then closes the activity.
 */
package com.ralsatec.global;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.ralsatec.global.api.UrlConfig;
import com.ralsatec.global.device.DeviceUtils;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.utils.ConstantUtils;
import com.ralsatec.global.utils.Logger;
import com.ralsatec.global.web.JsBridge;
import com.ralsatec.global.web.ReceivedErrorHandler;
import com.ralsatec.global.web.ResultMethodHandler;
import com.ralsatec.global.web.WebMethodDispatcher;

public class CustomWebActivity extends BaseActivity {

    private JsBridge webViewHelper;
    private WebView webView;
    private String logoutUrl;

    @Override
    public void onBackPressed() {
        // When the dispatcher left cancelPending set, the flag is cleared, the stored login result
        // is dropped, the listener gets 0 and the caller receives RESULT_OK. Otherwise, for an
        // automatic deletion, the listener gets -1.
        if (WebMethodDispatcher.cancelPending) {
            WebMethodDispatcher.cancelPending = false;
            Global.getInstance().setLoginResult(null);
            Global.getInstance().noticeOnDeleteAccountListener(0);
            setResult(Activity.RESULT_OK);
        } else if (ConstantUtils.sIsAutoAccountDelete) {
            Global.getInstance().noticeOnDeleteAccountListener(-1);
        }

        // The automatic-deletion flag is reset on every back press so it does not carry into the
        // next visit.
        ConstantUtils.sIsAutoAccountDelete = false;
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getResources().getIdentifier("hg_sdk_custom_web", "layout", getPackageName()));
        logoutUrl = Global.getInstance().getLogoutUrl();
        Logger.d("base logout url: " + logoutUrl);
        String host = UrlConfig.getBaseUrl();
        // Ensures the link parameter always ends with a slash, whatever form the base URL has.
        if (!host.endsWith("/")) host += "/";
        String accessToken = Global.getInstance().getLoginResult().getAccessToken();
        // Each appendQueryParameter encodes its value, which is why the log masking below searches
        // for the encoded token.
        logoutUrl = Uri.parse(logoutUrl).buildUpon()
                .appendQueryParameter("accessToken", accessToken)
                .appendQueryParameter("lang", DeviceUtils.getLocaleName(this))
                .appendQueryParameter("platform", "android")
                .appendQueryParameter("gameName", DeviceUtils.getAppName(this))
                .appendQueryParameter("link", host)
                .appendQueryParameter("pcode", Global.getInstance().getConfig().getProductCode())
                .build().toString();
        // 日志中隐藏 accessToken
        Logger.d("final logout url: " + (accessToken == null || accessToken.isEmpty()
                ? logoutUrl : logoutUrl.replace(Uri.encode(accessToken), "***")));
        webView = findViewById(getResources().getIdentifier("custom_web", "id", getPackageName()));

        // The async function is registered before loadUrl so the page can reach the bridge as soon
        // as it loads.
        webViewHelper = new JsBridge(this, this, webView);
        webViewHelper.setup()
                .addErrorListener("", new ReceivedErrorHandler() {
                    @Override
                    public boolean onReceivedError(JsBridge helper, int errorCode, String description, String failingUrl) {
                        // 出错时加载空地址
                        webView.loadUrl("");
                        return false;
                    }
                })
                .addAsyncFunction("invokeSdkMethod",
                        (ResultMethodHandler) WebMethodDispatcher::invokeSdkMethod,
                        WebMethodDispatcher.methodKeys);
        webViewHelper.loadUrl(logoutUrl);
    }
}
