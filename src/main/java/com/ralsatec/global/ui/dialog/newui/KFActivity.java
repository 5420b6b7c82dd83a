/*
 * Hosts a WebView that loads the URL from Global.getKfUrl, with the device locale appended and,
 * when role info exists, encoded role and login data as well. A WebViewClient keeps http and https
 * loads inside the WebView and hands every other scheme to an external VIEW intent. It also
 * toggles the back button from WebView history. A WebChromeClient drives the progress bar and
 * turns the page's file-upload requests into a system chooser started with request code 10000.
 * onActivityResult delivers the picked Uris to whichever stored ValueCallback is pending, then
 * clears it. Back first walks WebView history and otherwise finishes with RESULT_OK.
 */
package com.ralsatec.global.ui.dialog.newui;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.ralsatec.global.BaseActivity;
import com.ralsatec.global.cache.ResourceHelper;
import com.ralsatec.global.cache.SignUtils;
import com.ralsatec.global.device.DeviceUtils;
import com.ralsatec.global.domain.LoginResult;
import com.ralsatec.global.domain.RoleInfo;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.utils.Logger;
import com.ralsatec.global.utils.WebInterface;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;

public class KFActivity extends BaseActivity implements View.OnClickListener {
    private WebView webView;
    private LinearLayout closeButton;
    private LinearLayout backButton;
    /**
     * When true, the next finished page clears WebView history once and resets the flag.
     */
    private boolean pendingClearHistory = false;

    private ProgressBar progressBar;
    /**
     * Holds the single-Uri callback from the openFileChooser overloads. Each callback is nulled
     * after it is answered, so a page is never answered twice.
     */
    private ValueCallback<Uri> fileCallback;
    /**
     * Holds the array callback from onShowFileChooser. When both this and fileCallback are set,
     * this one takes precedence in onActivityResult.
     */
    private ValueCallback<Uri[]> fileCallbackArray;

    /**
     * Always reports RESULT_OK with an empty intent, whether the close came from the button or
     * from back.
     */
    private void closeWithResult() {
        setResult(RESULT_OK, new Intent());
        KFActivity.this.finish();
    }

