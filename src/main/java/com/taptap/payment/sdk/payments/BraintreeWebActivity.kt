/*
 * Hosts a web payment page in a WebView and turns the page's final navigation into an activity
 * result. onCreate reads the token and order id from the intent and loads BRAINTREE_URL with the
 * token appended. It also registers a WebViewClient whose callbacks move the view model's page
 * state between LOADING, FAILED and COMPLETED. A collector maps each state to which of the
 * loading, refresh and web views is visible. When the page navigates to a URL starting with
 * RESULT_URL, returnResult(Uri) parses the JSON in its data query parameter. A success hands the
 * nonce to the view model; every other case finishes with an "error" extra.
 */
package com.taptap.payment.sdk.payments

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Color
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
import android.widget.FrameLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.lifecycleScope

import com.taptap.payment.sdk.R
import com.taptap.payment.sdk.activity.base.MVVMActivity
import com.taptap.payment.sdk.activity.base.ViewModelArgument
import com.taptap.payment.sdk.activity.base.get
import com.taptap.payment.sdk.animation.slideWithOrientation
import com.taptap.payment.sdk.exception.ErrorCode
import com.taptap.payment.sdk.exception.PaymentException
import com.taptap.payment.sdk.payments.model.BraintreeWebActivityViewModel
import com.taptap.payment.sdk.service.TapSDKManager
import com.taptap.payment.track.TapPaymentTechnologyTrack

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collectLatest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class BraintreeWebActivity : MVVMActivity(
    R.layout.activity_braintree_web,
    ViewModelArgument(0, BraintreeWebActivityViewModel::class.java)
) {

    companion object {
        /**
         * Prefix for the navigation that carries the outcome; matched with startsWith, so anything
         * after "data=" is the payload.
         */
        const val RESULT_URL = "com.taptap.payment://pay-result?data="
        /**
         * The token is appended directly to this prefix. Error callbacks compare against it to
         * tell the main page from other requests.
         */
        const val BRAINTREE_URL = "https://pay.tap.io/payment/braintree-for-client?authorization="
    }

    val mainView: FrameLayout by lazy {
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

    /**
     * Runs on every intercepted navigation, so returnUrlTime is recorded even for URLs that fail
     * the RESULT_URL check below.
     */
    private fun returnResult(uri: Uri?) {
        TapPaymentTechnologyTrack.PaymentDuration.returnUrlTime()
        if (uri?.toString()?.startsWith(RESULT_URL) != true) return

        mainView.visibility = View.INVISIBLE
        try {
            // getQueryParameter returns the decoded value. A missing parameter makes !! throw, and
            // a payload that is not a JSON object makes jsonObject throw; both go to the catch
            // below.
            val data = Json.parseToJsonElement(uri.getQueryParameter("data")!!)

            // Example: {"type":"success","data":{"nonce":"abc"}} passes "abc" on.
            // {"type":"error","data":{"code":1}} yields the message {"code":1}. A missing or
            // unknown type falls to else with INTERNAL_SERVER_ERROR.
            val exception = when (data.jsonObject["type"]?.jsonPrimitive?.content) {
                "success" -> {
                    val nonce =
                        data.jsonObject["data"]?.jsonObject?.get("nonce")?.jsonPrimitive?.content
                    // A success without a nonce string is reported as PAYMENT_FAILED rather than
                    // passed to the view model.
                    if (nonce == null) {
                        returnResult(PaymentException(ErrorCode.PAYMENT_FAILED, "Web return nonce is null"))
                        return
                    }
                    val viewModel = get(BraintreeWebActivityViewModel::class.java)
                    // The success path returns without calling returnResult here. Finishing the
                    // activity is left to returnResultBlock, which receives this activity.
                    viewModel.launchWithPageState(Dispatchers.IO) {
                        viewModel.returnResultBlock(nonce, this@BraintreeWebActivity)
                    }
                    return
                }
                "error" -> {
                    val message =
                        data.jsonObject["data"]?.toString() ?: "Web return error is null"
                    TapPaymentTechnologyTrack.PaymentDuration.endType(
                        "braintree_return_error",
                        message
                    )
                    PaymentException(ErrorCode.PAYMENT_FAILED, message)
                }
                "cancel" -> {
                    TapPaymentTechnologyTrack.PaymentDuration.endType(
                        "user_cancel_purchase",
                        "user_cancel_purchase"
                    )
                    returnResult(PaymentException(ErrorCode.PAYMENT_CANCEL, "Web return cancel"))
                    return
                }
                else -> {
                    TapPaymentTechnologyTrack.PaymentDuration.endType(
                        "braintree_return_internal_server_error",
                        "Web return data is error $data"
                    )
                    PaymentException(
                        ErrorCode.INTERNAL_SERVER_ERROR,
                        "Web return data is error $data"
                    )
                }
            }

            // Only the error and else branches reach this line; success and cancel have already
            // returned.
            returnResult(exception)
        } catch (throwable: Throwable) {
            TapPaymentTechnologyTrack.PaymentDuration.endType(
                "braintree_return_internal_server_error",
                throwable.message ?: ""
            )
            // Exceptions thrown while parsing are wrapped as INTERNAL_SERVER_ERROR and carry the
            // original throwable.
            Intent().apply {
                putExtra("error", PaymentException(ErrorCode.INTERNAL_SERVER_ERROR, throwable))
            }.also {
                setResult(Activity.RESULT_OK, it)
            }
            finish()
        }
    }

    /**
     * The result code is always RESULT_OK, so the outcome is carried only by the "error" extra. A
     * null argument puts a null extra.
     */
    internal fun returnResult(result: Throwable?) {
        Intent().apply {
            putExtra("error", result)
        }.also {
            setResult(Activity.RESULT_OK, it)
        }
        finish()
    }

    override fun finish() {
        // Collapses the main view to 0 by 0 on every path that calls finish, including the close
        // menu item.
        mainView.layoutParams = mainView.layoutParams.apply {
            height = 0
            width = 0
        }
        super.finish()
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mainView.slideWithOrientation(300)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        // The same view model instance is captured by the WebViewClient, the refresh listener and
        // the intent handling below.
        val viewModel = get(BraintreeWebActivityViewModel::class)
        // Collection runs only while the activity is started. collectLatest drops an unfinished
        // handler when a newer state arrives.
        lifecycleScope.launchWhenStarted {
            viewModel.pageStateFlow.collectLatest {
                when (it) {
                    BraintreeWebActivityViewModel.PageState.LOADING -> {
                        loadingView.visibility = View.VISIBLE
                        refreshView.visibility = View.INVISIBLE
                        webView.visibility = View.INVISIBLE
                    }
                    BraintreeWebActivityViewModel.PageState.FAILED -> {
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
        TapPaymentTechnologyTrack.PaymentDuration.openUrlTime()
        webView.apply {
            setBackgroundColor(Color.TRANSPARENT)

            settings.useWideViewPort = true
            settings.loadWithOverviewMode = true
            settings.javaScriptEnabled = true

            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    // onPageFinished 方法在收到 error 后还会被调用
                    // 只有页面的状态是 LOADING 才会更改为 COMPLETED，避免状态被错误更改
                    if (viewModel.pageState.value == BraintreeWebActivityViewModel.PageState.LOADING) {
                        // The loop retries the compare-and-set until it succeeds, so it replaces
                        // whatever value is present with COMPLETED.
                        var oldValue: BraintreeWebActivityViewModel.PageState
                        do {
                            oldValue = viewModel.pageState.value
                        } while (!viewModel.pageState.compareAndSet(
                                oldValue,
                                BraintreeWebActivityViewModel.PageState.COMPLETED
                            )
                        )
                    }
                }

                // Every page start, including a refresh or a back navigation, returns the state to
                // LOADING and shows the spinner.
                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    var oldValue: BraintreeWebActivityViewModel.PageState
                    do {
                        oldValue = viewModel.pageState.value
                    } while (!viewModel.pageState.compareAndSet(
                            oldValue,
                            BraintreeWebActivityViewModel.PageState.LOADING
                        )
                    )
                }

                // Legacy error callback. Only a failure of a URL beginning with BRAINTREE_URL
                // marks the page FAILED; errors from other URLs leave the state unchanged.
                override fun onReceivedError(
                    view: WebView?,
                    errorCode: Int,
                    description: String?,
                    failingUrl: String?
                ) {
                    if (failingUrl?.startsWith(BRAINTREE_URL) == true) {
                        var oldValue: BraintreeWebActivityViewModel.PageState
                        do {
                            oldValue = viewModel.pageState.value
                        } while (!viewModel.pageState.compareAndSet(
                                oldValue,
                                BraintreeWebActivityViewModel.PageState.FAILED
                            )
                        )
                    }
                }

                // Same rule as the legacy callback, using the request URL.
                override fun onReceivedError(
                    view: WebView?,
                    request: WebResourceRequest?,
                    error: WebResourceError?
                ) {
                    if (request?.url?.toString()?.startsWith(BRAINTREE_URL) == true) {
                        var oldValue: BraintreeWebActivityViewModel.PageState
                        do {
                            oldValue = viewModel.pageState.value
                        } while (!viewModel.pageState.compareAndSet(
                                oldValue,
                                BraintreeWebActivityViewModel.PageState.FAILED
                            )
                        )
                    }
                }

                // HTTP error responses for the main page, such as a 4xx or 5xx status, also show
                // the refresh view.
                override fun onReceivedHttpError(
                    view: WebView?,
                    request: WebResourceRequest?,
                    errorResponse: WebResourceResponse?
                ) {
                    if (request?.url?.toString()?.startsWith(BRAINTREE_URL) == true) {
                        var oldValue: BraintreeWebActivityViewModel.PageState
                        do {
                            oldValue = viewModel.pageState.value
                        } while (!viewModel.pageState.compareAndSet(
                                oldValue,
                                BraintreeWebActivityViewModel.PageState.FAILED
                            )
                        )
                    }
                }

                // An SSL error always cancels the request, and marks the page FAILED only for the
                // Braintree page itself.
                override fun onReceivedSslError(
                    view: WebView?,
                    handler: SslErrorHandler?,
                    error: SslError?
                ) {
                    handler?.cancel()
                    if (error?.url?.startsWith(BRAINTREE_URL) == true) {
                        var oldValue: BraintreeWebActivityViewModel.PageState
                        do {
                            oldValue = viewModel.pageState.value
                        } while (!viewModel.pageState.compareAndSet(
                                oldValue,
                                BraintreeWebActivityViewModel.PageState.FAILED
                            )
                        )
                    }
                }

                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    request: WebResourceRequest?
                ): Boolean {
                    // Returning false lets the WebView keep loading the URL. A result URL is
                    // handled by returnResult and is not loaded.
                    returnResult(request?.url)
                    return request?.url?.toString()?.startsWith(RESULT_URL) == true
                }

                @Suppress("DEPRECATION")
                override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                    url?.let {
                        returnResult(Uri.parse(it))
                    }
                    return url?.startsWith(RESULT_URL) == true
                }
            }
        }

        // Reloads the same token URL. The resulting onPageStarted moves the state back to LOADING.
        refreshView.setOnClickListener {
            webView.loadUrl("$BRAINTREE_URL${viewModel.token}")
        }

        // A missing extra leaves the view model's existing value in place instead of clearing it.
        intent.getStringExtra("token")?.also {
            viewModel.token = it
        }
        intent.getStringExtra("order")?.also {
            viewModel.orderId = it
        }
        // Both values must be present before anything loads. Otherwise the activity finishes at
        // once with PAYMENT_CANCEL.
        if (viewModel.token == null || viewModel.orderId == null) {
            returnResult(PaymentException(ErrorCode.PAYMENT_CANCEL, "Token or OrderId is null"))
        } else {
            webView.loadUrl("$BRAINTREE_URL${viewModel.token}")
            // Exposes an object named System to page JavaScript. It returns the SDK language tag
            // and the fixed string "Android".
            webView.addJavascriptInterface(object {
                @JavascriptInterface
                fun lang(): String = TapSDKManager.languageTagForTapTap
                @JavascriptInterface
                fun platform(): String = "Android"
            }, "System")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The WebView is destroyed after the base class has run its own teardown.
        webView.destroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back first walks the WebView history and only falls through to default handling when
        // there is nothing to go back to.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Closing here calls finish without setting a result in this method.
            R.id.close -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
