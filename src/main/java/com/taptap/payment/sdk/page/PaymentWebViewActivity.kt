/*
 * Shows one web page in a plain activity with no window title. The title and URL come from intent
 * extras. A close icon finishes the activity, and the hardware back key first steps back through
 * the WebView's history. The WebView is set to a transparent background, a wide viewport, overview
 * zoom and JavaScript. It is destroyed together with the activity.
 */
package com.taptap.payment.sdk.page

import android.annotation.SuppressLint
import android.app.Activity
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Window
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import com.taptap.payment.sdk.R
import kotlin.LazyThreadSafetyMode

class PaymentWebViewActivity : Activity() {

    companion object {
        const val INTENT_PARAMS_TITLE = "intent_params_title"
        const val INTENT_PARAMS_URL = "intent_params_url"
    }

    private val intentTitle by lazy(LazyThreadSafetyMode.NONE) {
        intent.getStringExtra(
            INTENT_PARAMS_TITLE
        )
    }
    private val url by lazy(LazyThreadSafetyMode.NONE) { intent.getStringExtra(INTENT_PARAMS_URL) }

    /**
     * These lazy lookups call findViewById on first access, so they must not be read before
     * setContentView in onCreate.
     */
    val closeView by lazy { findViewById<ImageView>(R.id.close) }
    val titleView by lazy { findViewById<TextView>(R.id.title) }
    val webView by lazy { findViewById<WebView>(R.id.web_view) }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features have to be requested before any content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        val view = LayoutInflater.from(this).inflate(R.layout.activity_payment_webview, null)
        setContentView(view)
        closeView.setOnClickListener {
            finish()
        }
        titleView.text = intentTitle
        // Both null and empty URLs are skipped, which leaves a blank WebView with only the title.
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url ?: "")
        }
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        webView.setBackgroundColor(Color.TRANSPARENT)
        // Wide viewport together with overview mode makes the page zoom out so its full width fits
        // the screen.
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setJavaScriptEnabled(true);
    }

    override fun onDestroy() {
        super.onDestroy()
        // Frees the WebView's resources once the activity is finished.
        webView.destroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back returns to the previous page while there is history. With none left, it falls
        // through to the default handling, which closes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
}