    /**
     * For request 10000, the single-Uri callback gets the intent data only on RESULT_OK and null
     * otherwise; the array callback is handled by handleFileChooserResult. For any other request
     * code, whichever callback is pending receives null, so the page's upload request is still
     * answered.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 10000) {

            if (null != fileCallback || null != fileCallbackArray) {
                Uri result = null;
                if (intent != null && resultCode == RESULT_OK) {
                    result = intent.getData();
                }

                if (null != fileCallbackArray) {
                    handleFileChooserResult(requestCode, resultCode, intent);
                } else if (null != fileCallback) {
                    fileCallback.onReceiveValue(result);
                    fileCallback = null;
                }
            }
        } else {
            if (null != fileCallback) {
                fileCallback.onReceiveValue(null);
                fileCallback = null;
            } else if (null != fileCallbackArray) {
                fileCallbackArray.onReceiveValue(null);
                fileCallbackArray = null;
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            closeWithResult();
        }
    }

    @Override
    public void onClick(View v) {
        // View ids are looked up by resource name at runtime through ResourceHelper, not taken
        // from R constants.
        if (v.getId() == ResourceHelper.getIdId(KFActivity.this, "activity_kf_close")) {
            closeWithResult();
        } else if (v.getId() == ResourceHelper.getIdId(KFActivity.this, "activity_kf_back")) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                closeWithResult();
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceHelper.getLayoutId(KFActivity.this, "hg_sdk_activity_kf"));

        // If any setup step or URL building throws, the catch loads the bare base URL without
        // language or role data. That fallback needs webView to have been found before the
        // failure.
        try {
            webView = (WebView) findViewById(ResourceHelper.getIdId(KFActivity.this, "activity_kf_web_view"));
            closeButton = (LinearLayout) findViewById(ResourceHelper.getIdId(KFActivity.this, "activity_kf_close"));
            closeButton.setOnClickListener(KFActivity.this);
            backButton = (LinearLayout) findViewById(ResourceHelper.getIdId(KFActivity.this, "activity_kf_back"));
            backButton.setOnClickListener(KFActivity.this);
            progressBar = (ProgressBar) findViewById(ResourceHelper.getIdId(KFActivity.this, "activity_kf_progress_bar"));

            WebSettings settings = webView.getSettings();
            settings.setJavaScriptCanOpenWindowsAutomatically(true);
            //设置webview可以执行js脚本
            settings.setJavaScriptEnabled(true);
            // Pages reach the WebInterface object under the JavaScript name local_obj.
            webView.addJavascriptInterface(new WebInterface(KFActivity.this), "local_obj");
            settings.setUseWideViewPort(true);
            //当页面宽度大于WebView宽度时，缩小页面
            settings.setLoadWithOverviewMode(true);
            //设置WebView是否可以访问文件
            settings.setAllowFileAccess(true);
            //设置是否开启本地DOM存储
            settings.setDomStorageEnabled(true);
            //设置WebView是否可以访问ContentProvider的资源
            settings.setAllowContentAccess(true);
            //设置混合内容
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);//https页面中可加载http图片等被动资源
            //设置缓存模式
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            // Appends a suffix to the default user agent so that loaded pages can recognise this
            // host.
            settings.setUserAgentString(settings.getUserAgentString() + "/hero-usdk");


            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    if (pendingClearHistory) {
                        pendingClearHistory = false;
                        webView.clearHistory();
                    }

                    // The back button is shown only while WebView history has an entry to return
                    // to, checked after every finished page.
                    if (webView.canGoBack()) {
                        backButton.setVisibility(View.VISIBLE);
                    } else {
                        backButton.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    super.onReceivedSslError(view, handler, error);
                    handler.cancel();// Android默认的处理方式
                    String message = getSslErrorMessage(error);
                    Logger.d(message);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                    // Each navigation first hides and resets the progress bar. onProgressChanged
                    // then shows it again as the new page loads.
                    progressBar.setVisibility(View.GONE);
                    progressBar.setProgress(0);
                    try {
                        Uri uri = Uri.parse(url);
                        String scheme = uri.getScheme();

                        // Uri.getScheme returns null for a scheme-less string, which fails both
                        // checks and goes to openInBrowser. Returning true there stops the WebView
                        // from loading the URL itself.
                        if (("http".equals(scheme) || "https".equals(scheme))) {
                            // http or https
                            return super.shouldOverrideUrlLoading(webView, url);
                        } else {
                            // other schemes are handed to the system
                            openInBrowser(KFActivity.this, url);
                            return true;
                        }
                    } catch (Throwable t) {
                        return super.shouldOverrideUrlLoading(webView, url);
                    }
                }
            });

            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    // Progress 100 hides the bar; any lower value shows it at that percentage.
                    if (newProgress == 100) {
                        progressBar.setVisibility(View.GONE);
                    } else {
                        progressBar.setVisibility(View.VISIBLE);
                        progressBar.setProgress(newProgress);
                    }
                    super.onProgressChanged(view, newProgress);
                }

                @Override
                public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                    // Returning true tells the WebView that the callback will be answered later
                    // from onActivityResult.
                    fileCallbackArray = filePathCallback;
                    launchFilePicker();
                    return true;
                }

                // These overloads carry no @Override because they are not part of
                // WebChromeClient's public API. Each one stores the single-Uri callback and opens
                // the same picker.
                public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                    fileCallback = uploadMsg;
                    launchFilePicker();
                }

                public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
                    fileCallback = uploadMsg;
                    launchFilePicker();
                }

                public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                    fileCallback = uploadMsg;
                    launchFilePicker();
                }

            });
            loadKfUrl();
        } catch (Exception e) {
            Global global = Global.getInstance();
            String baseUrl = global.getKfUrl();
            Log.d("hgsdk", "base url :" + baseUrl);
            webView.loadUrl(baseUrl);
        }
    }

    /**
     * Uses "&" or "?" depending on whether the base URL already has a query. For example, "a/b"
     * becomes "a/b?lang=L" and "a/b?c=1" becomes "a/b?c=1&lang=L".
     */
    private void loadKfUrl() throws UnsupportedEncodingException, JSONException {
        Global global = Global.getInstance();
        String baseUrl = global.getKfUrl();
        Log.d("hgsdk", "base url :" + baseUrl);
        if (baseUrl.contains("?")) {
            baseUrl = baseUrl + "&lang=" + DeviceUtils.getLocaleName(KFActivity.this);
        } else {
            baseUrl = baseUrl + "?lang=" + DeviceUtils.getLocaleName(KFActivity.this);
        }
        RoleInfo roleInfo = global.getRoleInfoResult();
        LoginResult loginResult = global.getLoginResult();
        if (roleInfo != null) {
            String roleId = roleInfo.getRoleId();
            String roleName = roleInfo.getRoleName();
            String serverId = roleInfo.getServerId();
            String serverName = roleInfo.getServerName();
            // Without a login result, uid and loginName are sent as empty strings while the role
            // fields are still filled.
            String suid = loginResult == null ? "" : loginResult.getSuid();
            // encodeParams receives a flat array of alternating keys and values.
            String finalParam = "data=" + SignUtils.encodeParams(new Object[]{
                    "roleId", roleId,
                    "serverId", serverId,
                    "roleName", roleName,
                    "serverName", serverName,
                    "gameId", global.getConfig().getGameId(),
                    "uid", suid,
                    "productId", global.getConfig().getProductCode(),
                    "loginName", loginResult != null ? loginResult.getUsername() : "",
                    "lang", DeviceUtils.getLocaleName(KFActivity.this)});

            // Joining with "&" always yields a well-formed query here, because the lang step above
            // has already placed a "?".
            baseUrl += "&" + finalParam;
            Log.d("hgsdk", "club final url:" + baseUrl);
            webView.loadUrl(baseUrl);
        } else {
            Log.d("hgsdk", "role info is null.baseUrl:" + baseUrl);
            webView.loadUrl(baseUrl);
        }
    }

