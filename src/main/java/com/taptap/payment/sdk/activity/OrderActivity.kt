/*
 * Shows the order list page in a WebView inside a sliding panel and turns the WebView's load and
 * error callbacks into a page state on the view model, whose observer switches between the loading
 * animation, the retry text and the web content. onPageStarted stores the page URL first, and the
 * JavaScript bridge methods read it later to decide whether to answer. Three bridge objects are
 * registered before the first load, under the names TapSDK, System and Application. Only TapSDK
 * checks the page, and it hands out the client id and the logged-in user only while the page's
 * scheme and host match the order list address.
 */
package com.taptap.payment.sdk.activity

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.drawable.AnimationDrawable
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.updateLayoutParams
import androidx.lifecycle.lifecycleScope
import com.taptap.payment.sdk.R
import com.taptap.payment.sdk.activity.base.MVVMActivity
import com.taptap.payment.sdk.activity.base.ViewModelArgument
import com.taptap.payment.sdk.activity.base.get
import com.taptap.payment.sdk.animation.slideWithOrientation
import com.taptap.payment.sdk.model.OrderActivityViewModel
import com.taptap.payment.sdk.service.TapSDKManager
import com.taptap.payment.sdk.utils.safeRun
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class OrderActivity : MVVMActivity(
    R.layout.activity_order, ViewModelArgument(0, OrderActivityViewModel::class.java)
) {
    companion object {
        const val ORDER_LIST_URL = "https://pay.tap.io/payment/order-list"
    }
    val mainView: LinearLayout by lazy {
        findViewById(R.id.main)
    }
    val loadingView: AppCompatImageView by lazy {
        findViewById(R.id.loading)
    }
    val refreshView: AppCompatTextView by lazy {
        findViewById(R.id.refresh)
    }
    val webView: WebView by lazy {
        findViewById(R.id.web_view)
    }

    @Volatile
    private var currentPageUrl: String? = null

    /**
     * Compares only scheme and host, so any path on the order site passes. A page on the same host
     * at another path returns true, a different host returns false, and false is also returned
     * before the first onPageStarted, while the URL is still null.
     */
    private fun isOrderPage(): Boolean {
        val current = currentPageUrl?.let { Uri.parse(it) } ?: return false
        val base = Uri.parse(ORDER_LIST_URL)
        return current.scheme.equals(base.scheme, ignoreCase = true) &&
            current.host.equals(base.host, ignoreCase = true)
    }

    override fun finish() {
        // The close menu item also ends here, so the panel is shrunk to zero size before the
        // activity finishes on both paths.
        mainView.updateLayoutParams {
            height = 0
            width = 0
        }
        super.finish()
    }
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        TapSDKManager.loginUser
        mainView.slideWithOrientation(200L)
        safeRun { (loadingView.drawable as AnimationDrawable).start() }
        val viewModel = get(OrderActivityViewModel::class)
        // Observe page state
        lifecycleScope.launchWhenStarted {
            viewModel.pageState.observe(this@OrderActivity) {
                when (it) {
                    OrderActivityViewModel.PageState.LOADING -> {
                        loadingView.visibility = View.VISIBLE
                        refreshView.visibility = View.INVISIBLE
                        webView.visibility = View.INVISIBLE
                    }
                    OrderActivityViewModel.PageState.FAILED -> {
                        loadingView.visibility = View.INVISIBLE
                        refreshView.visibility = View.VISIBLE
                        webView.visibility = View.INVISIBLE
                    }
                    else -> {
                        loadingView.visibility = View.INVISIBLE
                        refreshView.visibility = View.INVISIBLE
                        webView.visibility = View.VISIBLE
                    }
                }
            }
        }
        viewModel.pageState.observe(this) {
        }
        // webView settings
        webView.setBackgroundColor(0);
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object: WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                currentPageUrl = url
                // Every navigation, including a retry after a failure, starts in LOADING.
                viewModel.pageState.value = OrderActivityViewModel.PageState.LOADING
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                // Only LOADING moves to COMPLETED, so a FAILED set by an error during the load
                // stays in place after the page finishes.
                if (viewModel.pageState.value == OrderActivityViewModel.PageState.LOADING) viewModel.pageState.value = OrderActivityViewModel.PageState.COMPLETED
            }

            // Returning false lets the WebView load every link itself, so navigation stays inside
            // this screen.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                return false
            }

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                return false
            }

            override fun onReceivedError(
                view: WebView?,
                errorCode: Int,
                description: String?,
                failingUrl: String?
            ) {
                // Every main frame error marks the page FAILED. Only the next onPageStarted sets it
                // back to LOADING.
                viewModel.pageState.value = OrderActivityViewModel.PageState.FAILED
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                // Errors from sub-resources such as images or scripts are ignored. A null request
                // is not treated as a sub-resource, so it still marks the page FAILED.
                if (request?.isForMainFrame == false) return
                viewModel.pageState.value = OrderActivityViewModel.PageState.FAILED
            }

            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?
            ) {
                if (request?.isForMainFrame == false) return
                viewModel.pageState.value = OrderActivityViewModel.PageState.FAILED
            }

            override fun onReceivedSslError(
                view: WebView?,
                handler: SslErrorHandler?,
                error: SslError?
            ) {
                // The handler is never called, so the WebView cancels the load by default, and the
                // retry view is shown.
                viewModel.pageState.value = OrderActivityViewModel.PageState.FAILED
            }
        }
        // Event handler
        refreshView.setOnClickListener {
            // Reloads the list from its start, not the current page. onPageStarted then sets
            // LOADING, which hides the retry text.
            webView.loadUrl(ORDER_LIST_URL)
        }
        // JavaScript interfaces
        webView.addJavascriptInterface(object{
            private val json = Json {
                ignoreUnknownKeys = true
            }
            @JavascriptInterface
            fun clientId(): String {
                // Pages outside the order site get an empty string, the same result as a missing
                // client id.
                if (!isOrderPage()) return ""
                return TapSDKManager.clientId ?: ""
            }
            @JavascriptInterface
            fun user(): String? {
                if (!isOrderPage()) return null
                // Returns null off the order site or with no logged-in user. Otherwise the user is
                // serialized to a JSON string.
                return TapSDKManager.loginUser?.let { json.encodeToString(it) }
            }
        }, "TapSDK")
        webView.addJavascriptInterface(object{
            private val json = Json {
                ignoreUnknownKeys = true
            }
            @JavascriptInterface
            fun lang(): String {
                // Unlike the TapSDK methods, these answer any page without checking the URL.
                return TapSDKManager.languageTagForTapTap
            }
            @JavascriptInterface
            fun platform(): String {
                return "Android"
            }
        }, "System")
        webView.addJavascriptInterface(object{
            private val json = Json {
                ignoreUnknownKeys = true
            }
            @JavascriptInterface
            fun identifier(): String {
                return "WebApp"
            }
            @JavascriptInterface
            fun versionName(): String {
                // Fixed version values that are reported to the page as they stand.
                return "4.0.18"
            }
            @JavascriptInterface
            fun versionCode(): Int {
                return 400180000
            }
        }, "Application")
        // Loaded only after the client and all bridge objects are in place, so the first page
        // already sees them.
        webView.loadUrl(ORDER_LIST_URL)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Called after super.onDestroy() so the WebView is released last, when nothing else uses
        // it.
        webView.destroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back first steps through the WebView's history and only leaves the screen when there is
        // no earlier page.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == R.id.close) {
            finish()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }
}
