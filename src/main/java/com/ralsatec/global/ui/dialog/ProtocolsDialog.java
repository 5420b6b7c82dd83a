/*
 * Shows a full-screen dialog that loads a protocol page into a WebView, with a spinning image
 * shown until the page starts loading. initData reads the page address, and initContent appends a
 * LANG query parameter from the current locale before loading it. When a page finishes, injected
 * JavaScript clears the body background so the page sits on the transparent WebView. The
 * constructor and showAfter report a start event and an end event through DataAnalyzeUtils, and
 * cancelling turns tracking back on before going back.
 */
package com.ralsatec.global.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.ralsatec.global.R;
import com.ralsatec.global.analyze.DataAnalyzeUtils;
import com.ralsatec.global.cache.LanguageHelper;
import com.ralsatec.global.cache.TrackDataBuilder;

import java.util.Map;

/**
 * 类描述：隐私协议
 */
public class ProtocolsDialog extends BaseFullscreenDialog implements DialogInterface.OnCancelListener {

    private WebView webView;
    private ImageView progressImg;
    private String protocolUrl;

    public ProtocolsDialog(Activity context) {
        super(context);
        DataAnalyzeUtils.popUserDealStart(activity);
    }

    /**
     * Returns the language of the locale LanguageHelper reports for the activity. Any exception
     * while reading it, a null locale included, is printed and the result falls back to "en".
     */
    private String getLanguage2() {
        try {
            return LanguageHelper.getCurrentLocale(activity).getLanguage();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "en";
    }


    @Override
    protected void onInitFinished(Map<String, Object> data) {
        super.onInitFinished(data);
        setDisplayHomeAsUpEnabled(false);
    }

    @Override
    public void initData(Map<String, Object> parameters) {
        super.initData(parameters);
        protocolUrl = (String) getDataParam("protocol_url");
    }

    /**
     * Cancelling turns tracking back on through TrackDataBuilder, then takes the same back path as
     * the toolbar.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        TrackDataBuilder.setTrackingEnabled(activity, true);
        onToolBarBack();
    }

    /**
     * Hides the WebView and spins the progress image a full turn about its own centre every 2000
     * ms. The linear interpolator keeps the speed constant, and the animation restarts forever.
     * Both views must already be found, so this is only called from initContent after the lookups.
     */
    public void showLoading() {
        webView.setVisibility(View.GONE);
        progressImg.setVisibility(View.VISIBLE);
        Animation animation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(2000);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.RESTART);
        animation.setInterpolator(new LinearInterpolator());
        progressImg.startAnimation(animation);
    }

    /**
     * The null check lets this run before the views exist. clearAnimation stops the endless
     * rotation that showLoading started.
     */
    public void hideLoading() {
        if (progressImg != null) {
            progressImg.clearAnimation();
            progressImg.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showAfter() {
        super.showAfter();
        DataAnalyzeUtils.popUserDealEnd(activity);
    }

    @Override
    protected void initContent(Map<String, Object> data) {
        super.initContent(data);
        findView(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onToolBarBack();
            }
        });
        webView = (WebView) findView(R.id.protocol_web_view);
        webView.setBackgroundColor(Color.TRANSPARENT);
        progressImg = (ImageView) findView(R.id.progress_img);
        WebSettings webSetting = webView.getSettings();
        webSetting.setJavaScriptEnabled(true);
        webSetting.setUseWideViewPort(true);
        webSetting.setLoadWithOverviewMode(true);
        // The spinner is shown before the first load and hidden by onPageStarted, so it covers
        // only the wait until the page begins.
        showLoading();
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // make the page background transparent
                webView.loadUrl( "javascript:function getSub(){document.getElementsByTagName('body')[0].style.background='rgba(255,255,255,0)'};getSub();");

            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (webView != null) {
                    hideLoading();
                }
            }

            // Every link the page follows is loaded in this same WebView, and returning true marks
            // the navigation as handled here.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });

        // protocolUrl, set from "protocol_url" in initData, is replaced by the version that
        // carries LANG.
        protocolUrl = appendLanguageParam(protocolUrl);
        loadUrl(protocolUrl);
    }

    private void loadUrl(String url) {
        if (webView != null) {
            webView.loadUrl(url);
        }
    }

    /**
     * Strips any trailing '&' characters, then lets Uri.Builder add LANG with its separator and
     * encoding. For example, a query ending "?a=1&&" with a French locale becomes "?a=1&LANG=fr".
     * If anything throws, a null url included, the url is returned as it stood at that point.
     */
    private String appendLanguageParam(String url) {
        Log.d("ProtocolsDialog", "origin url:" + url);
        try {
            while (url.endsWith("&")) {
                url = url.substring(0, url.length() - 1);
            }
            Uri.Builder builder = Uri.parse(url).buildUpon();
            builder.appendQueryParameter("LANG", getLanguage2());
            Log.d("ProtocolsDialog", "return after deal url:" + builder);
            return builder.toString();
        } catch (Exception ignored) {
            Log.d("ProtocolsDialog", "return origin url:" + url);
            return url;
        }
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.hg_sdk_dialog_protocols;
    }
}