    /**
     * Accepts any openable content type. Request code 10000 is the value onActivityResult and
     * handleFileChooserResult match on.
     */
    private void launchFilePicker() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        KFActivity.this.startActivityForResult(Intent.createChooser(i, "Choose File"), 10000);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this be started from a non-Activity context. Returns false when
     * startActivity throws, for example when no installed app handles the scheme.
     */
    public static boolean openInBrowser(Context context, String url) {
        Log.d("hgsdk", "openBroswer:" + url);
        try {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri content_url = Uri.parse(url);
            intent.setData(content_url);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Maps the primary SslError code to a log message. Any code not listed gets the generic
     * invalid-certificate text, so the initial message is always replaced.
     */
    private String getSslErrorMessage(SslError error) {
        String message = "SSL Certificate error.";
        switch (error.getPrimaryError()) {
            case SslError.SSL_UNTRUSTED:
                message = "The SSL certificate is issued by an untrusted authority.";
                break;
            case SslError.SSL_EXPIRED:
                message = "The certificate has expired";
                break;
            case SslError.SSL_IDMISMATCH:
                message = "The certificate hostname does not match.";
                break;
            case SslError.SSL_NOTYETVALID:
                message = "The certificate is not yet valid.";
                break;
            case SslError.SSL_DATE_INVALID:
                message = "The certificate date is invalid.";
                break;
            default:
                message = "The SSL certificate is invalid.";
                break;
        }
        return message;
    }

    /**
     * Clip items are collected first, and a non-null data string then replaces them with a single
     * Uri. For example, a three-item clip with no data string yields three Uris, while a cancelled
     * pick yields null. The callback is cleared after delivery.
     */
    private void handleFileChooserResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 10000) {
            if (null == fileCallbackArray) {
                return;
            }
            Uri[] results = null;

            if (data != null && resultCode == RESULT_OK) {
                String dataString = data.getDataString();
                ClipData clipData = data.getClipData();
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }
                if (dataString != null) {
                    results = new Uri[]{Uri.parse(dataString)};
                }
            }

            fileCallbackArray.onReceiveValue(results);
            fileCallbackArray = null;
        }
    }
}
